/*
 * Checks that launching the app with nobody logged in lands on the onboarding screen, with its
 * sign-up and login buttons showing and the welcome text somewhere in the window's view tree.
 */
package com.elnebex.android.client;

import android.app.Activity;
import android.view.View;

import com.elnebex.android.client.host.AppHost;
import com.elnebex.android.client.onboarding.OnboardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void loggedOutStartShowsTheLandingScreen() {
        Activity activity = AppHost.launch();

        // AppHost.launch returns the activity on top after start-up, and with no account that must
        // be the onboarding activity.
        assertTrue(activity instanceof OnboardingActivity);
        // VISIBLE checks only the button's own flag, while isShown on the next line also requires
        // every ancestor to be visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signUpBtn).getVisibility());
        assertTrue(activity.findViewById(R.id.loginBtn).isShown());
        assertTrue(AppHost.screenText(activity.getWindow().getDecorView()).contains("Welcome to Elnebex"));
    }
}
