package com.elnebex.android.client.onboarding;

/**
 * Navigation between the onboarding screens, done by the activity that shows them.
 */
public interface OnboardingDelegate {

    void showWelcome();

    void showSignup();

    /**
     * Shows the signup screen that the stored signup state has reached.
     */
    void updateSignupState();

    /**
     * @param username prefilled in the form, or null
     */
    void showLogin(String username);

    void showOTPValidation(String username, String password);

    void onLogin();
}
