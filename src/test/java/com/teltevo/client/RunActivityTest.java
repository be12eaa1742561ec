/*
 * Robolectric tests of how RunActivity connects the client and draws its bitmap. The first test
 * checks the NaConnect arguments built from the launcher extras and the view size, the receivers
 * for the three power actions, and that a new layout size disconnects and reconnects. The second
 * draws the view and checks that Paint from any NativeHost invalidates it.
 */
package com.teltevo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class RunActivityTest
{
	@Test
	public void startConnectsWithTheLauncherExtrasAndReconnectsOnResize()
	{
		RunActivity activity = Na.start("FileName=Forms", "ScaleX=120", "ScaleY=110", "ScaleBorder=3", "ScaleFont=90",
				"ScaleHitSize=44", "UseResourceScale=true", "UserNameOverride=ann").get();
		String root = activity.getExternalFilesDir(null).getAbsolutePath();
		// The root path and FileName come first, then width 320, height 422 and DPI 160, then the
		// scale extras in the order given. UserNameOverride is not part of it.
		assertEquals(root + ", Forms, 320, 422, 160, 120, 110, 3, 90, 44, true", Na.last("NaConnect"));

		int registered = 0;
		for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			for (String action : new String[] { Intent.ACTION_BATTERY_CHANGED, Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED })
				registered += wrapper.getIntentFilter().hasAction(action) ? 1 : 0;
		assertEquals(3, registered);

		Na.log();
		activity.getNativeHostView().layout(0, 0, 200, 300);
		assertEquals("NaDisconnect()\nNaConnect(" + root + ", Forms, 200, 300, 160, 120, 110, 3, 90, 44, true)\n",
				Na.log().replaceAll("NaLog\\(.*\\)\n", ""));
	}

	@Test
	public void drawShowsTheNativeBitmapAndPaintInvalidates()
	{
		RunActivity activity = Na.start().get();
		NativeHostView view = activity.getNativeHostView();
		Bitmap bitmap = Bitmap.createBitmap(320, 422, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The pixel at (100, 100) must come from the bitmap got through NaGetScreenBitmap, which
		// is asked for at the view's 320 × 422.
		assertEquals(0xFF2060A0, bitmap.getPixel(100, 100));
		assertEquals("320, 422", Na.last("NaGetScreenBitmap"));

		shadowOf(view).clearWasInvalidated();
		new NativeHost(activity).Paint();
		assertTrue(shadowOf(view).wasInvalidated());
		assertFalse(activity.isFinishing());
	}
}
