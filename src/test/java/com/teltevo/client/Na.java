package com.teltevo.client;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: starts RunActivity as the launcher would, with extras given as "Name=value"
 * ("true"/"false" are booleans, whole numbers ints, anything else text), and reads what the
 * native client stand-in received through NaTest.
 */
final class Na
{
	private static NativeHost host;

	static Intent launcher(String... extras)
	{
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), RunActivity.class);
		for (String extra : extras)
		{
			String name = extra.substring(0, extra.indexOf('=')), value = extra.substring(name.length() + 1);
			if (value.equals("true") || value.equals("false"))
				intent.putExtra(name, Boolean.parseBoolean(value));
			else if (value.matches("-?\\d+"))
				intent.putExtra(name, Integer.parseInt(value));
			else
				intent.putExtra(name, value);
		}
		return intent;
	}

	/** Created (then the call log is cleared), started, resumed and laid out, so the host is connected. */
	static ActivityController<RunActivity> start(String... extras)
	{
		ActivityController<RunActivity> controller = Robolectric.buildActivity(RunActivity.class, launcher(extras)).create();
		host = new NativeHost(controller.get());
		NativeUtility.ClearKioskEnabled(); // loads the native client stand-in
		log();
		return controller.start().postCreate(null).resume().visible().topActivityResumed(true);
	}

	/** The activity's own NativeHost, as RunActivity joins it. */
	static NativeHost host(Activity activity) throws Exception
	{
		Field field = RunActivity.class.getDeclaredField("mNativeHost");
		field.setAccessible(true);
		return (NativeHost)field.get(activity);
	}

	/** The arguments of the last call of that name since the log was cleared, or null. */
	static String last(String name)
	{
		return host.NaTest(name);
	}

	/** Every call since the previous log(), a line each; clears the log. */
	static String log()
	{
		return host.NaTest("*");
	}
}
