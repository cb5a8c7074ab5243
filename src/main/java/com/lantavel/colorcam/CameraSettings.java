/*
 * Persists the camera's beauty levels (eye enlarge, face lift, skin white) and the selected filter
 * name in the "camera_preferences" store through static setters and getters. Unset levels read
 * back as 0 and an unset filter reads back as "V1".
 */
package com.lantavel.colorcam;

import android.annotation.SuppressLint;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.utils.Preferences;

public final class CameraSettings {

    @SuppressLint("StaticFieldLeak")
    private static Preferences preferences = Preferences.get(AppContext.getInstance(), "camera_preferences");

    public static void setEyeEnlargeLevel(int eyeEnlargeLevel) {
        preferences.putInt("eye_enlarge_level", eyeEnlargeLevel);
    }

    public static void setFaceLiftLevel(int faceLiftLevel) {
        preferences.putInt("face_lift_level", faceLiftLevel);
    }

    public static void setSkinWhiteLevel(int skinWhiteLevel) {
        preferences.putInt("skin_white_level", skinWhiteLevel);
    }

    public static void setFilterName(String filterName) {
        preferences.putString("filter_name", filterName);
    }

    public static int getEyeEnlargeLevel() {
        return preferences.getInt("eye_enlarge_level", 0);
    }

    public static int getFaceLiftLevel() {
        return preferences.getInt("face_lift_level", 0);
    }

    public static int getSkinWhiteLevel() {
        return preferences.getInt("skin_white_level", 0);
    }

    public static String getFilterName() {
        return preferences.getString("filter_name", "V1");
    }
}
