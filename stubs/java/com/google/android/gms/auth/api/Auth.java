package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.common.api.Api;

/**
 * A stand-in for Google Play services' credential API, which is not rebuilt: the entry points,
 * the API to build a GoogleApiClient with and the credentials calls.
 */
public final class Auth
{
	public static final Api CREDENTIALS_API = new Api();

	public static final CredentialsApi CredentialsApi = new CredentialsApi();

	private Auth()
	{
	}
}
