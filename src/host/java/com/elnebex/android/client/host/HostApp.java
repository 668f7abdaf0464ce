package com.elnebex.android.client.host;

import com.elnebex.android.client.ElneBexApp;

/**
 * The app's Application as AppHost runs it. On a phone, Retrofit hands its callbacks to the main
 * thread; it chooses that by the VM's name, which on Robolectric's JVM is not Android's. So
 * Retrofit is set up here once as on a phone, while OkHttp keeps the JVM's own TLS.
 */
public class HostApp extends ElneBexApp {

    @Override
    public void onCreate() {
        okhttp3.internal.platform.Platform.get();
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        super.onCreate();
    }
}
