/*
 * Stand-in for part of the robot vendor's SDK (the robot and its SDK can't be had): a plug-in recognition
 * module given to the camera service.
 */
package com.braririo.service.camera.common;

import android.os.Parcel;
import android.os.Parcelable;

public class ModuleInfo implements Parcelable {

    public int id;
    public String name;
    public String path;

    public ModuleInfo(int id, String name, String path) {
        this.id = id;
        this.name = name;
        this.path = path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(path);
    }

    public static final Creator<ModuleInfo> CREATOR = new Creator<ModuleInfo>() {
        @Override
        public ModuleInfo createFromParcel(Parcel in) {
            return new ModuleInfo(in.readInt(), in.readString(), in.readString());
        }

        @Override
        public ModuleInfo[] newArray(int size) {
            return new ModuleInfo[size];
        }
    };
}
