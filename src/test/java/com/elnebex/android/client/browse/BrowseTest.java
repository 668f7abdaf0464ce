package com.elnebex.android.client.browse;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elnebex.android.client.AppTestCase;
import com.elnebex.android.client.R;
import com.elnebex.android.client.host.AppHost;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.mediaviewer.ImageViewerActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BrowseTest extends AppTestCase {

    private Activity main;

    @Before
    public void filesAndLogin() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        byte[] png = java.nio.file.Files.readAllBytes(new File("src/main/res/drawable/picture.png").toPath());
        server.putFile("/anna/Jotta/Sync/notes.txt", "hello notes".getBytes(StandardCharsets.UTF_8), 1000);
        server.putFile("/anna/Jotta/Sync/Photos/beach 1.jpg", png, 2000);
        server.putFile("/anna/Jotta/Sync/Photos/beach 2.jpg", png, 3000);
        server.putFile("/anna/Jotta/Sync/Docs/Reports/q1.txt", "q1".getBytes(StandardCharsets.UTF_8), 4000);
        main = logIn("anna", "secret123");
        waitForText("notes.txt");
    }

    @Test
    public void mainScreenShowsTheSyncFolderAndTheDrawerHeader() {
        assertEquals("Sync folder", main.getTitle().toString());
        assertTrue(screen().contains("Photos"));
        View header = ((NavigationView) main.findViewById(R.id.navigation_view)).getHeaderView(0);
        assertEquals("anna", ((TextView) header.findViewById(R.id.username)).getText().toString());
        assertEquals("- - -", ((TextView) header.findViewById(R.id.storage)).getText().toString());
    }

    @Test
    public void foldersOpenAsPagesAndBackReturns() throws Exception {
        tap("Docs");
        waitForText("Reports");
        tap("Reports");
        waitForText("q1.txt");
        main.onBackPressed();
        waitFor(() -> "Docs".equals(main.getTitle().toString()));
        main.onBackPressed();
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aFileIsDownloadedOnceAndOpenedWithAnApp() throws Exception {
        tap("notes.txt");
        waitFor(() -> !AppHost.external.isEmpty() || dialogText().length() > 0);
        assertEquals("", dialogText());
        File local = new File(android.os.Environment.getExternalStorageDirectory(), "Elnebex/anna/Jotta/Sync/notes.txt");
        assertEquals("hello notes", new String(java.nio.file.Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
        Intent chooser = AppHost.external.get(0);
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.elnebex.android.client.provider/external_files/Elnebex/anna/Jotta/Sync/notes.txt", view.getDataString());

        tap("notes.txt");
        waitFor(() -> AppHost.external.size() == 2);
        assertEquals(1, server.requests.stream().filter(r -> r.contains("notes.txt {mode=bin}")).count());
    }

    @Test
    public void aPictureOpensInTheViewerWithTheFolderPictures() throws Exception {
        tap("Photos");
        waitForText("beach 2.jpg");
        tap("beach 2.jpg");
        Activity viewer = waitFor(() -> AppHost.top() instanceof ImageViewerActivity);
        assertEquals("beach 2.jpg", viewer.getTitle().toString());
        assertEquals(2, ImageViewerActivity.fileItems.size());
    }

    /** Taps the row with this title in the list on screen. */
    private void tap(String title) throws InterruptedException {
        waitFor(() -> visibleList() != null && AppHost.screenText(visibleList()).contains(title));
        RecyclerView list = visibleList();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.row_title)).getText().toString())) {
                row.performClick();
                AppHost.top();
                return;
            }
        }
        throw new AssertionError("no row " + title + " in " + screen());
    }

    /** The list of the browser's current page. */
    private static RecyclerView visibleList() {
        ViewPager pager = (ViewPager) AppHost.top().findViewById(R.id.viewpager);
        if (pager == null || pager.getAdapter() == null || pager.getAdapter().getCount() == 0) {
            return null;
        }
        View page = ((FileBrowserPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        return page == null ? null : (RecyclerView) page.findViewById(R.id.files);
    }
}
