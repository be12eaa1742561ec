/*
 * Schedules, replaces or cancels one wake-up alarm that broadcasts back to this receiver. When the
 * alarm is delivered, it calls RunActivity.AlarmExpired while a partial wake lock keeps the CPU
 * running. The two-argument constructor does the scheduling as a side effect, and the object it
 * builds is not itself registered.
 */
package com.teltevo.client;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TelteVoAlarmLock");
		wakeLock.acquire();

		try
		{
			Log.v("AlarmReceiver", "Fired");
			
			RunActivity.AlarmExpired();
		}
		finally
		{
			wakeLock.release();
		}
	}

	/**
	 * The platform creates receivers through a public no-argument constructor.
	 */
	public AlarmReceiver()
	{
	}

	public AlarmReceiver(Context context, int secondsInTheFuture)
	{
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Request code 0 and the same intent on every call give the same pending intent, so a new
		// time replaces the earlier alarm and cancel removes it.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class),
						PendingIntent.FLAG_UPDATE_CURRENT);

		if (secondsInTheFuture == 0)
		{
			alarmManager.cancel(pendingIntent);
			
			Log.v("AlarmReceiver", "Cancel");
		}
		else
		{
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.add(Calendar.SECOND, secondsInTheFuture);

			try
			{
				alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			Log.v("AlarmReceiver", "Set: " + Integer.toString(secondsInTheFuture));
		}
	}
	
}
