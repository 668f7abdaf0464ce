package com.elnebex.android.client.data;

/**
 * A mount point of a device, such as "Sync" or "Camera uploads".
 */
public class MountPointInfo extends FolderInfo {

    public MountPointInfo() {
        this.type = ItemType.MOUNTPOINT;
    }
}
