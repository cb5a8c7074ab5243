/*
 * An activity with no behaviour of its own; CameraChooseActivity enables it only while starting
 * the chooser.
 */
package com.lantavel.colorcam.defaultcamera;

import android.app.Activity;
import android.os.Bundle;

public class FakeCameraActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
