/*
 * Holds a scanner module's name and carries it across Android process boundaries as a Parcelable:
 * writeToParcel stores the single string, and CREATOR rebuilds an instance through the private
 * Parcel constructor.
 */
package com.telteno.ufo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Provides information relating to a scanner module.
 */
public class ScannerModuleInfo implements Parcelable {

	public String moduleName;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only moduleName is written, so the Parcel constructor must read exactly one string; a
		// new field needs a matching write here and read there, in the same order.
		dest.writeString(this.moduleName);
	}

	//Used by ScannerModuleInfo.CREATOR.createFromParcel() to create a ScannerModuleInfo
	private ScannerModuleInfo(Parcel in) {
		this.moduleName = in.readString();
	}	
	
	protected ScannerModuleInfo(String moduleName)
	{
		this.moduleName = moduleName;
	}
	
	@SuppressWarnings("unused")
	protected ScannerModuleInfo()
	{
	}
	
	public static final Parcelable.Creator<ScannerModuleInfo> CREATOR = new Parcelable.Creator<ScannerModuleInfo>() {
		public ScannerModuleInfo createFromParcel(Parcel in) {
			return new ScannerModuleInfo(in);
		}

		public ScannerModuleInfo[] newArray(int size) {
			return new ScannerModuleInfo[size];
		}
	};
	
}
