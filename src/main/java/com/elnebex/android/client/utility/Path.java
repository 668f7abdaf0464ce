/*
 * Splits a server path into its user, device, mount point and name, links to its parent and root,
 * and carries deletion and count values as Longs.
 */
package com.elnebex.android.client.utility;

import java.io.Serializable;

/**
 * A path on the server: /user/device/mount point/folders/name.
 */
public interface Path extends Serializable {

    String getPath();

    String getUsername();

    String getDevice();

    String getMountPoint();

    String getName();

    Path getParent();

    Path getRoot();

    boolean isRoot();

    Long getDeleted();

    Long getPathCount();

    Long getFileCount();
}
