/*
 * Lists the account's Android devices from GetAndroidDevicesTask so the user can pick one. In
 * normal mode the pick opens RestoreActivity. In takeover mode it returns to the activity named by
 * the TAKEOVER_RETURN_ACTIVITY extra and forwards TEMP_UPLOAD_FILE_LIST. onCreate reads the extras
 * and jumps straight to RestoreActivity if a sync is running outside takeover. The list is
 * reloaded on every resume and reconnect. A tap passes the row's shown name under
 * com.jotta.client.DEVICE_NAME and finishes, and an empty result shows a dialog leading to
 * MainActivity.
 */
package com.elnebex.android.client.restore.list;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.activity.SuperActivity;
import com.elnebex.android.client.backend.jfs.tasks.GetAndroidDevicesTask;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.restore.RestoreActivity;
import com.elnebex.android.client.utility.Analytics;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

import java.util.List;

public class RestoreDeviceListActivity extends SuperActivity {

    /**
     * Set from the TAKEOVER extra in onCreate and read again in each load callback.
     */
    public boolean isTakeover = false;
    private ListView deviceList;
    private RestoreDeviceListAdapter adapter;
    /**
     * Resolved by Class.forName; stays null if the extra is absent or the class cannot be found.
     */
    private Class takeOverReturnActivity = null;
    /**
     * Passed through unchanged to the takeover return activity.
     */
    private String uriUploadList = null;

    @Override
    protected void _onReConnected() {
        // Reloads the list once the connection comes back.
        getDeviceList();
    }

    @Override
    protected void _onDisconnected() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("TAKEOVER_RETURN_ACTIVITY")) {
                try {
                    String originActivityName = getIntent().getExtras().getString("TAKEOVER_RETURN_ACTIVITY");
                    // If the lookup fails, the exception is only logged.
                    takeOverReturnActivity = Class.forName(originActivityName);
                } catch (ClassNotFoundException e) {
                    JottaLog.ex(e);
                }
            }
        }

        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("TAKEOVER")) {
                // Ends up false unless the extra exists and holds true.
                isTakeover = getIntent().hasExtra("TAKEOVER") && getIntent().getExtras().getBoolean("TAKEOVER");
            }
        }

        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("TEMP_UPLOAD_FILE_LIST")) {
                uriUploadList = getIntent().getExtras().getString("TEMP_UPLOAD_FILE_LIST");
            }
        }

        // Outside takeover, a running sync goes straight to RestoreActivity, and returning skips
        // all of the layout setup below.
        if (!isTakeover && Configuration.isSyncing()) {
            Intent aIntent = new Intent(MyApplicationAbstract.getAppContext(), RestoreActivity.class);
            aIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(aIntent);
            finish();
            return;
        }

        setContentView(R.layout.android_device_list);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        if (!isTakeover) {
            setTitle(StringUtil.getString(R.string.sync_title_restore));
        } else {
            setTitle(StringUtil.getString(R.string.max_devices_takeover));
        }

        deviceList = (ListView) findViewById(R.id.android_device_list);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The device name is read from the row's TextView text, not from the adapter item.
                TextView textView = (TextView) view.findViewById(R.id.android_device_name);
                String deviceName = textView.getText().toString();

                Intent aIntent;
                if (isTakeover) {
                    aIntent = new Intent(MyApplicationAbstract.getAppContext(), takeOverReturnActivity);
                    if (uriUploadList != null) {
                        aIntent.putExtra("TEMP_UPLOAD_FILE_LIST", uriUploadList);
                    }
                } else {
                    aIntent = new Intent(MyApplicationAbstract.getAppContext(), RestoreActivity.class);
                }

                aIntent.putExtra("com.jotta.client.DEVICE_NAME", deviceName);
                // CLEAR_TOP together with finish keeps this list off the back stack once a device
                // is chosen.
                aIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(aIntent);
                finish();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        JottaLog.e("onResume!");
        Analytics.registerScreenView(R.string.analytics_screen_restore_devices);
        // Reloading on every resume keeps the list current after the user returns from another
        // screen.
        getDeviceList();
    }

    private void getDeviceList() {

        // The end value of the window progress range, meaning complete.
        setSupportProgress(Window.PROGRESS_END);
        // The indeterminate spinner stays visible until the load callback hides it.
        setSupportProgressBarIndeterminateVisibility(true);

        new GetAndroidDevicesTask() {

            @Override
            protected void onPostExecute(List<UploadListItem> devices) {

                setSupportProgressBarIndeterminateVisibility(false);

                // An empty result shows the dialog, but the empty adapter is still set below.
                if (devices.size() == 0) {
                    showNoDeviceDialog();
                }

                isTakeover = getIntent().hasExtra("TAKEOVER") && getIntent().getExtras().getBoolean("TAKEOVER");
                // Each load builds a new adapter and replaces the previous one.
                adapter = new RestoreDeviceListAdapter(RestoreDeviceListActivity.this, devices);
                // deviceList is assigned only after onCreate passes the redirect check.
                if (deviceList != null) {
                    deviceList.setAdapter(adapter);
                }
            }
        }.execute();
    }

    private void showNoDeviceDialog() {
        AlertDialog notificationDialog = new AlertDialog.Builder(RestoreDeviceListActivity.this).create();
        notificationDialog.setTitle(StringUtil.getString(R.string.no_device_restore_title));
        notificationDialog.setMessage(StringUtil.getString(R.string.no_device_restore_message));
        notificationDialog.setButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming the dialog opens MainActivity and closes this list.
                Intent aIntent = new Intent(RestoreDeviceListActivity.this, MainActivity.class);
                startActivity(aIntent);
                finish();
            }
        });
        Utility.showDialogSafe(notificationDialog);
    }

    @Override
    public void onBackPressed() {
        // Back simply closes this screen.
        finish();
    }
}
