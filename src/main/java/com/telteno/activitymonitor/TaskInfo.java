/*
 * Carries a task's intent, base and top activities, running-activity count, id and behavior across
 * process boundaries as a Parcel. writeToParcel and the private Parcel constructor must write and
 * read the six fields in the same order, or every field after a mismatch is read wrongly. A fresh
 * instance has null object fields, zero counts and id -1.
 */
package com.telteno.activitymonitor;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable description of a task.
 */
public class TaskInfo implements Parcelable {
    public Intent intent;
    public ComponentName baseActivity;
    public ComponentName topActivity;
    public int numRunningActivities;
    public int id;
    public int behavior;

    public TaskInfo() {
        intent = null;
        baseActivity = null;
        topActivity = null;
        numRunningActivities = 0;
        // -1 marks an unknown task id; SecureBrowserEnforcer.interceptTask checks for it before
        // searching recent tasks.
        id = -1;
        behavior = 0;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int parcelableFlags) {
        dest.writeParcelable(intent, 0);
        dest.writeParcelable(baseActivity, 0);
        dest.writeParcelable(topActivity, 0);
        dest.writeInt(numRunningActivities);
        dest.writeInt(id);
        dest.writeInt(behavior);
    }

    public static final Parcelable.Creator<TaskInfo> CREATOR = new Creator<TaskInfo>() {
        public TaskInfo createFromParcel(Parcel source) {
            return new TaskInfo(source);
        }

        public TaskInfo[] newArray(int size) {
            return new TaskInfo[size];
        }
    };

    private TaskInfo(Parcel src) {
        // Order here mirrors writeToParcel exactly: three parcelables, then the three ints.
        intent = src.readParcelable(null);
        baseActivity = src.readParcelable(null);
        topActivity = src.readParcelable(null);
        numRunningActivities = src.readInt();
        id = src.readInt();
        behavior = src.readInt();
    }

    public String toString() {
        // Null activities print as "null" instead of throwing.
        return "TaskInfo [top: " + (topActivity != null ? topActivity.toString() : "null") + " base: " + (baseActivity != null ? baseActivity.toString() : "null") + " id: " + id + " behavior: " + behavior + " runningAct: " + numRunningActivities + "]";
    }
}
