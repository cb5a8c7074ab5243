/*
 * Draws a tinted cover over an image, shaped as either a radial or a linear gradient with a clear
 * focus area, and lets the user move, pinch and (in linear mode) rotate that area by touch. A
 * Matrix per mode holds the area's placement; touch events feed a GestureDetector whose scroll
 * callbacks edit the active matrix, and onDraw rebuilds the gradient shader from it on every
 * frame. Two ValueAnimators fade the cover in on touch-down and out on release or mode change, and
 * they cancel each other so only one drives the paint alpha. The compute*Params methods turn the
 * current matrix into coordinates normalized to a given crop rectangle for the tilt-shift filter
 * settings.
 */
package com.lantavel.colorcam.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;

import com.tormerio.commons.utils.Logger;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.album.media.DisplayUtils;
import com.lantavel.colorcam.tiltshift.FocusTiltShiftGroup;
import com.lantavel.colorcam.tiltshift.TiltShiftGroup;
import com.lantavel.colorcam.utils.TouchGestureUtils;

public class BlurCoverView extends AppCompatImageView {
    /**
     * cycleMode steps through 0, 1, 2 and back to 0; onDraw paints nothing for any value other
     * than 1 or 2.
     */
    private int mode = 0; // 0 none, 1 radial, 2 linear

    private BlurEffectListener blurListener;
    private ValueAnimator showAnimator;
    private ValueAnimator dismissAnimator;
    /**
     * Its alpha is driven only by the two animators, and its shader is replaced in onDraw each
     * frame, so it never holds a stale focus shape.
     */
    private Paint coverPaint;
    private int coverColor;

    /**
     * Only setTranslate and uniform postScale/postTranslate are applied to this matrix, so its
     * translation is the circle's center and its X and Y scales stay equal.
     */
    private Matrix radialMatrix;
    /**
     * Maps a vertical segment of length screenHeight/3 from (0,0); the mapped ends become the
     * gradient axis, and its midpoint is the pivot for rotation and scaling.
     */
    private Matrix linearMatrix;


    /**
     * Set only in onSizeChanged, so they are 0 until the first layout; setCurrentMode called
     * earlier would place the focus area at the top-left corner.
     */
    private int centerX;
    private int centerY;

    private GestureDetector.OnGestureListener gestureListener;
    private GestureDetector gestureDetector;

    public BlurCoverView(Context context) {
        this(context, null);
    }

    public BlurCoverView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlurCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        coverColor = ContextCompat.getColor(context, R.color.blur_white_cover);
        dismissAnimator = getDismissCoverAnimation();//渐渐消失
        showAnimator = getShowCoverAnimation();//渐渐显示

        coverPaint = new Paint();
        coverPaint.setAntiAlias(true);
        coverPaint.setAlpha(0);

        setScaleType(ScaleType.MATRIX);
        radialMatrix = new Matrix();
        linearMatrix = new Matrix();

        gestureListener = getBlurGestureListener();
        gestureDetector = new GestureDetector(getContext(), gestureListener, null, true);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2;
        centerY = h / 2;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // multi touch
        switch (event.getActionMasked()) {
            // A second finger resets the baselines, so the first two-finger scroll measures angle,
            // spacing and midpoint changes from this moment rather than from an older gesture.
            case MotionEvent.ACTION_POINTER_DOWN:
                Logger.debug("BlurCoverView", "ACTION_POINTER_DOWN event.count= " + event.getPointerCount());
                lastAngle = TouchGestureUtils.getRotationDegrees(event);
                lastSpacing = TouchGestureUtils.getFingerSpacing(event);
                TouchGestureUtils.setMidpoint(lastMidPoint, event);
                break;

            // Fades the cover out when the last finger lifts or the gesture is cancelled.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dismissCover(event);
                break;
            default:
                break;
        }

