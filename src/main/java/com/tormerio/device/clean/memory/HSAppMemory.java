/*
 * Carries one app's memory size across process boundaries as a Parcelable. It extends the
 * running-app record with a long that stays -1 until set. The parent's fields are written first
 * and the size last.
 */
package com.tormerio.device.clean.memory;

import android.os.Parcel;
import android.os.Parcelable;

import com.tormerio.device.common.HSAppRunningInfo;

public class HSAppMemory extends HSAppRunningInfo implements Parcelable{
    private long size = -1L;
    /**
     * Reads in the same order writeToParcel writes: the parent's fields through super, then the
     * size. Reordering either side misreads every field after it.
     */
    public HSAppMemory(Parcel in) {
        super(in);
        this.size = in.readLong();
    }

    public HSAppMemory(String _pkgName) {
        super(_pkgName);
    }

    /**
     * Memory size of the app; -1 until set.
     */
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public static final Creator<HSAppMemory> CREATOR = new Creator<HSAppMemory>() {
        public HSAppMemory createFromParcel(Parcel source) {
            return new HSAppMemory(source);
        }

        public HSAppMemory[] newArray(int size) {
            return new HSAppMemory[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flag){
        super.writeToParcel(dest, flag);
        dest.writeLong(size);
    }
}
