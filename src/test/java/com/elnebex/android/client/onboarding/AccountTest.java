/*
 * Drives login, sign-up, two-step codes, password reset, token refresh, logout and the upgrade
 * page through the onboarding screens, against a server that starts each test with anna's account.
 * Tests act on views by id through the base class helpers and read results from SettingManager,
 * TokenManager, OnboardingStateManager, field errors, dialogs, toasts and the intents in
 * AppHost.external. Sign-up and two-step flows pass through a code form split into two fields,
 * filled from the code the server last sent.
 */
package com.elnebex.android.client.onboarding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.AppCompatSpinner;
import android.view.KeyEvent;
import android.widget.EditText;

import com.elnebex.android.client.AppTestCase;
import com.elnebex.android.client.R;
import com.elnebex.android.client.activity.SuperActivity;
import com.elnebex.android.client.activity.WizardActivity;
import com.elnebex.android.client.backend.auth.TokenManager;
import com.elnebex.android.client.host.AppHost;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.onboarding.util.OnboardingStateManager;
import com.elnebex.android.client.onboarding.util.TelephoneCountryCode;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.setting.SettingsActivity;

import cloudserver.CloudServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class AccountTest extends AppTestCase {

    @Test
    public void loginWithUsernameShowsTheSyncFolder() throws Exception {
        server.putFile("/anna/Jotta/Sync/notes.txt", "hello".getBytes(StandardCharsets.UTF_8), 1000);

        Activity main = logIn("anna", "secret123");

        // After skipping the wizard the app is on the main screen, which then lists the file put
        // on the server.
        assertTrue(main instanceof MainActivity);
        waitForText("notes.txt");
        assertEquals("anna", SettingManager.getInstance().getUsername());
    }

    @Test
    public void loginWithEmailThenLogoutReturnsToOnboarding() throws Exception {
        // Logging in with the e-mail address still stores the account's username, not the address.
        Activity main = logIn("anna@mail.example", "secret123");
        assertEquals("anna", SettingManager.getInstance().getUsername());
        drawer(main, R.id.settings);
        PreferenceActivity settings = (PreferenceActivity) waitFor(() -> AppHost.top() instanceof SettingsActivity);
        // The settings screen is checked only for one preference before going back.
        assertTrue(settings.findPreference("support_link_key") != null);
        settings.onBackPressed();

        drawer(main, R.id.logout);

        // Logout is asserted without waiting, so the return to onboarding and the cleared token
        // must follow directly from the drawer action.
        assertTrue(AppHost.top() instanceof OnboardingActivity);
        assertTrue(TokenManager.getInstance().isLoggedOut());
    }

    @Test
    public void loginFormChecksItsFieldsAndThePassword() throws Exception {
        AppHost.launch();
        click(R.id.loginBtn);
        click(R.id.login);
        // An empty username gets the e-mail message, and so does "anna@mail" next, which has no
        // dot and top-level domain after the @.
        assertEquals("Please enter a valid e-mail address", fieldError(R.id.username));

        type(R.id.username, "anna@mail");
        click(R.id.login);
        assertEquals("Please enter a valid e-mail address", fieldError(R.id.username));

        // A plain username passes the first check, so the still empty password is flagged next
        // with the six-character rule.
        type(R.id.username, "anna");
        click(R.id.login);
        assertEquals("Please enter a password of at least 6 characters", fieldError(R.id.password));

        // A well-formed but wrong password reaches the server; its refusal shows a dialog and
        // leaves the app logged out.
        type(R.id.password, "wrong-password");
        click(R.id.login);
        waitFor(() -> dialogText().contains("Wrong username or password"));
        assertTrue(TokenManager.getInstance().isLoggedOut());
    }

    @Test
    public void loginWithPhoneNumberFindsTheUsername() throws Exception {
        // +4791234567 is anna's stored phone 004791234567 in + form, and the login resolves it to
        // her username.
        loginToWizard("+4791234567", "secret123");
        assertEquals("anna", SettingManager.getInstance().getUsername());
    }

    @Test
    public void twoStepLoginAsksForTheOneTimeCode() throws Exception {
        // With this flag on the account, a correct password leads to the code form instead of
        // straight in.
        server.account("anna").twoStep = true;
        AppHost.launch();
        click(R.id.loginBtn);
        type(R.id.username, "anna");
        type(R.id.password, "secret123");
        click(R.id.login);
        waitFor(() -> AppHost.top().findViewById(R.id.validation_code_1) != null);

        // The code 000 and 000 is refused with a dialog, which is dismissed so the fields can be
        // used again.
        type(R.id.validation_code_1, "000");
        type(R.id.validation_code_2, "000");
        click(R.id.submit_code);
        waitFor(() -> dialogText().contains("Wrong code"));
        ShadowDialog.getLatestDialog().dismiss();

        // Backspace on the last digit of the second field deletes it and leaves the focus there.
        EditText second = (EditText) AppHost.top().findViewById(R.id.validation_code_2);
        second.setText("0");
        second.setSelection(1);
        second.requestFocus();
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertEquals("", second.getText().toString());
        assertTrue(second.hasFocus());

        // The server's last code for anna is split after three characters, so a code 123456 goes
        // in as 123 and 456.
        String code = server.lastCodeSentTo("anna");
        type(R.id.validation_code_1, code.substring(0, 3));
        type(R.id.validation_code_2, code.substring(3));
        click(R.id.submit_code);
        // Success shows as the stored username being set.
        waitFor(() -> "anna".equals(SettingManager.getInstance().getUsername()));
    }

    @Test
    public void signupVerifiesTheNumberAndLogsIn() throws Exception {
        // Typed in the phone's country (+1), 5551234567 becomes 0015551234567, the form under
        // which the server sent the code.
        signUpWithNumber("5551234567");

        String code = server.lastCodeSentTo("0015551234567");
        type(R.id.validation_code_1, code.substring(0, 3));
        type(R.id.validation_code_2, code.substring(3));
        click(R.id.submit_code);
        // The sign-up form appears once the code is accepted.
        waitFor(() -> AppHost.top().findViewById(R.id.signup_button) != null);

        click(R.id.signup_button);
        // Submitting the empty form first flags the name field.
        assertEquals("Please enter your name", fieldError(R.id.name));
        type(R.id.name, "Bob Builder");
        type(R.id.email, "anna@mail.example");
        type(R.id.password, "secret456");
        click(R.id.signup_button);
        // anna's address already has an account, so the server refuses and the dialog names the
        // address.
        waitFor(() -> dialogText().contains("anna@mail.example already has an account"));
        ShadowDialog.getLatestDialog().dismiss();

        type(R.id.email, "bob@mail.example");
        click(R.id.signup_button);
        waitFor(() -> AppHost.top() instanceof WizardActivity);
        // The new account's username is read from the app's settings; the server record keeps
        // bob's e-mail and the verified number, and the verification id held during sign-up is
        // cleared to empty.
        CloudServer.Account bob = server.account(SettingManager.getInstance().getUsername());
        assertEquals("bob@mail.example", bob.email);
        assertEquals("0015551234567", bob.phone);
        assertEquals("", OnboardingStateManager.getNumLoginVerificationId());
    }

    @Test
    public void signupWithAKnownNumberGoesToLogin() throws Exception {
        AppHost.launch();
        click(R.id.signUpBtn);
        AppCompatSpinner spinner = (AppCompatSpinner) AppHost.top().findViewById(R.id.country_spinner);
        // The spinner is set to the entry whose country code is "NO", so 91234567 with +47 gives
        // anna's known number.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((TelephoneCountryCode) spinner.getItemAtPosition(i)).getCountryCode().equals("NO")) {
                spinner.setSelection(i);
            }
        }
        type(R.id.phone_number, "91234567");
        click(R.id.phone_number_send);

        // A known number leads to the login form with the number filled in, in international form.
        waitFor(() -> AppHost.top().findViewById(R.id.login) != null);
        assertEquals("+4791234567", ((EditText) AppHost.top().findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void backTwiceAbandonsAStartedSignup() throws Exception {
        signUpWithNumber("5551234567");

        // The first back only warns with a toast; the second abandons the sign-up.
        AppHost.top().onBackPressed();
        assertEquals("Press back again to cancel the sign up", ShadowToast.getTextOfLatestToast());
        AppHost.top().onBackPressed();
        AppHost.top();

        assertTrue(screen().contains("Welcome to Elnebex"));
        // Leaving the sign-up clears the stored verification id.
        assertEquals("", OnboardingStateManager.getNumLoginVerificationId());
    }

    @Test
    public void forgotPasswordSendsMailToAKnownAddressOnly() throws Exception {
        AppHost.launch();
        click(R.id.loginBtn);
        click(R.id.forgot_password_wrapper);

        // An unknown address and a known one give different toasts from the same reset dialog.
        forgotPassword("nobody@mail.example");
        waitFor(() -> "We know no account with this e-mail address".equals(ShadowToast.getTextOfLatestToast()));
        forgotPassword("anna@mail.example");
        waitFor(() -> "We have sent you an e-mail to reset your password".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anExpiredTokenIsRefreshedAndARefusedRefreshLogsOut() throws Exception {
        server.putFile("/anna/Jotta/Archive/old.txt", "old".getBytes(StandardCharsets.UTF_8), 1000);
        Activity main = logIn("anna", "secret123");
        // The first token is kept to show that a refresh replaced it.
        String firstToken = TokenManager.getInstance().getAccessToken();

        // With anna's access tokens expired, opening Archive still lists its file, and the app
        // holds a new access token afterwards.
        server.expireAccessTokens("anna");
        drawer(main, R.id.archive);
        waitForText("old.txt");
        assertNotEquals(firstToken, TokenManager.getInstance().getAccessToken());

        // With the refresh token also revoked, the next request cannot recover and the app returns
        // to onboarding, logged out.
        server.expireAccessTokens("anna");
        server.revokeRefreshTokens("anna");
        drawer(main, R.id.sync_folder);
        waitFor(() -> AppHost.top() instanceof OnboardingActivity);
        assertTrue(TokenManager.getInstance().isLoggedOut());
    }

    @Test
    public void upgradeOpensTheUpgradePageWithAToken() throws Exception {
        Activity main = logIn("anna", "secret123");

        // The no-more-space dialog is shown directly, and its positive button leads to the upgrade
        // page.
        SuperActivity.showNoMoreSpaceDialog(main);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> !AppHost.external.isEmpty());
        Intent browser = AppHost.external.get(0);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The address carries the username and a token of 48 lowercase hex characters.
        assertTrue(browser.getDataString().matches("https://www.cloudstore.example/upgrade\\?username=anna&token=[0-9a-f]{48}"));
    }

    /** From the landing screen to the SMS code form, for a number in the phone's country (+1). */
    private static void signUpWithNumber(String number) throws InterruptedException {
        // Returns once the first code field is on screen.
        AppHost.launch();
        click(R.id.signUpBtn);
        type(R.id.phone_number, number);
        click(R.id.phone_number_send);
        waitFor(() -> AppHost.top().findViewById(R.id.validation_code_1) != null);
    }

    /**
     * Selects a drawer item by id on the given activity without opening the drawer.
     */
    private static void drawer(Activity main, int item) {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        AppHost.top();
    }

    /**
     * Null when the field shows no error, so an expected message compared with it fails as a plain
     * mismatch.
     */
    private static String fieldError(int id) {
        CharSequence error = ((EditText) AppHost.top().findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private static void forgotPassword(String email) {
        // The dialog must be the AppCompat AlertDialog opened by the forgot-password link, since
        // the cast fails otherwise.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.top();
    }
}
