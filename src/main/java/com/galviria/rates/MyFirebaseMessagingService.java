/*
 * Turns each incoming data message into a system notification. onMessageReceived reads "title" and
 * "message" from the data payload and picks a random notification id, which also serves as the
 * PendingIntent request code. The notification plays a bundled sound and opens MainActivity when
 * tapped. On API 26 and later, createAdminChannel first registers "admin_channel", which needs
 * notificationManager already assigned. downloadBitmap fetches the "image-url" entry synchronously
 * and returns null on any failure.
 */
package com.galviria.rates;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private NotificationManager notificationManager;

        @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Context context = getApplicationContext();
        String PACKAGE_NAME = context.getPackageName();
            // An android.resource URI for the raw alert sound of this package, used for both the
            // notification and the channel.
            Uri sound = Uri.parse("android.resource://" + PACKAGE_NAME + "/" + R.raw.alert);

        /* Use the random number to create a new Notification ID as many times as we are called */
        Random mRandomGenerator = new Random();
        /* Values between 0 and 59999. */
        int mNotificationId = mRandomGenerator.nextInt(60000);

            /* The PendingIntent to launch our activity if the user selects this notification, one per notification */
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the id as request code keeps each notification's PendingIntent distinct, and
        // FLAG_ONE_SHOT lets it fire only once.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(this, mNotificationId, mainIntent, PendingIntent.FLAG_ONE_SHOT);

        // Getting notification image if any
        downloadBitmap(remoteMessage.getData().get("image-url"));

        // Must be assigned before createAdminChannel runs, because that method skips channel
        // creation while this field is null.
        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        int notifyIcon = R.mipmap.ic_launcher;

        // Creating a channel whose id already exists leaves its sound and importance unchanged, so
        // later edits to those settings do not reach an existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Setting up Notification channels for android O and above
            createAdminChannel(sound);
            notifyIcon = R.drawable.ic_stat_name;
        }

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle(remoteMessage.getData().get("title"));
        style.bigText(remoteMessage.getData().get("message"));

        // This id must match the one created in createAdminChannel.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "admin_channel");

        notificationBuilder
                .setSmallIcon(notifyIcon)
                .setContentTitle(remoteMessage.getData().get("title"))
                .setStyle(style)
                .setContentText(remoteMessage.getData().get("message"))
                .setAutoCancel(true)
                .setContentIntent(contentPendingIntent)
                .setSound(sound)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        notifyIcon));

        notificationManager.notify(/*notification id*/mNotificationId, notificationBuilder.build());
    }

    /**
     * Any failure is caught and yields null, including a null url when the payload has no
     * "image-url". BitmapFactory also returns null for data it cannot decode.
     */
    public Bitmap downloadBitmap(String url){
        try {
            URL urlConnection = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) urlConnection.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * TargetApi only silences lint; the caller's SDK check is what keeps this method off older
     * devices.
     */
    @TargetApi(26)
    private void createAdminChannel(Uri sound) {

        String adminChannelName = getString(R.string.notifications_admin_channel_name);
        String adminChannelDescription = getString(R.string.notifications_admin_channel_description);

        NotificationChannel adminChannel;
        adminChannel = new NotificationChannel("admin_channel", adminChannelName, NotificationManager.IMPORTANCE_HIGH);
        adminChannel.setDescription(adminChannelDescription);
        adminChannel.enableLights(true);
        adminChannel.setLightColor(Color.RED);
        adminChannel.enableVibration(true);

        if (sound != null){
            adminChannel.setSound(sound, new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build());
        }

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(adminChannel);
        }

    }
}
