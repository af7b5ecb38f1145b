/*
 * Checks that a push message reaching the service posts a notification, and covers three things
 * about it: where its text comes from, what a tap on it opens, and whether its sound and vibration
 * follow two boolean preferences. Each case goes through receive. It first clears every
 * notification and then starts the service under Robolectric. It hands the service a RemoteMessage
 * built from a Bundle of string pairs and reads back whatever was posted under id 7474. A message
 * that posts nothing therefore reads as null.
 */
package com.syroza.syroza_air.service.FCM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.syroza.syroza_air.R;
import com.syroza.syroza_air.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push messages: FCM hands the service a RemoteMessage built from a Bundle.
 */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * Arguments must come as key, value pairs; with an odd count the index i + 1 runs past the end
     * on the last key and the array access throws.
     */
    private static Bundle message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2)
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        return bundle;
    }

    private static Notification receive(Bundle bundle) {
        NotificationManager notifications = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first keeps an earlier post from being read back, which lets the null check for
        // a bundle with no usable text actually prove that nothing was posted.
        notifications.cancelAll();
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
        return shadowOf(notifications).getNotification(7474);
    }

    @Test
    public void tappedNotificationOpensMainActivityShowingTheMessage() {
        // With gcm.n.e set, the RemoteMessage carries a notification payload whose body is
        // gcm.n.body.
        Notification notification = receive(message("gcm.n.e", "1", "gcm.n.body", "hello"));
        assertEquals("hello", notification.extras.getString(Notification.EXTRA_TEXT));
        // The saved Intent behind the content PendingIntent starts a real MainActivity, which must
        // put the text into its status view.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        assertEquals("hello", ((TextView) activity.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void textComesFromNotificationElseMessageElseBody() {
        // Priority is traced case by case: the notification body beats the message key, message
        // beats body, and a bundle with none of the three posts nothing.
        assertEquals("n", receive(message("gcm.n.e", "1", "gcm.n.body", "n", "message", "m"))
                .extras.getString(Notification.EXTRA_TEXT));
        assertEquals("m", receive(message("message", "m", "body", "b")).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("b", receive(message("body", "b")).extras.getString(Notification.EXTRA_TEXT));
        assertNull(receive(message("other", "x")));
    }

    @Test
    public void soundAndVibrationFollowTheSettings() {
        Notification notification = receive(message("message", "m"));
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notification.sound);
        assertTrue(notification.vibrate.length > 0);
        assertNotNull(notification.getLargeIcon());

        // commit writes synchronously, so the next receive already sees both switches off and
        // posts with no sound and no vibration pattern.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("sound_notification", false).putBoolean("vibrate_notification", false).commit();
        notification = receive(message("message", "m"));
        assertNull(notification.sound);
        assertNull(notification.vibrate);
    }
}
