package com.elnebex.android.client.onboarding.util;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import com.elnebex.android.client.R;

public class OnboardingUtils {

    public final static String TAG = OnboardingUtils.class.getSimpleName();

    /**
     * Show Dialog with 1 positive button.
     *
     * @param context Activity
     * @param message String resource id of the message
     */
    public static void showDialog(Activity context, int message) {
        // Does nothing when the activity is null or finishing, e.g. a network callback arriving
        // after the screen has closed. The button has no listener and just dismisses the dialog.
        if (context != null && !context.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.JottaAlertDialog);
            builder.setMessage(message)
                    .setPositiveButton(R.string.alert_close_button, null)
                    .create().show();
        }
    }
}
