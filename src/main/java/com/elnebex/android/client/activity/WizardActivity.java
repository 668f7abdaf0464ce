/*
 * First-run choice screen offering backup, restore of an earlier device, or skip. It binds views,
 * then asks in the background for the account's Android devices and hides the restore card when
 * there are none. Each button opens its screen, or just closes, and then finishes this activity.
 */
package com.elnebex.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elnebex.android.client.R;
import com.elnebex.android.client.backend.jfs.tasks.GetAndroidDevicesTask;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.restore.list.RestoreDeviceListActivity;
import com.elnebex.android.client.sync.SyncronizeActivity;
import com.elnebex.android.client.utility.Analytics;
import com.elnebex.android.client.utility.StringUtil;

import java.util.List;

public class WizardActivity extends AppCompatActivity {
    @BindView(R.id.restoreDeviceContainer) CardView restoreContainer;
    @BindView(R.id.skipWizardButton) Button skipButton;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wizard);
        // Binding must follow setContentView because the bound views come from that layout.
        ButterKnife.bind(this);

        new GetAndroidDevicesTask() {

            @Override
            protected void onPostExecute(List<UploadListItem> result) {
                // With no earlier devices to restore from, the restore choice is removed from the
                // screen.
                if(result.size()==0) {
                    restoreContainer.setVisibility(View.GONE);
                }
            }
        }.execute();

        skipButton.setText(StringUtil.getString(R.string.home_menu));

        setTitle(R.string.app_name);
    }
    @Override
    protected void onResume() {
        super.onResume();
        Analytics.registerScreenView(R.string.analytics_screen_wizard);
    }
    @OnClick(R.id.backupDeviceButton)
    public void openBackup() {
        // Finishing after starting the next screen keeps back navigation from returning to the
        // wizard.
        startActivity(new Intent(this, SyncronizeActivity.class));
        finish();
    }

    @OnClick(R.id.restoreDeviceButton)
    public void openRestore() {
        startActivity(new Intent(this, RestoreDeviceListActivity.class));
        finish();
    }

    @OnClick(R.id.skipWizardButton)
    public void skipWizard() {
        // Skipping only closes the wizard and returns to whatever screen lies below it.
        finish();
    }


}
