package com.elnebex.android.client.sync;

/**
 * Stage of a sync type's run.
 */
public enum SyncStatus {
    IDLE, READING, SYNCHING, DONE
}
