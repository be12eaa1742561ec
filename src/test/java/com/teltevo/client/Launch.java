package com.teltevo.client;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android's launcher would (see README): RunActivity with the launcher extras
 * given in the system property "extras" (Name=value,Name=value), laid out and drawn, while the native
 * client stand-in prints each call it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	@Test
	public void run()
	{
		String extras = System.getProperty("extras", "");
		RunActivity activity = Na.start(extras.isEmpty() ? new String[0] : extras.split(",")).get();
		NativeHostView view = activity.getNativeHostView();
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}
}
