package com.teltevo.client;

import android.app.Activity;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Static helpers shared by RunActivity, NativeHost and TransferTask, and the native client's
 * functions that need no host object. Loading this class loads the native client library.
 */
class NativeUtility
{
	static
	{
		System.loadLibrary("ctclient");
	}

	private static boolean mKioskEnabled = false;

	/**
	 * The folder the native client keeps its data under: the running activity's external files
	 * folder.
	 */
	public static String GetRootPath()
	{
		Activity activity = RunActivity.GetThis();
		File folder = activity.getExternalFilesDir(null);
		folder.mkdirs();
		return folder.getAbsolutePath();
	}

	/**
	 * Of the mounted external storage folders, the one with the most free space, or null when
	 * there is none.
	 */
	public static String GetBestSDPath()
	{
		Activity activity = RunActivity.GetThis();
		File best = null;
		long bestFree = -1;

		for (File folder : activity.getExternalFilesDirs(null))
		{
			if ((folder == null) || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(folder)))
				continue;

			folder.mkdirs();
			long free = new StatFs(folder.getAbsolutePath()).getAvailableBytes();

			if (free > bestFree)
			{
				best = folder;
				bestFree = free;
			}
		}

		return (best == null) ? null : best.getAbsolutePath();
	}

	public static boolean GetKioskEnabled()
	{
		return mKioskEnabled;
	}

	public static void SetKioskEnabled(boolean enabled)
	{
		mKioskEnabled = enabled;
	}

	public static void ClearKioskEnabled()
	{
		mKioskEnabled = false;
	}

	// JNI functions called in native code
	public static native void NaLog(String text);
	public static native String[] NaReadSendData(String fileName);
}
