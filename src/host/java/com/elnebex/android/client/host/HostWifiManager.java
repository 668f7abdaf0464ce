package com.elnebex.android.client.host;

import android.net.wifi.WifiManager;
import android.os.Binder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's Wi-Fi manager, with its Wi-Fi locks made whole: on a phone each lock holds a
 * binder, which the lock's toString reads.
 */
@Implements(WifiManager.class)
public class HostWifiManager extends ShadowWifiManager {

    @Implementation
    @Override
    protected WifiManager.WifiLock createWifiLock(int lockType, String tag) {
        WifiManager.WifiLock lock = super.createWifiLock(lockType, tag);
        ReflectionHelpers.setField(lock, "mBinder", new Binder());
        return lock;
    }
}
