/*
 * Hosts the app's pages behind a row of four tab views. A tab click stores its position, marks
 * that tab selected and has TabPagerAdapter show the page inside the pager view. The adapter
 * starts with three pages. addAlertsTab and removeAlertsTab raise or lower its count between three
 * and four, change the fourth tab's visibility and show a page again. On first launch the device's
 * ANDROID_ID is stored under UUID in the shared preferences, and loadAd requests a banner for the
 * AdView.
 */
package com.galviria.rates;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Shows the pages of TabPagerAdapter under a row of tabs: Market, Currencies, Borsa, and News
 * while a Borsa session is active. The shown page fills the ad banner.
 */
public class MainActivity extends Activity {
    /**
     * Index of the fourth tab in tabs and also the page count without it, so a count of 3 means
     * the tab is hidden and 4 means it is shown.
     */
    private static final int ALERTS_TAB = 3;

    private TabPagerAdapter pagerAdapter;
    private ViewGroup pager;
    private View[] tabs;
    private AdView adView;
    private int currentPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // the device id that the borsa sign-in compares with the account's
        SharedPreferences prefs = getSharedPreferences("IRAQ_DOLLAR_PREFS", MODE_PRIVATE);
        // Written only when empty, so the first stored id is kept on later launches.
        if (prefs.getString("UUID", "").length() == 0) {
            prefs.edit().putString("UUID", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)).apply();
        }

        pager = (ViewGroup) findViewById(R.id.pager);
        adView = (AdView) findViewById(R.id.adView);
        tabs = new View[]{
                findViewById(R.id.market_tab),
                findViewById(R.id.currencies_tab),
                findViewById(R.id.borsa_tab),
                findViewById(R.id.news_tab),
        };
        for (int i = 0; i < tabs.length; i++) {
            final int position = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPage(position);
                }
            });
        }

        pagerAdapter = new TabPagerAdapter(getFragmentManager());
        pagerAdapter.setCount(ALERTS_TAB);
        selectPage(0);
    }

    public void selectPage(int position) {
        currentPage = position;
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == position);
        }
        pagerAdapter.show(pager, position);
    }

    public void loadAd() {
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void addAlertsTab() {
        // A second call while the tab is already added does nothing.
        if (pagerAdapter.getCount() <= ALERTS_TAB) {
            pagerAdapter.setCount(ALERTS_TAB + 1);
            tabs[ALERTS_TAB].setVisibility(View.VISIBLE);
            // posted: a page may ask for this while its own view is being made
            pager.post(new Runnable() {
                @Override
                public void run() {
                    selectPage(currentPage);
                }
            });
        }
    }

    public void removeAlertsTab() {
        if (pagerAdapter.getCount() > ALERTS_TAB) {
            pagerAdapter.setCount(ALERTS_TAB);
            tabs[ALERTS_TAB].setVisibility(View.GONE);
            // Example: with News shown, currentPage 3 becomes min(3, 2) = 2, the Borsa page, while
            // page 0 or 1 stays selected.
            selectPage(Math.min(currentPage, ALERTS_TAB - 1));
        }
    }
}
