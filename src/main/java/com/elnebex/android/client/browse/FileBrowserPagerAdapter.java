/*
 * Feeds a pager from a stack of FileBrowserFragment pages, grown by addFragment and shrunk from
 * the end by removeLastFragment. getItemPosition reports POSITION_NONE for any fragment no longer
 * in the list, so after notifyDataSetChanged the pager drops the popped page.
 */
package com.elnebex.android.client.browse;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.elnebex.android.client.logging.JottaLog;

import java.util.ArrayList;
import java.util.List;

public class FileBrowserPagerAdapter extends FragmentStatePagerAdapter
{
    private List<FileBrowserFragment> fragments = new ArrayList<>();

    public FileBrowserPagerAdapter(FragmentManager fragmentManager)
    {
        super(fragmentManager);
    }

    @Override
    public int getCount()
    {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position)
    {
        JottaLog.d("getItem: " + position);
        return fragments.get(position);
    }

    /**
     * Does not call notifyDataSetChanged; the caller must do so for the pager to see the new page.
     */
    public void addFragment(FileBrowserFragment fragment)
    {
        fragments.add(fragment);
    }

    public void removeLastFragment()
    {
        // A pop on an empty stack does nothing.
        if (fragments.size() > 0)
        {
            fragments.remove(fragments.size() - 1);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemPosition(Object object)
    {
        // Fragments still held keep the default position from the base class.
        return fragments.contains(object) ? super.getItemPosition(object) : POSITION_NONE;
    }

    /**
     * The position must be in range, or the list lookup throws IndexOutOfBoundsException.
     */
    public String getBaseUrl(int position)
    {
        return fragments.get(position).getBaseUrl();
    }

    public String getName(int position)
    {
        return fragments.get(position).getName();
    }

}
