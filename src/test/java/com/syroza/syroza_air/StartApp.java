/*
 * Runs the real app against a live server. It stores the server from system properties, builds
 * MainActivity, starts the draw view that the activity added at index 0, types the code and clicks
 * Connect. For about ten seconds it then idles the main looper, so progress from the client task
 * reaches the screen, and prints the status text and the camera frame size whenever either
 * changes.
 */
package com.syroza.syroza_air;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syroza.syroza_air.ui.activities.BroadcastDrawView;
import com.syroza.syroza_air.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, its host, from the manifest: sets the server in the settings,
 * types the connect code, taps Connect and prints what the screen shows for some seconds.
 * Run: mvn test -Dtest=StartApp -Dserver.address=127.0.0.1 -Dserver.port=9100 -Dconnect.code=1234
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_address", System.getProperty("server.address", "127.0.0.1"))
                .putString("server_port", System.getProperty("server.port", "9100")).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        BroadcastDrawView view = (BroadcastDrawView) ((ViewGroup) activity.findViewById(R.id.main_layout)).getChildAt(0);
        // The host calls surfaceCreated when a surface appears; here the test calls it itself so
        // the view begins drawing.
        view.surfaceCreated(view.getHolder());

        ((EditText) activity.findViewById(R.id.connect_code)).setText(System.getProperty("connect.code", ""));
        activity.findViewById(R.id.connect).performClick();

        TextView status = activity.findViewById(R.id.status);
        String shown = "", camera = "";
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!status.getText().toString().equals(shown))
                System.out.println("screen: " + (shown = status.getText().toString()));
            // The old value of camera is used for the comparison before it is replaced, so a line
            // prints only when the frame size changes.
            if (view.m_bmp_cam != null && !camera.equals(camera = view.m_bmp_cam.getWidth() + "x" + view.m_bmp_cam.getHeight()))
                System.out.println("screen: camera frame " + camera);
            Thread.sleep(100);
        }
        view.surfaceDestroyed(view.getHolder());
    }
}
