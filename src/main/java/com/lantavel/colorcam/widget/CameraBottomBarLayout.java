/*
 * Runs the camera bottom bar: it turns a horizontal swipe into a request to switch the shutter
 * between modes 1 and 2, and restyles the effect buttons, the shutter and the video buttons as the
 * shutter moves. A touch-down is recorded in onInterceptTouchEvent and move events update the
 * swipe state. Once the swipe state is set, intercepting steals the gesture, so the up event
 * reaches onTouchEvent, which notifies the listener. onFinishInflate must run before any touch,
 * new-mark or position call, because it looks up every child view these use. The two static fields
 * are shared by all instances.
 */
package com.lantavel.colorcam.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.utils.Logger;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.album.media.DisplayUtils;
import com.lantavel.colorcam.utils.CameraNewMarkUtil;
import com.kc.analytics.AnalyticsTracker;

public class CameraBottomBarLayout extends RelativeLayout {

    interface CameraModeChangedListener {
        void onModeChanged(int cameraMode);
    }

    /**
     * Computed once when the class loads, as 10dp in pixels, so every instance uses the same
     * threshold.
     */
    private static final int touchSlop;

    static {
        DisplayUtils.init(com.tormerio.app.framework.AppContext.getContext());
        touchSlop = DisplayUtils.dpToPx(10.0F);
    }

    private CameraImageButton beautyButton;
    private CameraImageButton stickerButton;
    private CameraImageButton filterButton;
    private CameraImageButton videoShutterButton;
    private CameraImageButton videoPauseButton;


    private ShutterButton shutterButton;

    private CameraModeChangedListener modeChangedListener;

    private boolean isSwiping;
    private int touchDownX;
    private boolean isTouchInUpperThird;

    private View effectsFunctionBar;

    public CameraBottomBarLayout(Context context) {
        this(context, null);
    }

