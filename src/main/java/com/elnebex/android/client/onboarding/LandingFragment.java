/*
 * Shows the onboarding landing screen, sets up its title and sign-up button after binding, and
 * forwards button taps to the inherited delegate.
 */
package com.elnebex.android.client.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elnebex.android.client.R;

public class LandingFragment extends OnboardingBaseFragment {

    public static final String TAG = LandingFragment.class.getSimpleName();

    @BindView(R.id.landing_title) TextView landingTitle;
    @BindView(R.id.signUpBtn) Button signUpBtn;

    public static LandingFragment newInstance() {
        return new LandingFragment();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sign_in_landing, container, false);
        ButterKnife.bind(this, v);

        // The landing title string takes the app name as its format argument.
        landingTitle.setText(getString(R.string.landing_title, getString(R.string.app_name)));
        // The showSignup boolean resource decides whether sign-up is offered; GONE also removes
        // the button's space from the layout.
        signUpBtn.setVisibility(getResources().getBoolean(R.bool.showSignup) ? View.VISIBLE : View.GONE);
        return v;
    }

    @OnClick(R.id.signUpBtn)
    void showSignup() {
        delegate.showSignup();
    }

    @OnClick(R.id.loginBtn)
    void showLogin() {
        // A null username makes the activity open the login screen through the no-argument
        // factory, with no name passed in.
        delegate.showLogin(null);
    }
}
