/*
 * Butter Knife binder that finds the five views of a browser row and stores them in the
 * ViewHolder's fields, returning an unbinder that clears the same fields. bind runs once per
 * holder when ButterKnife.bind is called from the holder's constructor.
 */
package com.elnebex.android.client.browse;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnebex.android.client.R;

public class FileBrowserAdapter$ViewHolder$$ViewBinder<T extends FileBrowserAdapter.ViewHolder> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView fails with the quoted field name in its message if the row layout lacks
    // this id.
    view = finder.findRequiredView(source, R.id.row_view, "field 'contentView'");
    target.contentView = view;
    view = finder.findRequiredView(source, R.id.row_title, "field 'title'");
    // castView checks the found view against the field's declared type and reports the same field
    // name on a mismatch.
    target.title = (TextView) finder.castView(view, R.id.row_title, "field 'title'");
    view = finder.findRequiredView(source, R.id.row_description, "field 'description'");
    target.description = (TextView) finder.castView(view, R.id.row_description, "field 'description'");
    view = finder.findRequiredView(source, R.id.row_size, "field 'fileSize'");
    target.fileSize = (TextView) finder.castView(view, R.id.row_size, "field 'fileSize'");
    view = finder.findRequiredView(source, R.id.row_icon, "field 'imageView'");
    target.imageView = (ImageView) finder.castView(view, R.id.row_icon, "field 'imageView'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends FileBrowserAdapter.ViewHolder> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A second unbind throws, because the first one sets target to null.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Every field set in bind is cleared here, so the holder no longer refers to the row views.
     */
    protected void unbind(T target) {
      target.contentView = null;
      target.title = null;
      target.description = null;
      target.fileSize = null;
      target.imageView = null;
    }
  }
}
