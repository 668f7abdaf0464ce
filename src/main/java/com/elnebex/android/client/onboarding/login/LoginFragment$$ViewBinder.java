/*
 * Wires the login fragment's views to its fields and click handlers, and later undoes that wiring.
 * bind looks up each required view in the source by id, casts it into the matching field of the
 * target, and attaches debounced click listeners that call login(View) and resetPassword(). It
 * returns an InnerUnbinder holding the two views that got listeners, so unbind can detach them
 * after nulling the fields. bind must run before any bound field is read, and each binding can be
 * undone only once.
 */
package com.elnebex.android.client.onboarding.login;

import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnebex.android.client.R;

public class LoginFragment$$ViewBinder<T extends LoginFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is created first so the clicked views can be stored in it as they are found; a
    // subclass can supply its own through createUnbinder.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.scrollView, "field 'scrollView'");
    target.scrollView = finder.castView(view, R.id.scrollView, "field 'scrollView'");
    // One lookup serves both the field and the click method, so the description names both for the
    // error a missing view reports.
    view = finder.findRequiredView(source, R.id.login, "field 'loginButton' and method 'login'");
    target.loginButton = finder.castView(view, R.id.login, "field 'loginButton'");
    unbinder.loginButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.login(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progressBar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.username, "field 'usernameField'");
    target.usernameField = finder.castView(view, R.id.username, "field 'usernameField'");
    view = finder.findRequiredView(source, R.id.password, "field 'passwordField'");
    target.passwordField = finder.castView(view, R.id.password, "field 'passwordField'");
    // This view gets only a click listener and no field, so the unbinder is the only holder of a
    // reference to it.
    view = finder.findRequiredView(source, R.id.forgot_password_wrapper, "method 'resetPassword'");
    unbinder.forgotPasswordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.resetPassword();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends LoginFragment> implements Unbinder {
    private T target;

    View loginButtonView;

    View forgotPasswordView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second call throws, because target is nulled after the first.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Clears every bound field and detaches both click listeners, so the views no longer call back
     * into the fragment.
     */
    protected void unbind(T target) {
      target.toolbar = null;
      target.scrollView = null;
      loginButtonView.setOnClickListener(null);
      target.loginButton = null;
      target.progressBar = null;
      target.usernameField = null;
      target.passwordField = null;
      forgotPasswordView.setOnClickListener(null);
    }
  }
}
