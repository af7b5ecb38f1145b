/*
 * AsyncTask that sends a single request to the URL given at construction on a background thread,
 * through RequesthttpConnection with no parameter values, and ignores whatever comes back.
 */
package com.syroza.syroza_air.service;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.syroza.syroza_air.libs.tcpClient.RequesthttpConnection;

public class Url_Request extends AsyncTask<Void, Void, Boolean> {
	
	private String m_strUrl = "";

	public Url_Request(String strUrl, Context context)
	{
		this.m_strUrl = strUrl;
	}
    @Override
    protected Boolean doInBackground(Void... params) {
		RequesthttpConnection requesthttpConnection = new RequesthttpConnection();
		ContentValues values = null;
		requesthttpConnection.request(this.m_strUrl, values);
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

}
