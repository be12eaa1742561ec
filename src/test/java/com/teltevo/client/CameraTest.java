/*
 * Robolectric tests of ShowCameraDialog, both through the system camera app and through the app's
 * own CameraActivity, checking the NaPictureTaken arguments the client receives. The system path
 * answers the started ACTION_IMAGE_CAPTURE with a chosen result code. It then checks that an
 * accepted large picture is rewritten smaller and handed to the media scanner, while a cancelled
 * or small picture is left as it was. The simple path builds CameraActivity from the intent
 * RunActivity started, takes a picture and feeds that screen's result code back. Media is set up
 * under the "media" authority, and its call answers with a file URI for the path it is given.
 */
package com.teltevo.client;

import static android.app.Activity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class CameraTest
{
	/** Android (target 22) has the media provider turn a file:// EXTRA_OUTPUT into a content: URI. */
	public static class Media extends ContentProvider
	{
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		public Bundle call(String m, String path, Bundle e)
		{
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return b;
		}
	}

	/** The started activity answers that code; RunActivity resumes. */
	static IntentForResult answer(ActivityController<RunActivity> run, int code)
	{
		// Takes the next activity started for a result, so each ShowCameraDialog call needs
		// exactly one answer before the next.
		IntentForResult started = shadowOf(run.get()).getNextStartedActivityForResult();
		shadowOf(run.get()).receiveResult(started.intent, code, null);
		// The tests read NaPictureTaken only after this pause and resume of RunActivity.
		run.pause().resume();
		return started;
	}

	static File jpeg(Activity a, String name, int size) throws Exception
	{
		// Seed 1 gives the same noise on every run. Noise compresses poorly, so 600 × 600 pixels
		// at JPEG quality 100 make a large file, while 100 × 100 stays small.
		int[] pixels = new Random(1).ints(size * size).toArray();
		File file = new File(a.getExternalFilesDir(null), name);
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		return file;
	}

	@Test
	public void cameraAppPictureIsShrunkToTheQualityBudgetAndScanned() throws Exception
	{
		Robolectric.setupContentProvider(Media.class, "media");
		ActivityController<RunActivity> run = Na.start("FileName=Forms");
		NativeHost host = Na.host(run.get());
		File big = jpeg(run.get(), "big.jpg", 600), small = jpeg(run.get(), "small.jpg", 100);
		String b = big.getPath();
		// Lengths are taken before any dialog, so the test can later tell which files were
		// rewritten.
		long bigLength = big.length(), smallLength = small.length();

		host.ShowCameraDialog(b, 6);
		IntentForResult started = answer(run, RESULT_CANCELED);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		assertEquals(Uri.fromFile(big), started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		assertEquals(b + ", false", Na.last("NaPictureTaken"));
		// A cancelled capture reports false and leaves the file untouched.
		assertEquals(bigLength, big.length());

		host.ShowCameraDialog(b, 6);
		answer(run, RESULT_OK);
		assertEquals(b + ", true", Na.last("NaPictureTaken"));
		// The accepted 600-pixel picture must come back under 256 KiB and narrower than 600
		// pixels, and its path must have been passed to the media scanner.
		assertTrue(big.length() < 256 * 1024);
		assertTrue(BitmapFactory.decodeFile(b).getWidth() < 600);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(b));

		host.ShowCameraDialog(small.getPath(), 6);
		answer(run, RESULT_OK);
		assertEquals(small.getPath() + ", true", Na.last("NaPictureTaken"));
		// The small picture is accepted without being rewritten, as its unchanged length shows.
		assertEquals(smallLength, small.length());
	}

	@Test
	public void simpleCameraWritesThePictureOrCancels() throws Exception
	{
		// SimpleCamera selects CameraActivity. HideActionBar is passed on to it, and Title becomes
		// its title.
		ActivityController<RunActivity> run = Na.start("SimpleCamera=true", "HideActionBar=true", "Title=Survey");
		NativeHost host = Na.host(run.get());
		File file = new File(run.get().getExternalFilesDir(null), "simple.jpg");
		host.ShowCameraDialog(file.getPath(), 0);
		Intent intent = shadowOf(run.get()).peekNextStartedActivityForResult().intent;
		assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(file.getPath(), intent.getStringExtra(CameraActivity.FILENAME));
		assertTrue(intent.getBooleanExtra("HideActionBar", false));

		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
		assertEquals("Survey", camera.getTitle());
		camera.findViewById(R.id.take_picture).performClick();
		// Clicking the take button writes the file and finishes the camera screen.
		assertTrue(camera.isFinishing() && file.exists());
		// The camera screen's own result code is handed to RunActivity, as a camera app's answer
		// would be.
		answer(run, shadowOf(camera).getResultCode());
		assertEquals(file.getPath() + ", true", Na.last("NaPictureTaken"));

		// A path below an existing file cannot be written, so the camera finishes with
		// RESULT_CANCELED.
		intent.putExtra(CameraActivity.FILENAME, file.getPath() + "/x.jpg");
		camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
		camera.findViewById(R.id.take_picture).performClick();
		assertTrue(camera.isFinishing());
		assertEquals(RESULT_CANCELED, shadowOf(camera).getResultCode());
	}
}
