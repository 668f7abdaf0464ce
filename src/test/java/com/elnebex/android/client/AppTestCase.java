package com.elnebex.android.client;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import cloudserver.CloudServer;

import com.elnebex.android.client.communicate.httptask.UpdateDbTask;
import com.elnebex.android.client.dataaccess.DataAccess;
import com.elnebex.android.client.host.AppHost;
import com.elnebex.android.client.onboarding.util.OnboardingStateManager;
import com.elnebex.android.client.setting.SettingManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Runs the app through AppHost against the cloud server's stand-in, which starts each test with
 * the account anna / secret123 (anna@mail.example, phone 004791234567).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected CloudServer server;

    @Before
    public void freshAppAndServer() throws Exception {
        // The app keeps these singletons in static fields, built on the previous test's context.
        set(SettingManager.class, "instance", null);
        set(DataAccess.class, "instance", null);
        set(UpdateDbTask.class, "db", null);
        Constructor<OnboardingStateManager> c = OnboardingStateManager.class.getDeclaredConstructor();
        c.setAccessible(true);
        set(OnboardingStateManager.class, "instance", c.newInstance());

        server = AppHost.server();
        server.reset();
        server.addAccount("anna", "secret123", "anna@mail.example");
        server.account("anna").phone = "004791234567";
    }

    private static void set(Class<?> cls, String field, Object value) throws Exception {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected static Activity waitFor(BooleanSupplier condition) throws InterruptedException {
        return AppHost.runUntil(condition);
    }

    protected static String screen() {
        Activity top = AppHost.top();
        return top == null ? "" : AppHost.screenText(top.getWindow().getDecorView());
    }

    protected static Activity waitForText(String text) throws InterruptedException {
        return waitFor(() -> screen().contains(text));
    }

    protected static void type(int id, String text) {
        ((EditText) AppHost.top().findViewById(id)).setText(text);
    }

    protected static void click(int id) {
        View view = AppHost.top().findViewById(id);
        view.performClick();
        AppHost.top();
    }

    /** The text of the dialog shown last, or "" when it is gone. */
    protected static String dialogText() {
        Dialog dialog = AppHost.dialog();
        return dialog == null ? "" : AppHost.screenText(dialog.getWindow().getDecorView());
    }

    protected static void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        }
        AppHost.top();
    }

    /** Logs in from the landing screen through the login form; a first login ends on the wizard. */
    protected static Activity loginToWizard(String username, String password) throws InterruptedException {
        AppHost.launch();
        click(R.id.loginBtn);
        type(R.id.username, username);
        type(R.id.password, password);
        click(R.id.login);
        return waitFor(() -> AppHost.top() instanceof com.elnebex.android.client.activity.WizardActivity);
    }

    /** Logs in through the login form and skips the first-start wizard. */
    protected static Activity logIn(String username, String password) throws InterruptedException {
        loginToWizard(username, password);
        click(R.id.skipWizardButton);
        return AppHost.top();
    }
}
