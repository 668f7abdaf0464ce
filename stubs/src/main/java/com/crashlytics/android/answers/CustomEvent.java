/*
 * Stand-in for the Answers analytics custom event, which is not served here.
 */
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {

    public CustomEvent(String name) {
        attributes.put("name", name);
    }
}
