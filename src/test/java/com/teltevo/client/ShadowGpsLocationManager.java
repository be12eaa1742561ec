/*
 * Gives Robolectric a LocationManager that keeps the GpsStatus listener calls. Added listeners go
 * into a list. Calling sendSatellites builds a GpsStatus from a GnssStatus, stores it for
 * getGpsStatus, and then tells every listener GPS_EVENT_SATELLITE_STATUS. getGpsStatus returns
 * null until the first sendSatellites.
 */
package com.teltevo.client;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Test helper: the GpsStatus calls Android keeps for target-22 apps, refused by Robolectric > SDK 30.
 */
@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager
{
	/**
	 * The list allows duplicates, so a listener added twice is told twice, and each remove call
	 * takes off one copy.
	 */
	final List<GpsStatus.Listener> listeners = new ArrayList<>();
	private GpsStatus status;

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener)
	{
		return listeners.add(listener);
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener)
	{
		listeners.remove(listener);
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus unused)
	{
		return status;
	}

	void sendSatellites(GnssStatus gnss)
	{
		// The status must be stored before the listeners run, so that a listener calling
		// getGpsStatus sees the new satellites.
		status = GpsStatus.create(gnss, 0);
		for (GpsStatus.Listener listener : listeners)
			listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
	}
}
