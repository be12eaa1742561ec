package com.teltevo.client;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Compass heading from the accelerometer and magnetic-field sensors. NativeHost starts it with
 * GPS and uses the azimuth as the fix heading while the reading is recent.
 */
class Compass implements SensorEventListener
{
	private SensorManager mSensorManager;
	private float[] mGravity;
	private float[] mGeomagnetic;
	private float mAzimuth;
	private long mLastTimeStamp;

	public Compass(Context context)
	{
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mAzimuth = 0.0f;
		mLastTimeStamp = 0;
	}

	public void start()
	{
		Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magneticField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		// A missing sensor is skipped: without both readings no heading is ever computed.
		if (accelerometer != null)
			mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		if (magneticField != null)
			mSensorManager.registerListener(this, magneticField, SensorManager.SENSOR_DELAY_UI);
	}

	public void stop()
	{
		mSensorManager.unregisterListener(this);
	}

	// latest heading in degrees, 0 to 360 clockwise from magnetic north
	public float getAzimuth()
	{
		return mAzimuth;
	}

	// when the latest heading was computed, in SystemClock.elapsedRealtime milliseconds; 0 before
	// the first
	public long getLastTimeStamp()
	{
		return mLastTimeStamp;
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			mGravity = event.values.clone();
		else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			mGeomagnetic = event.values.clone();

		if (mGravity == null || mGeomagnetic == null)
			return;

		float[] rotation = new float[9];
		float[] orientation = new float[3];

		// False when the device is in free fall or the field is unusable; the last heading stays.
		if (!SensorManager.getRotationMatrix(rotation, null, mGravity, mGeomagnetic))
			return;

		SensorManager.getOrientation(rotation, orientation);
		mAzimuth = ((float)Math.toDegrees(orientation[0]) + 360.0f) % 360.0f;
		mLastTimeStamp = SystemClock.elapsedRealtime();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
}
