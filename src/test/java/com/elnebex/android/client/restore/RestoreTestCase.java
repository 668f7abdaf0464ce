/*
 * Seeds the fake server with an Android device's backup and gives subclasses the steps to reach
 * and drive the restore screen. backedUpPhone stores eight files under DEVICE and marks the device
 * as Android. openRestoreScreen then walks from the main screen's drawer through the device list.
 * rows and tick read and tick the option list of whatever screen is on top.
 */
package com.elnebex.android.client.restore;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.elnebex.android.client.AppTestCase;
import com.elnebex.android.client.R;
import com.elnebex.android.client.host.AppHost;
import com.elnebex.android.client.restore.list.RestoreDeviceListActivity;

import java.nio.charset.StandardCharsets;

/**
 * An account with an Android device, OldPhone, backed up earlier: two photos, two contacts, two
 * SMS and two MMS, stored as the app writes them. A JVM per class: the app keeps its restore
 * state in static fields.
 */
public abstract class RestoreTestCase extends AppTestCase {

    /**
     * Server path prefix of the backed-up device; every seeded file and every path assertion
     * builds on it.
     */
    protected static final String DEVICE = "/anna/OldPhone/";

    /**
     * Stores two files of each type. Contacts and SMS are JSON, and the first MMS is JSON followed
     * directly by the Base64 of its picture.
     */
    protected void backedUpPhone() {
        put("Camera uploads/IMG_1.jpg", "photo one");
        put("Camera uploads/IMG_2.jpg", "photo two");
        put("Contacts/11.contact", "{\"contactId\":11,\"name\":\"Bob Builder\",\"accountType\":\"\",\"accountName\":\"\",\"version\":\"3\","
                + "\"numbers\":[{\"phoneNumber\":\"+4791111111\",\"type\":0,\"label\":\"Cabin\"}],\"emails\":[{\"address\":\"bob@mail.example\",\"type\":1}],"
                + "\"addresses\":[{\"address\":\"Main Street 1\",\"type\":1}]}");
        put("Contacts/12.contact", "{\"contactId\":12,\"name\":\"Carol\",\"version\":\"1\",\"numbers\":[],\"emails\":[],\"addresses\":[]}");
        put("Sms/21.sms", "{\"messageId\":21,\"address\":\"+4791111111\",\"body\":\"See you at eight\",\"timestamp\":1600000600000,\"isInbox\":true}");
        put("Sms/22.sms", "{\"messageId\":22,\"address\":\"+4792222222\",\"body\":\"On my way\",\"timestamp\":1600000700000,\"isInbox\":false}");
        put("Mms/31.mms", "{\"file\":{\"type\":\"image/jpeg\"},\"subject\":\"Holiday\",\"messageId\":31,\"address\":\"+4791111111\","
                + "\"body\":\"Look at this\",\"timestamp\":1600000800,\"isInbox\":true}" + android.util.Base64.encodeToString("JPEGDATA".getBytes(), android.util.Base64.NO_WRAP));
        put("Mms/32.mms", "{\"subject\":\"Party\",\"messageId\":32,\"address\":\"+4792222222\",\"body\":\"Bring this\",\"timestamp\":1600000900,\"isInbox\":false}");
        // Marks OldPhone's device entry as ANDROID; the entry must already exist by now, or get
        // returns null and this line throws.
        server.state().devices.get("anna").get("OldPhone").type = "ANDROID";
    }

    private void put(String path, String content) {
        server.putFile(DEVICE + path, content.getBytes(StandardCharsets.UTF_8), 1000);
    }

    /** From the main screen's drawer to the restore screen of OldPhone, its counts loaded. */
    protected static Activity openRestoreScreen(Activity main) throws Exception {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.restore, 0);
        // Waits until the device list has at least one row, since clicking earlier would find no
        // child.
        Activity list = waitFor(() -> AppHost.top() instanceof RestoreDeviceListActivity
                && ((ListView) AppHost.top().findViewById(R.id.android_device_list)).getChildCount() > 0);
        ListView devices = (ListView) list.findViewById(R.id.android_device_list);
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        // The MMS row is the sign that the option list has filled; waitFor's result is returned as
        // the restore screen.
        return waitFor(() -> AppHost.top() instanceof RestoreActivity && rows().contains("MMS"));
    }

    protected static String rows() {
        ListView list = (ListView) AppHost.top().findViewById(R.id.restore_option_row);
        // Returns empty text while the top screen has no option list, so waitFor predicates can
        // poll it during screen changes.
        return list == null ? "" : AppHost.screenText(list);
    }

    /**
     * Ticks the first laid-out row whose text starts with type; only visible children are
     * searched, and a missing row fails with the current rows in the message.
     */
    protected static void tick(String type) {
        ListView list = (ListView) AppHost.top().findViewById(R.id.restore_option_row);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (AppHost.screenText(row).startsWith(type)) {
                ((CheckBox) row.findViewById(R.id.restore_row_checkbox)).setChecked(true);
                AppHost.top();
                return;
            }
        }
        throw new AssertionError("no row " + type + " in " + rows());
    }
}
