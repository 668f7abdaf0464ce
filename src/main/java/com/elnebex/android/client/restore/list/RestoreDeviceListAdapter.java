/*
 * Renders the device list that RestoreDeviceListActivity supplies after each load, one row per
 * item showing its title in the android_device_name field, which the activity's click handler
 * reads back.
 */
package com.elnebex.android.client.restore.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elnebex.android.client.R;
import com.elnebex.android.client.data.DeviceInfo;
import com.elnebex.android.client.data.UploadListItem;

import java.util.List;

public class RestoreDeviceListAdapter extends BaseAdapter {

    private Context context;
    private List<UploadListItem> androidDevices;

    RestoreDeviceListAdapter(Context context, List<UploadListItem> androidDevices) {
        this.context = context;
        this.androidDevices = androidDevices;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call; convertView is not reused and there is no parent
        // root.
        View rowView = inflater.inflate(R.layout.android_device_row, null);
        // Every item must be a DeviceInfo, or this cast fails.
        DeviceInfo device = (DeviceInfo) androidDevices.get(position);
        TextView deviceName = (TextView) rowView.findViewById(R.id.android_device_name);
        deviceName.setText(device.title);
        return rowView;
    }

    @Override
    public int getCount() {
        return androidDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return androidDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id.
        return position;
    }
}
