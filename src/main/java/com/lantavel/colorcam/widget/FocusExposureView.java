/*
 * Overlays a centered focus marker with a vertical exposure slider beside it, and turns vertical
 * drags into slider steps. The host records the press with setDownPoint, then forwards move and up
 * events to handleTouch. Moves compute a value from the drag distance relative to lastProgress and
 * push it into the bar, whose change listener reports every value to the ProgressListener.
 * initSeekBar must run first, because each bar method does nothing while no bar exists, and
 * setBarPos only takes effect on the next initSeekBar.
 */
package com.lantavel.colorcam.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.lantavel.colorcam.R;
import com.lantavel.colorcam.album.media.DisplayUtils;
import com.lantavel.colorcam.utils.TouchGestureUtils;

public class FocusExposureView extends RelativeLayout {

    private float downY;
    /**
     * Baseline each drag is measured from; initSeekBar resets it to 50 and a release updates it.
     */
    private int lastProgress;
    private boolean barOnLeft = true;
    private ExposureSeekBar seekBar;
    private Context context;
    private ImageView focusView;

    private ProgressListener progressListener;

    public FocusExposureView(Context context) {
        this(context, null);
    }

    public FocusExposureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FocusExposureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        focusView = new ImageView(context);
        focusView.setImageResource(R.drawable.camera_focus);
        focusView.setId(View.generateViewId());
        int focusRegionSize = getResources().getDimensionPixelSize(R.dimen.camera_focus_size);
        LayoutParams lp = new LayoutParams(focusRegionSize, focusRegionSize);
        // RelativeLayout.TRUE switches on this subject-less rule.
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        focusView.setLayoutParams(lp);
        addView(focusView);
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setBarPos(boolean left) {
        barOnLeft = left;
    }

    /**
     * Returns -1 when no bar is attached, which callers can tell apart from a real 0..100 value.
     */
    public int getProgress() {
        return seekBar == null ? -1 : seekBar.getProgress();
    }

    public void initSeekBar() {
        // Each call starts over: the baseline returns to the midpoint and any previous bar is
        // discarded first, so calling it twice still leaves one bar.
        lastProgress = 50;
        removeSeekBar();

        seekBar = new ExposureSeekBar(context);
        seekBar.setMax(100);
        final Bitmap thumbBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.seekbar_expo_thumb)).getBitmap();
        final int btSideSize = DisplayUtils.dpToPx(23.0F);
        final Drawable thumb = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(thumbBitmap, btSideSize, btSideSize, true));
        seekBar.setThumb(thumb);
        seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_expo_progress));
        applyProgressTint();
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int margin = DisplayUtils.dpToPx(8.0F);
        lp.setMargins(margin, 0, margin, 0);
        // The bar is placed against one side of the focus marker, which is why the marker got a
        // generated id; barOnLeft is read only here.
        if (barOnLeft) {
            lp.addRule(RelativeLayout.LEFT_OF, focusView.getId());
        } else {
            lp.addRule(RelativeLayout.RIGHT_OF, focusView.getId());
        }
        seekBar.setLayoutParams(lp);
        seekBar.setEnabled(false); // disable touch
        // This runs before the change listener is attached, so the initial 50 is not reported to
        // the ProgressListener.
        setProgress(50);
        addView(seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (progressListener != null) {
                    progressListener.onProgress(i);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    public void removeSeekBar() {
        if (seekBar != null) {
            seekBar.setVisibility(View.INVISIBLE);
            removeView(seekBar);
            seekBar = null;
        }
    }

    public void clearProgressTint() {
        if (seekBar != null) {
            seekBar.getProgressDrawable().clearColorFilter();
        }
    }

    public void applyProgressTint() {
        if (seekBar != null) {
            seekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.transparent), PorterDuff.Mode.SRC_IN);
        }
    }

    public void setProgress(int progress) {
        if (seekBar != null) {
            seekBar.setProgress(progress);
        }
    }

    public void setDownPoint(MotionEvent event) {
        downY = event.getY();
    }

    public void handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // downY must have been recorded by setDownPoint for this gesture; otherwise the
                // offset is measured from an earlier press.
                float offset = TouchGestureUtils.getVerticalOffset(downY, event);
                int progress = computeProgress(offset);
                // The tint is removed while dragging and restored on release.
                clearProgressTint();
                setProgress(progress);
                break;
            case MotionEvent.ACTION_UP:
                // A drag that ends at 0 does not become the new baseline, so the next drag starts
                // from the previous value rather than from 0.
                if (getProgress() > 0) {
                    lastProgress = getProgress();
                }
                applyProgressTint();
                break;
        }
    }

    private int computeProgress(float offset) {
        // Every 20 px of offset is one step, opposite in sign to the offset, and integer division
        // truncates toward zero. With lastProgress 50, an offset of -100 gives 55, 300 gives 35
        // and -39 gives 51. The result is then clamped to 0..100.
        int result = lastProgress + (0 - (int) offset) / 20;
        if (result > 100) {
            result = 100;
        }
        if (result < 0) {
            result = 0;
        }
        return result;
    }

    public interface ProgressListener {
        void onProgress(int progress);
    }
}
