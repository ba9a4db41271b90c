package com.telteno.ms.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a feature view does once the security code prompt closes: the handler message to send
 * when the code was right, and the one (2) when it was wrong, with the reason the code was asked
 * for. Kept across re-creation of the view.
 */
public final class SecurityCodeBehaviorData implements Parcelable {
    public static final int MSG_WRONG_CODE = 2;

    public final int successMsg;
    public final int failureMsg;
    public final String reason;

    public SecurityCodeBehaviorData(int successMsg, String reason) {
        this.successMsg = successMsg;
        this.failureMsg = MSG_WRONG_CODE;
        this.reason = reason;
    }

    private SecurityCodeBehaviorData(Parcel in) {
        successMsg = in.readInt();
        failureMsg = in.readInt();
        reason = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(successMsg);
        out.writeInt(failureMsg);
        out.writeString(reason);
    }

    public static final Parcelable.Creator<SecurityCodeBehaviorData> CREATOR = new Parcelable.Creator<SecurityCodeBehaviorData>() {
        @Override
        public SecurityCodeBehaviorData createFromParcel(Parcel in) {
            return new SecurityCodeBehaviorData(in);
        }

        @Override
        public SecurityCodeBehaviorData[] newArray(int size) {
            return new SecurityCodeBehaviorData[size];
        }
    };
}
