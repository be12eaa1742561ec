/*
 * Robolectric tests of SetGPS and SetTrackTimer, read back through the NaSetGpsFixData and
 * NaSetGpsSatelliteData calls the client receives. fixAfter advances the main looper clock,
 * optionally injects a location through the ShadowGpsLocationManager held in gps, and returns the
 * last fix with its ".000000" decimals removed. gps must be set before fixAfter is called. The
 * first test also feeds accelerometer and magnetic events to check the compass heading that
 * replaces the fix bearing for a limited time. The second drives ForegroundService by hand and
 * checks the periodic synthetic fixes built from the last known location.
 */
package com.teltevo.client;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class GpsTest
{
	/**
	 * Each test sets this from the activity's LocationManager shadow before it calls fixAfter.
	 */
	private ShadowGpsLocationManager gps;

	private static Location fix()
	{
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setTime(7999);
		location.setLatitude(1);
		location.setLongitude(2);
		location.setAltitude(3);
		location.setAccuracy(4);
		location.setSpeed(5);
		location.setBearing(6);
		return location;
	}

	// the last fix the client got that many ms later, after the location if any
	private String fixAfter(long milliseconds, Location location)
	{
		// The clock moves first, so the location, if one is given, is sent at the later time and
		// then delivered by the second idle.
		ShadowLooper.idleMainLooper(milliseconds, MILLISECONDS);
		if (location != null)
			gps.simulateLocation(location);
		ShadowLooper.idleMainLooper();
		// Turns values such as "1.000000" into "1" so that the expected strings stay short.
		return Na.last("NaSetGpsFixData").replace(".000000", "");
	}

	@Test
	public void setGpsReportsFixesSatellitesAndCompassHeading() throws Exception
	{
		RunActivity activity = Na.start("CompassHeading=true").get();
		ShadowSensorManager sensors = shadowOf(activity.getSystemService(SensorManager.class));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		sensors.addSensor(accelerometer);
		sensors.addSensor(magnetic);
		gps = (ShadowGpsLocationManager) shadowOf(activity.getSystemService(LocationManager.class));
		NativeHost host = Na.host(activity);

		assertTrue(host.SetGPS(true));
		// no compass heading yet: the fix's bearing
		assertEquals("7, 1, 2, 3, 4, 5, 6, false", fixAfter(3000, fix()));
		// flat, magnetic north to the left: east, while under 3 s old
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.81f }).build());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] { -30, 0, -40 }).build());
		// Both sensor events were sent at the same clock time. After 2999 ms the heading 90 still
		// replaces the bearing; one more millisecond, 3000 ms in all, brings back the fix's
		// bearing 6.
		assertEquals("7, 1, 2, 3, 4, 5, 90, false", fixAfter(2999, fix()));
		assertEquals("7, 1, 2, 3, 4, 5, 6, false", fixAfter(1, fix()));

		Na.log();
		// The Builder arguments after the svid are signal 35.5, elevation 40 and azimuth 120,
		// followed by the ephemeris, almanac and used-in-fix flags.
		gps.sendSatellites(new GnssStatus.Builder()
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 35.5f, 40, 120, true, true, true, false, 0, false, 0)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 20, 10, 300, false, false, false, false, 0, false, 0).build());
		// Each line gives the index, used-in-fix, svid, the signal truncated to 35, azimuth and
		// elevation. A line with index -1 follows the last satellite.
		assertEquals("NaSetGpsSatelliteData(0, true, 7, 35, 120, 40)\nNaSetGpsSatelliteData(1, false, 12, 20, 300, 10)\n"
				+ "NaSetGpsSatelliteData(-1, true, 0, 0, 0, 0)\n", Na.log());

		assertTrue(host.SetGPS(false));
		// Turning GPS off must remove the shadow's GNSS listeners, the location update listeners
		// and the sensor listeners.
		assertTrue(gps.listeners.isEmpty() && gps.getLocationUpdateListeners().isEmpty() && sensors.getListeners().isEmpty());
	}

	@Test
	public void trackTimerReportsTheLastFixAsSynthetic() throws Exception
	{
		RunActivity activity = Na.start().get();
		NativeHost host = Na.host(activity);
		gps = (ShadowGpsLocationManager) shadowOf(activity.getSystemService(LocationManager.class));

		host.SetTrackTimer(5);
		// The service is built from the intent that SetTrackTimer started, and its start command
		// is delivered by hand.
		ForegroundService service = Robolectric.buildService(ForegroundService.class,
				shadowOf(activity).getNextStartedService()).create().startCommand(0, 1).get();
		assertTrue(shadowOf(service).getLastForegroundNotification() != null);
		// With no known location, the synthetic fix is all zeros and flagged true.
		assertEquals("0, 0, 0, 0, 0, 0, 0, true", fixAfter(5000, null));
		Location fix = fix();
		gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		assertEquals("3, 1, 2, 3, 5, 6, 4, true", fixAfter(5000, null));

		// a new period counts from now
		host.SetTrackTimer(2);
		// Delivering the new start command restarts the period, so the next fix comes 2000 ms
		// later.
		service.onStartCommand(shadowOf(activity).getNextStartedService(), 0, 2);
		fix.removeAltitude();
		gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		assertEquals("2, 1, 2, 3, 5, 6, 4, true", fixAfter(2000, null));

		host.SetTrackTimer(0);
		assertTrue(shadowOf(activity).getNextStoppedService() != null);
		service.onDestroy();
		Na.log();
		ShadowLooper.idleMainLooper(10000, MILLISECONDS);
		// Once the timer is 0 and the service is destroyed, no fix arrives within 10 s.
		assertNull(Na.last("NaSetGpsFixData"));
	}
}
