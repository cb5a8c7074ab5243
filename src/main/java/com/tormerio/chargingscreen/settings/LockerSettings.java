package com.tormerio.chargingscreen.settings;

/**
 * Which locker the lock screen is: the app chooses it at start (Application.checkLockerType).
 */
public class LockerSettings {

    public static final int LOCKER_TYPE_NORMAL = 1;
    /** The locker with the search entry. */
    public static final int LOCKER_TYPE_PREMIUM = 2;

    private static final LockerSettings instance = new LockerSettings();

    private int lockerType = LOCKER_TYPE_NORMAL;

    public static LockerSettings getInstance() {
        return instance;
    }

    public void setLockerType(int lockerType) {
        this.lockerType = lockerType;
    }

    public int getLockerType() {
        return lockerType;
    }
}
