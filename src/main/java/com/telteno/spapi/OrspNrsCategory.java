package com.telteno.spapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One category of an NRS answer: its name and its score.
 */
public class OrspNrsCategory implements Parcelable {

	public String name;

	public int value;

	public static final Creator<OrspNrsCategory> CREATOR = new Creator<OrspNrsCategory>() {

		@Override
		public final OrspNrsCategory createFromParcel(Parcel in) {
			return new OrspNrsCategory(in);
		}

		@Override
		public OrspNrsCategory[] newArray(int size) {
			return new OrspNrsCategory[size];
		}
	};

	public OrspNrsCategory() {
	}

	private OrspNrsCategory(Parcel in) {
		this.name = in.readString();
		this.value = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.name);
		out.writeInt(this.value);
	}
}
