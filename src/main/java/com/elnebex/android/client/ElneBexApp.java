package com.elnebex.android.client;

import com.elnebex.android.client.backend.auth.TokenManager;
import com.elnebex.android.client.utility.PicassoHelper;

/**
 * The application: sets up the app-wide state before any screen or service starts.
 */
public class ElneBexApp extends MyApplicationAbstract {

    @Override
    public void onCreate() {
        super.onCreate();
        init(this);
        TokenManager.createInstance(this);
        PicassoHelper.setup(this);
    }
}
