package com.google.android.gms.auth.api.credentials;

/**
 * A stand-in for Google Play services' credential API, which is not rebuilt: what the hint
 * picker is asked for (here only whether a phone number is wanted).
 */
public final class HintRequest
{
	final boolean mPhoneNumberIdentifierSupported;

	private HintRequest(boolean phoneNumberIdentifierSupported)
	{
		mPhoneNumberIdentifierSupported = phoneNumberIdentifierSupported;
	}

	public static final class Builder
	{
		private boolean mPhoneNumberIdentifierSupported;

		public Builder setPhoneNumberIdentifierSupported(boolean supported)
		{
			mPhoneNumberIdentifierSupported = supported;
			return this;
		}

		public HintRequest build()
		{
			return new HintRequest(mPhoneNumberIdentifierSupported);
		}
	}
}
