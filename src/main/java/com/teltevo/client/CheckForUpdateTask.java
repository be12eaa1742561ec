package com.teltevo.client;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Checks for an update for NativeHost.CheckForUpdate: GETs the url with the current version as
 * If-None-Match, saves a 200 response's body to the destination path and reports the outcome
 * through RunActivity.UpdateReady.
 */
public class CheckForUpdateTask extends AsyncTask<Void, Void, Integer>
{
	private PowerManager.WakeLock mWakeLock;
	private String mUrl;
	private String mCurrentVersion;
	private String mPackageName;
	private String mDestinationPath;
	private String mTag = "";

	CheckForUpdateTask(Activity activity, String url, String currentVersion, String packageName, String destinationPath)
	{
		mUrl = url;
		mCurrentVersion = currentVersion;
		mPackageName = packageName;
		mDestinationPath = destinationPath;

		PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TelteVoCheckForUpdate");
	}

	/**
	 * Returns the HTTP status, or 0 when no response came or the body could not be saved. Only a
	 * 200 writes the file and keeps its ETag.
	 */
	@Override
	protected Integer doInBackground(Void... params)
	{
		int status = 0;

		mWakeLock.acquire();

		try
		{
			OkHttpClient client = new OkHttpClient.Builder().build();
			Request request = new Request.Builder().url(mUrl).header("If-None-Match", mCurrentVersion).build();
			Response response = client.newCall(request).execute();

			try
			{
				if (response.code() == 200)
				{
					InputStream in = response.body().byteStream();
					OutputStream out = new FileOutputStream(new File(mDestinationPath));

					try
					{
						byte[] buffer = new byte[8192];
						int count;

						while ((count = in.read(buffer)) != -1)
							out.write(buffer, 0, count);
					}
					finally
					{
						out.close();
					}

					String tag = response.header("ETag");
					mTag = (tag == null) ? "" : tag;
				}

				status = response.code();
			}
			finally
			{
				response.close();
			}
		}
		catch (Exception e)
		{
			Log.e("CheckForUpdate", "GET " + mUrl + ": " + e.getMessage());
			status = 0;
		}
		finally
		{
			mWakeLock.release();
		}

		return status;
	}

	@Override
	protected void onPostExecute(Integer status)
	{
		try
		{
			if (status == 200)
				RunActivity.UpdateReady(mPackageName, mCurrentVersion, mDestinationPath, mTag, mUrl, status);
			else
				RunActivity.UpdateReady(mPackageName, mCurrentVersion, "", "", mUrl, status);
		}
		catch (Exception e)
		{
			Log.e("CheckForUpdate", "Exception during onPostExecute: " + e.getMessage());
		}
	}
}
