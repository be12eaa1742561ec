/*
 * Robolectric tests of the barcode scanner and phone number picker round trips to the client.
 * answers registers a fake activity with a DEFAULT-category filter so that the implicit intent
 * RunActivity starts will resolve. Each test answers the started request first with RESULT_OK and
 * then with RESULT_CANCELED, cycles pause and resume, and checks the NaBarcodeScan or
 * NaPhoneNumberTaken arguments.
 */
package com.teltevo.client;

import static android.app.Activity.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialsApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScanAndPhoneTest
{
	/** An app of that package answers the action, as the scanner or picker would. */
	static void answers(Activity a, String pkg, String action)
	{
		ComponentName c = new ComponentName(pkg, pkg + ".Answer");
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(c);
		IntentFilter f = new IntentFilter(action);
		// Implicit activity intents only match filters that include CATEGORY_DEFAULT, so without
		// it the action would not resolve.
		f.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(c, f);
	}

	@Test
	public void barcodeScanReachesTheClient() throws Exception
	{
		ActivityController<RunActivity> run = Na.start();
		String scan = "com.google.zxing.client.android.SCAN";
		answers(run.get(), "com.google.zxing.client.android", scan);
		ShadowActivity shadow = shadowOf(run.get());
		NativeHost host = Na.host(run.get());

		host.ShowBarcodeDialog("");
		Intent started = shadow.getNextStartedActivityForResult().intent;
		assertEquals(scan, started.getAction());
		shadow.receiveResult(started, RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333931"));
		run.pause().resume();
		// The scanned value reaches the client after the resume, followed by true.
		assertEquals("4006381333931, true", Na.last("NaBarcodeScan"));

		host.ShowBarcodeDialog("");
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, RESULT_CANCELED, null);
		run.pause().resume();
		// A cancelled scan reports an empty value and false.
		assertEquals(", false", Na.last("NaBarcodeScan"));
	}

	@Test
	public void phoneNumberReachesTheClient() throws Exception
	{
		ActivityController<RunActivity> run = Na.start();
		answers(run.get(), "com.example.picker", CredentialsApi.ACTION_PICK_HINT);
		ShadowActivity shadow = shadowOf(run.get());
		NativeHost host = Na.host(run.get());

		host.ShowPhoneNumberDialog();
		// The pick starts through an intent sender, whose request code is read back so the result
		// can be delivered under it.
		assertEquals(CredentialsApi.ACTION_PICK_HINT, shadowOf(run.get().getApplication()).getNextStartedActivity().getAction());
		int request = shadow.getLastIntentSenderRequest().requestCode;
		shadow.callOnActivityResult(request, RESULT_OK, new Intent().putExtra(Credential.EXTRA_KEY, new Credential("+15551234567")));
		run.pause().resume();
		assertEquals("+15551234567, true", Na.last("NaPhoneNumberTaken"));

		// A cancelled pick falls back to the SIM's line number, still as not picked.
		shadowOf((TelephonyManager) run.get().getBaseContext().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+15550001111");
		host.ShowPhoneNumberDialog();
		// The second pick reuses the request code from the first.
		shadow.callOnActivityResult(request, RESULT_CANCELED, null);
		run.pause().resume();
		assertEquals("+15550001111, false", Na.last("NaPhoneNumberTaken"));
	}
}
