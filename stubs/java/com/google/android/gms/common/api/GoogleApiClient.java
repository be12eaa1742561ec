package com.google.android.gms.common.api;

import android.content.Context;

/**
 * A stand-in for Google Play services' credential API, which is not rebuilt: the client the
 * credential calls are made through. There is no service to connect to; it only keeps the
 * context it was built with, for the hint picker's PendingIntent.
 */
public final class GoogleApiClient
{
	private final Context mContext;

	private GoogleApiClient(Context context)
	{
		mContext = context;
	}

	/**
	 * The context the client was built with.
	 */
	public Context getContext()
	{
		return mContext;
	}

	public static final class Builder
	{
		private final Context mContext;

		public Builder(Context context)
		{
			mContext = context;
		}

		/**
		 * The stand-in's one API needs nothing set up, so adding it only chains.
		 */
		public Builder addApi(Api api)
		{
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(mContext);
		}
	}
}
