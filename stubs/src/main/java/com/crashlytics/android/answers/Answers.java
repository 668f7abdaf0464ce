/*
 * Stand-in for the Answers analytics service, which is not served here: events go to the
 * Android log and nowhere else.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logLogin(LoginEvent event) {
        Log.d("Answers", event.toString());
    }

    public void logSignUp(SignUpEvent event) {
        Log.d("Answers", event.toString());
    }

    public void logCustom(CustomEvent event) {
        Log.d("Answers", event.toString());
    }
}