        gestureDetector.onTouchEvent(event);
        // Always consuming the event keeps ACTION_MOVE and ACTION_UP coming to this view for the
        // whole gesture.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mode == 0) {
            // No blur, draw nothing.
        } else if (mode == 1) {
            // The rectangle is drawn into an offscreen layer; restoreToCount composites it back
            // onto the image drawn by the superclass.
            int count = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
            coverPaint.setShader(getRadialShader());
            canvas.drawRect(0, 0, getWidth(), getHeight(), coverPaint);
            canvas.restoreToCount(count);
        } else if (mode == 2) {
            int count = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
            coverPaint.setShader(getLinearShader());
            canvas.drawRect(0, 0, getWidth(), getHeight(), coverPaint);
            canvas.restoreToCount(count);
        }
    }

    /**
     * The axis runs from the mapped (0,0) to the mapped (0,L). Its colours are cover at both ends,
     * a faint white step at 30% and 70%, and transparent between them, giving a clear middle band;
     * CLAMP keeps the cover colour beyond both ends. Example: L=600 and translate (0,400) give an
     * axis from y=400 to 1000, clear between 580 and 820.
     */
    private Shader getLinearShader() {
        float[] src;
        src = new float[]{0, 0, 0, getLinearBitmapOriginalHeight()};
        linearMatrix.mapPoints(src);//使用当前的矩阵映射点
        return new LinearGradient(src[0], src[1], src[2], src[3],
                new int[]{coverColor, Color.parseColor("#1affffff"), Color.TRANSPARENT, Color.TRANSPARENT, Color.parseColor("#1affffff"), coverColor},
                new float[]{0, 0.3f, 0.3f, 0.7f, 0.7f, 1},
                Shader.TileMode.CLAMP);

    }

    private Shader getRadialShader() {
        float[] src;

        src = new float[]{0, 0};
        radialMatrix.mapPoints(src);//使用当前的矩阵映射点
        // Example: screenWidth 1080 gives a bitmap width of 540 and a radius of 270 at scale 1;
        // the clear disc then covers the inner 30% (81 px), and the full cover colour is reached
        // at the edge and clamped beyond it.
        float radius = Math.abs((getRadialBitmapWidth() / 2) * getMatrixScaleY(radialMatrix));
        return new RadialGradient(src[0], src[1], radius,
                new int[]{Color.TRANSPARENT, Color.TRANSPARENT, Color.parseColor("#1affffff"), coverColor},
                new float[]{0, 0.3f, 0.3f, 1},
                Shader.TileMode.CLAMP);
    }

    private void dismissCover(MotionEvent ev) {
        // Restarting a running fade-out would jump the alpha back to full, so a repeated release
        // is ignored.
        if (dismissAnimator.isRunning()) return;
        dismissAnimator.start();
    }

    /**
     * Set by setCurrentMode so that the show fade is followed by an automatic fade-out, previewing
     * the new shape; a touch-down clears it so the cover stays up until release.
     */
    private boolean restartPending;

    private boolean startShowCover(MotionEvent ev) {
        // Clearing the flag here stops the running show animation from scheduling a fade-out while
        // the finger is still down.
        if (restartPending) {
            restartPending = false;
        }

        if (!showAnimator.isRunning()) {
            showAnimator.start();
        }
        if (blurListener != null) {
            blurListener.applyBlurGestureStarted();
        }
        // Returning true from onDown makes the GestureDetector go on to report scroll events for
        // this gesture.
        return true;
    }

    public void setCurrentMode(int mode) {
        // setTranslate below replaces the whole matrix, so any earlier scale or rotation is
        // dropped and the area is re-centred in the view.
        this.mode = mode;

        if (this.mode == 1) {
            radialMatrix.setTranslate(centerX, centerY);
        } else if (this.mode == 2) {
            // Moves the segment up by half its length so its midpoint lands on the view centre,
            // using integer division.
            linearMatrix.setTranslate(centerX, centerY - getLinearBitmapOriginalHeight() / 2);
        }

        // Restart Animation
        restartPending = true;
        // Runs regardless of isRunning, unlike the touch path.
        showAnimator.start();
    }

    public int getCurrentMode() {
        return mode;
    }

    public void cycleMode() {
        // Example: from mode 2, (2+1)%3 gives 0, which hides the cover.
        setCurrentMode((mode + 1) % 3);
    }

    public void setApplyBlurEffectListener(BlurEffectListener listener) {
        this.blurListener = listener;
    }

    /**
     * Ramps alpha 0 to 255 over 200 ms. Starting it cancels the fade-out so both never write the
     * alpha together, and its end starts the fade-out only when a mode change set restartPending.
     */
    private ValueAnimator getShowCoverAnimation() {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f)
                .setDuration(200);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float radio = (float) animation.getAnimatedValue();
                coverPaint.setAlpha((int) (255 * radio));
                invalidate();
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                dismissAnimator.cancel();
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (restartPending) {
                    restartPending = false;
                    dismissAnimator.start();
                }
            }
        });
        return valueAnimator;
    }

    /**
     * Ramps alpha from 255 to 0 over 300 ms with acceleration, always from full opacity whatever
     * the current alpha. Its start cancels the show fade and reports the finished gesture.
     */
    private ValueAnimator getDismissCoverAnimation() {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(1f, 0f)
                .setDuration(300);
        valueAnimator.setInterpolator(new AccelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float radio = (float) animation.getAnimatedValue();
                coverPaint.setAlpha((int) (255 * radio));
                invalidate();
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                showAnimator.cancel();
                super.onAnimationStart(animation);
                if (blurListener != null)
                    blurListener.applyBlurGestureFinished();
            }
        });
        return valueAnimator;
    }

    /**
     * Started is called on each touch-down; finished is called whenever the fade-out begins,
     * including the automatic one after a mode change.
     */
    public interface BlurEffectListener {
        void applyBlurGestureStarted();

        void applyBlurGestureFinished();
    }

    //适应屏幕的高宽的二分之一
    private int getRadialBitmapWidth() {
        // Based on the screen size from DisplayUtils, not on this view's size.
        return DisplayUtils.screenWidth / 2;
    }

    //适应屏幕的高的三分之一
    private int getLinearBitmapOriginalHeight() {
        return DisplayUtils.screenHeight / 3;
    }

    private GestureDetector.OnGestureListener getBlurGestureListener() {
        return new GestureListener();
    }

    public PointF getLinearCenterPoint() {
        PointF centerPoint = new PointF();
        int oh = getLinearBitmapOriginalHeight();
        float[] src = new float[]{0, 0, 0, oh};
        linearMatrix.mapPoints(src);//使用当前的矩阵映射点
        // Midpoint of the mapped segment, which is the centre of the clear band.
        centerPoint.set((src[0] + src[2]) / 2, (src[1] + src[3]) / 2);
        return centerPoint;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            return startShowCover(event);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Scroll events may arrive without a first event; such a step is skipped and only
            // logged.
            if (e1 != null && e2 != null) {
                return handleScroll(e1, e2, distanceX, distanceY);
            }
            Logger.error("BlurCoverView", "e1 or e2 is null!");
            return false;
        }
    }

    private boolean handleScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The order matters: scale and rotate read the linear centre after this event's
        // translation, so the pivot follows the fingers.
        translate(e1, e2, distanceX, distanceY);
        scale(e1, e2, distanceX, distanceY);
        rotate(e1, e2, distanceX, distanceY);

        invalidate();
        // Returning false does not stop later scroll callbacks, since onDown already claimed the
        // gesture.
        return false;
    }

    /**
     * 平移
     */
    private void translate(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        float x = 0;
        float y = 0;

        // Scroll distances are previous minus current position, hence the negation; with two
        // fingers the midpoint's movement since the last event is used instead.
        if (e2.getPointerCount() < 2) {
            x = -distanceX;
            y = -distanceY;
        } else {
            PointF mPoint = new PointF();
            TouchGestureUtils.setMidpoint(mPoint, e2);
            x = mPoint.x - lastMidPoint.x;
            y = mPoint.y - lastMidPoint.y;
            lastMidPoint = mPoint;
        }

        // A move that would put the centre outside the view is dropped on both axes. Example:
        // centre x=10 and a 15 px drag left give newX=-5, so nothing moves.
        if (mode == 1) {
            float newX = getTranslateX(radialMatrix) + x;
            if (newX < 0 || newX > getWidth()) return;
            float newY = getTranslateY(radialMatrix) + y;
            if (newY < 0 || newY > getHeight()) return;

            radialMatrix.postTranslate(x, y);
        } else if (mode == 2) {
            PointF centeroid = getLinearCenterPoint();

            float newX = centeroid.x + x;

            if (newX < 0 || newX > getWidth()) return;
            float newY = centeroid.y + y;
            if (newY < 0 || newY > getHeight()) return;

            linearMatrix.postTranslate(x, y);
        }
    }

    /**
     * 旋转角度
     * 在线性模式才有
     * */
    private void rotate(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Only the linear band rotates, by the change in finger angle since the last event,
        // pivoting on its centre.
        if (e2.getPointerCount() >= 2) {
            if (mode == 2) {
                float angle = TouchGestureUtils.getRotationDegrees(e2);
                float shiftAngle = angle - lastAngle;

                PointF centeroid = getLinearCenterPoint();
                linearMatrix.postRotate(shiftAngle, centeroid.x, centeroid.y);

                lastAngle = angle;
            }
        }
    }

    /**
     * 缩放
     * */
    private void scale(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (e2.getPointerCount() >= 2) {
            float spacing = TouchGestureUtils.getFingerSpacing(e2);

            // Example: fingers moving from 250 to 300 px apart give a step scale of 1.2.
            float scale = spacing / lastSpacing;
            // The baseline updates even when the step is blocked below, so blocked steps do not
            // build up into a later jump.
            lastSpacing = spacing;

            if (mode == 1) {
                float scaleShift = getMatrixScaleY(radialMatrix);
                float targetAaleShift = scale * scaleShift;
                if (targetAaleShift > getMaxScale() || targetAaleShift < getMinScale()) {
                    Logger.info("BlurCoverView", "postScale radial block");
                    return;
                }

                // Pivoting on the translation keeps the circle's centre fixed, which keeps
                // translation equal to the centre.
                radialMatrix.postScale(scale, scale, getTranslateX(radialMatrix), getTranslateY(radialMatrix));
            } else if (mode == 2) {
                // After rotation the X scale is split between scaleX and skewY; their hypotenuse
                // recovers the uniform scale. Example: scale 2 rotated 90 degrees has scaleX 0 and
                // skewY 2, giving 2.
                float xScale = (float) Math.hypot(getMatrixScaleX(linearMatrix), getMatrixValue(linearMatrix, Matrix.MSKEW_Y));
                float yScale = getMatrixScaleY(linearMatrix);
                float targetScale = xScale * scale;
                Logger.debug("BlurCoverView", "postScale linear scale = " + scale + " xScale = " + xScale + " yScale = " + yScale + " targetScale= " + targetScale);
                if (targetScale > getMaxScale() || targetScale < getMinScale()) {
                    Logger.info("BlurCoverView", "postScale linear block");
                    return;
                }

                PointF centeroid = getLinearCenterPoint();
                linearMatrix.postScale(scale, scale, centeroid.x, centeroid.y);
            }
        }

    }

    /**
     * Gesture baselines, set on ACTION_POINTER_DOWN and advanced by each scroll step.
     */
    private float lastSpacing = 0;
    private float lastAngle = 0;
    private PointF lastMidPoint = new PointF();

    public float getRadialRadius() {
        // The bitmap width is halved with integer division before scaling.
        return getRadialBitmapWidth() / 2 * getMatrixScaleX(radialMatrix);
    }

    public PointF getRadialCenterPoint() {
        // Valid as the centre because the radial matrix is only ever scaled about its own
        // translation.
        return new PointF(getTranslateX(radialMatrix), getTranslateY(radialMatrix));
    }

    public float getLinearModeWidth() {
        float[] matrixValues = new float[9];
        linearMatrix.getValues(matrixValues);
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float skewY = matrixValues[Matrix.MSKEW_Y];
        // The uniform scale times the segment length is the length of the gradient axis on screen.
        return (float) Math.sqrt(scaleX * scaleX + skewY * skewY) * getLinearBitmapOriginalHeight();
    }

    public float getLinearModeAngle() {
        float[] matrixValues = new float[9];
        linearMatrix.getValues(matrixValues);
        // The constant is 180/π. For a matrix rotated by θ with positive scale, skewX is -sin θ
        // and scaleX is cos θ, so this returns -θ.
        return (float) (Math.atan2(matrixValues[Matrix.MSKEW_X], matrixValues[Matrix.MSCALE_X]) * 57.29577951308232D);
    }

    private float getTranslateX(Matrix matrix) {
        return getMatrixValue(matrix, Matrix.MTRANS_X);
    }

    private float getTranslateY(Matrix matrix) {
        return getMatrixValue(matrix, Matrix.MTRANS_Y);
    }

    private float getMatrixScaleX(Matrix matrix) {
        return getMatrixValue(matrix, Matrix.MSCALE_X);
    }

    private float getMatrixScaleY(Matrix matrix) {
        return getMatrixValue(matrix, Matrix.MSCALE_Y);
    }

    private float getMatrixValue(Matrix matrix, int index) {
        // Reuses one shared buffer to avoid allocating on every call; read the result before
        // calling again.
        matrix.getValues(matrixValues);
        return matrixValues[index];
    }

    private final float[] matrixValues = new float[9];

    private float getMaxScale() {
        // Both modes reject a pinch step whose resulting scale would fall outside 0.5 to 8.
        return 8f;
    }

    private float getMinScale() {
        return 0.5f;
    }

    /**
     * 线性模式下的，屏幕中心的点，相对于裁剪区域的坐标
     * */
    public FocusTiltShiftGroup.FocusSettings computeLinearParams(RectF bounds) {
        // The band centre is shifted into the crop rectangle's coordinates and divided by its
        // size. The falloff angle rescales the band's tangent by the ratio between crop and view
        // size along the crop's shorter side. Example: a 45 degree angle, a 1000 px wide portrait
        // crop and a 1080 px view give atan(0.926), about 42.8 degrees.
        FocusTiltShiftGroup.FocusSettings ls = new FocusTiltShiftGroup.FocusSettings();
        PointF mapPoint = getLinearCenterPoint();
        float[] mapPoints = new float[]{mapPoint.x, mapPoint.y};

        Matrix mapMatrix = new Matrix();
        mapMatrix.setTranslate(-bounds.left, -bounds.top);
        mapMatrix.mapPoints(mapPoints);

        float falloffAngle;
        if (bounds.width() < bounds.height()) {
            double halfBound = bounds.width() * Math.tan(Math.PI * getLinearModeAngle() / 180) / getWidth();
            falloffAngle = (float) (Math.atan(halfBound) * 57.29577951308232d);
        } else {
            double tan = Math.tan(Math.PI * getLinearModeAngle() / 180);
            double halfBound = bounds.height() / tan;
            falloffAngle = (float) (Math.atan(getHeight() / halfBound) * 57.29577951308232d);
        }
        FocusTiltShiftGroup.Focus focus = new FocusTiltShiftGroup.Focus();
        // The negated falloff angle and the normalized centre coordinates are stored in these
        // fields as named here.
        focus.rangeStart = -falloffAngle;
        focus.rangeEnd = mapPoints[0] / bounds.width();
        focus.falloff = mapPoints[1] / bounds.height();

        ls.center = new PointF(mapPoints[0] / bounds.width(), mapPoints[1] / bounds.height());
        // Example: a band 600 px long in a crop 1200 px high gives 600/4800 = 0.125, used for both
        // blur size and radius.
        ls.blurSize = getLinearModeWidth() / (4 * bounds.height());
        ls.radius = getLinearModeWidth() / (4 * bounds.height());
        ls.focus = focus;

        return ls;
    }

    public TiltShiftGroup.Settings2 computeRadialParams(RectF bounds) {
        TiltShiftGroup.Settings2 rs = new TiltShiftGroup.Settings2();
        PointF radialCenterPoint = getRadialCenterPoint();
        float[] mapPoints = new float[]{radialCenterPoint.x, radialCenterPoint.y};

        Matrix mapMatrix = new Matrix();
        mapMatrix.setTranslate(-bounds.left, -bounds.top);
        mapMatrix.mapPoints(mapPoints);

        // Example: radius 270 in a 1080×1440 crop gives 270·0.8/1080 = 0.2, used for both radius
        // and blur size.
        rs.radius = getRadialRadius() * 0.8f / Math.min(bounds.width(), bounds.height());
        rs.blurSize = getRadialRadius() * 0.8f / Math.min(bounds.width(), bounds.height());
        // Example: a centre at (540,720) in a crop at (0,0) of size 1080×1440 maps to (0.5,0.5).
        rs.center = new PointF(mapPoints[0] / bounds.width(), mapPoints[1] / bounds.height());
        return rs;
    }
}
