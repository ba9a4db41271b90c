package com.telteno.ufo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Contains data about a specific infection.
 */
public class Infection implements Parcelable
{
  public final String name;
  
  public final String path;
  
  public String hash;
  
  public int status;
  
  public long timestamp = -1;
  
  public boolean quarantined = false;

  public Infection()
  {
    name = null;
    path = null;
  }

  private Infection(Parcel in)
  {
    name = in.readString();
    path = in.readString();
    hash = in.readString();
    status = in.readInt();
    timestamp = in.readLong();
    quarantined = in.readInt() == 1;
  }
 
  /**
   * Constructor for an infection by passing name, path and whether it has been quarantined.
   * 
   * @param name          Name of the infection.
   * @param path          Path of the infected file.
   * @param quarantined   True if the malware has been quarantined, false otherwise.
   */
  public Infection(String name, String path, boolean quarantined)
  {
    this.name = name;
    this.path = path;
    this.quarantined = quarantined;
  }
  
  public static final Parcelable.Creator<Infection> CREATOR = new Parcelable.Creator<Infection>()
  {

    public Infection createFromParcel(Parcel in)
    {
      return new Infection(in);
    }

    public Infection[] newArray(int size)
    {
      return new Infection[size];
    }
  };

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(name);
    dest.writeString(path);
    dest.writeString(hash);
    dest.writeInt(status);
    dest.writeLong(timestamp);
    dest.writeInt(quarantined ? 1 : 0);
  }
}
