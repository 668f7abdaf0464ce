/*
 * Binds RestoreActivity's list view and restore button from a view source and hooks a debounced
 * click on the button to restoreClicked. It returns an unbinder that later clears both fields and
 * removes the listener.
 */
package com.elnebex.android.client.restore;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnebex.android.client.R;

public class RestoreActivity$$ViewBinder<T extends RestoreActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is created first so that bind can record the button view on it, which unbind
    // needs to detach the listener.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.restore_option_row, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.restore_option_row, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.perform_restore_button, "field 'performSyncButton' and method 'restoreClicked'");
    target.performSyncButton = finder.castView(view, R.id.perform_restore_button, "field 'performSyncButton'");
    // This reference is kept separately from target.performSyncButton so the listener can still be
    // removed after the field is cleared.
    unbinder.performSyncButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.restoreClicked(p0);
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends RestoreActivity> implements Unbinder {
    private T target;

    View performSyncButtonView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // unbind works only once: the target is set to null after the first call, so a second call
      // throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.mListView = null;

      performSyncButtonView.setOnClickListener(null);
      target.performSyncButton = null;

    }
  }
}
