package com.google.android.gms.auth.api.credentials;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * A stand-in for Google Play services' credential API, which is not rebuilt. Its hint picker is
 * not Google's account chooser but whatever activity answers ACTION_PICK_HINT: started for
 * result, it returns RESULT_OK with a Credential under Credential.EXTRA_KEY, or RESULT_CANCELED.
 * The intent's boolean extra EXTRA_PHONE_NUMBER_IDENTIFIER_SUPPORTED says whether a phone number
 * is asked for.
 */
public final class CredentialsApi
{
	public static final String ACTION_PICK_HINT = "com.google.android.gms.auth.api.credentials.STANDIN_PICK_HINT";
	public static final String EXTRA_PHONE_NUMBER_IDENTIFIER_SUPPORTED = "phoneNumberIdentifierSupported";

	/**
	 * A PendingIntent that starts the hint picker for the request.
	 */
	public PendingIntent getHintPickerIntent(GoogleApiClient client, HintRequest request)
	{
		Intent intent = new Intent(ACTION_PICK_HINT);
		intent.putExtra(EXTRA_PHONE_NUMBER_IDENTIFIER_SUPPORTED, request.mPhoneNumberIdentifierSupported);
		return PendingIntent.getActivity(client.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
