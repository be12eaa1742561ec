/*
 * POSTs a JSON string to a URL with basic auth on a background thread while a partial wake lock is
 * held. A successful response body is written to a file, and a media scan of that file is
 * requested. The task id, file name and HTTP status are then reported to RunActivity on the UI
 * thread. The status stays 404 when no response arrives.
 */
package com.teltevo.client;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UrlGetTask extends AsyncTask<String, Integer, Boolean> {
	private Activity mActivity;
	private PowerManager.WakeLock mWakeLock;
	private String mUrl;
	private int mErrorCode;
	private String mUserName;
	private String mPassword;
	private String mData;
	private String mFileName;
	private int mId;
	
	UrlGetTask(Activity activity, String url, String userName, String password, String data, String fileName, int id)
	{
		mActivity = activity;
		mUrl = url;
		mUserName = userName;
		mPassword = password;
		mData = data;
		mFileName = fileName;
		mId = id;

		PowerManager pm = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TelteVoGetUrl");
		
		// This default is what onPostExecute reports when the request throws before any response
		// is received.
		mErrorCode = 404;
	}
	
	/**
	 * Overwrites the file at path; write errors are only logged, so the caller still treats the
	 * request as successful.
	 */
	private void writeToFile(String path, String content)
	{
		try{
		     File file = new File(path);
		     FileWriter writer = new FileWriter(file);
		     
		     try {
		         writer.write(content);
		         writer.flush();
		     } finally {
		         writer.close();
		     }
		} catch (IOException e){
		     Log.e("Exception", "File write failed: " + e.toString());
		} 
	}

	
	/**
	 * isSuccessful means any status from 200 to 299. The status is recorded even on failure, but
	 * the body is written only on success. Exceptions leave result false.
	 */
	boolean GetDataHTTP(String url, String username, String password, String filename, String data) {
		boolean result = false;
	
		try {
	        OkHttpClient.Builder builder = new OkHttpClient.Builder();
	        OkHttpClient client = builder.build();
	        Request.Builder requestBuilder = new Request.Builder();
	        requestBuilder.header("Authorization", Credentials.basic(username, password));
	        requestBuilder.url(new URI(url).toURL());
	        requestBuilder.post(RequestBody.create(JSON, data));
	        Request request = requestBuilder.build();
	        Response response = client.newCall(request).execute();
	        result = response.isSuccessful();
	        mErrorCode = response.code();
	        // string() reads the whole body before the response is closed.
	        if(result) writeToFile(filename, response.body().string());
	        response.close();
		} catch (Exception e) {
			Log.e("GetUrl", "GetDataHTTP: " + e.getMessage());
		}
		return result;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		mWakeLock.acquire();
		
		try {
			// The scan runs only after a successful request, when the response file has been
			// written.
			if(GetDataHTTP(mUrl, mUserName, mPassword, mFileName, mData)) { // scan the saved response file
				MtpMediaScanner mediaScanner = new MtpMediaScanner(mActivity);
				mediaScanner.requestScan(mFileName);
				mediaScanner.disconnect();
			}
		} finally {
			mWakeLock.release();
		}
		
		// Always true; the outcome reaches RunActivity through mErrorCode instead.
		return true;
	}
	
    /**
     * AsyncTask calls this on the UI thread; exceptions from RunActivity are logged and not
     * rethrown.
     */
    protected void onPostExecute(Boolean result) {
    	try {
    		RunActivity.UrlRequestCompleted(mId, mFileName, mErrorCode);
    	} catch (Exception e) {
			Log.e("GetUrl", "Exception during onPostExecute");
    	}
    }
	
	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
}
