/*
 * Base detector that stores parameters in a map and otherwise does nothing: initialize returns
 * null, which callers treat as success, and detectFaces returns null, meaning no faces. create()
 * always returns the subclass, which overrides these methods to do the real detection.
 */
package com.lantavel.colorcam.engine.face;

import android.content.Context;
import android.graphics.PointF;

import java.util.HashMap;
import java.util.Map;

public class FaceDetector {
    private Map<String, Object> params = new HashMap<>();

    public static FaceDetector create() {
        return new MegviiFaceDetector();
    }

    public String initialize(Context context) {
        return null;
    }

    public void setParam(String key, Object value) {
        params.put(key, value);
    }

    public FaceInfo[] detectFaces(byte[] data, int width, int height, int type) {
        return null;
    }

    public void release() {
    }

    public static class FaceInfo {
        public int faceId;
        public float score;
        public float yaw;
        public float roll;
        public PointF[] landmarks;
    }
}
