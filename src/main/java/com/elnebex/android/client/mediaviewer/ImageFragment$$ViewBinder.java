/*
 * Binds the three view fields of ImageFragment from an inflated view and returns an Unbinder that
 * clears them again. bind looks up each id as a required view and casts it to the field's type.
 * The InnerUnbinder keeps the target until unbind nulls the fields and drops the target, so a
 * second unbind call throws.
 */
package com.elnebex.android.client.mediaviewer;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnebex.android.client.R;

import uk.co.senab.photoview.PhotoView;

public class ImageFragment$$ViewBinder<T extends ImageFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    // createUnbinder is a protected hook, so a subclass binder can return an unbinder that clears
    // extra fields.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.backgroundImage, "field 'photoView'");
    target.photoView = finder.castView(view, R.id.backgroundImage, "field 'photoView'");
    view = finder.findRequiredView(source, R.id.loading, "field 'loadingView'");
    target.loadingView = finder.castView(view, R.id.loading, "field 'loadingView'");
    view = finder.findRequiredView(source, R.id.error_message, "field 'errorMessage'");
    target.errorMessage = finder.castView(view, R.id.error_message, "field 'errorMessage'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends ImageFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // The target is nulled after the first unbind, so calling unbind twice fails here.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * A subclass override can clear more fields, but it should call this one so the three views
     * are still released.
     */
    protected void unbind(T target) {
      target.photoView = null;
      target.loadingView = null;
      target.errorMessage = null;
    }
  }
}
