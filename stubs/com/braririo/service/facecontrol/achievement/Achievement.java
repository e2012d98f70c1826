/*
 * Stand-in for part of the robot vendor's SDK (the robot and its SDK can't be had): an achievement the face
 * shows.
 */
package com.braririo.service.facecontrol.achievement;

import android.os.Parcel;
import android.os.Parcelable;

public class Achievement implements Parcelable {

    public String title;
    public String description;

    public Achievement(String title, String description) {
        this.title = title;
        this.description = description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
    }

    public static final Creator<Achievement> CREATOR = new Creator<Achievement>() {
        @Override
        public Achievement createFromParcel(Parcel in) {
            return new Achievement(in.readString(), in.readString());
        }

        @Override
        public Achievement[] newArray(int size) {
            return new Achievement[size];
        }
    };
}
