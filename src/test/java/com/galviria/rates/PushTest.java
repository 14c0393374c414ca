/*
 * Exercises the push side of the app under Robolectric. One test feeds data messages straight into
 * the messaging service and checks the notifications and the admin_channel channel it sets up.
 * Another prefills a signed-in device's preferences, refreshes the token and polls BackendServer
 * until the token arrives both per device and in the account row. The third replaces the default
 * uncaught-exception handler, starts MarketCalculatorActivity twice, throws on a new thread and
 * reads the crash report from Robolectric's log. tearDown stops any server a test started.
 */
package com.galviria.rates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubserver.BackendServer;

@RunWith(AppTestRunner.class)
public class PushTest {

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void messagePostsNotificationThatOpensMainActivity() throws Exception {
        TestSupport.serve(TestSupport.SAMPLE_DATA);
        // The service is only created; onMessageReceived is called directly rather than through
        // Firebase delivery.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Map<String, String> data = new HashMap<>();
        data.put("title", "سعر جديد");
        data.put("message", "ارتفع سعر الدولار");
        // The first message carries an image-url, the second the same data without it; both must
        // post, giving the two notifications checked below.
        data.put("image-url", "https://rates.example/clientarea/missing.png");
        service.onMessageReceived(new RemoteMessage(data));
        data.remove("image-url");
        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(2, posted.size());
        Notification notification = posted.get(0);
        assertEquals("سعر جديد", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("ارتفع سعر الدولار", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The message must appear as both the plain text and the big-text style text.
        assertEquals("ارتفع سعر الدولار", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("admin_channel", notification.getChannelId());
        assertEquals(R.drawable.ic_stat_name, notification.getSmallIcon().getResId());
        // FLAG_AUTO_CANCEL is one bit of flags, so it is masked rather than compared.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Robolectric keeps the intent the PendingIntent wraps; it must target MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        for (Notification each : posted) {
            // send() throws PendingIntent.CanceledException if an intent was cancelled, which
            // would fail the test.
            each.contentIntent.send(); // each message opens the app once
        }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notifications_admin_channel_name),
                manager.getNotificationChannel("admin_channel").getName().toString());
        assertEquals(Uri.parse("android.resource://com.galviria.rates/" + R.raw.alert), manager.getNotificationChannel("admin_channel").getSound());
    }

    @Test
    public void tokenRefreshStoresAndSendsTheToken() throws Exception {
        // accounts.tsv becomes a header plus one row for "ali", valid thirty days and bound to
        // DEVICE_ID; the server is kept to read what the app sends.
        BackendServer server = TestSupport.serve(TestSupport.sampleData("accounts.tsv",
                BorsaTest.HEADER + BorsaTest.account("ali", LocalDate.now().plusDays(30), 1, TestSupport.DEVICE_ID)));
        // Mode 0 is Context.MODE_PRIVATE. "old-token" is there so the test can tell the new token
        // replaced it.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("IRAQ_DOLLAR_PREFS", 0);
        prefs.edit().putString("UUID", TestSupport.DEVICE_ID).putString("DEVICE_TOKEN", "old-token")
                .putString("BORSA_SESSION", "active").putString("BORSA_LOGIN", "ali").apply();

        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();

        // The preference must equal the new token at once, while both server checks poll because
        // the send lands later.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, prefs.getString("DEVICE_TOKEN", ""));
        TestSupport.waitUntil(() -> token.equals(server.pushToken(TestSupport.DEVICE_ID)));
        TestSupport.waitUntil(() -> token.equals(server.account("ali").get("device_token")));
    }

    @Test
    public void crashOnAThreadIsLoggedReportedAndPassedOn() throws Exception {
        List<Throwable> passedOn = new ArrayList<>();
        // Installed before the activities start, so the handler they set up is expected to pass
        // each crash on to this one.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> passedOn.add(crash));
        Robolectric.buildActivity(MarketCalculatorActivity.class).setup();
        // Started twice; the single iraqiTag entry checked below shows the report is not written
        // twice.
        Robolectric.buildActivity(MarketCalculatorActivity.class).setup();
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("rates overflow");
        });
        thread.start();
        // The uncaught throw reaches the default handler on the dying thread before join returns,
        // so the logs exist when read.
        thread.join();

        // The report must hold the message, the activity name and a stack frame from this class,
        // be logged identically under FirebaseCrash, and be followed by a second FirebaseCrash
        // entry carrying the throwable itself.
        String report = ShadowLog.getLogsForTag("iraqiTag").get(0).msg;
        assertTrue(report.contains("rates overflow"));
        assertTrue(report.contains("marketCalculatorActivity"));
        assertTrue(report.contains("at " + PushTest.class.getName()));
        assertEquals(report, ShadowLog.getLogsForTag("FirebaseCrash").get(0).msg);
        assertEquals("rates overflow", ShadowLog.getLogsForTag("FirebaseCrash").get(1).throwable.getMessage());
        assertEquals(1, ShadowLog.getLogsForTag("iraqiTag").size());
        assertEquals("rates overflow", passedOn.get(0).getMessage());
    }
}
