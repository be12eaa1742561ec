package com.google.android.gms.common.api;

/**
 * A stand-in for Google Play services' credential API, which is not rebuilt: one API a
 * GoogleApiClient can be built with. It carries nothing; Auth.CREDENTIALS_API is the only one.
 */
public final class Api
{
}
