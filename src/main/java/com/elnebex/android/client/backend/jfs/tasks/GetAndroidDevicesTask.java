/*
 * Lists the current user's devices and keeps only the Android ones, in the order the parser
 * returned them.
 */
package com.elnebex.android.client.backend.jfs.tasks;

import com.elnebex.android.client.backend.jfs.JFS;
import com.elnebex.android.client.data.DeviceInfo;
import com.elnebex.android.client.data.UploadListItem;

import java.util.ArrayList;
import java.util.List;

public class GetAndroidDevicesTask extends GetFolderTask {

    public GetAndroidDevicesTask() {
        super(JFS.userUrl());
    }

    @Override
    protected List<UploadListItem> filterResult(List<UploadListItem> unfilteredResult) {
        List<UploadListItem> filteredResult = new ArrayList<UploadListItem>();
        for (UploadListItem uli : unfilteredResult) {
            // Each item in the user-root listing is cast to DeviceInfo. Because super.filterResult
            // is not called, the sort by sortOrder is skipped here.
            DeviceInfo device = (DeviceInfo) uli;
            if (device.typeOfDevice.equals(DeviceInfo.TypeOfDevice.ANDROID)) {
                filteredResult.add(device);
            }
        }
        return filteredResult;
    }
}
