/*
 * Turns each incoming Firebase Cloud Messaging message into a local notification and records new
 * registration tokens. onMessageReceived reads the title, text and an optional large icon URL from
 * the data payload. A notification payload can then override the title and text and decide the
 * sound. The notification is built on G's channel and posted under a time-based ID, with a
 * PendingIntent to InternalLauncherActivity that carries every data entry as an extra. The context
 * comes from G, so G.onCreate must have run first.
 */
package ir.torravel.prestashop;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ir.torravel.prestashop.Activities.InternalLauncherActivity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class FBMessagingService extends FirebaseMessagingService {

    /**
     * Derives the ID from the time of day to the millisecond: 13:05:07.042 formats as "130507042"
     * and parses to 130507042, while 00:00:00.123 gives "000000123", parsed as 123. The largest
     * value, 235959999, fits in an int.
     */
    private static int createID(){
        Date now = new Date();
        return Integer.parseInt(new SimpleDateFormat("HHmmssSSS", Locale.US).format(now));
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Log.d("Handle Bundle", "FBMessagingService: onMessageReceived");

        String title = null, body = null, largeIconUrl = null;
        boolean silent = false;

        Map<String, String> data = null;

        if (remoteMessage.getData().size() > 0) {
            data = remoteMessage.getData();
            for (Map.Entry<String, String> entry : data.entrySet()){
                // A message in which any data value equals "pushe" is dropped without posting a
                // notification.
                if (entry.getValue().equals("pushe")){
                    return;
                }
            }
            if (data.get("title") != null)
                title = data.get("title");
            if (data.get("text") != null)
                body = data.get("text");
            if (data.get("large_icon_url") != null)
                largeIconUrl = data.get("large_icon_url");
        }

        // A notification payload replaces the data title and text, even with null. It also makes
        // the notification silent unless its sound is exactly "enabled". Data-only messages keep
        // silent false and get the default sound.
        if (remoteMessage.getNotification() != null) {
            RemoteMessage.Notification n = remoteMessage.getNotification();
            body = n.getBody();
            title = n.getTitle();
            silent = true;
            if (n.getSound() != null)
                if (n.getSound().equals("enabled"))
                    silent = false;
        }

        // The title may stay null, while a null body is shown as an empty string.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(G.getContext(), G.NOTIFICATION_CHANNEL_ID)
                                                .setSmallIcon(R.drawable.ic_notification)
                                                .setContentTitle(title)
                                                .setContentText(body == null ? "" : body)
                                                .setAutoCancel(true)
                                                .setCategory(NotificationCompat.CATEGORY_MESSAGE);

        if (silent) {
            builder.setSound(null);
        } else {
            try {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            } catch (Exception ignored){}
        }

        // The icon is downloaded synchronously here, and if the download or decoding fails the
        // notification is posted without a large icon.
        if (largeIconUrl != null && !largeIconUrl.equals("")) {
            Bitmap img = getBitmapFromUrl(largeIconUrl);
            if (img != null)
                builder.setLargeIcon(img);
        }

        Intent i = new Intent(G.getContext(), InternalLauncherActivity.class);
        // Every data entry, including title and text, becomes a string extra, whether or not a
        // notification payload was present.
        if (data != null)
            for (Map.Entry<String, String> entry : data.entrySet()){
                i.putExtra(entry.getKey(), entry.getValue());
            }
        // The notification ID serves as request code, so each notification keeps its own
        // PendingIntent with the extras of its own message.
        int notificationId = createID();
        PendingIntent notificationIntent = PendingIntent.getActivity(G.getContext(), notificationId, i, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(notificationIntent);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        Notification notification = builder.build();
        notificationManager.notify(notificationId, notification);
    }

    @Override
    public void onNewToken(@NonNull String s) {
        // The token is stored before ToolsCore.addDevice runs, so G.readFirebaseId already returns
        // it at that point.
        G.writeFirebaseId(s);
        ToolsCore.addDevice();
    }

    /**
     * Returns null on any exception, such as a malformed URL or an I/O error, and also when
     * BitmapFactory cannot decode the response. The finally block closes the stream and
     * disconnects on both paths.
     */
    public Bitmap getBitmapFromUrl(String src) {
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignored) {}
            }
            if (connection != null)
                connection.disconnect();
        }
    }

}
