/*
 * Hosts every onboarding screen in one container and acts as their delegate: fragments call back
 * here to switch screens, and each switch goes through showFragment, which records the screen in
 * currentFragment. On creation it fires a warm-up request and either resumes a signup recorded in
 * OnboardingStateManager or shows the landing screen. Back presses are routed by the type of
 * currentFragment, and an in-progress signup is discarded only after a second press. A successful
 * login clears the onboarding state and hands over to MainActivity.
 */
package com.elnebex.android.client.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.elnebex.android.client.R;
import com.elnebex.android.client.backend.opin.Opin;
import com.elnebex.android.client.backend.opin.models.FindPhoneNumberResponse;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.onboarding.login.Login2FACodeFragment;
import com.elnebex.android.client.onboarding.login.LoginFragment;
import com.elnebex.android.client.onboarding.signup.FindNumberFragment;
import com.elnebex.android.client.onboarding.signup.SignupFragment;
import com.elnebex.android.client.onboarding.signup.ValidateCodeFragment;
import com.elnebex.android.client.onboarding.util.OnboardingStateManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OnboardingActivity extends AppCompatActivity implements OnboardingDelegate {

    private static final String TAG = OnboardingActivity.class.getSimpleName();

    private OnboardingBaseFragment currentFragment;
    private boolean warned = false;

    /**
     * Starts onboarding as the only activity: NEW_TASK with CLEAR_TASK drops the existing task's
     * activities, and the caller is finished as well.
     */
    public static void startFromActivity(Activity activity) {
        Intent intent = new Intent(activity, OnboardingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame_layout_container);
        ButterKnife.bind(this);

        // Lets the layout extend under the system bars, with stable insets that do not change as
        // the bars show or hide.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        warmup();
        //let's see if we have a started signup
        if(!handleSignupStateUpdate()) {
            showWelcome();
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        this.currentFragment = null;
    }

    /**
     * A fragment already registered under fragmentName is reused and newFrag is dropped, so a
     * repeated call for the same screen starts no transaction. Otherwise newFrag replaces the
     * container's content, and passing -1 for either animation skips the custom animations.
     * Allowing state loss lets the commit go ahead even after the activity's state has been saved,
     * at the cost of that change not being restored.
     */
    public void showFragment(OnboardingBaseFragment newFrag, String fragmentName, int animIn, int animOut) {
        Fragment frag = getSupportFragmentManager().findFragmentByTag(fragmentName);
        if(frag != null && frag instanceof OnboardingBaseFragment) {
            this.currentFragment = (OnboardingBaseFragment) frag;
        }
        else {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            this.currentFragment = newFrag;
            if(animIn != -1 && animOut != -1) {
                ft.setCustomAnimations(animIn, animOut);
            }
            ft.replace(R.id.container, this.currentFragment, fragmentName).commitAllowingStateLoss();
        }
    }

    /**
     * Returns false only when no signup is in progress, which leaves the caller to choose a
     * screen; otherwise it shows the registration form if the number is already verified, or the
     * code-validation screen if not.
     */
    private boolean handleSignupStateUpdate() {
        boolean result = true;
        if (signupIsInProgress()) {
            if (OnboardingStateManager.isNumLoginNumberVerified()) {
                Log.d(TAG, "handleSignupStateUpdate: SHOW REGISTRATION FORM");
                showFragment(SignupFragment.newInstance(), SignupFragment.TAG, R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                Log.d(TAG, "handleSignupStateUpdate: SHOW VALIDATE CODE");
                showFragment(ValidateCodeFragment.newInstance(), ValidateCodeFragment.TAG, R.anim.slide_in_right, R.anim.slide_out_left);
            }
        }
        else {
            result = false;
        }
        return result;
    }

    @Override public void onBackPressed() {
        // Number lookup and login go straight back to the landing screen; any fragment type not
        // listed here, such as the two-factor code screen, ignores back.
        if (currentFragment instanceof FindNumberFragment || currentFragment instanceof LoginFragment) {
            showWelcome();
        }
        else if (currentFragment instanceof ValidateCodeFragment || currentFragment instanceof SignupFragment) {
            // Leaving validation or registration takes two presses: the first shows a warning
            // toast and sets warned, and the second resets the stored signup state and returns to
            // the landing screen.
            if (warned) {
                OnboardingStateManager.reset();
                showWelcome();
                warned = false;
            }
            else {
                Toast.makeText(this, R.string.signup_cancel, Toast.LENGTH_SHORT).show();
                warned = true;
            }
        } else if (currentFragment instanceof LandingFragment) {
            // Only the landing screen lets the default back handling close the activity.
            super.onBackPressed();
        }
    }

    @Override public void showWelcome() {
        showFragment(LandingFragment.newInstance(), LandingFragment.TAG, R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override public void showSignup() {
        showFragment(FindNumberFragment.newInstance(), FindNumberFragment.TAG, R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * The result is ignored, so when no signup is in progress this call changes nothing on screen.
     */
    @Override public void updateSignupState() {
        handleSignupStateUpdate();
    }

    @Override public void showLogin(String username) {
        OnboardingBaseFragment frag = username != null ? LoginFragment.newInstance(username) : LoginFragment.newInstance();
        showFragment(frag, LoginFragment.TAG, R.anim.fade_in, R.anim.slide_out_left);
    }

    @Override
    public void showOTPValidation(String username, String password) {
        final OnboardingBaseFragment frag = Login2FACodeFragment.newInstance(username, password);
        showFragment(frag, Login2FACodeFragment.TAG, R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override public void onLogin() {
        OnboardingStateManager.reset();
        showMainActivity();
    }

    private void showMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes activities above an existing MainActivity, and finishing here keeps
        // onboarding out of the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private boolean signupIsInProgress() {
        // A stored, non-empty verification id marks a signup as started.
        return !OnboardingStateManager.getNumLoginVerificationId().isEmpty();
    }

    /**
     * Sends a throwaway number lookup in the background; only whether it succeeded is logged and
     * failures are ignored, so onboarding never waits on it.
     */
    private void warmup() {
        Opin.phoneService()
                .findNumber("004700000000", getResources().getString(R.string.brand))
                .enqueue(new Callback<FindPhoneNumberResponse>() {
                    @Override
                    public void onResponse(Call<FindPhoneNumberResponse> call, Response<FindPhoneNumberResponse> response) {
                        Log.d(TAG, "Warmup..." + response.isSuccessful());
                    }
                    @Override
                    public void onFailure(Call<FindPhoneNumberResponse> call, Throwable t) { }
                });
    }
}
