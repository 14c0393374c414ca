/*
 * Stand-in for the support library's NotificationCompat under its shrunk name a.b.a.a.y: b_2 is
 * the big-text style and c the builder, both handing on to the platform's Notification.Builder.
 */
package a.b.a.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

public class y {

    public static class b_2 {
        final Notification.BigTextStyle style = new Notification.BigTextStyle();

        // big title
        public b_2 b(CharSequence title) {
            style.setBigContentTitle(title);
            return this;
        }

        // big text
        public b_2 a(CharSequence text) {
            style.bigText(text);
            return this;
        }
    }

    public static class c {
        private final Notification.Builder builder;

        public c(Context context, String channelId) {
            builder = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(context, channelId)
                    : new Notification.Builder(context);
        }

        public c b(int smallIcon) {
            builder.setSmallIcon(smallIcon);
            return this;
        }

        public c b(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public c a(b_2 style) {
            builder.setStyle(style.style);
            return this;
        }

        public c a(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public c a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public c a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public c a(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        public c a(Bitmap largeIcon) {
            builder.setLargeIcon(largeIcon);
            return this;
        }

        public Notification a() {
            return builder.build();
        }
    }
}
