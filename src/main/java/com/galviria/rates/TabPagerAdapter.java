/*
 * Supplies the pager's pages by position (market, currencies, borsa and news), with the page count
 * set from outside.
 */
package com.galviria.rates;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

public class TabPagerAdapter extends FragmentPagerAdapter {
    // variables
    private int count;

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        // Zero until setCount is called; only positions 0 to 3 get a fragment.
        return count;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment Fragment = null;
        // Creates a new fragment on each call; FragmentPagerAdapter calls this only when it holds
        // no fragment for that position.
        if (position == 0) {
            Fragment = new MarketFragment();
        }
        if (position == 1) {
            Fragment = new CurrenciesFragment();
        }
        if (position == 2) {
            Fragment = new BorsaFragment();
        }
        if (position == 3) {
            Fragment = new NewsFragment();
        }
        return Fragment;
    }


    public void setCount(int count) {
        this.count = count;
    }


}
