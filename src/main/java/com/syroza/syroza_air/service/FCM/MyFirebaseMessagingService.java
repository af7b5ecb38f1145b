/*
 * Turns each incoming push message into one system notification that opens MainActivity when
 * tapped. onMessageReceived picks the text and hands it to Rcv_Message, which builds and posts the
 * notification. The text comes from the notification payload's body if there is one, otherwise
 * from the data keys "message" and then "body". Sound and vibration follow two boolean preferences
 * read through MyApplication.
 */
package com.syroza.syroza_air.service.FCM;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.syroza.syroza_air.R;
import com.syroza.syroza_air.libs.MyApplication;
import com.syroza.syroza_air.ui.activities.MainActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private String m_Notification_channel = "";
    public MyFirebaseMessagingService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
        Log.e("newToken is -->", newToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // A notification payload wins even when the data map also has text: a message with both a
        // notification body and a data "message" shows the notification body.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if(notification == null)
        {
            String strMessage = remoteMessage.getData().get("message");
            // Data "message" is checked before data "body"; when both are absent nothing is posted
            // at all.
            if(strMessage == null) {
                strMessage = remoteMessage.getData().get("body");
                if(strMessage != null) {
                    Rcv_Message(strMessage);
                }
            } else {
                Rcv_Message(strMessage);
            }
        } else {
            Rcv_Message(notification.getBody());
        }
    }

    /**
     * Posts one notification carrying strMessage, using the same fixed string as channel id,
     * channel name, ticker and title.
     */
    public void Rcv_Message(String strMessage)
    {
        String id = "엠싱크뷰에어";
        String name = "엠싱크뷰에어";

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtra("strMessage", strMessage);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so each new message
        // replaces its "strMessage" extra and a tap always opens MainActivity with the latest
        // text.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder notificationBuilder = null;

        // Channels exist only from API 26. Creating one with an id that already exists does not
        // change an importance the channel already has.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            notificationManager.createNotificationChannel(mChannel);

            notificationBuilder = new Notification.Builder(getApplicationContext(), id);
        } else {
            notificationBuilder = new Notification.Builder(getApplicationContext());
        }
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_android));
        notificationBuilder.setSmallIcon(R.drawable.icon_android);
        notificationBuilder.setTicker("엠싱크뷰에어");
        notificationBuilder.setContentTitle("엠싱크뷰에어");
        notificationBuilder.setContentText(strMessage);
        notificationBuilder.setWhen(System.currentTimeMillis());
        // Builder sound and vibration settings apply only below API 26; on newer releases the
        // channel's own settings decide.
        if(MyApplication.getInstance().GetBoolPreferences("sound_notification") == true)
        {
            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notificationBuilder.setSound(notificationSound);
        } else {
            notificationBuilder.setSound(null);
        }
        if(MyApplication.getInstance().GetBoolPreferences("vibrate_notification") == true) {
            // The pattern alternates off and on durations, starting with a delay: 500 ms wait,
            // then four 500 ms buzzes each followed by a 500 ms pause, about 4.5 s in all.
            notificationBuilder.setVibrate(new long[]{500,500,500,500,500,500,500,500,500});
        } else {
            notificationBuilder.setVibrate(null);
        }
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        // Because the id is fixed, a newer message replaces the notification on screen instead of
        // adding another.
        notificationManager.notify(7474, notificationBuilder.build());
    }
}
