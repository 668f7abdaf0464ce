/*
 * Binds WizardActivity's two fields and three button click handlers to views from the layout, and
 * returns an unbinder that undoes them. Each click goes through a debouncing listener to the
 * matching target method. The unbinder keeps the clicked views so it can remove their listeners
 * later.
 */
package com.elnebex.android.client.activity;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnebex.android.client.R;

public class WizardActivity$$ViewBinder<T extends WizardActivity> implements ViewBinder<T> {
  /**
   * Each view is required: a missing id fails here, with the quoted field or method name in the
   * error.
   */
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.restoreDeviceContainer, "field 'restoreContainer'");
    target.restoreContainer = (CardView) finder.castView(view, R.id.restoreDeviceContainer, "field 'restoreContainer'");
    view = finder.findRequiredView(source, R.id.skipWizardButton, "field 'skipButton' and method 'skipWizard'");
    target.skipButton = (Button) finder.castView(view, R.id.skipWizardButton, "field 'skipButton'");
    // The skip button is both a field and a click target, so the same view is kept for removing
    // its listener.
    unbinder.skipWizardView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.skipWizard();
      }
    });
    view = finder.findRequiredView(source, R.id.backupDeviceButton, "method 'openBackup'");
    unbinder.backupDeviceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.openBackup();
      }
    });
    view = finder.findRequiredView(source, R.id.restoreDeviceButton, "method 'openRestore'");
    unbinder.restoreDeviceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.openRestore();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  /**
   * Holds the target and clicked views between bind and unbind; target is nulled after use.
   */
  protected static class InnerUnbinder<T extends WizardActivity> implements Unbinder {
    private T target;

    View skipWizardView;
    View backupDeviceView;
    View restoreDeviceView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A second unbind call throws instead of touching views that were already released.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.restoreContainer = null;
      skipWizardView.setOnClickListener(null);
      target.skipButton = null;
      backupDeviceView.setOnClickListener(null);
      restoreDeviceView.setOnClickListener(null);
    }
  }
}
