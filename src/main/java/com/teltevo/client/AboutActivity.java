/*
 * Shows an about screen whose build text has two lines: "3." followed by the integer extra
 * ClientVersion, then the default display's pixel width, height and density in DPI. The action
 * bar's home button closes the screen.
 */
package com.teltevo.client;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

public class AboutActivity extends SherlockActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);

		getSupportActionBar().setHomeButtonEnabled(true);

		String versionNumberString = "3.";

		// Stays 0 when the intent has no extras, and getInt also gives 0 when ClientVersion is
		// absent, so the text reads "3.0"; an extra of 42 gives "3.42".
		int versionCodeInt = 0;

		if ((getIntent() != null) && (getIntent().getExtras() != null))
		{
			versionCodeInt = getIntent().getExtras().getInt("ClientVersion");
		}

		versionNumberString += Integer.toString(versionCodeInt);

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		display.getMetrics(metrics);

		String displayDetailsString = "Width=" + metrics.widthPixels + ", ";

		displayDetailsString += "Height=" + metrics.heightPixels + ", ";
		displayDetailsString += "DPI=" + metrics.densityDpi;

		String versionDisplayString = versionNumberString + "\n" + displayDetailsString;

		TextView textViewBuild = (TextView)findViewById(R.id.text_about_build);
		textViewBuild.setText(versionDisplayString);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			// The home button finishes this activity and true reports the item as handled; other
			// items go to the superclass.
			case android.R.id.home:
				finish();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}
}
