/*
 * Collects name, email and password for a new account after the phone number step, then calls the
 * backend's sign-up with the verification id stored in OnboardingStateManager. On success it
 * clears the onboarding state and logs in with a LoginTask, whose result returns through onLogin
 * to the delegate. A 409 offers to log in with the existing email instead. Each response records
 * one Answers sign-up event with the status code and, where known, an error reason, while the
 * progress bar and input container cross-fade as a request runs.
 */
package com.elnebex.android.client.onboarding.signup;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.elnebex.android.client.R;
import com.elnebex.android.client.backend.opin.Opin;
import com.elnebex.android.client.backend.opin.models.ErrorResponse;
import com.elnebex.android.client.backend.opin.models.FindPhoneNumberResponse;
import com.elnebex.android.client.backend.opin.models.SignupResponse;
import com.elnebex.android.client.onboarding.OnboardingBaseFragment;
import com.elnebex.android.client.onboarding.login.LoginTask;
import com.elnebex.android.client.onboarding.util.KeyboardHelper;
import com.elnebex.android.client.onboarding.util.OnboardingStateManager;
import com.elnebex.android.client.onboarding.util.OnboardingUtils;
import com.elnebex.android.client.onboarding.util.OnboardingValidator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignupFragment extends OnboardingBaseFragment implements LoginTask.Callback{

    public static final String TAG = SignupFragment.class.getSimpleName();

    @BindView(R.id.signup_description)
    TextView signupDescription;
    @BindView(R.id.name)
    AppCompatEditText nameField;
    @BindView(R.id.email)
    AppCompatEditText emailField;
    @BindView(R.id.password)
    AppCompatEditText passwordField;
    @BindView(R.id.signup_button)
    Button submitButton;
    @BindView(R.id.input_container)
    LinearLayout inputContainer;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.signup_terms)
    TextView signupTerms;

    public static SignupFragment newInstance() {
        return new SignupFragment();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signup, container, false);
        // Binding must come first, since the lines below use the bound views.
        ButterKnife.bind(this, view);

        // The welcome text depends on the pre-subscription flag stored when the number was looked
        // up.
        String signupMessage = FindPhoneNumberResponse.getSignupWelcomeMessage(OnboardingStateManager.getNumLoginPreSubscription());
        signupDescription.setText(signupMessage);

        KeyboardHelper.openKeyboard(nameField, getActivity());

        // The terms string holds HTML markup, which is rendered into styled text here.
        signupTerms.setText(Html.fromHtml(getResources().getString(R.string.phone_signup_terms)));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @SuppressWarnings("Duplicates")
    @OnClick(R.id.signup_button)
    public void signup() {
        // Fields are checked in the order name, email, password. The first bad one gets focus and
        // an error, so only one error shows at a time.
        String name = nameField.getText().toString().trim();
        if (name.isEmpty()) {
            nameField.requestFocus();
            nameField.setError(getString(R.string.phone_name_required));
            return;
        }

        final String email = emailField.getText().toString().trim();
        if (email.isEmpty() || !OnboardingValidator.validateEmail(email)) {
            emailField.requestFocus();
            emailField.setError(getString(R.string.invalid_email));
            return;
        }

        // The password is trimmed before the check and before sending, so "  abc  " counts as 3
        // characters and fails, and outer spaces never reach the server.
        final String pw = passwordField.getText().toString().trim();
        if (pw.length() < 6) {
            passwordField.requestFocus();
            passwordField.setError(getString(R.string.invalid_password));
            return;
        }

        // Fades the form out. hideProgressBar in each non-success branch brings it back, while on
        // success it stays hidden during login.
        showProgressBar();

        String brand = getString(R.string.brand);
        // This is the id stored by the phone verification step.
        String verificationId = OnboardingStateManager.getNumLoginVerificationId();

        retrofit2.Call<SignupResponse> call = Opin.phoneService().signup(verificationId, email, pw, name, brand, false);
        call.enqueue(new Callback<SignupResponse>() {
            @Override
            public void onResponse(Call<SignupResponse> call, Response<SignupResponse> response) {
                //Abort if fragment is detached
                if (!isAdded()) {
                    return;
                }
                int statusCode = response.code();
                Log.d(TAG, "Signup status code: " + statusCode);

                //Create crashlytics event
                SignUpEvent answersSignup = new SignUpEvent()
                        .putMethod("Phone")
                        .putCustomAttribute("Status code", statusCode);

                // This check is not part of the chain below. A 409 is not successful, so it also
                // falls into the error-body branch or the last branch, which hide the progress bar
                // again.
                if (statusCode == 409) {
                    hideProgressBar();
                    emailField.requestFocus();
                    emailField.setError(getString(R.string.phone_email_in_use));

                    //Reason for signup failure
                    answersSignup.putSuccess(false)
                            .putCustomAttribute("Error message", "Email already in use");

                    askForLoginInstead(email);
                }


                if (response.isSuccessful() && response.body() != null) {
                    SignupResponse signup = response.body();
                    // Onboarding state is cleared once the account exists, and the password is
                    // still held in the final local pw for the login.
                    OnboardingStateManager.reset();

                    //Login on success
                    new LoginTask(signup.username, pw, null, SignupFragment.this).execute();

                    answersSignup.putSuccess(true);
                    KeyboardHelper.closeKeyboard(passwordField);
                }
                else if (response.errorBody() != null) {
                    ErrorResponse error = ErrorResponse.parseErrorBody(response.errorBody());

                    // Reason fields are added only for an error that parsed and is valid.
                    if (error != null && error.isValid()) {
                        answersSignup.putSuccess(false)
                                .putCustomAttribute("Error message", error.message)
                                .putCustomAttribute("X-id", error.xid);
                    }

                    hideProgressBar();
                }
                else {
                    hideProgressBar();

                    //Reason for signup failure is not known
                    answersSignup.putSuccess(false);
                }

                //Notify crashlytics
                Answers.getInstance().logSignUp(answersSignup);
            }

            @Override
            public void onFailure(Call<SignupResponse> call, Throwable t) {
                //Abort if fragment is detached
                if (!isAdded()) {
                    return;
                }
                hideProgressBar();
                OnboardingUtils.showDialog(getActivity(), R.string.phone_error_try_again);
                // A failure logs its own event without a status code, since there is no response.
                Answers.getInstance().logSignUp(new SignUpEvent().putMethod("Phone").putSuccess(false));
            }
        });
    }

    private void showProgressBar() {
        // The progress bar fades in over 200 ms while the inputs fade out in 100 ms, and
        // hideProgressBar reverses the timings. Only alpha changes, so both views keep their
        // layout space.
        progressBar.animate().alpha(1).setDuration(200).start();
        inputContainer.animate().alpha(0).setDuration(100).start();
    }

    private void hideProgressBar() {
        progressBar.animate().alpha(0).setDuration(100).start();
        inputContainer.animate().alpha(1).setDuration(200).start();
    }

    private void askForLoginInstead(final String email) {
        String title = this.getString(R.string.phone_email_in_use);
        String message = this.getString(R.string.phone_signup_login, email);

        // The dialog cannot be cancelled, so the user must choose. Cancel only closes it and
        // leaves the form showing the email error.
        new AlertDialog.Builder(this.getActivity(), R.style.JottaAlertDialog)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel_button, null)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Notify crashlytics
                        Answers.getInstance().logCustom(new CustomEvent("Login instead of signup")
                                .putCustomAttribute("Email", email));

                        // Opens login with the email from the form.
                        delegate.showLogin(email);
                    }
                })
                .show();
    }

    @OnClick(R.id.signup_terms)
    public void showTerms() {
        // Opens the terms URL from resources in whatever app handles ACTION_VIEW.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.terms_url)));
        startActivity(browserIntent);
    }

    @Override
    public void onOTPNeeded() {
        //No OTP after signup
    }

    @Override
    public void onLogin(boolean success) {
        // A successful login hands control to the delegate; on failure showLogin gets null, so no
        // username is filled in.
        if (success) {
            delegate.onLogin();
        }
        else {
            //User must login manually
            delegate.showLogin(null);
        }
    }
}
