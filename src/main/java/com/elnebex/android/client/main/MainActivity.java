package com.elnebex.android.client.main;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.elnebex.android.client.R;
import com.elnebex.android.client.activity.SuperActivity;
import com.elnebex.android.client.activity.WizardActivity;
import com.elnebex.android.client.browse.FileBrowserContainerFragment;
import com.elnebex.android.client.browse.FileBrowserUtils;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.sync.SyncConstants;
import com.elnebex.android.client.utility.PermissionUtils;

import java.util.ArrayList;

/**
 * The main screen: the file browser under a toolbar, with the navigation drawer. Logged out,
 * SuperActivity sends the user to onboarding instead.
 */
public class MainActivity extends SuperActivity {

    /**
     * A fragment that handles back itself before the activity does.
     */
    public interface BackPressedHandler {
        /**
         * @return true when back was used
         */
        boolean onBackPressed();
    }

    private static final String PERMISSIONS_CALLBACK_TASKS = "PERMISSIONS_CALLBACK_TASKS";

    Toolbar toolbar;
    NavigationView navigationView;
    DrawerLayout drawerLayout;

    private MainNavigation mainNavigation;
    private Fragment currentFragment;
    /**
     * Downloads waiting for the storage permission.
     */
    private ArrayList<FileBrowserUtils.PermissionsCallback> permissionsCallbackTasks = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logged out, SuperActivity has already sent the user to onboarding and finished this.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        setSupportActionBar(toolbar);

        if (savedInstanceState != null) {
            ArrayList<FileBrowserUtils.PermissionsCallback> saved = savedInstanceState.getParcelableArrayList(PERMISSIONS_CALLBACK_TASKS);
            if (saved != null) {
                permissionsCallbackTasks = saved;
            }
        }

        mainNavigation = new MainNavigation(this);
        mainNavigation.setup();
        handleIntent(getIntent());

        // The first start after a login offers to back up or restore this device.
        if (SettingManager.getInstance().isFirstStartup()) {
            SettingManager.getInstance().setFirstStartup(false);
            startActivity(new Intent(this, WizardActivity.class));
        }
    }

    private void handleIntent(Intent intent) {
        String startPath = intent.getStringExtra(SyncConstants.FILE_BROWSER_START_PATH);
        if (startPath != null) {
            showFragment(FileBrowserContainerFragment.newInstance(getString(R.string.recent_files), ServerPath.userHome() + "/" + startPath));
        }
        if (intent.hasExtra(SyncConstants.SHOW_NO_MORE_SPACE_DIALOG)) {
            showNoMoreSpaceDialog(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(PERMISSIONS_CALLBACK_TASKS, permissionsCallbackTasks);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterAllReceivers();
    }

    @Override
    protected void _onReConnected() {
    }

    @Override
    protected void _onDisconnected() {
    }

    /**
     * Puts fragment in the content area, in place of the one shown.
     */
    public void showFragment(Fragment fragment) {
        currentFragment = fragment;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commitAllowingStateLoss();
    }

    public void addNewPermissionsCallbackTask(FileBrowserUtils.PermissionsCallback permissionsCallbackTask) {
        permissionsCallbackTasks.add(permissionsCallbackTask);
    }

    /**
     * With the storage permission granted, the downloads that waited for it run; refused, they
     * are dropped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionUtils.WRITE_STORAGE_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                for (FileBrowserUtils.PermissionsCallback task : permissionsCallbackTasks) {
                    FileBrowserUtils.downloadFileFromServer(this, task.fileItemInfo, task.openAfterDownload);
                }
            }
            permissionsCallbackTasks.clear();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            SearchActivity.startActivity(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back closes the drawer, then goes up a page in the browser, then leaves.
     */
    @Override
    public void onBackPressed() {
        if (mainNavigation.onBackPressed()) {
            return;
        }
        if (currentFragment instanceof BackPressedHandler && ((BackPressedHandler) currentFragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
