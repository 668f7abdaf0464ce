/*
 * Connects FindNumberFragment's fields to views found in a given source through Butter Knife and
 * returns an Unbinder that undoes the binding. bind looks up each required view by id, casts it
 * into its field and wires the send button to submitPhoneNumber, while the unbinder keeps that
 * button so its listener can be removed later.
 */
package com.elnebex.android.client.onboarding.signup;

import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnebex.android.client.R;

public class FindNumberFragment$$ViewBinder<T extends FindNumberFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.country_spinner, "field 'spinner'");
    target.spinner = finder.castView(view, R.id.country_spinner, "field 'spinner'");
    view = finder.findRequiredView(source, R.id.phone_number, "field 'phoneNumber'");
    target.phoneNumber = finder.castView(view, R.id.phone_number, "field 'phoneNumber'");
    // The description names both the field and the method because this one view serves both, and
    // the text appears in the error raised if the id is missing.
    view = finder.findRequiredView(source, R.id.phone_number_send, "field 'submitButton' and method 'submitPhoneNumber'");
    target.submitButton = finder.castView(view, R.id.phone_number_send, "field 'submitButton'");
    unbinder.submitPhoneNumberView = view;
    // Debouncing drops a repeat click that arrives right after a handled one, so a double tap
    // submits once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.submitPhoneNumber();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends FindNumberFragment> implements Unbinder {
    private T target;

    View submitPhoneNumberView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A null target marks the bindings as already cleared, so a second call throws instead of
      // clearing fields again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.toolbar = null;
      target.spinner = null;
      target.phoneNumber = null;
      // Removing the listener releases the click callback's hold on the fragment.
      submitPhoneNumberView.setOnClickListener(null);
      target.submitButton = null;
    }
  }
}
