// Stand-in for the host-browser add-on SDK (com.mimeren.browser.addons.HistoryInfo): a history entry of the host browser.
package com.mimeren.browser.addons;

import android.os.Parcel;
import android.os.Parcelable;

public class HistoryInfo implements Parcelable {
    public long id;
    public String title;
    public String url;
    public long date;

    public static final Creator<HistoryInfo> CREATOR = new Creator<HistoryInfo>() {
        @Override
        public HistoryInfo createFromParcel(Parcel in) {
            HistoryInfo value = new HistoryInfo();
            value.id = in.readLong();
            value.title = in.readString();
            value.url = in.readString();
            value.date = in.readLong();
            return value;
        }

        @Override
        public HistoryInfo[] newArray(int size) {
            return new HistoryInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(title);
        out.writeString(url);
        out.writeLong(date);
    }
}
