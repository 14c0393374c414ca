/*
 * Drives MainActivity under Robolectric against a BackendServer serving the sample data. Each test
 * first signs in through the borsa tab as "reader", opens the news tab and waits until the news
 * list adapter holds three items. The tests then check row contents and the subscription label,
 * that a row's PDF button downloads the file into the cache directory and starts
 * PDFReaderActivity, and that a bad or offline refresh keeps the three items. The controller field
 * is shared with tearDown, which ends the activity and the server after each test.
 */
package com.galviria.rates;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class NewsTest {
    /**
     * Set by signInAndOpenNews; it stays null if a test fails before the activity starts, and
     * TestSupport.finish skips a null controller.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() {
        TestSupport.finish(controller);
    }

    /**
     * The server must be serving before MainActivity starts. Each waitUntil fails the test with an
     * AssertionError after twenty seconds if the news tab never shows or the count never reaches
     * exactly three.
     */
    private ListView signInAndOpenNews() throws Exception {
        TestSupport.serve(TestSupport.SAMPLE_DATA);
        controller = TestSupport.startMain();
        activity = controller.get();
        TestSupport.click(activity, R.id.borsa_tab);
        ((EditText) activity.findViewById(R.id.loginEditText)).setText("reader");
        TestSupport.click(activity, R.id.loginBt);
        // Polls the main looper until the tab is shown instead of idling only once.
        TestSupport.waitUntil(() -> activity.findViewById(R.id.news_tab).isShown());
        TestSupport.click(activity, R.id.news_tab);
        ListView list = (ListView) activity.findViewById(R.id.newsListview);
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        return list;
    }

    /**
     * Builds the row straight from the adapter with a null convertView, so no recycled view is
     * reused; the row is bound but not attached to the list.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsNewsWithTheSubscriptionLabel() throws Exception {
        ListView list = signInAndOpenNews();

        // The expected expiry is seven days after today, printed by LocalDate as yyyy-MM-dd.
        assertEquals("حسابك reader مفعل حتي يوم " + LocalDate.now().plusDays(7), TestSupport.text(activity, R.id.exp_date_label));
        View plain = row(list, 0);
        assertEquals("استقرار سعر الدولار في بغداد", text(plain, R.id.titleTv));
        assertEquals("استقر سعر صرف الدولار في أسواق بغداد اليوم مع تداول هادئ.", text(plain, R.id.descriptionTv));
        assertEquals("2026-12-12", text(plain, R.id.dateTv));
        // Row 0 is a plain item: its description shows and its PDF button is hidden.
        assertEquals(View.VISIBLE, plain.findViewById(R.id.descriptionTv).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.pdf_bt).getVisibility());
        assertEquals(true, TestSupport.text(activity, R.id.lastupdated_label).startsWith("آخر تحديث منذ"));
    }

    @Test
    public void pdfButtonDownloadsTheFileAndOpensTheReader() throws Exception {
        ListView list = signInAndOpenNews();
        View pdfRow = row(list, 1);
        // Row 1 is the reverse: description hidden, PDF button shown.
        assertEquals(View.GONE, pdfRow.findViewById(R.id.descriptionTv).getVisibility());
        assertEquals(View.VISIBLE, pdfRow.findViewById(R.id.pdf_bt).getVisibility());

        pdfRow.findViewById(R.id.pdf_bt).performClick();
        // peek leaves the intent queued; getNextStartedActivity then takes it off, so the
        // assertNull after the failed download sees only what that click started.
        TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PDFReaderActivity.class.getName(), intent.getComponent().getClassName());
        File file = new File(intent.getStringExtra("PDF_FILE"));
        // The file must sit directly in the cache directory and match the sample PDF byte for
        // byte.
        assertEquals(activity.getCacheDir(), file.getParentFile());
        assertArrayEquals(Files.readAllBytes(TestSupport.SAMPLE_DATA.resolve("clientarea/news/weekly-report.pdf")), Files.readAllBytes(file.toPath()));

        // Starts the reader with the same intent; its PDFView must report two pages with page 0
        // current.
        PDFReaderActivity reader = Robolectric.buildActivity(PDFReaderActivity.class, intent).setup().get();
        PDFView pdfView = (PDFView) reader.findViewById(R.id.pdfView);
        assertEquals(2, pdfView.getPageCount());
        assertEquals(0, pdfView.getCurrentPage());

        // a failed download opens nothing
        TestSupport.serve(TestSupport.sampleData("clientarea/news/weekly-report.pdf", null));
        row(list, 1).findViewById(R.id.pdf_bt).performClick();
        // A fixed wait, since a failed download leaves no state to poll for.
        TestSupport.settle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failedFetchKeepsTheKeptNews() throws Exception {
        ListView list = signInAndOpenNews();

        // news.json becomes text that is not JSON; after the refresh the count must still be
        // three.
        TestSupport.serve(TestSupport.sampleData("news.json", "not json"));
        TestSupport.click(activity, R.id.refreshBt);
        TestSupport.settle();
        assertEquals(3, list.getAdapter().getCount());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the refresh is expected to show the toast text that MarketTest
        // defines.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TestSupport.click(activity, R.id.refreshBt);
        TestSupport.waitUntil(() -> MarketTest.NO_CONNECTION.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, list.getAdapter().getCount());
        // Checks the first title too, not only the count.
        assertEquals("استقرار سعر الدولار في بغداد", text(row(list, 0), R.id.titleTv));
    }
}
