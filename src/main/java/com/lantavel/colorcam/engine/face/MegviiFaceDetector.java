/*
 * Adapts a bundled face-detection library to FaceDetector. initialize loads the model from a raw
 * resource and applies a fixed configuration. detectFaces converts each library result into a
 * FaceInfo, and setParam pushes rotation and detection-mode changes into the library
 * configuration.
 */
package com.lantavel.colorcam.engine.face;

import android.content.Context;

import com.lantavel.colorcam.R;
import com.lantavel.colorcam.engine.utils.RawBytesReader;
import com.megvii.a.a.a_2;

public class MegviiFaceDetector extends FaceDetector {
    private a_2 detector = new a_2();

    @Override
    public String initialize(Context context) {
        byte[] bytes = RawBytesReader.readRawBytes(context, R.raw.megviifacepp_0_4_7_model);
        String license = detector.a(context, bytes);
        // A null result from loading means success; only then is the configuration applied. The
        // same value is returned, so callers also treat null as success.
        if (license == null) {
            a_2.b config = detector.a();
            config.c = 10000;
            config.a = 50;
            config.d = 1;
            config.e = 0;
            config.b = 0;
            detector.a(config);
        }
        return license;
    }

    @Override
    public FaceInfo[] detectFaces(byte[] data, int width, int height, int type) {
        a_2.a_3[] faces = detector.a(data, width, height, type);
        FaceInfo[] faceInfos;
        // Zero faces gives null rather than an empty array, which the camera manager uses to
        // report that no face was found.
        if (faces.length > 0) {
            for (a_2.a_3 face : faces) {
                detector.a(face, 81);
            }
            faceInfos = new FaceInfo[faces.length];
            for (int i = 0; i < faces.length; ++i) {
                faceInfos[i] = new FaceInfo();
                faceInfos[i].score = faces[i].b;
                faceInfos[i].yaw = faces[i].c;
                faceInfos[i].roll = faces[i].d;
                faceInfos[i].faceId = faces[i].a;
                // The landmark array is assigned by reference, so FaceInfo shares it with the
                // library result.
                faceInfos[i].landmarks = faces[i].e;
            }
        } else {
            faceInfos = null;
        }
        return faceInfos;
    }

    @Override
    public void setParam(String key, Object value) {
        // The key is also stored in the base map; any key other than rotation and detection_mode
        // reaches only that map. For those two keys, the value must be an Integer.
        super.setParam(key, value);
        a_2.b config = detector.a();
        switch (key) {
            case "rotation":
                config.b = (int) value;
                break;
            case "detection_mode":
                config.d = (int) value;
                break;
            default:
                break;
        }
        detector.a(config);
    }

    @Override
    public void release() {
        detector.b();
    }
}
