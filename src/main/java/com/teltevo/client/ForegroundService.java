package com.teltevo.client;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * Tracking service: runs in the foreground with a notification while NativeHost's track timer is
 * set, and every period reports the last known GPS fix through RunActivity.TrackTimerFired.
 */
public class ForegroundService extends Service
{
	private static final String EXTRA_SECONDS = "Seconds";
	private static final int NOTIFICATION_ID = 1;

	private Handler mHandler;
	private LocationManager mLocationManager;
	private long mPeriodMilliseconds;

	// starts the service, or changes the period of the running one
	public static void start(Context context, int seconds)
	{
		Intent intent = new Intent(context, ForegroundService.class);
		intent.putExtra(EXTRA_SECONDS, seconds);
		context.startService(intent);
	}

	public static void stop(Context context)
	{
		context.stopService(new Intent(context, ForegroundService.class));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		mHandler = new Handler(Looper.getMainLooper());
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, RunActivity.class),
						PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification.Builder(this)
			.setSmallIcon(android.R.drawable.ic_menu_mylocation)
			.setContentTitle(getString(R.string.app_name))
			.setContentText("Tracking location")
			.setContentIntent(pendingIntent)
			.setOngoing(true)
			.getNotification();

		startForeground(NOTIFICATION_ID, notification);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A period below one second would flood the UI thread, so it is raised to one second.
		mPeriodMilliseconds = Math.max(1, intent.getIntExtra(EXTRA_SECONDS, 1)) * 1000L;

		// Each start restarts the period from now.
		mHandler.removeCallbacks(mTick);
		mHandler.postDelayed(mTick, mPeriodMilliseconds);

		Log.v("ForegroundService", "Track timer: " + Long.toString(mPeriodMilliseconds / 1000) + " s");

		// Without the activity there is no one to report to, so a killed service stays stopped.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		mHandler.removeCallbacks(mTick);
		stopForeground(true);

		Log.v("ForegroundService", "Track timer stopped");

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	private Runnable mTick = new Runnable()
	{
		@Override
		public void run()
		{
			Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			// FixType: 0 no fix, 2 a fix without altitude, 3 a fix with altitude. Android gives no
			// dilution of precision, so the accuracy in metres stands in for PDOP.
			if (location == null)
				RunActivity.TrackTimerFired(0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
			else
				RunActivity.TrackTimerFired(location.hasAltitude() ? 3 : 2, location.getLatitude(), location.getLongitude(),
							location.getAltitude(), location.getSpeed(), location.getBearing(), location.getAccuracy());

			mHandler.postDelayed(this, mPeriodMilliseconds);
		}
	};
}
