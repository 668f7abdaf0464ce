/*
 * A list row that inflates a layout with a type label and a status line, then fills both from a
 * SyncTaskInfo through updateRow. The status text depends on permissions and file counts, and its
 * color depends on whether the sync type is set to auto store.
 */
package com.elnebex.android.client.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnebex.android.client.JottaBackupPreferenceManager;
import com.elnebex.android.client.R;
import com.elnebex.android.client.sync.SyncTaskInfo;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.utility.StringUtil;

public class SyncRowLiveStatus extends RelativeLayout {
    private Context context;

    private TextView type;
    private TextView status;
    /**
     * Holds the type from the last updateRow call and stays null until that call.
     */
    public SyncType syncType;

    public SyncRowLiveStatus(Context context) {
        this(context, null);
    }

    public SyncRowLiveStatus(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The layout is attached to this view, so both TextViews are found inside it once and reused
     * by every updateRow.
     */
    public SyncRowLiveStatus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.sync_row_live_status_view, this, true);

        type = (TextView) v.findViewById(R.id.presync_type);
        status = (TextView) v.findViewById(R.id.presync_status);
    }


    public void updateRow(SyncTaskInfo syncTaskInfo) {
        syncType = syncTaskInfo.type;
        type.setText(syncTaskInfo.typeName);

        // The checks run in order: a missing permission wins over a zero file count, which wins
        // over the progress text built from uploaded and total files and the lowercased type name.
        if (!syncTaskInfo.type.hasPermissions()) {
            status.setText(StringUtil.getString(R.string.permission_required));
        } else if (syncTaskInfo.totalNumberOfFiles == 0) {
            status.setText(StringUtil.getString(R.string.no_files_to_sync));
        } else {
            status.setText(context.getString(R.string.sync_status, syncTaskInfo.filesUploaded.get(), syncTaskInfo.totalNumberOfFiles, syncTaskInfo.typeName.toLowerCase()));
        }


        if (syncTaskInfo.filesUploaded.get() == 0) {
        }
        if (!JottaBackupPreferenceManager.isAutoStore(syncTaskInfo.type)) {
        }

        // One text color marks types with auto store on and another marks types with it off.
        if (JottaBackupPreferenceManager.isAutoStore(syncType)) {
            status.setTextColor(Color.parseColor("#2c2c2c"));
        } else {
            status.setTextColor(Color.parseColor("#bcbcbc"));
        }
    }
}
