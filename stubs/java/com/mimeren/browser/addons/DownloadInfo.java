// Stand-in for the host-browser add-on SDK (com.mimeren.browser.addons.DownloadInfo): a download handed to the host browser.
package com.mimeren.browser.addons;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadInfo implements Parcelable {
    public String url;
    public String mimeType;
    public String fileName;

    public static final Creator<DownloadInfo> CREATOR = new Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel in) {
            DownloadInfo value = new DownloadInfo();
            value.url = in.readString();
            value.mimeType = in.readString();
            value.fileName = in.readString();
            return value;
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(mimeType);
        out.writeString(fileName);
    }
}
