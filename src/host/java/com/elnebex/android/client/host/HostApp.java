package com.elnebex.android.client.host;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.elnebex.android.client.ElneBexApp;

import phone.PhoneProvider;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The app's Application as AppHost runs it, on a phone on Wi-Fi, with its shared storage mounted
 * (16 GB, 8 GB free) and its own data providers (stubs/phone). On a phone, Retrofit hands its callbacks to the main thread; it chooses that by
 * the VM's name, which on Robolectric's JVM is not Android's. So Retrofit is set up here once as
 * on a phone, while OkHttp keeps the JVM's own TLS.
 */
public class HostApp extends ElneBexApp {

    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4 * 1024 * 1024, 2 * 1024 * 1024, 2 * 1024 * 1024);
        Shadows.shadowOf((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        PhoneProvider.register();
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
