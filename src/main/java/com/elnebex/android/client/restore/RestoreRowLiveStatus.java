/*
 * A row view showing one restore option's name and its progress. The constructors inflate the row
 * layout into this RelativeLayout and keep its two text views. updateRow then records the option's
 * type, writes its name, and writes either a no-files message or a formatted uploaded/total
 * status.
 */
package com.elnebex.android.client.restore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnebex.android.client.R;
import com.elnebex.android.client.sync.SyncTaskInfo;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.utility.StringUtil;

public class RestoreRowLiveStatus extends RelativeLayout {

    /**
     * Set by updateRow so callers can tell which option this row shows; it is null until the first
     * update.
     */
    public SyncType syncType;
    private TextView type;
    private TextView status;
    private Context context;

    public RestoreRowLiveStatus(Context context) {
        this(context, null);
    }

    public RestoreRowLiveStatus(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RestoreRowLiveStatus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, the layout's children are added to this view and inflate returns
        // this view, so the lookups below search this row.
        View rowView = inf.inflate(R.layout.sync_row_live_status_view, this, true);
        type = (TextView) rowView.findViewById(R.id.presync_type);
        status = (TextView) rowView.findViewById(R.id.presync_status);
        this.context = context;
    }

    public void updateRow(SyncTaskInfo syncTaskInfo){
        this.syncType = syncTaskInfo.type;
        type.setText(syncTaskInfo.typeName);
        // A total of zero shows the no-files message instead of the formatted count.
        if(syncTaskInfo.totalNumberOfFiles == 0) {
            status.setText(StringUtil.getString(R.string.no_files_to_sync));
        } else {
            // The format arguments are the uploaded count, the total and the lower-cased localized
            // type name, e.g. 3, 10 and the name.
            status.setText(context.getString(R.string.sync_status, syncTaskInfo.filesUploaded.get(), syncTaskInfo.totalNumberOfFiles, syncTaskInfo.type.getLocalizedName().toLowerCase()));
        }
    }

}
