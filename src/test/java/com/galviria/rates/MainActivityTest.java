/*
 * Covers SplashActivity's delayed start of MainActivity, MainActivity's tab switching, the
 * optional News tab and the cleanup of page timers. setUp serves the sample data before each test,
 * and tests that start MainActivity keep the controller for tearDown. Page visibility is checked
 * through views and through the *_IS_VISIBLE booleans in IRAQ_DOLLAR_PREFS, where only the shown
 * page's flag is true.
 */
package com.galviria.rates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.serve(TestSupport.SAMPLE_DATA);
    }

    @After
    public void tearDown() {
        TestSupport.finish(controller);
    }

    @Test
    public void splashOpensMainActivityAfterTwoSecondsUnlessLeft() {
        // Back is pressed right after setup, and even 3 seconds later no activity is started.
        Activity left = Robolectric.buildActivity(SplashActivity.class).setup().get();
        left.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(left).getNextStartedActivity());

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 1900 ms and then 100 more bracket the two-second delay: nothing is started at 1.9 s, and
        // at 2.0 s MainActivity is started and the splash is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void tabsShowTheirPagesAndTellThemWhichIsVisible() {
        controller = TestSupport.startMain();
        MainActivity activity = controller.get();
        SharedPreferences prefs = activity.getSharedPreferences("IRAQ_DOLLAR_PREFS", 0);

        // Three tabs are visible at start; the fourth waits for addAlertsTab.
        assertTrue(activity.findViewById(R.id.market_tab).isShown());
        assertTrue(activity.findViewById(R.id.currencies_tab).isShown());
        assertTrue(activity.findViewById(R.id.borsa_tab).isShown());
        assertFalse(activity.findViewById(R.id.news_tab).isShown());
        assertTrue(activity.findViewById(R.id.b_sell_value).isShown());
        assertTrue(prefs.getBoolean("MARKET_IS_VISIBLE", false));
        assertEquals("Ad", TestSupport.text(activity, R.id.adView));
        assertTrue(activity.findViewById(R.id.adView).isShown());
        // onCreate stored the device id under UUID.
        assertEquals(TestSupport.DEVICE_ID, prefs.getString("UUID", ""));

        TestSupport.click(activity, R.id.currencies_tab);
        assertTrue(activity.findViewById(R.id.currencyListview).isShown());
        assertFalse(activity.findViewById(R.id.b_sell_value).isShown());
        assertTrue(prefs.getBoolean("CURRENCY_IS_VISIBLE", false));
        assertFalse(prefs.getBoolean("MARKET_IS_VISIBLE", true));

        TestSupport.click(activity, R.id.borsa_tab);
        assertTrue(activity.findViewById(R.id.logInLayout).isShown());
        assertTrue(prefs.getBoolean("BORSA_IS_VISIBLE", false));
        assertFalse(prefs.getBoolean("CURRENCY_IS_VISIBLE", true));
        assertFalse(prefs.getBoolean("MARKET_IS_VISIBLE", true));

        // addAlertsTab posts its re-selection, so the main looper is idled before the News tab is
        // checked.
        activity.addAlertsTab();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.news_tab).isShown());
        // Adding the tab keeps the Borsa page shown, so the News flag stays false.
        assertFalse(prefs.getBoolean("NEWS_IS_VISIBLE", true));
        TestSupport.click(activity, R.id.news_tab);
        assertTrue(activity.findViewById(R.id.newsListview).isShown());
        assertTrue(prefs.getBoolean("NEWS_IS_VISIBLE", false));

        // removing the shown News tab moves to the Borsa page
        activity.removeAlertsTab();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.news_tab).getVisibility());
        assertTrue(activity.findViewById(R.id.logInLayout).isShown());
        assertFalse(prefs.getBoolean("NEWS_IS_VISIBLE", true));
    }

    @Test
    public void pagesStopTheirTimersWhenTheyAreDestroyed() {
        controller = TestSupport.startMain();
        controller.get().addAlertsTab();
        TestSupport.settle();
        // Destroys the activity after the fourth page was added and the data settled.
        controller.pause().stop().destroy();
        // Cleared because the activity is already destroyed, so tearDown gets null.
        controller = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Duration.ZERO means nothing is left scheduled on the main looper after two idle seconds,
        // so no page timer outlives destruction.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
