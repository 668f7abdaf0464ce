/*
 * Shows a search screen with a toolbar that has up navigation, an always-expanded search field and
 * a container holding a file browser. The browser first shows recent files, then the results of
 * each accepted search. Queries shorter than three characters after trimming are refused with a
 * toast; longer ones become a server search path rooted at the user's home.
 */
package com.elnebex.android.client.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elnebex.android.client.R;
import com.elnebex.android.client.browse.FileBrowserContainerFragment;
import com.elnebex.android.client.setting.SettingManager;

import java.lang.reflect.Field;

public class SearchActivity extends AppCompatActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.searchview)
    SearchView searchView;

    /**
     * Starts the activity from the given one and returns the same intent, which carries no extras.
     */
    public static Intent startActivity(Activity activity) {
        Intent intent = new Intent(activity, SearchActivity.class);
        activity.startActivity(intent);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Binding must follow setContentView so the toolbar and searchView ids can be found.
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setupSearchView();

        // Example: user "u" gives
        // "/u/Jotta/Latest?sort=updated&asc=false&first=0&max=25&web=true", the 25 most recently
        // updated files. A recreated activity keeps the page it had, such as a search.
        if (savedInstanceState == null) {
            FileBrowserContainerFragment fragment = FileBrowserContainerFragment.newInstance(getString(R.string.recent_files), virtualPath("Latest?sort=updated&asc=false&first=0&max=25&web=true"));
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }

    }

    private void setupSearchView() {
        // Expands the search view at once, so the text field shows without tapping the icon.
        searchView.onActionViewExpanded();
        searchView.setOnQueryTextListener(mSearchListener);

        EditText txtSearch = (EditText) searchView
                .findViewById(android.support.v7.appcompat.R.id.search_src_text);
        try {

            // Reaches TextView's private mCursorDrawableRes on the search box by reflection. If
            // the field is absent or inaccessible, the exception is only printed and setup goes
            // on.
            Field mCursorDrawableRes = TextView.class
                    .getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(txtSearch, 0); // This sets the cursor
            // resource ID to 0 or @null
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /*
    * Search Component Listeners
    * */

    /*
    * Form submit listener
    * */

    private SearchView.OnQueryTextListener mSearchListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {

            boolean wasControlled = false;
            query = query.trim();

            // Example: "ab " trims to "ab", length 2, and gets the toast, while "abc" passes.
            // Returning false for a refused query leaves SearchView's default submit handling in
            // place.
            if (query.length() > 2) {
                String path = createSearchPath(query);
                Fragment fragment = FileBrowserContainerFragment.newInstance(query, path);
                // The results replace whatever fragment is in the container, with the trimmed
                // query as the title.
                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
                wasControlled = true;
            } else {
                Toast.makeText(SearchActivity.this, "Min 3 characters", Toast.LENGTH_SHORT).show();

            }

            return wasControlled;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            return false;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        // handled starts true, and only the default branch changes it, taking the superclass
        // result.
        handled = true;
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // Up finishes the activity with a fade instead of the default transition.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }


    private String homePath() {

        SettingManager settingManager = SettingManager.getInstance();
        String username = settingManager.getUsername();

        return "/" + username;
    }

    private String virtualPath(String folder) {
        return homePath() + "/Jotta/" + folder;
    }

    /**
     * Builds the query string in a fixed order: web, first, max, then sort by name.
     */
    private String createSearchPath(String query) {

        String limits = "?";
        limits += "web=true";
        limits += "&first=0";
        limits += "&max=25";
        limits += "&sort=name";

        String path = homePath() + limits;

        // The query is appended last and encoded, e.g.
        // "/u?web=true&first=0&max=25&sort=name&search=a%26b" for "a&b".
        path += "&search=" + Uri.encode(query);

        return path;

    }

}
