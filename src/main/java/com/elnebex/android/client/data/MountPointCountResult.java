package com.elnebex.android.client.data;

/**
 * The server's count of the files in a mount point (?mode=count).
 */
public class MountPointCountResult {
    public final long fileCount;
    public final long totalSizeNonDeleted;
    public final long lastChanged;

    public MountPointCountResult(long fileCount, long totalSizeNonDeleted, long lastChanged) {
        this.fileCount = fileCount;
        this.totalSizeNonDeleted = totalSizeNonDeleted;
        this.lastChanged = lastChanged;
    }
}
