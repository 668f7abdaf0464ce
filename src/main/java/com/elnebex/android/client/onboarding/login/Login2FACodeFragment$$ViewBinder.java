/*
 * Binds a Login2FACodeFragment to the views of its inflated layout. bind looks up each required
 * view by resource id, casts it into the matching fragment field, and wires debounced click
 * listeners from the submit and back views to the fragment's submitCode and back methods. The
 * returned InnerUnbinder keeps both clicked views so unbind can detach their listeners and clear
 * the fragment's fields. Unbinding works once; a second call throws.
 */
package com.elnebex.android.client.onboarding.login;

import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnebex.android.client.R;

public class Login2FACodeFragment$$ViewBinder<T extends Login2FACodeFragment> implements ViewBinder<T> {
  /**
   * Each findRequiredView throws, naming the quoted field or method, when source lacks that id.
   * Binding then stops at that step, and fields set before it stay set.
   */
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.phone_verify_desc, "field 'description'");
    target.description = finder.castView(view, R.id.phone_verify_desc, "field 'description'");
    view = finder.findRequiredView(source, R.id.validation_code_1, "field 'validationCodeField1'");
    target.validationCodeField1 = finder.castView(view, R.id.validation_code_1, "field 'validationCodeField1'");
    view = finder.findRequiredView(source, R.id.validation_code_2, "field 'validationCodeField2'");
    target.validationCodeField2 = finder.castView(view, R.id.validation_code_2, "field 'validationCodeField2'");
    view = finder.findRequiredView(source, R.id.submit_code, "field 'submitButton' and method 'submitCode'");
    target.submitButton = finder.castView(view, R.id.submit_code, "field 'submitButton'");
    // The submit view is kept on the unbinder because unbind must still reach it to remove this
    // listener after target.submitButton has been nulled.
    unbinder.submitCodeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.submitCode();
      }
    });
    // The back view has no field on the fragment, so the unbinder holds the only reference used
    // later to remove its listener.
    view = finder.findRequiredView(source, R.id.phone_back, "method 'back'");
    unbinder.backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.back();
      }
    });
    return unbinder;
  }

  /**
   * A subclass can override this to return an InnerUnbinder subclass whose unbind(T) clears extra
   * bindings.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends Login2FACodeFragment> implements Unbinder {
    private T target;

    View submitCodeView;

    View backView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // target is nulled after the first unbind, so this guard rejects every later call.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.toolbar = null;
      target.description = null;
      target.validationCodeField1 = null;
      target.validationCodeField2 = null;
      submitCodeView.setOnClickListener(null);
      target.submitButton = null;
      backView.setOnClickListener(null);
    }
  }
}
