/*
 * Drives the Borsa page of MainActivity against a BackendServer whose accounts.tsv rows are HEADER
 * plus account(...) lines. The tests cover trial sign-up, repeat sign-in, refused sign-ins, the
 * periodic account check and the expiry warning. Each test opens the page with openBorsa, which
 * also stores the controller that tearDown finishes, and signs in through the name field and
 * button. It then waits on views, toasts, dialogs or the IRAQ_DOLLAR_PREFS values the page writes
 * (BORSA_SESSION, BORSA_LOGIN, BORSA_EXPIRATION_DATE). Account maps on the server are edited in
 * place between checks to change what the next check reads.
 */
package com.galviria.rates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

@RunWith(AppTestRunner.class)
public class BorsaTest {
    /**
     * Tab-separated column names; account() fills them in the same order and leaves device_token
     * empty.
     */
    static final String HEADER = "username\tdate_expiration\tactivated\tuuid\tdevice_token\n";
    static final String NOT_ACTIVE = "هذا الحساب غير مفعل حاليا.";
    static final String OTHER_DEVICE = "تم تسجيل الدخول سابقا من هذا الحساب على جهاز مختلف. كل حساب يمكن أن يرتبط بجهاز واحد فقط.";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() {
        TestSupport.finish(controller);
    }

    /**
     * Example: account("ali", a date, 1, "x") gives ali, the date as yyyy-MM-dd, 1, x and an empty
     * last column, ending in a newline so rows can be concatenated.
     */
    static String account(String name, LocalDate expiration, int activated, String uuid) {
        return name + "\t" + expiration + "\t" + activated + "\t" + uuid + "\t\n";
    }

    /**
     * Returns the server so a test can read or change an account's fields through
     * server.account(name).
     */
    private BackendServer serveAccounts(String accounts) throws Exception {
        return TestSupport.serve(TestSupport.sampleData("accounts.tsv", HEADER + accounts));
    }

    private void openBorsa() {
        controller = TestSupport.startMain();
        activity = controller.get();
        TestSupport.click(activity, R.id.borsa_tab);
    }

    private void signIn(String name) {
        ((EditText) activity.findViewById(R.id.loginEditText)).setText(name);
        TestSupport.click(activity, R.id.loginBt);
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("IRAQ_DOLLAR_PREFS", 0);
    }

