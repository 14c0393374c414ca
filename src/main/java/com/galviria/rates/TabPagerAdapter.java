package com.galviria.rates;

import a.b.a.a.q;

public class TabPagerAdapter extends q {
    // variables
    private int count;

    public TabPagerAdapter(a.b.a.a.l fm) {
        super(fm);
    }

    @Override
    public int a() {
        return count;
    }

    @Override
    public a.b.a.a.g b(int position) {
        a.b.a.a.g Fragment = null;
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
