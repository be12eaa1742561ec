package com.teltevo.client;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands files the app has written, changed or deleted to Android's media scanner, so that a
 * computer browsing the device over USB (MTP) sees them as they are now. Each request goes to
 * MediaScannerConnection.scanFile, which opens a scanner connection of its own and closes it when
 * that scan is done, so a request made just before disconnect() is still carried out.
 */
class MtpMediaScanner
{
	private Context mContext;

	/**
	 * The application context is kept, so a scan that outlives the calling activity holds no
	 * reference to it.
	 */
	public MtpMediaScanner(Context context)
	{
		mContext = context.getApplicationContext();
	}

	/**
	 * A path whose file no longer exists is scanned too: the scanner then drops it from what MTP
	 * shows.
	 */
	public void requestScan(String path)
	{
		if (mContext == null)
			return;
		MediaScannerConnection.scanFile(mContext, new String[] { path }, null, null);
	}

	/**
	 * Scans every file under the folder, in all its subfolders, in one request.
	 */
	public void requestDirectoryScan(File folder)
	{
		if (mContext == null)
			return;
		List<String> paths = new ArrayList<String>();
		AddFiles(folder, paths);
		if (!paths.isEmpty())
			MediaScannerConnection.scanFile(mContext, paths.toArray(new String[paths.size()]), null, null);
	}

	/**
	 * Ends this scanner: later requests are ignored. Scans already requested still finish.
	 */
	public void disconnect()
	{
		mContext = null;
	}

	private static void AddFiles(File folder, List<String> paths)
	{
		File[] files = folder.listFiles();
		if (files == null)
			return;
		for (File file : files)
		{
			if (file.isDirectory())
				AddFiles(file, paths);
			else
				paths.add(file.getAbsolutePath());
		}
	}
}
