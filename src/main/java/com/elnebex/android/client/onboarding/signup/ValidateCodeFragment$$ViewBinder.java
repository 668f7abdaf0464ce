/*
 * Binds ValidateCodeFragment's views and click handlers from a view tree. bind looks up each view
 * by id through the Finder, casts it into the fragment's fields, and attaches click listeners that
 * call submitCode and back. It returns an InnerUnbinder that keeps the two clickable views, so
 * unbind can later null the fields and detach their listeners.
 */
package com.elnebex.android.client.onboarding.signup;

import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnebex.android.client.R;

public class ValidateCodeFragment$$ViewBinder<T extends com.elnebex.android.client.onboarding.signup.ValidateCodeFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    // The unbinder is created before any lookup so each clickable view can be stored on it as
    // binding goes on; createUnbinder is protected and can be overridden to return a subclass.
    com.elnebex.android.client.onboarding.signup.ValidateCodeFragment$$ViewBinder.InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView fails with the given description when the id is absent from source, so
    // every id used here must exist in the inflated layout.
    view = finder.findRequiredView(source, R.id.phone_verify_desc, "field 'description'");
    target.description = (TextView) finder.castView(view, R.id.phone_verify_desc, "field 'description'");
    view = finder.findRequiredView(source, R.id.validation_code_1, "field 'validationCodeField1'");
    target.validationCodeField1 = (AppCompatEditText) finder.castView(view, R.id.validation_code_1, "field 'validationCodeField1'");
    view = finder.findRequiredView(source, R.id.validation_code_2, "field 'validationCodeField2'");
    target.validationCodeField2 = (AppCompatEditText) finder.castView(view, R.id.validation_code_2, "field 'validationCodeField2'");
    // One lookup serves both the submitButton field and the submitCode click handler; the same
    // view is kept on the unbinder so its listener can be cleared.
    view = finder.findRequiredView(source, R.id.submit_code, "field 'submitButton' and method 'submitCode'");
    target.submitButton = (Button) finder.castView(view, R.id.submit_code, "field 'submitButton'");
    unbinder.submitCodeView = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so a quick double tap calls submitCode
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.submitCode();
      }
    });
    // The back view is looked up only for its click handler; no fragment field receives it.
    view = finder.findRequiredView(source, R.id.phone_back, "method 'back'");
    unbinder.backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.back();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends com.elnebex.android.client.onboarding.signup.ValidateCodeFragment> implements Unbinder {
    private T target;

    View submitCodeView;

    View backView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    /**
     * A cleared target is the marker that unbinding has run, so a second call throws instead of
     * touching views that were released.
     */
    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * The back view has no fragment field, so only its listener is removed.
     */
    protected void unbind(T target) {
      target.description = null;
      target.validationCodeField1 = null;
      target.validationCodeField2 = null;
      submitCodeView.setOnClickListener(null);
      target.submitButton = null;
      backView.setOnClickListener(null);
    }
  }
}
