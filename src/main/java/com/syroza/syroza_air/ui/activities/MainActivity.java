package com.syroza.syroza_air.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syroza.syroza_air.R;
import com.syroza.syroza_air.libs.MyApplication;
import com.syroza.syroza_air.libs.tcpClient.AgentSocketClient_Sound;

import java.io.IOException;

/**
 * The broadcast view with the menu bar at its foot: connect code, Connect and Settings.
 */
public class MainActivity extends Activity {

	private TextView m_Status;
	private EditText m_ConnectCode;
	private ClientTask m_ClientTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		((ViewGroup) findViewById(R.id.main_layout)).addView(new BroadcastDrawView(this, this), 0);

		// The view leaves the menu bar's height out of its drawing area.
		findViewById(R.id.menu_bar).addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
				MyApplication.getInstance().m_MenuBarHeight = bottom - top);

		m_Status = findViewById(R.id.status);
		m_ConnectCode = findViewById(R.id.connect_code);
		findViewById(R.id.connect).setOnClickListener(v -> Connect());
		findViewById(R.id.settings).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));

		// A tapped push message opens this activity with its text.
		String strMessage = getIntent().getStringExtra("strMessage");
		if(strMessage != null)
			m_Status.setText(strMessage);
	}

	@Override
	protected void onDestroy()
	{
		if(m_ClientTask != null)
			m_ClientTask.m_Client.stopClient();
		super.onDestroy();
	}

	/**
	 * The client reads the connect code as the room number, so an empty code connects nothing.
	 */
	private void Connect()
	{
		String strCode = m_ConnectCode.getText().toString();
		if(strCode.isEmpty())
		{
			m_Status.setText(R.string.enter_connect_code);
			return;
		}
		MyApplication.getInstance().m_strConnectCode = strCode;

		if(m_ClientTask != null)
			m_ClientTask.m_Client.stopClient();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		m_ClientTask = new ClientTask(preferences.getString("server_address", ""), Integer.parseInt(preferences.getString("server_port", "")));
		// The client runs until the stream ends, so it takes a pool thread and leaves the serial
		// executor to other tasks.
		m_ClientTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Runs the client on a background thread and shows its progress: 100 joined, 200 disconnected.
	 */
	private class ClientTask extends AsyncTask<Void, Object, Void> implements AgentSocketClient_Sound.OnProgressUpdateForAsyncTask_Sound
	{
		final AgentSocketClient_Sound m_Client;

		ClientTask(String strServerIP, int nPort)
		{
			m_Client = new AgentSocketClient_Sound(strServerIP, nPort, this);
		}

		@Override
		public void onUpdate(Object status, Object message)
		{
			publishProgress(status, message);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try {
				m_Client.run();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values)
		{
			if((int) values[0] == 100)
			{
				m_Status.setText(getString(R.string.connected, values[1]));
			} else {
				m_Client.stopClient();
				m_Status.setText(R.string.disconnected);
			}
		}
	}
}
