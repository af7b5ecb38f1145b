/*
 * Publishes this instance in onCreate so other code can reach its fields through getInstance,
 * which returns null until then. The queues are concurrent because the code that fills them and
 * the code that drains them run on different threads.
 */
package com.syroza.syroza_air.libs;

import android.app.Application;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.syroza.syroza_air.R;
import com.syroza.syroza_air.data.DrawBitmap_Queue;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The application: state and queues shared by the activities, the socket thread and the draw
 * thread.
 */
public class MyApplication extends Application {
    private static MyApplication m_Instance = null;

    public boolean m_bMobile_Sound = false;
    public String m_strMacAddress = "";
    public String m_strConnectCode = "";
    public int m_nCameraView = 0;
    public int m_MenuBarHeight = 0;

    public Queue<Object> m_SoundData_Queue = new ConcurrentLinkedQueue<>();
    public Queue<Object> m_CameraData_Queue = new ConcurrentLinkedQueue<>();
    public Queue<DrawBitmap_Queue> m_ImageData_Queue = new ConcurrentLinkedQueue<>();

    public static MyApplication getInstance() {
        return m_Instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        m_Instance = this;
        // With readAgain false, the defaults from the settings XML are written only the first
        // time, so values the user has stored are kept.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);

        // Wi-Fi MAC address as 12 hex digits
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // Removing the colons leaves the 12 hex digits, for example 020000000000.
        m_strMacAddress = wifiManager.getConnectionInfo().getMacAddress().replace(":", "");
    }

    /**
     * A key that was never stored reads as false.
     */
    public boolean GetBoolPreferences(String strKey) {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(strKey, false);
    }
}
