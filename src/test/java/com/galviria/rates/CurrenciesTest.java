/*
 * Checks the Currencies page's list built from world.json, using the sample reply and a hand-made
 * one with an unknown code, a lower-case code and a non-numeric value. showCurrencies starts
 * MainActivity, opens the tab and waits for the list adapter, keeping the controller for tearDown.
 */
package com.galviria.rates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class CurrenciesTest {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        TestSupport.finish(controller);
    }

    private ListView showCurrencies() {
        controller = TestSupport.startMain();
        MainActivity activity = controller.get();
        TestSupport.click(activity, R.id.currencies_tab);
        ListView list = (ListView) activity.findViewById(R.id.currencyListview);
        TestSupport.waitUntil(() -> list.getAdapter() != null);
        return list;
    }

    /**
     * Builds a fresh row for the position and reads one TextView.
     */
    private static String cell(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsWorldRatesWithArabicNamesAndFlags() throws Exception {
        TestSupport.serve(TestSupport.SAMPLE_DATA);
        ListView list = showCurrencies();
        ListAdapter adapter = list.getAdapter();

        // The sample reply has ten entries, from the euro at 0 to the Iraqi dinar at 9.
        assertEquals(10, adapter.getCount());
        assertEquals("يورو", cell(list, 0, R.id.to_name_tv));
        assertEquals("0.9512", cell(list, 0, R.id.to_value_tv));
        assertEquals("دينار عراقي", cell(list, 9, R.id.to_name_tv));
        assertEquals("1310.5", cell(list, 9, R.id.to_value_tv));
        View row = adapter.getView(0, null, list);
        assertEquals(R.drawable.eu, shadowOf(((ImageView) row.findViewById(R.id.to_image)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void unknownCodeHasNoNameOrFlagAndBadValueReadsZero() throws Exception {
        // XAU has no name or flag mapping, and eur is lower case with the non-numeric value n/a.
        TestSupport.serve(TestSupport.sampleData("world.json",
                "[{\"from\": \"USD\", \"to\": \"XAU\", \"value\": \"0.00038\"}, {\"from\": \"USD\", \"to\": \"eur\", \"value\": \"n/a\"}]"));
        ListView list = showCurrencies();

        assertEquals(2, list.getAdapter().getCount());
        // An unknown code leaves the name blank and the flag empty, while its value is shown as
        // sent.
        assertEquals("", cell(list, 0, R.id.to_name_tv));
        assertEquals("0.00038", cell(list, 0, R.id.to_value_tv));
        assertNull(((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.to_image)).getDrawable());
        assertEquals("يورو", cell(list, 1, R.id.to_name_tv)); // looked up by the uppercased code
        // A value that does not parse is shown as 0.
        assertEquals("0", cell(list, 1, R.id.to_value_tv));
    }
}
