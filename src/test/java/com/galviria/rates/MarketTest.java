/*
 * Tests the Market page and its calculator against served sample or hand-made market.json replies.
 * It covers per-region sell and buy values, averages over the regions, the trend arrow, error
 * toasts, number parsing and the LAST_UPDATED time. startWithRates serves the data, starts
 * MainActivity, keeps its controller for tearDown and waits until the b sell value has text. Raw
 * server prices are ten times the shown values (14700 shows as 1470.000), while the calculator
 * multiplies by the raw rate.
 */
package com.galviria.rates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class MarketTest {
    static final String SERVER_ERROR = "عذرا، توجد مشكلة في تحديث البيانات، نرجو إعادة المحاولة لاحقا أو الاتصال بنا عبر صفحة الفيسبوك أو الإيميل.";
    static final String NO_CONNECTION = "عذرا لا يوجد إتصال بالأنترنات.";
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        TestSupport.finish(controller);
    }

    private MainActivity startWithRates(Path data) throws Exception {
        TestSupport.serve(data);
        controller = TestSupport.startMain();
        MainActivity activity = controller.get();
        TestSupport.waitUntil(() -> TestSupport.text(activity, R.id.b_sell_value).length() > 0);
        return activity;
    }

    /**
     * The resource id the ImageView's drawable was created from, used to compare arrows and flags.
     */
    private static int imageOf(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsRegionsAveragesAndTrend() throws Exception {
        MainActivity activity = startWithRates(TestSupport.SAMPLE_DATA);

        // Regions b, n and s; each raw price is divided by ten and shown with three decimals.
        assertEquals("1470.000", TestSupport.text(activity, R.id.b_sell_value));
        assertEquals("1465.000", TestSupport.text(activity, R.id.b_buy_value));
        assertEquals("1475.000", TestSupport.text(activity, R.id.n_sell_value));
        assertEquals("1470.000", TestSupport.text(activity, R.id.n_buy_value));
        assertEquals("1468.000", TestSupport.text(activity, R.id.s_sell_value));
        assertEquals("1462.000", TestSupport.text(activity, R.id.s_buy_value));
        // sell 44130 / 3 = 14710; buy 43970 / 3 = 14656.67 rounds up to 14657.5
        assertEquals("1471.000", TestSupport.text(activity, R.id.market_avg_sell_tv));
        assertEquals("1465.750", TestSupport.text(activity, R.id.market_avg_buy_tv));
        // The general average shows the same value as the buy average here.
        assertEquals("1465.750", TestSupport.text(activity, R.id.mrket_avg_tv));
        // previous buy 43840 / 3 = 14613.33 rounds down to 14612.5, below the buy average
        assertEquals(R.drawable.increase, imageOf(activity, R.id.avg_img));
        assertTrue(TestSupport.text(activity, R.id.lastupdated_label).startsWith("آخر تحديث منذ"));
    }

    @Test
    public void calculatorConvertsWithTheRatesPassedIn() throws Exception {
        MainActivity activity = startWithRates(TestSupport.SAMPLE_DATA);
        TestSupport.click(activity, R.id.calculator_bt);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The rateBuyBagdad extra carries the raw b buy rate, 14650, not the shown 1465.000.
        assertEquals(14650.0, intent.getDoubleExtra("rateBuyBagdad", 0), 0);
        Activity calculator = Robolectric.buildActivity(MarketCalculatorActivity.class, intent).setup().get();

        TestSupport.click(calculator, R.id.point_bt); // never to a zero value
        assertEquals("0.000", TestSupport.text(calculator, R.id.from_tv));
        // The second point is ignored, so these keys give 100.5.
        for (int id : new int[]{R.id.digit_1, R.id.digit_0, R.id.digit_0, R.id.point_bt, R.id.point_bt, R.id.digit_5}) {
            TestSupport.click(calculator, id);
        }
        assertEquals("100.5", TestSupport.text(calculator, R.id.from_tv));
        // Two backspaces remove the 5 and the point, leaving 100.
        TestSupport.click(calculator, R.id.back_bt);
        TestSupport.click(calculator, R.id.back_bt);
        assertEquals("100", TestSupport.text(calculator, R.id.from_tv));
        // 100 × 14650 = 1465000, shown with three decimals.
        TestSupport.click(calculator, R.id.equal_bt);
        assertEquals("1465000.000", TestSupport.text(calculator, R.id.to_tv));

        TestSupport.click(calculator, R.id.delete_bt);
        assertEquals("0.00", TestSupport.text(calculator, R.id.from_tv));
        TestSupport.click(calculator, R.id.digit_2);
        // The north toggle switches to the n buy rate: 2 × 14700 = 29400.
        TestSupport.click(calculator, R.id.north_tb);
        assertEquals("29400.000", TestSupport.text(calculator, R.id.to_tv));
        TestSupport.click(calculator, R.id.north_tb); // stays on
        assertTrue(((android.widget.ToggleButton) calculator.findViewById(R.id.north_tb)).isChecked());

        // dinars to dollars divides by the north sell rate
        TestSupport.click(calculator, R.id.reverse_bt);
        // Reverse puts the last result into the input.
        assertEquals("29400.000", TestSupport.text(calculator, R.id.from_tv));
        TestSupport.click(calculator, R.id.equal_bt);
        // 29400 / 14750 = 1.9932..., shown as 1.993.
        assertEquals("1.993", TestSupport.text(calculator, R.id.to_tv));
        assertEquals(R.drawable.iraqflag, imageOf(calculator, R.id.from_flag));
    }

    @Test
    public void serverErrorShowsKeptRatesAndNoConnectionSaysSo() throws Exception {
        MainActivity activity = startWithRates(TestSupport.SAMPLE_DATA);
        // With market.json served as null, the refresh gets the server error toast and the earlier
        // values stay on screen.
        TestSupport.serve(TestSupport.sampleData("market.json", null));
        TestSupport.click(activity, R.id.refreshBt);
        TestSupport.waitUntil(() -> SERVER_ERROR.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1470.000", TestSupport.text(activity, R.id.b_sell_value));

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives the no-connection toast instead, again keeping the values.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TestSupport.click(activity, R.id.refreshBt);
        TestSupport.waitUntil(() -> NO_CONNECTION.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1470.000", TestSupport.text(activity, R.id.b_sell_value));
    }

    @Test
    public void nonNumericFieldsReadAsZeroAndAreLeftOutOfAverages() throws Exception {
        // b's sell and psell and n's buy (1e4) and pbuy are not plain numbers, and s is a string
        // rather than an object.
        MainActivity activity = startWithRates(TestSupport.sampleData("market.json",
                "{\"b\": {\"sell\": \"--\", \"buy\": \"14650\", \"psell\": \"x\", \"pbuy\": \"14700\"},"
                        + " \"n\": {\"sell\": \"14750\", \"buy\": \"1e4\", \"psell\": \"14720\", \"pbuy\": \"\"}, \"s\": \"closed\"}"));

        // Fields that do not parse show 0.000, and the s region, having no fields, shows nothing.
        assertEquals("0.000", TestSupport.text(activity, R.id.b_sell_value));
        assertEquals("0.000", TestSupport.text(activity, R.id.n_buy_value));
        assertEquals("", TestSupport.text(activity, R.id.s_sell_value));
        // Zeros are left out of the averages, so sell uses only n's 14750 and buy only b's 14650.
        assertEquals("1475.000", TestSupport.text(activity, R.id.market_avg_sell_tv));
        assertEquals("1465.000", TestSupport.text(activity, R.id.market_avg_buy_tv));
        // The previous buy average uses only b's 14700, which is above 14650, hence the decrease
        // arrow.
        assertEquals(R.drawable.decrease, imageOf(activity, R.id.avg_img));

        // sd and bp map to sell_diff and buy_percent; a leading minus parses, while a leading plus
        // reads as 0.
        HashMap<String, Double> fields = new MarketFragment().parseRateFields(new JSONObject("{\"sd\": \"-12.5\", \"bp\": \"+4\"}"));
        assertEquals(-12.5, fields.get("sell_diff"), 0);
        assertEquals(0.0, fields.get("buy_percent"), 0);
    }

    @Test
    public void replyWithOneRegionShowsIt() throws Exception {
        // Only the b region is present, so the averages come from it alone.
        MainActivity activity = startWithRates(TestSupport.sampleData("market.json",
                "{\"b\": {\"sell\": \"14700\", \"buy\": \"14650\", \"psell\": \"14700\", \"pbuy\": \"14600\"}}"));
        assertEquals("1470.000", TestSupport.text(activity, R.id.b_sell_value));
        assertEquals("1465.000", TestSupport.text(activity, R.id.market_avg_buy_tv));
    }

    @Test
    public void updateTimeIsStillReadAfterTheLabelShowedADate() throws Exception {
        // The same pattern as the stored LAST_UPDATED value, in the default locale.
        SimpleDateFormat stored = new SimpleDateFormat("dd MMM,yyyy HH:mm");
        // Stores a time three hours old, which is shown while the first fetch fails.
        RuntimeEnvironment.getApplication().getSharedPreferences("IRAQ_DOLLAR_PREFS", 0).edit()
                .putString("LAST_UPDATED", stored.format(new Date(System.currentTimeMillis() - 3 * 3600 * 1000))).apply();
        TestSupport.serve(TestSupport.sampleData("market.json", null));
        controller = TestSupport.startMain();
        MainActivity activity = controller.get();
        TestSupport.waitUntil(() -> SERVER_ERROR.equals(ShadowToast.getTextOfLatestToast()));
        // Idles one second so work scheduled after the failed fetch runs before the next refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        TestSupport.serve(TestSupport.SAMPLE_DATA);
        TestSupport.click(activity, R.id.refreshBt);
        TestSupport.waitUntil(() -> TestSupport.text(activity, R.id.b_sell_value).length() > 0);
        Date saved = stored.parse(RuntimeEnvironment.getApplication().getSharedPreferences("IRAQ_DOLLAR_PREFS", 0).getString("LAST_UPDATED", ""));
        // The successful refresh wrote a new LAST_UPDATED within two minutes of now, replacing the
        // three-hour-old value.
        assertTrue(System.currentTimeMillis() - saved.getTime() < 120000);
    }
}
