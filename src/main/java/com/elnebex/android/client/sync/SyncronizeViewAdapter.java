/*
 * Backs a list with one row per entry of SyncCounterHolder.__loadedCountTasks. Each row shows the
 * type's name, its live status widget, and a switch reflecting whether auto-store is enabled for
 * that type. Toggling a switch finds the task through the type stored in the switch tag, updates
 * its include flag, enables or disables auto-store (requesting permissions when turning it on) and
 * schedules a sync check. Rows are recycled through a holder kept in each view's tag.
 */
package com.elnebex.android.client.sync;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.elnebex.android.client.JottaBackupPreferenceManager;
import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.SyncCounterHolder;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.widget.SyncRowLiveStatus;

public class SyncronizeViewAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private SyncronizeActivity syncronizeActivity;

    /**
     * Fails fast on null, since the activity supplies the inflater and is needed later for
     * permission requests and for enabling auto-store.
     */
    SyncronizeViewAdapter(final SyncronizeActivity syncronizeActivity) throws RuntimeException {
        if (syncronizeActivity == null) {
            throw new RuntimeException("No syncronize Activity in constructor exit!");
        }
        this.syncronizeActivity = syncronizeActivity;
        mInflater = (LayoutInflater) syncronizeActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private class SyncRowViewHolder {

        TextView type;
        SwitchCompat theSwitch;

        SyncRowLiveStatus syncRowLiveStatus;

        SyncRowViewHolder(final View view) {
            this.type = (TextView) view.findViewById(R.id.presync_type);
            this.theSwitch = (SwitchCompat) view.findViewById(R.id.presync_checkbox);
            this.syncRowLiveStatus = (SyncRowLiveStatus) view.findViewById(R.id.sync_row_live_status_widget);
            this.theSwitch.setTextColor(Color.parseColor("#FFFFFF"));
        }

        /**
         * Status and switch state come from the task looked up by row.type, not from row itself.
         * The listener is detached before setChecked so that restoring a recycled row's state does
         * not fire onCheckedChanged and flip a preference; it is reattached afterwards. The tag
         * carries the type the listener reads back.
         */
        void updateHolder(final SyncTaskInfo row) {

            SyncTaskInfo currentTask = SyncCounterHolder.getTaskOfTtype(row.type);

            this.type.setText(row.typeName);
            this.syncRowLiveStatus.updateRow(currentTask);
            this.theSwitch.setOnCheckedChangeListener(null);
            this.theSwitch.setChecked(JottaBackupPreferenceManager.isAutoStore(currentTask.type));
            this.theSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
            this.theSwitch.setTag(row.type);
        }
    }


    private View newView(final ViewGroup parent) {
        final View view = mInflater.inflate(R.layout.sync_option_row, parent, false);
        final SyncRowViewHolder holder = new SyncRowViewHolder(view);
        view.setTag(holder);
        return view;
    }

    @Override
    public void registerDataSetObserver(final DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // The position indexes the shared static list directly; a null entry yields a null view.
        final SyncTaskInfo row = (SyncCounterHolder.__loadedCountTasks.get(position));
        if (row == null) {
            return null;
        } else if (convertView == null) {
            // A fresh view gets its holder from newView via the tag; a recycled view reuses the
            // holder already stored there.
            convertView = newView(parent);

            final SyncRowViewHolder holder = (SyncRowViewHolder) convertView.getTag();
            SyncTaskInfo currentTask = SyncCounterHolder.getTaskOfTtype(row.type);
            holder.updateHolder(currentTask);
        } else {
            final SyncRowViewHolder holder = (SyncRowViewHolder) convertView.getTag();
            if (holder != null) {
                holder.updateHolder(row);
            }
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return SyncCounterHolder.__loadedCountTasks.size();
    }

    @Override
    public SyncTaskInfo getItem(final int i) {
        return SyncCounterHolder.__loadedCountTasks.get(i);
    }

    @Override
    public long getItemId(final int i) {
        // The position doubles as the id.
        return i;
    }

    /**
     * One listener shared by every row, which identifies its row only through the switch's
     * SyncType tag. The include flag and a list refresh come before the preference change. A
     * missing permission triggers a request, but auto-store is enabled regardless.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            if (buttonView instanceof SwitchCompat) {
                final SwitchCompat s = (SwitchCompat) buttonView;
                if (s.getTag() != null && s.getTag() instanceof SyncType) {
                    final SyncType thisType = (SyncType) s.getTag();

                    SyncTaskInfo currentTask = SyncCounterHolder.getTaskOfTtype(thisType);
                    if (currentTask != null) {
                        final SyncType syncType = currentTask.type;
                        if (buttonView.isChecked()) {
                            if (!thisType.hasPermissions()) {
                                thisType.requestPermission(syncronizeActivity);
                            }
                            currentTask.include = true;
                            SyncronizeViewAdapter.this.notifyDataSetChanged();
                            JottaBackupPreferenceManager.enableAutoStore(syncType, syncronizeActivity);
                        } else {
                            currentTask.include = false;
                            SyncronizeViewAdapter.this.notifyDataSetChanged();
                            JottaBackupPreferenceManager.disableAutoStore(syncType);
                        }
                        try {
                            // Schedules a sync check after any toggle; failures are logged so the
                            // switch change still stands.
                            MyApplicationAbstract.checkSyncAndNotifyInFuture(5);
                        } catch (Exception e) {
                            JottaLog.ex(e);
                        }
                    }
                }
            }
        }
    };
}
