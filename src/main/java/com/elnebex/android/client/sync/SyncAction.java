package com.elnebex.android.client.sync;

/**
 * Direction of a sync run. Preference keys are built from toString().
 */
public enum SyncAction {
    BACKUP, RESTORE
}
