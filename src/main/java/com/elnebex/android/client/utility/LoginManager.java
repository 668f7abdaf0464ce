/*
 * Builds an intent for OnboardingActivity from the application context, so callers need no context
 * of their own.
 */
package com.elnebex.android.client.utility;

import android.content.Context;
import android.content.Intent;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.onboarding.OnboardingActivity;

public class LoginManager {
	public static Intent getLoginIntent() {
		Context applicationContext = MyApplicationAbstract.getAppContext();
        return new Intent(applicationContext, OnboardingActivity.class);
    }
}
