/*
 * Backs the restore option list: each row shows one SyncTaskInfo from the static
 * RestoreCounterHolder.sLoadedCountTasks, with a checkbox that toggles that task's include flag.
 * getView creates or recycles a row, and the private holder binds its label, live status and
 * checkbox from the task that RestoreCounterHolder registers for the row's type. One shared
 * listener handles every checkbox. It updates the shared task, refreshes the list and sends
 * broadcasts so other components can react. Selection state lives in RestoreCounterHolder, not in
 * the adapter, so anything else reading those tasks sees the same flags.
 */
package com.elnebex.android.client.restore;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.sync.SyncTaskInfo;
import com.elnebex.android.client.sync.SyncType;

class RestoreViewAdapter extends BaseAdapter {

    private RestoreActivity mActivity;
    private LayoutInflater mInflater;
    /**
     * Shared by all rows; it finds the row's task through the SyncType that updateHolder stores in
     * the checkbox tag, so a missing or foreign tag makes it return without doing anything.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

            // Toggles are ignored while a restore runs, and updateHolder also leaves checkboxes
            // disabled in that state.
            if (Configuration.isRestoring() || !(buttonView instanceof CheckBox)) {
                return;
            }

            CheckBox aCheckBox = (CheckBox) buttonView;
            if (aCheckBox.getTag() == null || !(aCheckBox.getTag() instanceof SyncType)) {
                return;
            }

            SyncType thisType = (SyncType) aCheckBox.getTag();
            SyncTaskInfo currentTask = RestoreCounterHolder.getTaskOfType(thisType);

            if (currentTask == null) {
                return;
            }

            // The permission request is only started here; the include flag below changes
            // regardless of its outcome.
            if (!currentTask.type.hasPermissions()) {
                currentTask.type.requestPermission(mActivity);
            }

            if (buttonView.isChecked()) {
                currentTask.include = true;
                // Rebinding is safe because updateHolder detaches this listener before calling
                // setChecked, so the refresh does not re-enter this callback.
                notifyDataSetChanged();
                showChangeDefaultSMSDialog(currentTask);
            } else {
                currentTask.include = false;
                notifyDataSetChanged();
            }

            // Sent after every accepted toggle, checked or unchecked.
            MyApplicationAbstract.getAppContext().sendBroadcast(new Intent("RESTORE_TASK_CHECKED"));

        }
    };

    RestoreViewAdapter(RestoreActivity theActivity) {
        mActivity = theActivity;
        mInflater = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    private void showChangeDefaultSMSDialog(SyncTaskInfo taskInfo) {
        // Runs only on API 19 and later, and only when this app is not the default SMS app; even
        // then it applies only to SMS or MMS tasks.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 && !MyApplicationAbstract.isDefaultSMSApp()) {
            if (taskInfo.type.equals(SyncType.SMS) || taskInfo.type.equals(SyncType.MMS)) {
                MyApplicationAbstract.getAppContext().sendBroadcast(new Intent("SHOW_CHANGE_DEFAULT_SMS_DIALOG"));
            }
        }
    }

    /**
     * No row is selectable as a list item; all interaction goes through the row's checkbox.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    private View newView(ViewGroup parent) {

        // Passing parent with attachToRoot false applies the parent's layout params, while the
        // ListView itself attaches the row.
        View view = mInflater.inflate(R.layout.restore_option_row, parent, false);

        RestoreRowViewHolder holder = new RestoreRowViewHolder(view);
        view.setTag(holder);

        return view;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

        super.registerDataSetObserver(observer);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = null;

        final SyncTaskInfo row = RestoreCounterHolder.sLoadedCountTasks.get(position);
        // If the stored entry is null, null is returned as the row view.
        if (row == null) {
            return view;
        }
        view = convertView;

        // Both branches end up in updateHolder, which looks the task up by type again, so checkbox
        // state always comes from RestoreCounterHolder rather than from the row object.
        if (view == null) {
            view = newView(parent);
            RestoreRowViewHolder holder = (RestoreRowViewHolder) view.getTag();
            SyncTaskInfo currentTask = RestoreCounterHolder.getTaskOfType(row.type);
            holder.updateHolder(currentTask, onCheckedChangeListener);
        } else {
            RestoreRowViewHolder holder = (RestoreRowViewHolder) view.getTag();
            if (holder != null) {
                holder.updateHolder(row, onCheckedChangeListener);
            }
        }

        return view;
    }

    @Override
    public int getCount() {
        return RestoreCounterHolder.sLoadedCountTasks.size();
    }

    @Override
    public SyncTaskInfo getItem(int position) {
        return RestoreCounterHolder.sLoadedCountTasks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches a row's views so findViewById runs only once for each inflated row.
     */
    private static class RestoreRowViewHolder {

        CheckBox theCheckBox;
        TextView type;
        RestoreRowLiveStatus syncRowLiveStatus;

        RestoreRowViewHolder(View view) {
            type = (TextView) view.findViewById(R.id.presync_type);

            theCheckBox = (CheckBox) view.findViewById(R.id.restore_row_checkbox);
            syncRowLiveStatus = (RestoreRowLiveStatus) view.findViewById(R.id.restore_row_live_status_widget);

            theCheckBox.setTextColor(Color.parseColor("#FFFFFF"));

        }

        void updateHolder(SyncTaskInfo row, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
            SyncTaskInfo currentTask = RestoreCounterHolder.getTaskOfType(row.type);
            type.setText(row.typeName);
            syncRowLiveStatus.updateRow(currentTask);
            // Detaching first keeps the programmatic setChecked on a recycled row from firing the
            // toggle logic for the wrong task.
            theCheckBox.setOnCheckedChangeListener(null);
            theCheckBox.setChecked(currentTask.include);
            // A task with 0 files gets a hidden, disabled checkbox; INVISIBLE still keeps its
            // space, so rows stay aligned.
            if (currentTask.totalNumberOfFiles == 0) {
                theCheckBox.setEnabled(false);
                theCheckBox.setVisibility(View.INVISIBLE);
            } else {
                theCheckBox.setEnabled(true);
                theCheckBox.setVisibility(View.VISIBLE);
            }
            // This can override the enable above. For example, a task with 5 files shows a visible
            // but disabled checkbox while restoring or until all tasks have loaded.
            if (!Configuration.isRestoring() && RestoreCounterHolder.allTasksLoaded()) {
                theCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
            } else {
                theCheckBox.setEnabled(false);
            }
            // The listener reads this tag to find which task was toggled.
            theCheckBox.setTag(row.type);
        }
    }
}
