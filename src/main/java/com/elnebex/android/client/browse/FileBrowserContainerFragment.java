/*
 * Hosts a ViewPager in which each page is a FileBrowserFragment for one folder level, starting
 * from the root name and URL passed as arguments. Picking a folder appends a page and scrolls to
 * it; back scrolls one page left. currentIndex and baseUrl follow the visible page, and pages to
 * the right of it are trimmed both after back navigation and before a new page is added.
 */
package com.elnebex.android.client.browse;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.elnebex.android.client.R;
import com.elnebex.android.client.data.SharedFolderInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.main.MainActivity;

public class FileBrowserContainerFragment extends Fragment
        implements FileBrowserFragment.FileBrowserListener, MainActivity.BackPressedHandler {

    /**
     * Argument keys written by newInstance and read in onCreate and setupViewPager.
     */
    private static final String NAME_KEY = "NAME_KEY";
    private static final String BASE_URL_KEY = "BASE_URL_KEY";

    private static final String TAG = FileBrowserContainerFragment.class.getSimpleName();

    @BindView(R.id.viewpager)
    ViewPager viewPager;

    private String name, baseUrl;
    private FileBrowserPagerAdapter pagerAdapter;

    /**
     * Index of the visible page; onBackPressed and the trimming logic compare against it.
     */
    private int currentIndex = 0;

    public static FileBrowserContainerFragment newInstance(String name, String baseUrl) {
        FileBrowserContainerFragment fragment = new FileBrowserContainerFragment();
        Bundle args = new Bundle();
        args.putString(NAME_KEY, name);
        args.putString(BASE_URL_KEY, baseUrl);
        fragment.setArguments(args);
        return fragment;
    }

    public FileBrowserContainerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments name and baseUrl stay null.
        if (getArguments() != null) {
            name = getArguments().getString(NAME_KEY);
            baseUrl = getArguments().getString(BASE_URL_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_browser_container, container, false);
        ButterKnife.bind(this, view);
        getActivity().setTitle(name);
        setupViewPager();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void setupViewPager() {
        // The child fragment manager is used because the pages are nested inside this fragment.
        pagerAdapter = new FileBrowserPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                JottaLog.d("Page selected: " + position);
                // A lower index means back navigation. The last page is removed 300 ms later, not
                // inside this callback, unless it is the visible one by then. isAdded skips the
                // removal if the fragment has gone in the meantime. For example, moving from page 2
                // to page 1 removes page 2.
                if (position < currentIndex) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded() && pagerAdapter != null && pagerAdapter.getCount() - 1 > currentIndex) {
                                pagerAdapter.removeLastFragment();
                            }
                        }
                    }, 300);
                }
                currentIndex = position;
                // baseUrl follows the visible page, so onFolderSelected builds child paths from
                // the folder the user is looking at.
                baseUrl = pagerAdapter.getBaseUrl(position);
                getActivity().setTitle(pagerAdapter.getName(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // A recreated view starts again at the root page.
        currentIndex = 0;
        if (getArguments() != null) {
            // baseUrl may still hold a deeper page's URL, so the root URL is read again before the
            // first page is built.
            baseUrl = getArguments().getString(BASE_URL_KEY);
        }
        addFragment(FileBrowserFragment.newInstance(name, baseUrl));
    }

    private void addFragment(FileBrowserFragment frag) {
        // Registering this container lets the page report folder taps back through
        // onFolderSelected.
        frag.setFileBrowserListener(this);
        // Pages after the visible one were left by back navigation and go first.
        while (pagerAdapter.getCount() - 1 > currentIndex) {
            pagerAdapter.removeLastFragment();
        }
        pagerAdapter.addFragment(frag);
        pagerAdapter.notifyDataSetChanged();
        // Jumps, animated, to the page just added, which also fires onPageSelected and updates the
        // title and baseUrl.
        viewPager.setCurrentItem(pagerAdapter.getCount() - 1, true);
    }

    @Override
    public void onFolderSelected(UploadListItem folder) {
        String sharedFolderRealPath;
        // A shared folder with its own real path uses that path directly.
        if(folder instanceof SharedFolderInfo && ((SharedFolderInfo) folder).sharedFolderRealPath != null) {
            sharedFolderRealPath = ((SharedFolderInfo) folder).sharedFolderRealPath;
        } else {
            // Otherwise the query string is dropped and the title appended: baseUrl "root/a?x=1"
            // with title "b" gives "root/a/b".
            sharedFolderRealPath = baseUrl.split("\\?")[0] + "/" + folder.title;
        }
        Crashlytics.log(Log.INFO, TAG, "onFolderSelected: " + sharedFolderRealPath);
        FileBrowserFragment frag = FileBrowserFragment.newInstance(folder.title, sharedFolderRealPath);
        addFragment(frag);
    }

    @Override
    public boolean onBackPressed() {
        boolean ret = false;
        // At the root page it returns false so the activity handles back itself.
        if (currentIndex > 0) {
            viewPager.setCurrentItem(currentIndex - 1, true);
            ret = true;
        }
        return ret;
    }
}
