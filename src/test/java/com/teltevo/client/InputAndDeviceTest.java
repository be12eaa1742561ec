package com.teltevo.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.*;
import android.app.*;
import android.content.*;
import android.graphics.Typeface;
import android.os.*;
import android.provider.Settings;
import android.text.TextPaint;
import android.view.*;
import android.view.inputmethod.InputMethodManager;
import android.widget.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.google.android.gms.auth.api.credentials.Credential;

@RunWith(RobolectricTestRunner.class)
public class InputAndDeviceTest
{
	static final Application app = RuntimeEnvironment.getApplication();

	static void key(Activity a, int code)
	{
		// Down then up, so both NaKeyDown and NaKeyUp are logged.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String send(Intent intent)
	{
		// Idling lets the receiver run. The result is whatever NaBatteryState last received, or
		// null if it was never called.
		app.sendBroadcast(intent);
		idle();
		return Na.last("NaBatteryState");
	}

	static String battery(int level, int scale, int plugged)
	{
		return send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
	}

	static void usb(boolean connected)
	{
		// Sticky, so the USB state stays available to receivers registered later.
		app.sendStickyBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", connected));
	}

	@Test
	public void touchReachesThePenOnlyWhenConnected()
	{
		RunActivity a = Na.start().get();
		View v = a.getNativeHostView();
		Na.log();
		// Actions 0, 1 and 2 are ACTION_DOWN, ACTION_UP and ACTION_MOVE. The coordinates 10.7 and
		// 20.2 arrive as 10 and 20.
		for (int action = 0; action < 3; action++)
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10.7f, 20.2f, 0));
		assertEquals("NaPenDown(10, 20)\nNaPenUp(10, 20)\nNaPenMove(10, 20)\n", Na.log());
		a.onSizeChanged(0, 0);
		Na.log();
		// After a zero size, the view still consumes touches but passes none of them to the
		// client.
		assertTrue(v.dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, 1, 1, 0)));
		assertEquals("", Na.log());
	}

	@Test
	public void keysGoToTheClientAndDeclinedBackFinishes()
	{
		RunActivity a = Na.start().get();
		key(a, KeyEvent.KEYCODE_A);
		// KEYCODE_A is 29 and is reported on both down and up.
		assertEquals("29 29", Na.last("NaKeyDown") + " " + Na.last("NaKeyUp"));
		key(a, KeyEvent.KEYCODE_BACK);
		// An empty string means NaBackPressed was called with no arguments; the activity then
		// finishes.
		assertEquals("", Na.last("NaBackPressed"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void batteryAndPowerByTheRules()
	{
		Na.start();
		usb(false);
		// Level 45 of scale 50 gives 45 × 100 / 50 = 90 percent, unplugged.
		assertEquals("90, 2, 0", battery(45, 50, 0));
		// Connecting and disconnecting power flip the third value, while the state stays 3.
		assertEquals("90, 3, 1", send(new Intent(Intent.ACTION_POWER_CONNECTED)));
		assertEquals("90, 3, 0", send(new Intent(Intent.ACTION_POWER_DISCONNECTED)));
		assertEquals("5, 0, 0", battery(5, 100, 0));
		// 32 and 33 percent fall on either side of the change from state 1 to state 2. 5 percent
		// on USB power gives state 3.
		assertEquals("32, 1, 0", battery(32, 100, 0));
		assertEquals("33, 2, 0", battery(33, 100, 0));
		assertEquals("5, 3, 0", battery(5, 100, BatteryManager.BATTERY_PLUGGED_USB));
		// With USB not connected, no alert appears.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void usbConnectedWithoutAdbEndsKioskModeWithFatalAlert() throws Exception
	{
		ActivityController<RunActivity> c = Na.start();
		RunActivity a = c.get();
		Na.host(a).SetKioskModeEnabled(true);
		// USB connected, plus USB power while kiosk mode is on, turns kiosk mode off and shows the
		// alert.
		usb(true);
		battery(45, 50, BatteryManager.BATTERY_PLUGGED_USB);
		assertFalse(NativeUtility.GetKioskEnabled());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unplug device to collect data", shadowOf(dialog).getMessage());
		// Confirming the alert finishes RunActivity once the looper runs.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(a.isFinishing());
		c.destroy();

		// With ADB enabled, the same power state shows no alert.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
		ShadowAlertDialog.reset();
		Na.start();
		battery(45, 50, BatteryManager.BATTERY_PLUGGED_USB);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void timersTickUntilKilledOrDisconnected() throws Exception
	{
		ActivityController<RunActivity> c = Na.start();
		NativeHost h = Na.host(c.get());
		// The second argument comes back as the argument of NaTimerExpired.
		h.SetTimer(20, 7);
		assertTrue(TransferTest.waitFor("NaTimerExpired\\(7\\)").contains("NaTimerExpired(7)"));
		h.SetTimer(20, 7);
		h.KillTimer(7);
		Thread.sleep(100);
		idle();
		c.get().onTimer(3);
		// The log must hold only the direct onTimer(3) call, so the killed timer sent nothing to
		// the client during the 100 ms.
		assertEquals("NaTimerExpired(3)\n", Na.log());
		h.SetTimer(20, 8);
		Thread.sleep(100);
		// mScheduler has no getter, so it is read by reflection to check that destroying the
		// activity shuts it down.
		Field f = NativeHost.class.getDeclaredField("mScheduler");
		f.setAccessible(true);
		ExecutorService scheduler = (ExecutorService)f.get(h);
		c.destroy();
		idle();
		assertFalse(Na.log().contains("NaTimerExpired"));
		assertTrue(scheduler.isShutdown());
	}

	@Test
	public void alarmFiresAfterTheMinutesUnlessKilled() throws Exception
	{
		RunActivity a = Na.start().get();
		ShadowAlarmManager alarms = shadowOf((AlarmManager)a.getSystemService(Context.ALARM_SERVICE));
		Na.host(a).SetAlarm(5);
		Na.log();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// Adding 500 before dividing rounds to the nearest second, so a 5-minute alarm still gives
		// 300 after a few milliseconds have passed.
		assertEquals(300, (alarm.getTriggerAtMs() - System.currentTimeMillis() + 500) / 1000);
		// Firing the alarm's operation by hand, then idling, delivers NaAlarmExpired.
		alarm.operation.send();
		idle();
		assertEquals("NaAlarmExpired()\n", Na.log());
		Na.host(a).KillAlarm();
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void editControlsAndSoftKeyboard() throws Exception
	{
		RunActivity a = Na.start().get();
		NativeHost h = Na.host(a);
		EditText e = (EditText)h.CreateEditControl(true, true);
		h.MoveEditControl(e, 5, 6, 100, 40);
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)e.getLayoutParams();
		// MoveEditControl puts x and y into the left and top margins and the size into width and
		// height.
		assertEquals("5 6 100 40", p.leftMargin + " " + p.topMargin + " " + p.width + " " + p.height);
		assertSame(a.getLayout(), e.getParent());
		h.SetEditControlText(e, "abc");
		assertEquals("abc", h.GetEditControlText(e));
		TextPaint font = new TextPaint();
		font.setTextSize(30);
		font.setTypeface(Typeface.MONOSPACE);
		h.SetEditControlFont(e, font);
		assertEquals(30, e.getTextSize(), 0);
		assertSame(Typeface.MONOSPACE, e.getTypeface());
		h.FocusEditControl(e);
		assertTrue(e.isFocused());
		WindowManager.LayoutParams w = a.getWindow().getAttributes();
		h.ShowSIP();
		// ShowSIP asks for the soft keyboard to be visible. HideSIP then asks for it to stay
		// hidden, and the keyboard is no longer shown.
		assertEquals(w.SOFT_INPUT_STATE_VISIBLE, w.softInputMode);
		h.HideSIP();
		assertEquals(w.SOFT_INPUT_STATE_ALWAYS_HIDDEN, w.softInputMode);
		assertFalse(shadowOf((InputMethodManager)a.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
		h.DestroyEditControl(e);
		assertNull(e.getParent());
	}

	@Test
	public void deviceDetails() throws Exception
	{
		assertEquals("ann", Na.host(Na.start("UserNameOverride=ann").get()).GetDeviceName());
		// An override of a single space falls back to "AndroidPhone". Once a Google account
		// exists, the name becomes the part of its address before the @.
		RunActivity a = Na.start("UserNameOverride= ").get();
		NativeHost h = Na.host(a);
		assertEquals("AndroidPhone", h.GetDeviceName());
		shadowOf(AccountManager.get(a)).addAccount(new Account("bob@example.org", "com.google"));
		assertEquals("bob", h.GetDeviceName());

		byte[] id = h.GetDeviceIdentifier();
		assertArrayEquals(id, h.GetDeviceIdentifier());
		// The identifier is the same across calls and changes when ANDROID_ID changes.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "other");
		assertFalse(Arrays.equals(id, h.GetDeviceIdentifier()));
		byte[] uuid = h.GetRandomUUID();
		// Version 4 in byte 6 and the IETF variant in byte 8 show both halves packed big-endian.
		assertEquals("16 64 128", uuid.length + " " + (uuid[6] & 0xF0) + " " + (uuid[8] & 0xC0));
		assertFalse(Arrays.equals(uuid, h.GetRandomUUID()));
		// Year 2024, month 3, day 9 formats as month/day/two-digit year.
		assertEquals("3/9/24", h.GetDateString(2024, 3, 9));
	}

	@Test
	public void shutdownFinishesAndDestroyDisconnects() throws Exception
	{
		ActivityController<RunActivity> c = Na.start();
		Na.host(c.get()).SetKioskModeEnabled(true);
		Na.host(c.get()).Shutdown();
		assertTrue(c.get().isFinishing());
		assertFalse(NativeUtility.GetKioskEnabled());
		c.pause().stop().destroy();
		// Destroying sends NaDisconnect with no arguments and unregisters the battery receiver.
		assertEquals("", Na.last("NaDisconnect"));
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).isEmpty());

		RunActivity a = Na.start().get();
		// The static Shutdown returns true for the running activity and false on a second call.
		assertTrue(RunActivity.Shutdown());
		assertTrue(a.isFinishing());
		assertFalse(RunActivity.Shutdown());
	}

	@Test
	public void pendingValuesSurviveRecreation() throws Exception
	{
		ActivityController<RunActivity> c = Na.start();
		c.get().onSizeChanged(0, 0);
		c.get().onActivityResult(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "42"));
		c.get().onActivityResult(1000, Activity.RESULT_OK, new Intent().putExtra(Credential.EXTRA_KEY, new Credential("+1")));
		c.get().ShowCameraDialog("/sdcard/p.jpg", 3);
		// Recreation must carry the scan value, the picked number and the pending camera path into
		// the new instance.
		c.recreate();
		String values = "";
		for (String name : new String[] { "mBarcodeScanValue", "mPhoneNumberValue" })
		{
			Field f = RunActivity.class.getDeclaredField(name);
			f.setAccessible(true);
			values += f.get(c.get()) + " ";
		}
		assertEquals("42 +1 ", values);
		// A result for request 100 then completes the camera request that was pending before
		// recreation, reported on resume.
		c.get().onActivityResult(100, Activity.RESULT_OK, null);
		c.pause().resume();
		assertEquals("/sdcard/p.jpg, true", Na.last("NaPictureTaken"));
	}

	@Test
	public void aboutShowsVersionAndDisplayAndHomeCloses()
	{
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class, new Intent().putExtra("ClientVersion", 123)).setup().get();
		TextView text = (TextView)a.findViewById(R.id.text_about_build);
		// ClientVersion 123 shows as "3.123". The display line reflects Robolectric's default 320
		// × 470 screen at 160 DPI.
		assertEquals("3.123\nWidth=320, Height=470, DPI=160", text.getText().toString());
		// The up button, android.R.id.home, closes the screen.
		a.onOptionsItemSelected(new ActionMenuItem(a, 0, android.R.id.home, 0, 0, ""));
		assertTrue(a.isFinishing());
		a = Robolectric.buildActivity(AboutActivity.class).setup().get();
		text = (TextView)a.findViewById(R.id.text_about_build);
		// Without ClientVersion, the version shows as "3.0".
		assertTrue(text.getText().toString().startsWith("3.0\n"));
	}
}
