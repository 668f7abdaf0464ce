/*
 * Exercises the file browser of the main screen against a server seeded with four files in the
 * Sync folder and its subfolders: listing, paging into folders and back, drawer entries,
 * downloads, share links, the trash, search, the image viewer and a start intent with a path. Each
 * test begins logged in as anna past the wizard, with storage permissions granted, and drives the
 * UI through the helpers at the end, which find rows by title in the RecyclerView of the pager's
 * current page. Outgoing intents are read from AppHost.external, and server.requests and
 * server.state() show what reached the server.
 */
package com.elnebex.android.client.browse;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.content.DialogInterface;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elnebex.android.client.AppTestCase;
import com.elnebex.android.client.R;
import com.elnebex.android.client.host.AppHost;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.main.SearchActivity;
import com.elnebex.android.client.mediaviewer.ImageViewerActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BrowseTest extends AppTestCase {

    /**
     * The main activity that logIn returned; drawer() and several tests act on it even while other
     * screens are on top.
     */
    private Activity main;

    @Before
    public void filesAndLogin() throws Exception {
        // Downloads write under external storage, so both permissions are granted before any
        // screen asks for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The picture is read from the app's own resources so the two photos carry real PNG bytes
        // for thumbnails and the viewer.
        byte[] png = java.nio.file.Files.readAllBytes(new File("src/main/res/drawable/picture.png").toPath());
        server.putFile("/anna/Jotta/Sync/notes.txt", "hello notes".getBytes(StandardCharsets.UTF_8), 1000);
        server.putFile("/anna/Jotta/Sync/Photos/beach 1.jpg", png, 2000);
        server.putFile("/anna/Jotta/Sync/Photos/beach 2.jpg", png, 3000);
        server.putFile("/anna/Jotta/Sync/Docs/Reports/q1.txt", "q1".getBytes(StandardCharsets.UTF_8), 4000);
        // logIn returns once the wizard is skipped, but the list fills in later, so the setup
        // waits until the first file name is on screen.
        main = logIn("anna", "secret123");
        waitForText("notes.txt");
    }

    @Test
    public void mainScreenShowsTheSyncFolderAndTheDrawerHeader() throws Exception {
        // The start page is titled with the folder's label, not its server path.
        assertEquals("Sync folder", main.getTitle().toString());
        assertTrue(screen().contains("Photos"));
        View header = ((NavigationView) main.findViewById(R.id.navigation_view)).getHeaderView(0);
        assertEquals("anna", ((TextView) header.findViewById(R.id.username)).getText().toString());
        // The header's storage line still holds the placeholder "- - -" at this point.
        assertEquals("- - -", ((TextView) header.findViewById(R.id.storage)).getText().toString());

        // The toolbar's menu button slides the drawer open, and shut again.
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        DrawerLayout drawerLayout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // The navigation button is the toolbar child that is an ImageButton; the loop keeps the
        // last one found, and with none the click below fails with a NullPointerException.
        View menuButton = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                menuButton = toolbar.getChildAt(i);
            }
        }
        menuButton.performClick();
        // The drawer slides with an animation, so its state is waited for rather than read at
        // once.
        waitFor(() -> drawerLayout.isDrawerOpen(GravityCompat.START));
        menuButton.performClick();
        waitFor(() -> !drawerLayout.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void foldersOpenAsPagesAndBackReturns() throws Exception {
        // Each folder opens as a new page of the pager; waiting for a child's name confirms that
        // page has loaded before the next tap.
        tap("Docs");
        waitForText("Reports");
        tap("Reports");
        waitForText("q1.txt");
        // The first back returns from Reports to Docs, the second to the Sync folder, and the
        // third, with no page left, finishes the activity.
        main.onBackPressed();
        waitFor(() -> "Docs".equals(main.getTitle().toString()));
        main.onBackPressed();
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aFileIsDownloadedOnceAndOpenedWithAnApp() throws Exception {
        tap("notes.txt");
        // Waits for either outcome, an outgoing intent or a dialog, so a failure shows up as the
        // assertion on the next line rather than as a timeout.
        waitFor(() -> !AppHost.external.isEmpty() || dialogText().length() > 0);
        assertEquals("", dialogText());
        // The local copy mirrors the server path under Elnebex on external storage:
        // /anna/Jotta/Sync/notes.txt becomes Elnebex/anna/Jotta/Sync/notes.txt.
        File local = new File(android.os.Environment.getExternalStorageDirectory(), "Elnebex/anna/Jotta/Sync/notes.txt");
        assertEquals("hello notes", new String(java.nio.file.Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
        // The app sends a chooser wrapping the intent that opens the file, and that intent's data
        // is a content URI of the app's provider rather than a file path.
        Intent chooser = AppHost.external.get(0);
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.elnebex.android.client.provider/external_files/Elnebex/anna/Jotta/Sync/notes.txt", view.getDataString());

        // A second tap makes a second chooser intent while the server sees only one binary request
        // for notes.txt, so the local copy is reused.
        tap("notes.txt");
        waitFor(() -> AppHost.external.size() == 2);
        assertEquals(1, server.requests.stream().filter(r -> r.contains("notes.txt {mode=bin}")).count());
    }

    @Test
    public void drawerFoldersDevicesAndMountPointsAreListed() throws Exception {
        // These files are added after login, so they only show up when the drawer entries below
        // load their folders.
        server.putFile("/anna/Jotta/Archive/old.txt", "old".getBytes(StandardCharsets.UTF_8), 1000);
        server.putFile("/anna/Laptop/Documents/plan.txt", "plan".getBytes(StandardCharsets.UTF_8), 1000);

        drawer(R.id.archive);
        waitFor(() -> "Archive".equals(main.getTitle().toString()) && listText().contains("old.txt"));
        // Under Devices the Laptop device appears, and its Documents folder opens like any other
        // folder.
        drawer(R.id.devices);
        tap("Laptop");
        tap("Documents");
        waitFor(() -> listText().contains("plan.txt"));
        drawer(R.id.shared_folders);
        // Nothing is shared, so the page shows its empty view; the request string records the
        // exact path the app asked for.
        waitFor(() -> main.findViewById(R.id.empty_view).isShown());
        assertTrue(server.requests.contains("GET jfs.elnebex.com/jfs/anna/Jotta/SharedFolders {}"));
    }

    @Test
    public void theViewerSwipesBetweenPicturesWithThumbnails() throws Exception {
        tap("Photos");
        // Opening Photos asks the server for a thumbnail of each picture; waiting on the first
        // such request makes sure thumbnails were fetched before the viewer opens.
        waitFor(() -> server.requests.contains("GET jfs.elnebex.com/jfs/anna/Jotta/Sync/Photos/beach 1.jpg {mode=thumb, ts=IOS2}"));
        tap("beach 2.jpg");
        Activity viewer = waitFor(() -> AppHost.top() instanceof ImageViewerActivity);
        // Only the two pictures of the folder reach the viewer's static list, so it can swipe
        // between exactly those two.
        assertEquals(2, ImageViewerActivity.fileItems.size());

        ((ViewPager) viewer.findViewById(R.id.viewpager)).setCurrentItem(0);
        // After the pager moves to the first page, the viewer's title follows to that picture's
        // name.
        waitFor(() -> "beach 1.jpg".equals(viewer.getTitle().toString()));
    }

    @Test
    public void downloadOnlySavesTheFileAndSaysWhere() throws Exception {
        // Download from the action mode only stores the file and reports where in a dialog; unlike
        // a tap on the row, no intent goes out.
        longPress("notes.txt");
        action(R.id.action_download);

        waitFor(() -> dialogText().contains("The file was saved to"));
        assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), "Elnebex/anna/Jotta/Sync/notes.txt").exists());
        assertTrue(AppHost.external.isEmpty());
    }

    @Test
    public void aShareLinkIsSentByMail() throws Exception {
        longPress("notes.txt");
        action(R.id.action_share_link);

        waitFor(() -> !AppHost.external.isEmpty());
        Intent send = AppHost.external.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share code is read from the server's entry after the app asked for a link, and the
        // mailed text must carry the public link built from it.
        String code = server.state().entries.get("/anna/Jotta/Sync/notes.txt").publicURI;
        assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("https://www.cloudstore.example/s/anna/" + code));
    }

    @Test
    public void deleteGoesToTrashFromWhereItIsRestoredOrDeletedForGood() throws Exception {
        longPress("notes.txt");
        action(R.id.action_delete);
        // Deleting asks for confirmation first, and the positive button confirms.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "File was moved to the trash".equals(ShadowToast.getTextOfLatestToast()));
        // A file moved to the trash stays on the server with a non-null deleted field.
        assertTrue(server.state().entries.get("/anna/Jotta/Sync/notes.txt").deleted != null);

        drawer(R.id.trash);
        longPress("notes.txt");
        action(R.id.action_restore);
        waitFor(() -> "The file was restored".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, server.state().entries.get("/anna/Jotta/Sync/notes.txt").deleted);

        // The entry is marked deleted again directly in the server state, so the permanent delete
        // can be tried without repeating the UI steps.
        server.state().entries.get("/anna/Jotta/Sync/notes.txt").deleted = 1L;
        // Opening the trash again reloads it so the entry shows up.
        drawer(R.id.trash);
        longPress("notes.txt");
        action(R.id.action_delete_permanently);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "File was deleted".equals(ShadowToast.getTextOfLatestToast()));
        // Deleting for good removes the entry from the server's map altogether.
        assertFalse(server.state().entries.containsKey("/anna/Jotta/Sync/notes.txt"));
    }

    @Test
    public void searchShowsRecentFilesThenResultsForThreeCharacters() throws Exception {
        // The search menu item is dispatched directly rather than tapped in the toolbar.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        Activity search = waitFor(() -> AppHost.top() instanceof SearchActivity);
        // Before any query the search screen lists recent files, here from two different folders.
        waitFor(() -> listText().contains("q1.txt") && listText().contains("beach 1.jpg"));

        SearchView field = (SearchView) search.findViewById(R.id.searchview);
        field.setQuery("be", true);
        // The toast comes straight from the submit, so it is asserted without waiting.
        assertEquals("Min 3 characters", ShadowToast.getTextOfLatestToast());
        field.setQuery("beach", true);
        // Five characters match both beach pictures, and notes.txt, which was among the recent
        // files, is gone from the list.
        waitFor(() -> listText().contains("beach 2.jpg") && !listText().contains("notes.txt"));

        // The whole search text is sent, "&" and all.
        server.putFile("/anna/Jotta/Sync/salt.txt", "s".getBytes(StandardCharsets.UTF_8), 5000);
        server.putFile("/anna/Jotta/Sync/salt&pepper.txt", "sp".getBytes(StandardCharsets.UTF_8), 6000);
        field.setQuery("salt&pepper", true);
        waitFor(() -> listText().contains("salt&pepper.txt") && !listText().contains("beach 2.jpg"));
        // Had the query been cut at "&", "salt" would also match salt.txt, so its absence shows
        // the full text was used.
        assertFalse(listText().contains("salt.txt"));
    }

    @Test
    public void photosOpensThePhotosPage() {
        drawer(R.id.photos);
        // The Photos entry opens no page in the app; it sends an intent whose data is this web
        // address, read at once without waiting.
        assertEquals("https://www.cloudstore.example/photos/apps?store=android&brand=elnebex", AppHost.external.get(0).getDataString());
    }

    @Test
    public void aNotificationOpensTheRecentFiles() throws Exception {
        // The extra holds a server path with query parameters: Latest, sorted by update time
        // descending, entries from 0 up to 25.
        Intent recent = new Intent(main, MainActivity.class).putExtra("FILE_BROWSER_START_PATH", "Jotta/Latest?sort=updated&asc=false&first=0&max=25&web=true");
        // Started like this, the browser opens at that path and titles the page Recent files.
        AppHost.start(recent);
        waitFor(() -> "Recent files".equals(AppHost.top().getTitle().toString()) && listText().contains("q1.txt"));
    }

    @Test
    public void aDownloadCutShortFailsAndKeepsNoChooser() throws Exception {
        // The server entry now claims 500 bytes while the stored content is 11, so any download
        // ends short of the expected size.
        server.state().entries.get("/anna/Jotta/Sync/notes.txt").size = 500;
        drawer(R.id.sync_folder);
        // 500 bytes shows as 0.5 KB, so this waits until the listing reloaded by the drawer
        // carries the new size.
        waitFor(() -> listText().contains("0.5 KB"));
        tap("notes.txt");

        waitFor(() -> dialogText().contains("The download failed"));
        // The single tap leads to two binary requests for notes.txt before the failure dialog, and
        // no chooser follows.
        assertEquals(2, server.requests.stream().filter(r -> r.contains("notes.txt {mode=bin}")).count());
        assertTrue(AppHost.external.isEmpty());
    }

    /**
     * Selects a drawer menu item by id without opening the drawer.
     */
    private void drawer(int item) {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        AppHost.top();
    }

    /**
     * Empty when no list page is showing, so waits on its contents simply keep polling.
     */
    private static String listText() {
        RecyclerView list = visibleList();
        return list == null ? "" : AppHost.screenText(list);
    }

    private void longPress(String title) throws InterruptedException {
        row(title).performLongClick();
        AppHost.top();
    }

    /** Picks an item of the action mode that a long press started, on its bar or in its overflow. */
    private static void action(int id) throws Exception {
        // The action mode sits in the private mActionMode field of the AppCompat delegate; reading
        // it by reflection reaches items in the overflow as well as on the bar.
        Object delegate = ((AppCompatActivity) AppHost.top()).getDelegate();
        Field field = delegate.getClass().getDeclaredField("mActionMode");
        field.setAccessible(true);
        ((ActionMode) field.get(delegate)).getMenu().performIdentifierAction(id, 0);
        AppHost.top();
    }

    /** Taps the row with this title in the list on screen. */
    private void tap(String title) throws InterruptedException {
        row(title).performClick();
        AppHost.top();
    }

    /**
     * The wait uses contains on the whole list text, but the search below compares the row_title
     * text exactly and only among rows currently attached to the RecyclerView.
     */
    private static View row(String title) throws InterruptedException {
        waitFor(() -> listText().contains(title));
        RecyclerView list = visibleList();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.row_title)).getText().toString())) {
                return row;
            }
        }
        // The error carries the screen text to show what was listed instead.
        throw new AssertionError("no row " + title + " in " + screen());
    }

    /** The list of the browser's current page. */
    private static RecyclerView visibleList() {
        ViewPager pager = (ViewPager) AppHost.top().findViewById(R.id.viewpager);
        // Returns null when there is no pager, no adapter, no pages yet, or the current page has
        // no view, so callers treat each of these as an empty list.
        if (pager == null || pager.getAdapter() == null || pager.getAdapter().getCount() == 0) {
            return null;
        }
        // The adapter's item at the current index is the page fragment, and its view holds the
        // files RecyclerView.
        View page = ((FileBrowserPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        return page == null ? null : (RecyclerView) page.findViewById(R.id.files);
    }
}
