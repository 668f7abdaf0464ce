/*
 * Drives MainActivity's navigation drawer, borrowing the toolbar, drawer and navigation view from
 * the activity. Menu choices go to file browser pages, other activities, a photos web page or
 * logout, and the drawer header shows account details. setup must run once after those views
 * exist, and onBackPressed lets the activity close an open drawer first.
 */
package com.elnebex.android.client.main;

import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elnebex.android.client.R;
import com.elnebex.android.client.browse.FileBrowserContainerFragment;
import com.elnebex.android.client.restore.list.RestoreDeviceListActivity;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.setting.SettingsActivity;
import com.elnebex.android.client.sync.SyncronizeActivity;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

class MainNavigation {

    private Toolbar toolbar;
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;

    private MainActivity parent;

    /**
     * Copies the view references from the parent at construction, so the parent's toolbar,
     * navigationView and drawerLayout must already be set. Later changes to those fields are not
     * seen here.
     */
    MainNavigation(MainActivity parent) {
        this.parent = parent;
        this.toolbar = parent.toolbar;
        this.navigationView = parent.navigationView;
        this.drawerLayout = parent.drawerLayout;
    }

    void setup() {

        navigationView.setNavigationItemSelectedListener(

            new NavigationView.OnNavigationItemSelectedListener() {

                @Override
                public boolean onNavigationItemSelected(MenuItem menuItem) {
                    // The drawer closes before any action runs, including logout and the
                    // unknown-item toast.
                    drawerLayout.closeDrawers();
                    switch (menuItem.getItemId()) {
                        case R.id.sync_folder:
                            // Each of the first five items replaces the content with a file
                            // browser titled by its string resource and rooted at the matching
                            // ServerPath.
                            showFileBrowser(R.string.sync_folder, ServerPath.syncFolder());
                            break;
                        case R.id.devices:
                            showFileBrowser(R.string.my_devices, ServerPath.userHome());
                            break;
                        case R.id.archive:
                            showFileBrowser(R.string.archive, ServerPath.archive());
                            break;

                        case R.id.shared_folders:
                            showFileBrowser(R.string.shared_folders, ServerPath.sharedFolders());
                            break;

                        case R.id.trash:
                            showFileBrowser(R.string.trash, ServerPath.trash());
                            break;

                        case R.id.photos:
                            openPhotos();
                            break;

                        case R.id.backup:
                            startActivity(SyncronizeActivity.class);
                            break;

                        case R.id.restore:
                            startActivity(RestoreDeviceListActivity.class);
                            break;

                        case R.id.settings:
                            startActivity(SettingsActivity.class);
                            break;

                        case R.id.logout:
                            Utility.logOut(parent);
                            break;

                        default:
                            Toast.makeText(parent, "Can't findNumber action for this menu item!", Toast.LENGTH_SHORT).show();
                            break;
                    }

                    // Returns true for every item, even unknown ones, so each tapped item is shown
                    // as selected.
                    return true;
                }
            });

        // The sync folder is the first page shown after setup.
        showFileBrowser(R.string.sync_folder, ServerPath.syncFolder());

        View header = navigationView.getHeaderView(0);

        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });


        // The photos group is visible only when the showPhotos boolean resource is true.
        navigationView.getMenu().setGroupVisible(R.id.photos_cat, parent.getResources().getBoolean(R.bool.showPhotos));


        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(parent, drawerLayout, toolbar, R.string.app_name, R.string.app_name) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The header is refreshed on each opening, so the username and device name follow
                // current settings.
                updateHeader();
            }

        };

        //Setting the actionbarToggle to drawer layout
        drawerLayout.addDrawerListener(actionBarDrawerToggle);

        //calling sync state is necessay or else your hamburger icon wont show up
        actionBarDrawerToggle.syncState();

        // Fills the header once at setup too, before the drawer is ever opened.
        updateHeader();

    }

    /**
     * Reads the username and device name from SettingManager into the header's username and
     * storage text views. A null device name shows as "- - -".
     */
    private void updateHeader() {

        View header = navigationView.getHeaderView(0);

        SettingManager settingManager = SettingManager.getInstance();

        TextView username = (TextView) header.findViewById(R.id.username);
        username.setText(settingManager.getUsername());

        StringBuilder sb = new StringBuilder();

        String used = Utility.convertToStringRepresentation(settingManager.getServerUsage());
        String capacity = "";
        if (settingManager.getServerCapacity() == -1) {
            capacity = parent.getString(R.string.unlimited_storage);
        } else {
            capacity = Utility.convertToStringRepresentation(settingManager.getServerCapacity());
        }

        sb.append(used)
                .append("/")
                .append(capacity);

        String usageString = sb.toString();

        String deviceName = settingManager.getDeviceName() != null ? settingManager.getDeviceName() : "- - -";
        TextView storage = (TextView) header.findViewById(R.id.storage);
        storage.setText(deviceName);

    }

    /**
     * Starts the given activity class with an explicit intent from the parent, carrying no extras.
     */
    private void startActivity(Class<?> cls) {
        Intent intent = new Intent(parent, cls);
        parent.startActivity(intent);
    }

    /**
     * The title is a string resource id resolved through the parent. The new fragment is handed to
     * the parent's showFragment.
     */
    private void showFileBrowser(int title, String path) {
        parent.showFragment(FileBrowserContainerFragment.newInstance(parent.getString(title), path));
    }

    /**
     * Returns true only when the start drawer was open and has just been closed, telling the
     * caller the back press was used.
     */
    boolean onBackPressed() {
        //Close the navigation drawer if visible
        boolean wasConsumed = false;
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            wasConsumed = true;
        }
        return wasConsumed;
    }

    private void openPhotos() {

        final String brand = parent.getString(R.string.brand);
        // Builds photos_url + "/apps?store=android&brand=" + brand, e.g. base "P" and brand "b"
        // give "P/apps?store=android&brand=b". It then opens that URL with ACTION_VIEW in whatever
        // app handles it.
        String storeUrl = StringUtil.getString(R.string.photos_url) + "/apps?store=android&brand=" + brand;

        parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));

    }
}
