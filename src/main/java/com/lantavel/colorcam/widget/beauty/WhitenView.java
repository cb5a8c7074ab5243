/*
 * Drives whitening through the shared ColorSDK instance. When an input image arrives, it registers
 * a listener that shows the SDK's result image, then hands the SDK a copy of the displayed image
 * on a new thread and runs processing. Dismissal releases the SDK while holding the same lock, so
 * release waits for a running process to finish.
 */
package com.lantavel.colorcam.widget.beauty;

import android.content.Context;
import android.graphics.Bitmap;

import com.lantavel.colorcam.utils.ColorSDK;

public class WhitenView extends BeautyIntensityView {

    private Object lock;

    private ColorSDK.ColorSdkListener colorSdkListener = new ColorSDK.ColorSdkListener() {

        @Override
        public void onComplete() {
            Bitmap result = ColorSDK.getInstance().getResultImage();
            setDisplayImage(result);
        }
    };

    {
        lock = new Object();
    }

    public WhitenView(Context context) {
        super (context);
    }

    @Override
    protected void onInputImage(Bitmap bitmap) {
        super.onInputImage(bitmap);

        ColorSDK.getInstance().setListener(colorSdkListener);

        new Thread () {

            @Override
            public void run() {
                synchronized (lock) {
                    ColorSDK.getInstance().setSourceImage(getDisplayImage().copy(getDisplayImage().getConfig(), false), false);
                    ColorSDK.getInstance().process();
                    lock.notifyAll();
                }
            }

        }.start();
    }

    @Override
    public void handleThingsBeforeDismiss(Bitmap image) {
        super.handleThingsBeforeDismiss(image);
        synchronized (lock) {
            ColorSDK.getInstance().release();
        }
    }

    @Override
    protected void onSeekBarHandUp(float value) {
        // Linear mapping from the seek bar value: 0 gives 1, 0.2 gives 2, and 1 gives 6.
        ColorSDK.getInstance().setWhitenLevel(1 + 5f * value);
    }

}
