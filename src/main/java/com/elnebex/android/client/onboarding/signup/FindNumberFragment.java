/*
 * Runs the first sign-up screen: the user picks a country and types a phone number, and the
 * fragment asks the backend whether that number already has an account. submitPhoneNumber builds
 * an international number and hands it to findPhoneNumber. A 200 with a username sends the user to
 * the login screen, while a 404 or a missing username leads to numberNeedsValidation, which
 * requests verification and then asks the delegate to advance the sign-up state. Results are
 * shared through OnboardingStateManager, where the pre-subscription flag and the verification id
 * are left for the next sign-up step. setLoading keeps the send button disabled from the first
 * request until a final answer arrives.
 */
package com.elnebex.android.client.onboarding.signup;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elnebex.android.client.R;
import com.elnebex.android.client.backend.opin.Opin;
import com.elnebex.android.client.backend.opin.models.ErrorResponse;
import com.elnebex.android.client.backend.opin.models.FindPhoneNumberResponse;
import com.elnebex.android.client.backend.opin.models.VerifyResponse;
import com.elnebex.android.client.onboarding.OnboardingBaseFragment;
import com.elnebex.android.client.onboarding.util.KeyboardHelper;
import com.elnebex.android.client.onboarding.util.OnboardingStateManager;
import com.elnebex.android.client.onboarding.util.OnboardingUtils;
import com.elnebex.android.client.onboarding.util.PhoneCountryManager;
import com.elnebex.android.client.onboarding.util.TelephoneCountryCode;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FindNumberFragment extends OnboardingBaseFragment {

    public static final String TAG = FindNumberFragment.class.getSimpleName();

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.country_spinner)
    AppCompatSpinner spinner;
    @BindView(R.id.phone_number)
    AppCompatEditText phoneNumber;
    @BindView(R.id.phone_number_send)
    AppCompatButton submitButton;

    /**
     * This is the same list given to the spinner's adapter, so a spinner position is also an index
     * into it.
     */
    private ArrayList<TelephoneCountryCode> countries;

    public static FindNumberFragment newInstance() {
        return new FindNumberFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find_number, container, false);
        // Binding must come before setupViews, which uses the bound fields.
        ButterKnife.bind(this, view);

        setupViews();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setupViews() {
        toolbar.setTitle(R.string.landing_sign_up);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is closed before leaving so it does not stay open over the welcome
                // screen.
                KeyboardHelper.closeKeyboard(phoneNumber);
                delegate.showWelcome();
            }
        });

        countries = PhoneCountryManager.getCountries();
        spinner.setAdapter(new CountryCodeAdapter(getActivity(), countries));
        // Preselects the user's own country when one is known; otherwise the spinner keeps its
        // default first entry.
        if (PhoneCountryManager.getMyCountry() != null) {
            int index = countries.indexOf(PhoneCountryManager.getMyCountry());
            spinner.setSelection(index);
        }

        phoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles both a hardware Enter key press and the soft keyboard's Done action,
                // because keyboards may send either one. The key's release submits nothing more.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) || actionId == EditorInfo.IME_ACTION_DONE) {
                    submitPhoneNumber();
                }

                // Returning false reports the action as not consumed, so the editor's default
                // handling still runs.
                return false;
            }
        });

        // Opens the keyboard on the number field so the user can type right away.
        KeyboardHelper.openKeyboard(phoneNumber, getContext());
    }

    @SuppressWarnings("Duplicates")
    @OnClick(R.id.phone_number_send)
    public void submitPhoneNumber() {
        // The selected position indexes countries directly, which works because the adapter shows
        // the same list in the same order.
        String countryNum = countries.get(spinner.getSelectedItemPosition()).getTelephoneCode();
        String phoneNum = phoneNumber.getText().toString();

        // Only an empty field is rejected here; any other text is sent, and a badly formed number
        // comes back as a 400 that shows the same error.
        if (phoneNum.length() < 1) {
            phoneNumber.requestFocus();
            phoneNumber.setError(getString(R.string.phone_number_invalid));
        }
        else {
            // Example: code "47" and number "12345678" give "004712345678", the form passed to
            // both backend calls and stored in OnboardingStateManager.
            String phone = "00" + countryNum + phoneNum;
            findPhoneNumber(phone);
        }
    }

    private void findPhoneNumber(String number) {
        Log.d(TAG, "Phone number: " + number);

        // Disables the button now. Each branch below that ends the flow turns it back on, while
        // the verification path leaves it off until numberNeedsValidation finishes.
        setLoading(true);

        String brand = getString(R.string.brand);

        Call<FindPhoneNumberResponse> call = Opin.phoneService().findNumber(number, brand);

        call.enqueue(new Callback<FindPhoneNumberResponse>() {
            @Override
            public void onResponse(Call<FindPhoneNumberResponse> call, Response<FindPhoneNumberResponse> response) {
                //Abort if fragment is detached
                if (!isAdded()) {
                    // Once detached, the fragment has no context for getString or getActivity, so
                    // the callback exits and leaves the views untouched.
                    return;
                }

                // Branches on the raw HTTP code rather than on isSuccessful, because a 404 here
                // means an unknown number, not a failure.
                int statusCode = response.code();
                Log.d(TAG, "Status code: " + statusCode);

                if (statusCode == 404) {
                    //Number is not associated with any account
                    numberNeedsValidation(number);
                }
                else if (statusCode == 200) {
                    FindPhoneNumberResponse findResponse = response.body();
                    Log.d(TAG, "Username: " + findResponse.username + ", Pre subscription: " + findResponse.preSubscription);

                    // The three values are stored before branching so that either path, login or
                    // verification, can read them; SignupFragment later picks its welcome message
                    // from the pre-subscription flag.
                    OnboardingStateManager.setNumLoginUsername(findResponse.username);
                    OnboardingStateManager.setNumLoginNumber(number);
                    OnboardingStateManager.setNumLoginPreSubscription(findResponse.preSubscription);

                    if (findResponse.username != null) {
                        setLoading(false);

                        // Example: "004712345678" becomes "+4712345678"; only the first "00" is
                        // replaced, so zeros inside the number stay.
                        String username = number.replaceFirst("00", "+"); // Show user friendly username
                        delegate.showLogin(username);
                    }
                    else {
                        //No username for this number, verify it for signup
                        numberNeedsValidation(number);
                    }
                }
                else if (statusCode == 400) {
                    //Validation error
                    phoneNumber.requestFocus();
                    phoneNumber.setError(getString(R.string.phone_number_invalid));

                    setLoading(false);
                }
                else {
                    //Unexpected error
                    OnboardingUtils.showDialog(getActivity(), R.string.phone_error_try_again);
                    setLoading(false);
                }

                //Handle error body
                if (response.errorBody() != null) {
                    // Runs after every branch for any response that carries an error body,
                    // including the 404 handled above.
                    ErrorResponse.parseErrorBody(response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<FindPhoneNumberResponse> call, Throwable t) {
                //Abort if fragment is detached
                if (!isAdded()) {
                    return;
                }
                //Unknown error
                OnboardingUtils.showDialog(getActivity(), R.string.phone_error_try_again);
                // A network or conversion failure lands here instead of in onResponse, and
                // re-enabling the button lets the user retry.
                setLoading(false);
            }
        });
    }

    /**
     * Requests verification of the number and passes the device language, such as "en", taken from
     * the default locale.
     */
    private void numberNeedsValidation(final String number){
        String language = Locale.getDefault().getLanguage();
        String brand = getString(R.string.brand);

        Call<VerifyResponse> call = Opin.phoneService().verifyNumber(number, brand, language);
        call.enqueue(new Callback<VerifyResponse>() {
            @Override
            public void onResponse(Call<VerifyResponse> call, Response<VerifyResponse> response) {
                //Abort if fragment is detached
                if (!isAdded()) {
                    return;
                }

                int statusCode = response.code();
                Log.d(getClass().getSimpleName(), "Status code: " + statusCode);

                if (response.isSuccessful() && response.body() != null) {
                    // The verification id is stored for the sign-up request, which reads it back
                    // with getNumLoginVerificationId. The number is stored again because the 404
                    // path reaches here without the store done in the 200 branch.
                    OnboardingStateManager.setNumLoginVerificationId(response.body().verificationId);
                    OnboardingStateManager.setNumLoginNumber(number);;
                    // The delegate decides which screen comes next.
                    delegate.updateSignupState();
                }
                else if (statusCode == 400) {
                    //Validation error
                    phoneNumber.requestFocus();
                    phoneNumber.setError(getString(R.string.phone_number_invalid));

                }
                else {
                    //Unexpected error
                    OnboardingUtils.showDialog(getActivity(), R.string.phone_error_try_again);
                }

                //Handle error body
                if (response.errorBody() != null) {
                    ErrorResponse.parseErrorBody(response.errorBody());
                }

                // Unlike findPhoneNumber, this resets the button once after every branch, success
                // included.
                setLoading(false);
            }

            @Override
            public void onFailure(Call<VerifyResponse> call, Throwable t) {
                //Abort if fragment is detached
                if (!isAdded()) {
                    return;
                }
                //Unknown error
                OnboardingUtils.showDialog(getActivity(), R.string.phone_error_try_again);
                setLoading(false);
            }
        });
    }

    private void setLoading(boolean loading) {
        // The label swaps between the loading text and the normal next text.
        int textRes = loading ? R.string.phone_loading : R.string.phone_next;

        // Disabling the button blocks a second request while one is pending.
        submitButton.setEnabled(!loading);
        submitButton.setText(getString(textRes));
    }

    /**
     * Shows only the bare code in the closed spinner, and the country name with a "+" code in the
     * dropdown.
     */
    private class CountryCodeAdapter extends ArrayAdapter<TelephoneCountryCode> {
        private ArrayList<TelephoneCountryCode> countries;

        CountryCodeAdapter(Context ctx, ArrayList<TelephoneCountryCode> countries) {
            super(ctx, R.layout.spinner_country_code, countries);
            this.countries = countries;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            LayoutInflater inflater = getActivity().getLayoutInflater();

            // Reuses convertView only when it is a TextView, which matches the layout inflated
            // here; anything else gets a fresh view.
            TextView view = convertView instanceof TextView ? (TextView) convertView
                    : (TextView) inflater.inflate(R.layout.spinner_country_code, parent, false);
            // Shows the bare code, for example "47".
            view.setText(countries.get(position).getTelephoneCode());
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            LayoutInflater inflater = getActivity().getLayoutInflater();

            // Any non-null convertView is reused, which assumes it came from this dropdown layout
            // and holds the name and code children. Code "47" is shown there as "+47".
            View view = convertView != null ? convertView
                    : inflater.inflate(R.layout.spinner_country_code_dropdown, parent, false);
            ((TextView) view.findViewById(R.id.name)).setText(countries.get(position).getCountryName());
            ((TextView) view.findViewById(R.id.code)).setText("+" + countries.get(position).getTelephoneCode());
            return view;
        }
    }

}
