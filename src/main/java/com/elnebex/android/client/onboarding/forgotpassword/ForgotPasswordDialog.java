/*
 * Shows a non-cancelable dialog that asks for an email address and requests a password-reset email
 * for it. The send button's handler is attached once the dialog is shown, so invalid input keeps
 * the dialog open with an error on the field instead of closing it. The request runs
 * asynchronously, and its callback shows a toast for the outcome and closes the dialog except when
 * the address is unknown.
 */
package com.elnebex.android.client.onboarding.forgotpassword;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.elnebex.android.client.R;
import com.elnebex.android.client.backend.opin.Opin;
import com.elnebex.android.client.onboarding.util.OnboardingValidator;

import java.net.HttpURLConnection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPasswordDialog extends DialogFragment {

    public static final String TAG = ForgotPasswordDialog.class.getSimpleName();

    public static ForgotPasswordDialog newInstance() {
        return new ForgotPasswordDialog();
    }

    @NonNull @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        View viewInflated = LayoutInflater.from(getContext()).inflate(R.layout.dialog_forgot_password, null);
        final TextInputEditText input = (TextInputEditText) viewInflated.findViewById(R.id.input);
        // Both buttons get null listeners here: Cancel keeps its default dismiss, and the positive
        // button's behaviour is replaced in the show listener. setCancelable(false) stops back
        // presses and outside taps from closing the dialog.
        final AlertDialog alert = new AlertDialog.Builder(getActivity(), R.style.JottaAlertDialog)
                .setTitle(R.string.phone_login_forgot_pw)
                .setView(viewInflated)
                .setNegativeButton(R.string.cancel_button, null)
                .setPositiveButton(R.string.phone_login_email_send, null)
                .setCancelable(false)
                .create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface dialog) {
                // getButton returns the button only after the dialog is shown, and a click
                // listener set directly on it bypasses the automatic dismiss that AlertDialog
                // applies to its buttons.
                Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        String email = input.getText().toString();
                        // Only addresses accepted by OnboardingValidator are sent; otherwise the
                        // field takes focus and shows the error.
                        if(OnboardingValidator.validateEmail(email)) {
                            sendForgotPasswordEmail(email);
                        }
                        else {
                            input.requestFocus();
                            input.setError(getResources().getString(R.string.invalid_email));
                        }
                    }
                });
            }
        });
        // Asks for the soft keyboard to be visible when the dialog opens so the address can be
        // typed at once.
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return alert;
    }

    private void sendForgotPasswordEmail(String email) {
        Log.d(TAG, "Sending email to: " + email);
        // Records the reset request as an Answers custom event carrying the email address.
        Answers.getInstance().logCustom(new CustomEvent("Forgot password").putCustomAttribute("Email", email));
        Opin.loginService().forgotPassword(email).enqueue(new Callback<Void>() {
            @Override public void onResponse(Call<Void> call, Response<Void> response) {
                // A dialog already closed has nothing to show.
                if (!isAdded()) {
                    return;
                }
                final int statusCode = response.code();
                // A 200 confirms the email was sent and closes the dialog, a 404 leaves it open so
                // another address can be tried, and any other status counts as a failure.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    Toast.makeText(getActivity(), R.string.phone_login_email_sent, Toast.LENGTH_SHORT).show();
                    getDialog().dismiss();
                }
                else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    Toast.makeText(getActivity(), R.string.phone_login_email_unknown, Toast.LENGTH_SHORT).show();
                }
                else {
                    showResetPasswordFailed();
                }
            }

            @Override public void onFailure(Call<Void> call, Throwable t) {
                if (!isAdded()) {
                    return;
                }
                showResetPasswordFailed();
            }
        });
    }

    /**
     * Used for both unexpected statuses and transport failures: it shows the longer toast and
     * closes the dialog, so the user must reopen it to try again.
     */
    private void showResetPasswordFailed() {
        Toast.makeText(getActivity(), R.string.phone_error_try_again, Toast.LENGTH_LONG).show();
        getDialog().dismiss();
    }

}
