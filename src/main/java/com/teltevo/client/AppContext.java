/*
 * Application subclass whose onCreate only calls the superclass.
 */
package com.teltevo.client;

import android.app.Application;

public class AppContext extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
}
