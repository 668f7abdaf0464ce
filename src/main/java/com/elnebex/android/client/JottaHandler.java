/*
 * Handler subclass that exposes its looper and message creation through public wrapper methods.
 */
package com.elnebex.android.client;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class JottaHandler extends Handler {

    public Looper __getLooper() {
        return getLooper();
    }

    public Message __obtainMessage(int what, Object obj) {
        return obtainMessage(what, obj);
    }
}
