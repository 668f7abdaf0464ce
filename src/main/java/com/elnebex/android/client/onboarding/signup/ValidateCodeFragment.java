/*
 * Second step of phone signup: shows the stored phone number and takes a code typed across two
 * text fields, then sends it to the phone validation service with the stored verification id. Text
 * watchers move focus between the fields and recolor the submit button as the code changes, and
 * submitCode checks the code again before sending. A 200 reply marks the number verified and tells
 * the delegate to move on, while back clears the verification id and returns to signup. setLoading
 * disables the button while a request is pending.
 */
package com.elnebex.android.client.onboarding.signup;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.elnebex.android.client.R;
import com.elnebex.android.client.backend.opin.Opin;
import com.elnebex.android.client.backend.opin.models.ErrorResponse;
import com.elnebex.android.client.onboarding.OnboardingBaseFragment;
import com.elnebex.android.client.onboarding.util.OnboardingStateManager;
import com.elnebex.android.client.onboarding.util.OnboardingUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ValidateCodeFragment extends OnboardingBaseFragment {
    public final static String TAG = ValidateCodeFragment.class.getSimpleName();

    /**
     * These fields are package-visible so the view binder can assign and clear them; they are null
     * before ButterKnife.bind runs.
     */
    @BindView(R.id.phone_verify_desc)
    TextView description;
    @BindView(R.id.validation_code_1)
    AppCompatEditText validationCodeField1;
    @BindView(R.id.validation_code_2)
    AppCompatEditText validationCodeField2;
    @BindView(R.id.submit_code)
    Button submitButton;

    public static ValidateCodeFragment newInstance() {
        return new ValidateCodeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_validate_code, container, false);
        ButterKnife.bind(this, view);

        // replaceFirst changes the first "00" found, e.g. "004791234567" is shown as
        // "+4791234567"; the bold tags are rendered by Html.fromHtml inside the description
        // string.
        String phoneNumber = "<b>" + OnboardingStateManager.getNumLoginNumber().replaceFirst("00", "+") + "</b>";
        description.setText(Html.fromHtml(getString(R.string.phone_validate_desc, phoneNumber)));

        // Must run after ButterKnife.bind, since the listeners use the bound fields.
        setupValidationCodeField();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setupValidationCodeField() {
        validationCodeField1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                int length = editable.toString().length();
                Log.d(TAG, "afterTextChanged: " + length);
                // Three characters is half of the six that isCodeValid needs, so focus moves on
                // once the first field holds its half; typing more leaves focus where it is.
                if (length >= 3) {
                    Log.d(TAG, "Jump:" + length);
                    validationCodeField2.requestFocus();
                }
                // Called on every edit, so the button color follows the combined code in both
                // fields.
                updateSubmitButton();
            }
        });


        // Delete on an empty second field moves focus back to the first. Checking ACTION_DOWN
        // keeps it to one move per key press, and returning false lets the key be handled as
        // usual.
        validationCodeField2.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                int size = validationCodeField2.getText().toString().length();
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && size == 0) {
                    validationCodeField1.requestFocus();
                }
                return false;
            }
        });

        validationCodeField2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateSubmitButton();

            }
        });

        // The soft input mode is set on the host activity's window, and only when the first field
        // actually took focus.
        if (validationCodeField1.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Changes only the background, green when the code is valid and purple otherwise; the button
     * stays clickable either way.
     */
    private void updateSubmitButton() {
        if (isCodeValid()) {
            submitButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_green_background));
        } else {
            submitButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_purple_background));
        }
    }

    /**
     * Joins both fields and passes only if the result has at least six characters, all digits:
     * "123"+"456" passes, "123"+"45" fails on length, "12a"+"456" fails on the letter, and
     * "1234"+"567" passes, since longer codes are not rejected.
     */
    private boolean isCodeValid() {
        boolean result = true;
        String code = validationCodeField1.getText().toString() + validationCodeField2.getText().toString();
        Log.d(TAG, "isCodeValid: length=" + code.length());
        if (code.length() < 6) {
            result = false;
        } else {
            //Ensure all characters are digits:
            for (int i = 0; i < code.length(); i++) {
                if (!Character.isDigit(code.charAt(i))) {
                    result = false;
                }
            }
        }
        return result;
    }

    @OnClick(R.id.submit_code)
    public void submitCode() {
        // Repeated here because the button can be pressed while the code is still invalid.
        if (!isCodeValid()) {
            OnboardingUtils.showDialog(getActivity(), R.string.phone_invalid_code);
        } else {
            // The button is disabled before the request is sent, so it cannot be submitted again
            // while the request is pending. Each callback path that finds the fragment attached
            // turns loading off again.
            setLoading(true);
            String code = validationCodeField1.getText().toString() + validationCodeField2.getText().toString();
            Log.d(getClass().getSimpleName(), "Code length: " + code.length());

            Call<Void> call = Opin.phoneService().validateCode(OnboardingStateManager.getNumLoginVerificationId(), code);

            // enqueue sends the request in the background; Retrofit on Android delivers these
            // callbacks on the main thread, where touching the views is allowed.
            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    //Abort if fragment is detached
                    if (!isAdded()) {
                        return;
                    }
                    // This shadows the outer code string and holds the HTTP status.
                    int code = response.code();
                    Log.d(TAG, "Status code: " + code);
                    // 403 means the code was rejected: focus returns to the first field, a dialog
                    // is shown and the event is logged with the number. Statuses other than 403
                    // and 200 only reset the button.
                    if (code == 403) {
                        validationCodeField1.requestFocus();
                        OnboardingUtils.showDialog(getActivity(), R.string.phone_invalid_code);
                        Answers.getInstance().logCustom(new CustomEvent("Invalid code validation")
                                .putCustomAttribute("Number", OnboardingStateManager.getNumLoginNumber()));

                    } else if (code == 200) {
                        // The flag is stored before the delegate is told, and apply updates the
                        // in-memory preferences at once, so the verified state is already readable
                        // when updateSignupState runs.
                        OnboardingStateManager.setNumLoginNumberIsVerified(true);
                        delegate.updateSignupState();
                    }

                    // Any error body, including one from a 403, is passed to the parser; its
                    // result is not used here.
                    if (response.errorBody() != null) {
                        ErrorResponse.parseErrorBody(response.errorBody());
                    }
                    setLoading(false);
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    //Abort if fragment is detached
                    if (!isAdded()) {
                        return;
                    }
                    // A network failure is shown to the user the same way as a rejected code.
                    validationCodeField1.requestFocus();
                    OnboardingUtils.showDialog(getActivity(), R.string.phone_invalid_code);
                    setLoading(false);
                }
            });

        }
    }

    private void setLoading(boolean isLoading) {
        // Shows the loading text while busy and the next text otherwise.
        int text = isLoading ? R.string.phone_loading : R.string.phone_next;

        submitButton.setEnabled(!isLoading);
        submitButton.setText(getString(text));
    }

    @OnClick(R.id.phone_back)
    public void back() {
        Answers.getInstance().logCustom(new CustomEvent("Cancel code validation")
                .putCustomAttribute("Number", OnboardingStateManager.getNumLoginNumber()));
        // Only the verification id is cleared; the stored number stays for the signup screen.
        OnboardingStateManager.setNumLoginVerificationId("");
        delegate.showSignup();
    }

}
