package com.teltevo.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Application-wide helpers for the client's activities: the fatal alert that ends an activity.
 */
class CtApplications
{
	/**
	 * Shows the message in an alert that cannot be cancelled. Its OK button finishes the activity.
	 */
	public static void FatalAlert(final Activity activity, String message)
	{
		new AlertDialog.Builder(activity)
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					activity.finish();
				}
			})
			.show();
	}
}
