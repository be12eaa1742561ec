package com.teltevo.client;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Checks ESRI credentials for NativeHost.TestEsriCredentials: signs in to ArcGIS in the
 * background and reports SS_AUTH_SUCCESS or SS_AUTH_FAILURE through RunActivity.TransferChange.
 */
public class LoginTask extends AsyncTask<Void, Void, Boolean>
{
	private String mUserName;
	private String mPassword;

	/**
	 * The activity is not needed: the result goes to the running RunActivity.
	 */
	LoginTask(Activity activity, String username, String password)
	{
		mUserName = username;
		mPassword = password;
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		ArcGisClient client = new ArcGisClient(ArcGisClient.ESRI_DESKTOP_ID, ArcGisClient.ESRI_DESKTOP_SECRET, mUserName,
						mPassword, ArcGisClient.ESRI_DESKTOP_REDIRECTURL);

		try
		{
			return client.Connect();
		}
		catch (Exception e)
		{
			// For example a 302 without a Location header.
			Log.e("Login", "Connect: " + e.getMessage());
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		try
		{
			RunActivity.TransferChange(result ? TransferTask.SS_AUTH_SUCCESS : TransferTask.SS_AUTH_FAILURE);
		}
		catch (Exception e)
		{
			Log.e("Login", "Exception during onPostExecute: " + e.getMessage());
		}
	}
}
