package com.tormerio.device.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Which running apps a memory scan or clean takes: by default every app with a running process or
 * service except system apps and this app itself. The running-process filter leaves out apps that
 * only run services.
 */
public class HSAppFilter implements Parcelable {

    private boolean ignoreSystemApps = true;
    private boolean ignoreSelf = true;
    private boolean runningProcessOnly = false;

    public HSAppFilter() {
    }

    private HSAppFilter(Parcel in) {
        ignoreSystemApps = in.readInt() != 0;
        ignoreSelf = in.readInt() != 0;
        runningProcessOnly = in.readInt() != 0;
    }

    public HSAppFilter toRunningProcessFilter() {
        HSAppFilter filter = new HSAppFilter();
        filter.ignoreSystemApps = ignoreSystemApps;
        filter.ignoreSelf = ignoreSelf;
        filter.runningProcessOnly = true;
        return filter;
    }

    public boolean isRunningProcessOnly() {
        return runningProcessOnly;
    }

    /** Whether the installed package passes; packages that are not installed never pass. */
    public boolean accepts(Context context, String packageName) {
        if (ignoreSelf && context.getPackageName().equals(packageName)) {
            return false;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return !ignoreSystemApps || (info.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ignoreSystemApps ? 1 : 0);
        dest.writeInt(ignoreSelf ? 1 : 0);
        dest.writeInt(runningProcessOnly ? 1 : 0);
    }

    public static final Creator<HSAppFilter> CREATOR = new Creator<HSAppFilter>() {
        @Override
        public HSAppFilter createFromParcel(Parcel source) {
            return new HSAppFilter(source);
        }

        @Override
        public HSAppFilter[] newArray(int size) {
            return new HSAppFilter[size];
        }
    };
}
