/*
 * Pages full screen through a static list of file items that the caller fills before starting the
 * activity, beginning at the position given in the "index" extra. Each page is an ImageFragment
 * built from one item. Selecting a page sets the title to that item's title. A null or empty list
 * closes the activity at once.
 */
package com.elnebex.android.client.mediaviewer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elnebex.android.client.R;
import com.elnebex.android.client.data.FileItemInfo;

import java.util.List;

public class ImageViewerActivity extends AppCompatActivity {

    @BindView(R.id.viewpager)
    ImageViewPager viewPager;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    /**
     * This is shared static state. Callers must set it before launching, and the adapter reads it
     * live, so its size and order must not change while the activity is showing.
     */
    public static List<FileItemInfo> fileItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The default is 0. There is no range check, so the caller must pass an index below
        // fileItems.size(), or the get on the next lines throws.
        final int index = getIntent().getIntExtra("index", 0);

        if (fileItems == null || fileItems.size() == 0) {
            finish();
        } else {

            setTitle(fileItems.get(index).title);

            // FragmentPagerAdapter keeps each created fragment and only destroys its views when a
            // page moves out of range. That is why ImageFragment cancels its load in
            // onDestroyView.
            viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
                @Override
                public Fragment getItem(int position) {
                    return ImageFragment.newInstance(fileItems.get(position));
                }

                @Override
                public int getCount() {
                    return fileItems.size();
                }
            });

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // This keeps the toolbar title in step with the visible item.
                    setTitle(fileItems.get(position).title);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // The current item is set after the adapter and listener, so the listener also sees
            // the initial page change.
            viewPager.setCurrentItem(index);
            // With a limit of 2, up to two pages on each side keep their views, so as many as five
            // images can be loaded at once.
            viewPager.setOffscreenPageLimit(2);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The toolbar's up arrow closes the viewer instead of navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
