/*
 * Product details parsed from a JSON string. The raw text is kept for toString, and the object can
 * be passed through an Android Parcel. Fields are written and read in one fixed order.
 */
package com.telteno.billing.v3;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails implements Parcelable {
    private String sku;
    public String productId;
    public String type;
    public String price;
    public String title;
    private String description;
    private String json;

    public SkuDetails(String sku, String jsonStr) throws JSONException {
        this.sku = sku;
        this.json = jsonStr;
        JSONObject o = new JSONObject(this.json);
        // optString gives "" for absent keys, so only text that is not a JSON object makes the
        // constructor throw.
        this.productId = o.optString("productId");
        this.type = o.optString("type");
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");
    }
    
    /**
     * Fields are read in exactly the order writeToParcel writes them, so a change to one order
     * must be made in the other too.
     */
    public SkuDetails(Parcel in) {
    	this.sku = in.readString();
    	this.productId = in.readString();
    	this.type = in.readString();
    	this.price = in.readString();
    	this.title = in.readString();
    	this.description = in.readString();
    	this.json = in.readString();
	}

	public static final Parcelable.Creator<SkuDetails> CREATOR = new Parcelable.Creator() {
		public SkuDetails createFromParcel(Parcel in) {
			return new SkuDetails(in);
		}

		public SkuDetails[] newArray(int size) {
			return new SkuDetails[size];
		}
	};
    
    public String toString() {
        // The raw JSON is shown instead of the parsed fields.
        return "SkuDetails:" + this.json;
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor.
        dest.writeString(sku);
        dest.writeString(productId);
        dest.writeString(type);
        dest.writeString(price);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(json);
	}
}
