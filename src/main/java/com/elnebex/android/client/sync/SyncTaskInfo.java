/*
 * Tracks one sync type's progress: the action, the file totals, and thread-safe counts of uploaded
 * and failed files. The constructor sets the status to READING and takes the include flag from the
 * auto-store preference. Identity rests on the type alone, so collections treat all infos of one
 * type as the same entry, whatever their progress.
 */
package com.elnebex.android.client.sync;

import com.elnebex.android.client.JottaBackupPreferenceManager;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

public class SyncTaskInfo {

    public SyncType type;
    public String typeName;
    public SyncAction action;
    public String description;
    public int totalNumberOfFiles;
    /**
     * Atomic, so upload workers on different threads can count without extra locking.
     */
    public AtomicInteger filesUploaded= new AtomicInteger(0);
    public AtomicInteger filesFailed= new AtomicInteger(0);
    public boolean include;
    public SyncStatus syncStatus;
    public long totalSizeInBytes;
    /**
     * Wall-clock milliseconds of the last server check, starting at 0.
     * setLastUpdatedServerCheckNow sets it, and toString is the only place shown that reads it.
     */
    private Long lastUpdatedServerCheck = Long.valueOf(0);

    public SyncTaskInfo(String typeName, SyncType type, SyncAction action) {
        this.typeName = typeName;
        this.type = type;
        this.action = action;
        this.syncStatus = SyncStatus.READING;
        this.totalSizeInBytes = 0;
        this.include = JottaBackupPreferenceManager.isAutoStore(type);
    }

    public void incrementSuccessful() {
        filesUploaded.incrementAndGet();
    }

    /**
     * Zeroes only the two counters; totalNumberOfFiles, totalSizeInBytes and syncStatus keep their
     * values.
     */
    public void reset() {
        filesUploaded.getAndSet(0);
        filesFailed.getAndSet(0);

    }

    public void incrementFailed() {
        filesFailed.incrementAndGet();
    }


    @Override
    public String toString() {
        return "SyncTaskInfo{" +
                "type=" + type +
                ", typeName='" + typeName + '\'' +
                ", action=" + action +
                ", description='" + description + '\'' +
                ", totalNumberOfFiles=" + totalNumberOfFiles +
                ", filesUploaded=" + filesUploaded +
                ", include=" + include +
                ", syncStatus=" + syncStatus +
                ", totalSizeInBytes=" + totalSizeInBytes +
                ", lastUpdatedServerCheck=" + lastUpdatedServerCheck +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SyncTaskInfo that = (SyncTaskInfo) o;

        // Only the type is compared, so two infos with different counts or status are still equal.
        if (type != that.type) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return type != null ? type.hashCode() : 0;
    }

    public void setLastUpdatedServerCheckNow() {
        lastUpdatedServerCheck = Calendar.getInstance().getTimeInMillis();
    }

}
