package com.google.android.gms.auth.api.credentials;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A stand-in for Google Play services' credential API, which is not rebuilt: the credential the
 * hint picker returns under EXTRA_KEY. Its id is the picked identifier, e.g. a phone number.
 */
public final class Credential implements Parcelable
{
	public static final String EXTRA_KEY = "com.google.android.gms.credentials.Credential";

	private final String mId;

	public Credential(String id)
	{
		mId = id;
	}

	public String getId()
	{
		return mId;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(mId);
	}

	public static final Parcelable.Creator<Credential> CREATOR = new Parcelable.Creator<Credential>()
	{
		@Override
		public Credential createFromParcel(Parcel in)
		{
			return new Credential(in.readString());
		}

		@Override
		public Credential[] newArray(int size)
		{
			return new Credential[size];
		}
	};
}
