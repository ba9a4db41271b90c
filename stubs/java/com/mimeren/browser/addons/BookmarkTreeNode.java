// Stand-in for the host-browser add-on SDK (com.mimeren.browser.addons.BookmarkTreeNode): a bookmark or folder of the host browser.
package com.mimeren.browser.addons;

import android.os.Parcel;
import android.os.Parcelable;

public class BookmarkTreeNode implements Parcelable {
    public long id;
    public long parentId;
    public String title;
    public String url;
    public int isFolder;

    public static final Creator<BookmarkTreeNode> CREATOR = new Creator<BookmarkTreeNode>() {
        @Override
        public BookmarkTreeNode createFromParcel(Parcel in) {
            BookmarkTreeNode value = new BookmarkTreeNode();
            value.id = in.readLong();
            value.parentId = in.readLong();
            value.title = in.readString();
            value.url = in.readString();
            value.isFolder = in.readInt();
            return value;
        }

        @Override
        public BookmarkTreeNode[] newArray(int size) {
            return new BookmarkTreeNode[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeLong(parentId);
        out.writeString(title);
        out.writeString(url);
        out.writeInt(isFolder);
    }
}
