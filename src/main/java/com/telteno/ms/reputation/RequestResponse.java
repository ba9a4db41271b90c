package com.telteno.ms.reputation;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Answer to one reputation query. category: 1 no request, 2 blocked by parental control,
 * 3 harmful, 4 allowed, 5 not evaluated, 6 search engine, 7 banking. status: 0 ok, -3 stopped,
 * -6 device not allowed, -7 not activated, -8 expired. redirectUrl names the site the answer was
 * given for (banking answers), or null.
 */
public class RequestResponse implements Parcelable
{
    public final int category;
    public final int status;
    public final String url;
    public final String redirectUrl;

    public static final Creator<RequestResponse> CREATOR = new Creator<RequestResponse>()
    {
        @Override
        public RequestResponse createFromParcel(Parcel p_in)
        {
            return new RequestResponse(p_in.readInt(), p_in.readInt(), p_in.readString(), p_in.readString());
        }

        @Override
        public RequestResponse[] newArray(int p_size)
        {
            return new RequestResponse[p_size];
        }
    };

    public RequestResponse(int p_category, int p_status, String p_url, String p_redirectUrl)
    {
        category = p_category;
        status = p_status;
        url = p_url;
        redirectUrl = p_redirectUrl;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p_out, int p_flags)
    {
        p_out.writeInt(category);
        p_out.writeInt(status);
        p_out.writeString(url);
        p_out.writeString(redirectUrl);
    }
}
