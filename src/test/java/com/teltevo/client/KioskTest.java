/*
 * A Robolectric test of kiosk mode over the life of one RunActivity. While kiosk mode is on, keys
 * and back are withheld from the client and do not finish the activity; pausing starts
 * StarterService and resuming stops it. With the app's own camera screen in front, nothing is
 * relaunched, but once both screens are stopped RunActivity is brought back within a second.
 * Turning kiosk mode off stops the service and lets keys through again, and destroying the
 * activity clears the flag.
 */
package com.teltevo.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class KioskTest
{
	@Test
	public void kioskModeHoldsTheAppUntilTurnedOff() throws Exception
	{
		// Activities of earlier tests were never stopped.
		while (!StarterService.IsApplicationInBackground())
			StarterService.ActivityStopped();
		ActivityController<RunActivity> c = Na.start("SimpleCamera=true");
		RunActivity a = c.get();
		NativeHost h = Na.host(a);
		h.SetKioskModeEnabled(true);
		Na.log();
		InputAndDeviceTest.key(a, KeyEvent.KEYCODE_VOLUME_UP);
		InputAndDeviceTest.key(a, KeyEvent.KEYCODE_BACK);
		a.onBackPressed();
		assertFalse(Na.log().contains("NaKey"));
		assertFalse(a.isFinishing());

		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		c.pause();
		assertEquals(StarterService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		ServiceController<StarterService> s = Robolectric.buildService(StarterService.class).create();
		c.resume();
		assertNotNull(app.getNextStoppedService());

		// The app's own camera screen in front holds the app in the foreground.
		h.ShowCameraDialog("p.jpg", 4);
		ActivityController<CameraActivity> k = Robolectric.buildActivity(CameraActivity.class, app.getNextStartedActivity()).setup();
		c.pause().stop();
		// Two seconds with the camera screen still in front must not relaunch RunActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(app.getNextStartedActivity());
		k.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent back = app.getNextStartedActivity();
		assertEquals(RunActivity.class.getName(), back.getComponent().getClassName());
		// The relaunch brings the existing activity to the front in a new task instead of creating
		// another one.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, back.getFlags());

		h.SetKioskModeEnabled(false);
		assertNotNull(app.getNextStoppedService());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(shadowOf(s.get()).isStoppedBySelf());
		assertNull(app.getNextStartedActivity());
		s.destroy();
		InputAndDeviceTest.key(a, KeyEvent.KEYCODE_VOLUME_UP);
		// KEYCODE_VOLUME_UP, 24, reaches the client again.
		assertEquals("24", Na.last("NaKeyDown"));

		h.SetKioskModeEnabled(true);
		c.destroy();
		assertFalse(NativeUtility.GetKioskEnabled());
	}
}