    public CameraBottomBarLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraBottomBarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        computeShutterBottomMargin();
    }

    /**
     * Works in half-sizes, so the result is the distance between the original shutter centre line
     * and the top of the shrunk shutter. For example, size 80px gives 40; 40 plus a bottom margin
     * of 30 gives 70; shrunk 28 plus a shrank margin of 20 gives 48; the result is 22. Because the
     * field is static, the most recently built instance sets it.
     */
    private void computeShutterBottomMargin() {
        // 从原尺寸应该下移的距离 = 实际距离 - 缩小后实际下移的距离
        int originalSize = getResources().getDimensionPixelSize(R.dimen.shutter_button_size) / 2;// 原尺寸的一半
        int originalMarginBottom = getResources().getDimensionPixelSize(R.dimen.shutter_button_margin_bottom);// 实际下边距
        int originalShouldBeMovedBottom = originalMarginBottom + originalSize;// 原尺寸应该下沉的距离

        int shrankSize = (int) (originalSize * 0.7F);// 缩小后的尺寸
        int shrankMarginBottom = getResources().getDimensionPixelSize(R.dimen.shutter_button_shrank_margin_bottom);// 缩小后实际下边距
        int shrankOccupyHeight = shrankSize + shrankMarginBottom;

        shutterBottomMargin = originalShouldBeMovedBottom - shrankOccupyHeight;
    }

    /**
     * shutterBottomMargin is written by the constructor and shutterButtonBottomBorderMarginTop by
     * the runnable posted in onFinishInflate. The second one stays 0 until that runnable runs.
     */
    public static int shutterBottomMargin;
    public static int shutterButtonBottomBorderMarginTop;

    public void setOnCameraModeChangedListener(CameraModeChangedListener modeChangedListener) {
        this.modeChangedListener = modeChangedListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Logger.logWithTag("onInterceptTouchEvent", "onInterceptTouchEvent");
        // Masking drops the pointer index bits, so multi-touch actions still match these cases.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                Logger.logWithTag("onInterceptTouchEvent", "down");
                recordTouchDown(ev);
                // Not intercepting the down lets the child buttons receive it, so taps on them
                // still work.
                return false;
            case MotionEvent.ACTION_UP:
                Logger.logWithTag("onInterceptTouchEvent", "up");
                break;
            case MotionEvent.ACTION_MOVE:
                Logger.logWithTag("onInterceptTouchEvent", "move");
                updateSwipeState(ev);
                // Becomes true only after updateSwipeState has set isSwiping. The child then gets
                // a cancel, and the rest of the gesture goes to onTouchEvent.
                return isSwiping;
            case MotionEvent.ACTION_CANCEL:
                Logger.logWithTag("onInterceptTouchEvent", "cancel");
                break;
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_UP:
            notifyModeSwitch();
            break;
        case MotionEvent.ACTION_MOVE:
            updateSwipeState(event);
            break;
        }

        return super.onTouchEvent(event);
    }

    private void recordTouchDown(MotionEvent e) {
        touchDownX = (int) e.getX();
        isSwiping = false;
        // A touch that starts in the top third of the measured height can never switch modes. With
        // a height of 300, that means any down with y below 100.
        isTouchInUpperThird = (int) e.getY() < getMeasuredHeight() / 3;
    }

    private void notifyModeSwitch() {
        if (!isTouchInUpperThird && isSwiping) {
            Logger.log("Switching triggered");
            // switch between shutter button modes 1 and 2
            int cameraMode = shutterButton.getShutterButtonMode() == 1 ? 2 : 1;
            if (modeChangedListener != null) {
                modeChangedListener.onModeChanged(cameraMode);
            }
        }
    }

    private void updateSwipeState(MotionEvent e) {
        if (!isSwiping) {
            int currentX = (int) e.getX();
            int deltaX = currentX - touchDownX;
            // Only a swipe toward the other mode counts: mode 1 needs a rightward swipe and mode 2
            // a leftward one. With touchDownX 100 and a 30px slop, x=135 gives a delta of 35,
            // which sets swiping in mode 1 but is ignored in mode 2. Once set, swiping stays true
            // until the next down.
            if (Math.abs(deltaX) >= touchSlop) {
                int currentMode = shutterButton.getShutterButtonMode();
                if (currentMode == 2 && deltaX > 0) {
                    return;
                }
                if (currentMode == 1 && deltaX < 0) {
                    return;
                }
                isSwiping = true;
            }
        }
    }

    /**
     * A true argument logs the "showed" event on every call. A false argument logs "clicked" only
     * if a mark was visible. The null check covers calls made before onFinishInflate.
     */
    public void setStickerNewMarkShown(boolean isShown) {
        if (stickerButton != null) {
            if (isShown) {
                stickerButton.setShowNewMark(true);
                AnalyticsTracker.logEvent("camera_sticker_icon_new_showed");
            } else {
                if (stickerButton.isNewMarkShown()) {
                    AnalyticsTracker.logEvent("camera_sticker_icon_new_clicked");
                }
                stickerButton.setShowNewMark(false);
            }
        }
    }

    public void setFilterNewMarkShown(boolean isShown) {
        if (filterButton != null) {
            if (isShown) {
                filterButton.setShowNewMark(true);
                AnalyticsTracker.logEvent("camera_filter_icon_new_showed");
            } else {
                if (filterButton.isNewMarkShown()) {
                    AnalyticsTracker.logEvent("camera_filter_icon_new_clicked");
                }
                filterButton.setShowNewMark(false);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        shutterButton = (ShutterButton) findViewById(R.id.shutter_button);
        effectsFunctionBar = findViewById(R.id.effects_function_bar);
        beautyButton = (CameraImageButton) findViewById(R.id.beauty_button);
        stickerButton = (CameraImageButton) findViewById(R.id.sticker_button);
        filterButton = (CameraImageButton) findViewById(R.id.filter_button);
        videoShutterButton = (CameraImageButton) findViewById(R.id.video_shutter_button);
        videoPauseButton = (CameraImageButton) findViewById(R.id.video_pause_button);

        // These values are in dp, because CameraImageButton.onDraw multiplies them by the screen
        // density.
        stickerButton.setNewMarkRightMargin(3);
        stickerButton.setNewMarkTopMargin(10);

        filterButton.setNewMarkRightMargin(10);
        filterButton.setNewMarkTopMargin(10);


        // Posted so that the shutter's screen Y is read after layout, when its position is real.
        post(() -> shutterButtonBottomBorderMarginTop = DisplayUtils
            .getViewScreenY(shutterButton));

        // Only the filter mark is restored from CameraNewMarkUtil here. The sticker mark is left
        // for callers.
        setFilterNewMarkShown(CameraNewMarkUtil.hasNewMark("filter"));
    }

    /**
     * shutterTopY is compared with the effects bar's screen span. Below the bar's bottom, the
     * effect buttons show their on images. Above the bar's top, they show their off images. When
     * the shutter overlaps the bar, the bar's bottom margin grows by the overlap plus 1dp; for
     * example, with the bar at 500–600 and shutterTopY at 580, the margin grows by 20px plus 1dp.
     */
    public void onShutterPositionChanged(int shutterTopY) {
        Resources resources = AppContext.getContext().getResources();
        int[] location = new int[2];
        effectsFunctionBar.getLocationOnScreen(location);
        int top = DisplayUtils.getViewScreenY(effectsFunctionBar);
        int bottom = DisplayUtils.getViewScreenY(effectsFunctionBar) + effectsFunctionBar.getHeight();

        if (shutterTopY > bottom) {
            setEffectButtonsHidden(false);
        }else if (shutterTopY < top) {
            setEffectButtonsHidden(true);
        }else {

            LayoutParams lp = (LayoutParams) effectsFunctionBar.getLayoutParams();
            // The overlap is added to the current margin, so repeated calls inside the band keep
            // adding to it.
            lp.bottomMargin += bottom - shutterTopY + DisplayUtils.dpToPx(1.0F);
            effectsFunctionBar.setLayoutParams(lp);
            setEffectButtonsHidden(false);
        }

        Logger.log("SHUTTER_BUTTON_BOTTOM_BORDER_MARGIN_TOP = " + shutterButtonBottomBorderMarginTop);
        // The threshold is the shutter's recorded screen Y plus its height; for example, 1000 +
        // 150 = 1150. At or below it, the primary colour and on images are used. Above it, the
        // opposite colour and off images are used.
        if (shutterTopY >= shutterButtonBottomBorderMarginTop + shutterButton.getHeight()) {
            shutterButton.setCircleColor(resources.getColor(R.color.colorPrimary), true);
            videoShutterButton.showOnImage();
            videoPauseButton.showOnImage();
        }else {
            shutterButton.setCircleColor(resources.getColor(R.color.colorPrimaryOpposite), false);
            videoShutterButton.showOffImage();
            videoPauseButton.showOffImage();
        }
    }

    public void setEffectButtonsHidden(boolean isHidden) {
        if (isHidden) {
            beautyButton.showOffImage();
            stickerButton.showOffImage();
            filterButton.showOffImage();
        }else {
            beautyButton.showOnImage();
            stickerButton.showOnImage();
            filterButton.showOnImage();
        }
    }

    /**
     * Uses the full shutter size, unlike computeShutterBottomMargin. A size of 80 gives 56, plus a
     * shrank margin of 20 and a top margin of 10, for a total of 86.
     */
    public int getShrankShutterButtonOccupyHeight() {
        int shutterButtonSize = getResources().getDimensionPixelSize(R.dimen.shutter_button_size);
        int small = (int) (shutterButtonSize * 0.7F);
        int margin = getResources().getDimensionPixelSize(R.dimen.shutter_button_shrank_margin_bottom);
        int paddingTop = getResources().getDimensionPixelSize(R.dimen.shutter_button_margin_top);
        return margin + small + paddingTop;
    }

}
