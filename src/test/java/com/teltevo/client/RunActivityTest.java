package com.teltevo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RunActivityTest
{
	@Test
	public void startConnectsWithTheLauncherExtras()
	{
		ActivityController<RunActivity> controller = Na.start("FileName=Forms", "ScaleX=120", "ScaleY=110",
				"ScaleBorder=3", "ScaleFont=90", "ScaleHitSize=44", "UseResourceScale=true", "UserNameOverride=ann");
		RunActivity activity = controller.get();
		String root = activity.getExternalFilesDir(null).getAbsolutePath();
		assertEquals(root + ", Forms, 320, 422, 160, 120, 110, 3, 90, 44, true", Na.last("NaConnect"));

		Bitmap bitmap = Bitmap.createBitmap(320, 422, Bitmap.Config.ARGB_8888);
		activity.getNativeHostView().draw(new Canvas(bitmap));
		assertEquals(0xFF2060A0, bitmap.getPixel(100, 100));
		assertTrue(Na.log().contains("NaGetScreenBitmap(320, 422)"));
	}
}
