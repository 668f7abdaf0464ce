/*
 * Wires a LandingFragment to its inflated layout: bind looks up the title, sign-up and login views
 * in the source, stores the first two on the fragment and attaches debouncing click listeners that
 * call its showSignup and showLogin. The returned unbinder keeps the two clickable views so that
 * unbind can detach their listeners and clear the fragment's fields, and it may be called only
 * once.
 */
package com.elnebex.android.client.onboarding;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnebex.android.client.R;

public class LandingFragment$$ViewBinder<T extends LandingFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView fails with the quoted description when the id is absent, so every id bound
    // here must exist in the layout.
    view = finder.findRequiredView(source, R.id.landing_title, "field 'landingTitle'");
    target.landingTitle = finder.castView(view, R.id.landing_title, "field 'landingTitle'");
    view = finder.findRequiredView(source, R.id.signUpBtn, "field 'signUpBtn' and method 'showSignup'");
    target.signUpBtn = finder.castView(view, R.id.signUpBtn, "field 'signUpBtn'");
    unbinder.signUpBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showSignup();
      }
    });
    // The login button has no field on the fragment, so its view is kept only on the unbinder for
    // later listener removal.
    view = finder.findRequiredView(source, R.id.loginBtn, "method 'showLogin'");
    unbinder.loginBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showLogin();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends LandingFragment> implements Unbinder {
    private T target;

    View signUpBtnView;
    View loginBtnView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.landingTitle = null;
      signUpBtnView.setOnClickListener(null);
      target.signUpBtn = null;
      loginBtnView.setOnClickListener(null);
    }
  }
}
