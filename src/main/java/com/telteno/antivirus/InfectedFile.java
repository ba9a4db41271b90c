package com.telteno.antivirus;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wrapper class for information about each infected file or package.
 * 
 */
public class InfectedFile implements Parcelable, Comparable {
   private static final int NOT_PACKAGE = 0;
   private static final int VALID_INFECTION_CATEGORY = 1;
   private static final int VALID_PUA_CATEGORY = 2;

   /**
    * The enum defines the order objects are sorted.
    * 
    */
   public enum ItemType {
      FILE_INFECTION, FILE_PUA, PACKAGE_PUA, PACKAGE_INFECTION;
   }

   public final String filePath;
   public final String packageName;
   public final boolean isPackage;
   public final String infectionName;
   public String displayName;
   public final int category;
   private final ItemType itemType;

   /**
    * Constructor.
    * 
    * @param filePath the path to the infected file
    * @param packageName the package name of the infected file
    * @param infectionName the infection name
    * @param category the category of the infection it should have values
    *           {@link #VALID_INFECTION_CATEGORY} or {@link #VALID_PUA_CATEGORY}
    * @param isPackage {@link #NOT_PACKAGE} if it is not a package
    */
   public InfectedFile(
         final String filePath, final String packageName,
         final String infectionName, final int category,
         final int isPackage) {
      this.filePath = filePath;
      this.packageName = packageName;
      this.isPackage = (isPackage == VALID_INFECTION_CATEGORY);
      this.infectionName = infectionName;
      this.category = category;
      itemType = resolveItemType();
   }

   private InfectedFile(Parcel in) {
      category = in.readInt();
      filePath = in.readString();
      packageName = in.readString();
      infectionName = in.readString();
      isPackage = (in.readInt() == VALID_INFECTION_CATEGORY);
      itemType = resolveItemType();
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      out.writeInt(category);
      out.writeString(filePath);
      out.writeString(packageName);
      out.writeString(infectionName);
      out.writeInt(isPackage ? VALID_INFECTION_CATEGORY : NOT_PACKAGE);
   }

   @Override
   public int compareTo(Object another) {
      InfectedFile anotherObject = (InfectedFile)another;
      int thisValue = itemType.ordinal();
      int anotherValue = anotherObject.itemType.ordinal();

      if (thisValue != anotherValue) {
         return Integer.signum(thisValue - anotherValue);
      }

      return isPackage ? packageName.compareTo(anotherObject.packageName)
            : filePath.compareTo(anotherObject.filePath);
   }

   private ItemType resolveItemType() {
      if (isPackage) {
         if (category == VALID_PUA_CATEGORY) {
            return ItemType.PACKAGE_PUA;
         }
         return ItemType.PACKAGE_INFECTION;
      }
      if (category == VALID_PUA_CATEGORY) {
         return ItemType.FILE_PUA;
      }
      return ItemType.FILE_INFECTION;
   }

   public static final Parcelable.Creator<InfectedFile> CREATOR =
         new Parcelable.Creator<InfectedFile>() {
            @Override
            public InfectedFile createFromParcel(Parcel in) {
               return new InfectedFile(in);
            }

            @Override
            public InfectedFile[] newArray(int size) {
               return new InfectedFile[size];
            }
         };
}
