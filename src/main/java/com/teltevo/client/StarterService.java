package com.teltevo.client;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * Kiosk mode service: while it runs, it checks once a second whether the app has gone to the
 * background and, if so, brings RunActivity back to the front. It also counts the app's started
 * activities, which RunActivity and CameraActivity report from onStart and onStop.
 */
public class StarterService extends Service
{
	private static final long CHECK_INTERVAL_MS = 1000;

	// True from onCreate to onDestroy.
	static boolean mRunning = false;

	private static int mStartedActivities = 0;

	private Handler mHandler;

	private final Runnable mCheck = new Runnable()
	{
		@Override
		public void run()
		{
			// Kiosk mode turned off (by a Disconnect or Shutdown) ends the service.
			if (!NativeUtility.GetKioskEnabled())
			{
				stopSelf();
				return;
			}

			if (IsApplicationInBackground())
			{
				Log.i("StarterService", "Application in background: bringing it to the front");
				Intent intent = new Intent(StarterService.this, RunActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}

			mHandler.postDelayed(this, CHECK_INTERVAL_MS);
		}
	};

	static void ActivityStarted()
	{
		mStartedActivities++;
	}

	static void ActivityStopped()
	{
		if (mStartedActivities > 0)
			mStartedActivities--;
	}

	/**
	 * True when none of the app's activities is started.
	 */
	static boolean IsApplicationInBackground()
	{
		return mStartedActivities == 0;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		mRunning = true;
		mHandler = new Handler(Looper.getMainLooper());
		mHandler.postDelayed(mCheck, CHECK_INTERVAL_MS);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		mHandler.removeCallbacks(mCheck);
		mRunning = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
