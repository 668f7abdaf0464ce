/*
 * Binds SignupFragment's fields to the views of a given source through Butter Knife and wires two
 * clicks: the sign-up button to signup and the terms text to showTerms. Each required view is
 * looked up by id and cast into its field. The two clickable views are kept in the returned
 * unbinder so unbind can remove their listeners before it clears the fields. unbind works once per
 * binding, and a second call throws.
 */
package com.elnebex.android.client.onboarding.signup;

import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnebex.android.client.R;

public class SignupFragment$$ViewBinder<T extends SignupFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.signup_description, "field 'signupDescription'");
    target.signupDescription = finder.castView(view, R.id.signup_description, "field 'signupDescription'");
    view = finder.findRequiredView(source, R.id.name, "field 'nameField'");
    target.nameField = finder.castView(view, R.id.name, "field 'nameField'");
    view = finder.findRequiredView(source, R.id.email, "field 'emailField'");
    target.emailField = finder.castView(view, R.id.email, "field 'emailField'");
    view = finder.findRequiredView(source, R.id.password, "field 'passwordField'");
    target.passwordField = finder.castView(view, R.id.password, "field 'passwordField'");
    // One view serves as both a field and a click target, so the description names both for the
    // error raised when the id is missing.
    view = finder.findRequiredView(source, R.id.signup_button, "field 'submitButton' and method 'signup'");
    target.submitButton = finder.castView(view, R.id.signup_button, "field 'submitButton'");
    unbinder.signupButtonView = view;
    // The debouncing listener ignores a repeat click right after a handled one, so a fast double
    // tap sends a single sign-up request.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.signup();
      }
    });
    view = finder.findRequiredView(source, R.id.input_container, "field 'inputContainer'");
    target.inputContainer = finder.castView(view, R.id.input_container, "field 'inputContainer'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progressBar, "field 'progressBar'");
    // The terms text follows the same pattern, with its click opening the terms page.
    view = finder.findRequiredView(source, R.id.signup_terms, "field 'signupTerms' and method 'showTerms'");
    target.signupTerms = finder.castView(view, R.id.signup_terms, "field 'signupTerms'");
    unbinder.termsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.showTerms();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends SignupFragment> implements Unbinder {
    private T target;

    View signupButtonView;
    View termsView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // target doubles as the bound flag: it is nulled after clearing, so a second unbind throws
      // rather than touching a released fragment.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.signupDescription = null;
      target.nameField = null;
      target.emailField = null;
      target.passwordField = null;
      // Listeners are removed before the fields are nulled, which drops the callbacks' hold on the
      // fragment.
      signupButtonView.setOnClickListener(null);
      target.submitButton = null;
      target.inputContainer = null;
      target.progressBar = null;
      termsView.setOnClickListener(null);
      target.signupTerms = null;
    }
  }
}
