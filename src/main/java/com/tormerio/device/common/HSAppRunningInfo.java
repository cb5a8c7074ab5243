package com.tormerio.device.common;

import android.os.Parcel;

/**
 * A running app: its package, the processes it runs in (pids) with the share of each process that
 * belongs to it (a process shared by n packages counts 1/n for each), its main process and the
 * start time of that process.
 */
public class HSAppRunningInfo {

    private final String packageName;
    private int pid = -1;
    private int[] pids = new int[0];
    private double[] pidWeights = new double[0];
    private long startTime = -1L;

    public HSAppRunningInfo(String packageName) {
        this.packageName = packageName;
    }

    public HSAppRunningInfo(Parcel in) {
        packageName = in.readString();
        pid = in.readInt();
        pids = in.createIntArray();
        pidWeights = in.createDoubleArray();
        startTime = in.readLong();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(pid);
        dest.writeIntArray(pids);
        dest.writeDoubleArray(pidWeights);
        dest.writeLong(startTime);
    }

    public String getPackageName() {
        return packageName;
    }

    /** The app's main process (named after the package), or -1 when it has none running. */
    public int getPid() {
        return pid;
    }

    public int[] getPids() {
        return pids;
    }

    public double[] getPidWeights() {
        return pidWeights;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /** Adds one process of the app; a main process also becomes the app's pid. */
    public void addProcess(int processId, double weight, boolean mainProcess) {
        int n = pids.length;
        int[] newPids = new int[n + 1];
        double[] newWeights = new double[n + 1];
        System.arraycopy(pids, 0, newPids, 0, n);
        System.arraycopy(pidWeights, 0, newWeights, 0, n);
        newPids[n] = processId;
        newWeights[n] = weight;
        pids = newPids;
        pidWeights = newWeights;
        if (mainProcess) {
            pid = processId;
        }
    }
}
