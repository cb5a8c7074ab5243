// Stand-in for the Megvii Face++ face-detection SDK (a native library that can't be had here),
// under the obfuscated names its caller (engine.face.MegviiFaceDetector) uses. It initializes,
// keeps its configuration, and finds no face in any frame.
package com.megvii.a.a;

import android.content.Context;
import android.graphics.PointF;

public class a_2 {
    private b config = new b();

    /**
     * Initializes with the model bytes; null means success.
     */
    public String a(Context context, byte[] model) {
        return null;
    }

    public b a() {
        return config;
    }

    public void a(b config) {
        this.config = config;
    }

    /**
     * Detects faces in a frame (type 2: NV21 preview, 3: RGBA bitmap); finds none.
     */
    public a_3[] a(byte[] data, int width, int height, int type) {
        return new a_3[0];
    }

    /**
     * Fills the face's landmarks with the given number of points; there is never a face to fill.
     */
    public void a(a_3 face, int pointCount) {
    }

    /**
     * Releases the detector.
     */
    public void b() {
    }

    /**
     * Detector configuration: a min face size, b rotation, c interval, d detection mode, e.
     */
    public static class b {
        public int a;
        public int b;
        public int c;
        public int d;
        public int e;
    }

    /**
     * A face: a track id, b confidence, c yaw, d roll, e landmarks.
     */
    public static class a_3 {
        public int a;
        public float b;
        public float c;
        public float d;
        public PointF[] e;
    }
}
