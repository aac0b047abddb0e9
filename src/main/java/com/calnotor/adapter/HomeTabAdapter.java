/*
 * Pages of the home pager: 0 social, 1 all media, 2 edited media.
 */
package com.calnotor.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.calnotor.fragment.AllFragment;
import com.calnotor.fragment.EditedFragment;
import com.calnotor.fragment.SocialFragment;

/**
 * Builds a new fragment for a page only when the FragmentManager holds none for it.
 * FragmentPagerAdapter keeps pages it has built, so getItem is not called again for them.
 */
public class HomeTabAdapter extends FragmentPagerAdapter {
    private static final int PAGE_COUNT = 3;

    public HomeTabAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new SocialFragment();
            case 1:
                return new AllFragment();
            // Any position other than 0 and 1 yields the edited page, so PAGE_COUNT and these
            // cases must change together.
            default:
                return new EditedFragment();
        }
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