    /**
     * Null when no dialog was shown or the latest one is no longer showing, so after a dismiss a
     * wait sees only the next dialog.
     */
    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Builds a fresh row for the position, with no convertView, and reads one TextView's text.
     */
    private static String cell(ListAdapter adapter, ListView list, int position, int id) {
        return ((TextView) adapter.getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void newNameGetsTrialAccountAndTheBoard() throws Exception {
        BackendServer server = serveAccounts("");
        openBorsa();
        signIn("new user");
        // Sign-in finishes after the click returns, hence the wait for the content layout.
        TestSupport.waitUntil(() -> activity.findViewById(R.id.contentLayout).isShown());

        assertEquals(" تم إنشاء الحساب new user مفعّل لمدة 7 يوم ", ShadowToast.getTextOfLatestToast());
        assertEquals("new user", TestSupport.text(activity, R.id.usernameTV));
        assertEquals("new user", prefs().getString("BORSA_LOGIN", ""));
        assertTrue(activity.findViewById(R.id.news_tab).isShown());
        assertEquals("active", prefs().getString("BORSA_SESSION", ""));
        // A trial length of 7 days, matching the number in the toast above.
        assertEquals(LocalDate.now().plusDays(7).toString(), prefs().getString("BORSA_EXPIRATION_DATE", ""));
        Map<String, String> account = server.account("new user");
        // The device fields may arrive after the account row, so the test waits for device_model
        // before reading the others.
        TestSupport.waitUntil(() -> account.get("device_model") != null);
        assertEquals(TestSupport.DEVICE_ID, account.get("uuid"));
        assertEquals("35", account.get("os_version"));

        // the board: header row, then one row per entry with buy, sell and the trend of buy
        ListView list = (ListView) activity.findViewById(R.id.borsaListview);
        // Four rows: the header row at position 0 and three entries at 1 to 3, which the trend
        // loop below matches to increase, decrease and unchanged.
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        ListAdapter adapter = list.getAdapter();
        assertEquals("دولار / دينار", cell(adapter, list, 1, R.id.nameTv));
        assertEquals("1465", cell(adapter, list, 1, R.id.askTv));
        assertEquals("1470", cell(adapter, list, 1, R.id.bidTv));
        int[] trends = {R.drawable.increase, R.drawable.decrease, R.drawable.unchanged};
        for (int i = 0; i < 3; i++) {
            ImageView image = (ImageView) adapter.getView(i + 1, null, list).findViewById(R.id.image);
            assertEquals(trends[i], shadowOf(image.getDrawable()).getCreatedFromResId());
        }
        assertTrue(TestSupport.text(activity, R.id.borsa_lastupdated_label).startsWith("آخر تحديث منذ"));

        // a failed fetch keeps the board
        TestSupport.serve(TestSupport.sampleData("borsa.json", null, "accounts.tsv", HEADER));
        TestSupport.click(activity, R.id.borsa_refreshBt);
        TestSupport.settle();
        assertEquals(4, list.getAdapter().getCount());

        TestSupport.click(activity, R.id.fb_bt);
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.fb_link)), facebook.getData());
    }

    @Test
    public void signInAgainOnTheSameDevice() throws Exception {
        // The row's uuid equals the test device id, so the account is already bound to this device
        // and no dialog appears.
        serveAccounts(account("ali", LocalDate.now().plusDays(30), 1, TestSupport.DEVICE_ID));
        openBorsa();
        signIn("ali");
        TestSupport.waitUntil(() -> activity.findViewById(R.id.contentLayout).isShown());
        assertEquals("ali", TestSupport.text(activity, R.id.usernameTV));
        assertNull(dialogMessage());
    }

    @Test
    public void refusedSignIns() throws Exception {
        // One row per refusal: expired yesterday, activated 0, and bound to a different uuid.
        serveAccounts(account("expired", LocalDate.now().minusDays(1), 1, "")
                + account("inactive", LocalDate.now().plusDays(30), 0, "")
                + account("bound", LocalDate.now().plusDays(30), 1, "another-device"));
        openBorsa();

        // A name of spaces only is refused with a toast rather than a dialog.
        signIn("  ");
        assertEquals("نرجو  إدخال رقم الهاتف أو اسم المستخدم لتسجيل الدخول أو إنشاء حساب جديد", ShadowToast.getTextOfLatestToast());

        String[][] cases = {{"expired", NOT_ACTIVE}, {"inactive", NOT_ACTIVE}, {"bound", OTHER_DEVICE}};
        for (String[] refused : cases) {
            signIn(refused[0]);
            // Two cases share NOT_ACTIVE, so this wait depends on dialogMessage returning null
            // after the previous dismiss.
            TestSupport.waitUntil(() -> refused[1].equals(dialogMessage()));
            ShadowDialog.getLatestDialog().dismiss();
            assertTrue(activity.findViewById(R.id.logInLayout).isShown());
            assertEquals("", prefs().getString("BORSA_SESSION", ""));
        }
    }

    @Test
    public void accountCheckSignsOutWhenTheDatePassesOrAnotherDeviceTakesIt() throws Exception {
        // An empty uuid means the account is not bound yet, so this first sign-in succeeds.
        BackendServer server = serveAccounts(account("ali", LocalDate.now().plusDays(30), 1, ""));
        openBorsa();
        signIn("ali");
        TestSupport.waitUntil(() -> activity.findViewById(R.id.news_tab).isShown());
        TestSupport.settle();

        // the next check (resuming restarts it) finds the account expired
        server.account("ali").put("date_expiration", LocalDate.now().minusDays(1).toString());
        controller.pause().resume();
        TestSupport.waitUntil(() -> activity.findViewById(R.id.logInLayout).isShown());
        assertEquals("عذرا حسابك لم يعد مفعل.", ShadowToast.getTextOfLatestToast());
        // The sign-out stores inactive, unlike the empty session a refused sign-in leaves.
        assertEquals("inactive", prefs().getString("BORSA_SESSION", ""));
        assertEquals(View.GONE, activity.findViewById(R.id.news_tab).getVisibility());

        // Restores the date so the same account can sign in again for the device check.
        server.account("ali").put("date_expiration", LocalDate.now().plusDays(30).toString());
        signIn("ali");
        TestSupport.waitUntil(() -> activity.findViewById(R.id.news_tab).isShown());
        TestSupport.settle();
        // Binding the account to another device makes the next check sign out with a different
        // toast.
        server.account("ali").put("uuid", "another-device");
        controller.pause().resume();
        TestSupport.waitUntil(() -> activity.findViewById(R.id.logInLayout).isShown());
        assertEquals("هذا الحساب مرتبط بجهاز آخر.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.news_tab).isShown());
    }

    @Test
    public void expiryWarningShowsOnlyOnTheBorsaPage() throws Exception {
        // Expires in 3 days and is bound to this device.
        serveAccounts(account("soon", LocalDate.now().plusDays(3), 1, TestSupport.DEVICE_ID));
        openBorsa();
        signIn("soon");
        TestSupport.waitUntil(() -> activity.findViewById(R.id.news_tab).isShown());
        TestSupport.settle();
        assertNull(dialogMessage());

        // resumed on the Market page: the date is fetched, no warning
        TestSupport.click(activity, R.id.market_tab);
        controller.pause().resume();
        TestSupport.settle();
        assertNull(dialogMessage());

        TestSupport.click(activity, R.id.borsa_tab);
        TestSupport.waitUntil(() -> dialogMessage() != null);
        // The expected text embeds the ISO date and the count of 3 days.
        assertEquals("تنتهي مدة إشتراكك يوم " + LocalDate.now().plusDays(3) + " متبقي فقط 3 أيام قبل توقف الخدمة", dialogMessage());
    }
}
