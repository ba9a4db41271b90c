package com.telteno.spapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Answer of an NRS lookup. flags: 1 fresh answer, 2 from the cache, 16 error. action: 0 none,
 * 1 SHOW, 2 BLOCK, 3 STOP. cats is null for cached and error answers.
 */
public class OrspNrsTuple implements Parcelable {

	public int flags;

	public int action;

	public String domain;

	public OrspNrsCategory[] cats;

	public static final Creator<OrspNrsTuple> CREATOR = new Creator<OrspNrsTuple>() {

		@Override
		public final OrspNrsTuple createFromParcel(Parcel in) {
			return new OrspNrsTuple(in);
		}

		@Override
		public OrspNrsTuple[] newArray(int size) {
			return new OrspNrsTuple[size];
		}
	};

	public OrspNrsTuple() {
	}

	private OrspNrsTuple(Parcel in) {
		this.flags = in.readInt();
		this.action = in.readInt();
		this.domain = in.readString();
		this.cats = in.createTypedArray(OrspNrsCategory.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.flags);
		out.writeInt(this.action);
		out.writeString(this.domain);
		out.writeTypedArray(this.cats, flags);
	}
}
