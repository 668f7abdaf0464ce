/*
 * Binds the three views that FileBrowserFragment shows into its package-visible fields, and
 * returns an Unbinder that sets them back to null. bind looks up each required view by id in the
 * inflated layout and casts it to the field's type. The returned InnerUnbinder holds the fragment
 * until unbind is called; after that, any further call throws.
 */
package com.elnebex.android.client.browse;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnebex.android.client.R;

public class FileBrowserFragment$$ViewBinder<T extends FileBrowserFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is created before the lookups, so it is the object handed back once all three
    // fields are set.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // The description string names the field in the error raised when the layout has no view with
    // this id.
    view = finder.findRequiredView(source, R.id.files, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.files, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.empty_view, "field 'emptyView'");
    target.emptyView = finder.castView(view, R.id.empty_view, "field 'emptyView'");
    view = finder.findRequiredView(source, R.id.progressOverlay, "field 'progressOverlay'");
    target.progressOverlay = finder.castView(view, R.id.progressOverlay, "field 'progressOverlay'");
    return unbinder;
  }

  /**
   * Protected so a binder for a subclass can return its own InnerUnbinder that also clears extra
   * fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends FileBrowserFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // Nulling target after the first unbind makes a second call fail at once instead of clearing
      // a fragment it no longer owns.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Hook that subclasses can override to clear more fields.
     */
    protected void unbind(T target) {
      target.recyclerView = null;
      target.emptyView = null;
      target.progressOverlay = null;
    }
  }
}
