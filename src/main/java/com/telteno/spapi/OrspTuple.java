/*
 * Parcelable value holding two ints and two byte arrays, written and read back in the fixed order
 * version, flags, key, payload; changing the order on one side only breaks decoding.
 */
package com.telteno.spapi;

import android.os.Parcel;
import android.os.Parcelable;

public class OrspTuple implements Parcelable {

	private int version;

	private int flags;

	private byte[] key;

	private byte[] payload;

	public static final Creator<OrspTuple> CREATOR = new Creator() {

		@Override
		public final OrspTuple createFromParcel(Parcel in) {
			return new OrspTuple(in, (byte) 0);
		}

		@Override
		public Object[] newArray(int size) {
			return new OrspTuple[size];
		}
	};

	public OrspTuple() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.version);
		out.writeInt(this.flags);
		out.writeByteArray(this.key);
		out.writeByteArray(this.payload);
	}

	private OrspTuple(Parcel in) {
		this.version = in.readInt();
		this.flags = in.readInt();
		this.key = in.createByteArray();
		this.payload = in.createByteArray();
	}

	/**
	 * The byte argument is ignored; this constructor only forwards to the private parcel reader so
	 * CREATOR can reach it.
	 */
	OrspTuple(Parcel in, byte understeer) {
		this(in);
	}
}
