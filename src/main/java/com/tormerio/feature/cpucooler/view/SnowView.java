/*
 * Draws a snowflake icon in one colour: a ring with six spokes, each ending in a dot and carrying
 * a pair of diagonal twigs. onSizeChanged sizes the stroke and fixes each spoke's start and twig
 * point. updateGrowth turns an animation fraction into the ring radius, the rotation and the
 * current spoke and twig end points, and onDraw only draws those stored points. With needGrow
 * false the finished flake is computed once at layout; with it true, animateGrow makes the view
 * visible and feeds fractions so the spokes grow one after another while the whole icon turns,
 * then runs the given Runnable.
 */
package com.tormerio.feature.cpucooler.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.tormerio.keyboardutils.R;

/**
 * 雪花type view，包含六个按角度分布的枝条分支，每个分支有两条斜线。
 */
public class SnowView extends View {

    // 各个分支生长动画的起始时间点按照顺序的数组，每段时长一致。
    // 各自对应的结束时间由startFraction + 0.08f确定
    private static final float[] startFractions = {0.03f, 0.11f, 0.19f, 0.27f, 0.35f, 0.42f};
    /**
     * Spoke i grows between startFractions[i] and endFractions[i]; its twigs finish half a window
     * later, so the last spoke is complete at fraction 0.54 and only the rotation continues after
     * that.
     */
    private static final float[] endFractions = {0.11f, 0.19f, 0.27f, 0.35f, 0.43f, 0.5f};
    //icon主颜色
    private int color;

    private Paint circlePaint;//中心大圈的画笔
    private Paint trunkPaint;//每个分支主干画笔
    private Paint branchPaint;//每个分支末端的斜线画笔
    private Paint dotPaint;//分叉点的画笔

    private float viewWidth;//View的宽度
    private float viewHeight;//View的高度
    private float circleRadius;//中心大圈的半径

    /**
     * Read in onSizeChanged and updateGrowth: when false the fully grown flake is computed at
     * layout, when true every length stays zero until animateGrow runs.
     */
    private boolean needGrow = false;//是否需要显示从小圆到雪花的生长动画

    private float[] baseX = new float[6];//6个分支的起始点坐标
    private float[] baseY = new float[6];
    private float[] midX = new float[6];//6个分支的斜线起点坐标
    private float[] midY = new float[6];
    private float[] trunkLength = new float[6]; //6个分支目前需要画的长度
    private float[] branchLength = new float[6];//6个分支目前需要画的斜线长度

    //六个分支的主干当前帧坐标点的位置，依次是分支1到分支6的主干
    private float[] trunkEndX = new float[6];
    private float[] trunkEndY = new float[6];

    private float[] branchEnd1X = new float[6];
    private float[] branchEnd1Y = new float[6];
    private float[] branchEnd2X = new float[6];
    private float[] branchEnd2Y = new float[6];

    private float rotationAngle;//整体的旋转角度

    //线的粗细
    private float strokeWidth;

    public SnowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        color = getResources().getColor(R.color.cpu_cooler_primary_blue);
        // initPaints runs while strokeWidth is still 0; onSizeChanged sets the real width later.
        initPaints();
    }

    public void setNeedGrow(boolean needGrow) {
        this.needGrow = needGrow;
    }

    public void animateGrow(long duration, Runnable runnable) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                //最初的0.03的动画时间中，该view的初始大圆alpha也同时从0-1变化显示。
                float fraction = animator.getAnimatedFraction();
                // Ring alpha reaches full at fraction 0.03, e.g. 0.015 gives alpha 127.
                float alphaFraction = (fraction > 0.03f ? 1f : fraction / 0.03f);
                updateGrowth(fraction);
                circlePaint.setAlpha((int)(255 * alphaFraction));
                invalidate();
            }
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The view is made visible when the animation starts.
                setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (null != runnable) {
                    runnable.run();
                }
            }
        });

        // The points come from computeBranchBase, so this relies on onSizeChanged having run;
        // before layout every size is 0 and all points collapse to the origin.
        valueAnimator.setDuration(duration).start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();

        // Stroke is 8% of the width, e.g. 8 pixels for a 100-pixel view, and the dot radius is
        // half of it.
        strokeWidth = viewWidth * 0.08f;
        circlePaint.setStrokeWidth(strokeWidth);
        trunkPaint.setStrokeWidth(strokeWidth);
        branchPaint.setStrokeWidth(strokeWidth);

        computeBranchBase();

        // Without growth the final shape is computed once here; with growth it is left to
        // animateGrow.
        if (!needGrow) {
            updateGrowth(0f);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 首先根据中心点坐标做出旋转
        canvas.rotate(rotationAngle, viewWidth / 2, viewHeight / 2);

        // 中心大圈绘制
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, circleRadius, circlePaint);

        // Zero lengths are skipped, which hides spokes and twigs that have not started growing.
        for (int i = 0; i < 6; i++) {
            //各分支主干始终在每次onDraw中按需重绘
            if (trunkLength[i] > 0) {
                canvas.drawLine(baseX[i], baseY[i], trunkEndX[i], trunkEndY[i], trunkPaint);
                // Each dot is as wide as the stroke, giving the line end a round tip.
                canvas.drawCircle(trunkEndX[i], trunkEndY[i], strokeWidth / 2, dotPaint);
            }

            if (branchLength[i] > 0) {
                //各分支斜线向左方向anim动画绘制
                canvas.drawLine(midX[i], midY[i], branchEnd1X[i], branchEnd1Y[i], branchPaint);
                canvas.drawCircle(branchEnd1X[i], branchEnd1Y[i], strokeWidth / 2, dotPaint);
                //各分支斜线向右方向anim动画绘制
                canvas.drawLine(midX[i], midY[i], branchEnd2X[i], branchEnd2Y[i], branchPaint);
                canvas.drawCircle(branchEnd2X[i], branchEnd2Y[i], strokeWidth / 2, dotPaint);
            }
        }
    }

    private void initPaints() {
        circlePaint = new Paint();
        circlePaint.setColor(color);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(strokeWidth);
        circlePaint.setAntiAlias(true);

        trunkPaint = new Paint();
        trunkPaint.setColor(color);
        trunkPaint.setStyle(Paint.Style.STROKE);
        trunkPaint.setStrokeWidth(strokeWidth);
        trunkPaint.setAntiAlias(true);

        branchPaint = new Paint();
        branchPaint.setColor(color);
        branchPaint.setStyle(Paint.Style.STROKE);
        branchPaint.setStrokeWidth(strokeWidth);
        branchPaint.setAntiAlias(true);

        dotPaint = new Paint();
        dotPaint.setColor(color);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setAntiAlias(true);
    }

    // 初始化计算6个分支的起点坐标以及斜线起点坐标
    private void computeBranchBase() {
        for (int i = 0; i < 6; i++) {
            // Spoke 0 points straight up, and each next one is 60 degrees further
            // counter-clockwise on screen.
            double angle = -Math.PI / 2 - i * Math.PI / 3;
            // 0.16 of the smaller side equals the full ring radius set in updateGrowth, so spokes
            // start on the ring.
            float baseDistance = Math.min(viewWidth, viewHeight) * 0.16f;
            baseX[i] = viewWidth / 2 + baseDistance * (float)Math.cos(angle);
            baseY[i] = viewHeight / 2 + baseDistance * (float)Math.sin(angle);

            float branchDistance = Math.min(viewWidth, viewHeight) * 0.27f;
            // Twigs start halfway along a full spoke, 0.27 × 0.5 = 0.135 of the smaller side from
            // its base.
            midX[i] = baseX[i] + branchDistance * 0.5f * (float)Math.cos(angle);
            midY[i] = baseY[i] + branchDistance * 0.5f * (float)Math.sin(angle);
        }
    }

    //生长动画当前帧中的View中各个componet的状态
    private void updateGrowth(float fraction) {

        //主干的最长长度
        float trunkMax = Math.min(viewWidth, viewHeight) * 0.27f;
        //斜线的最长长度
        float branchMax = Math.min(viewWidth, viewHeight) * 0.14f;

        //计算中心大圈的半径
        float maxCircleRadius = Math.min(viewWidth, viewHeight) * 0.16f;
        float startRadius = maxCircleRadius * 0.7f;
        // The ring grows from 70% to 100% of its radius during the first 0.03 of the animation.
        if (needGrow && fraction < 0.03f) {
            circleRadius = startRadius + (maxCircleRadius - startRadius) * fraction / 0.03f;
        } else {
            circleRadius = maxCircleRadius;
        }

        // The whole flake turns up to 138 degrees at fraction 1; there is no rotation without
        // growth.
        rotationAngle = (needGrow ? 138f * fraction : 0f);

        for (int i = 0; i < 6; i++) {
            float actionFraction = endFractions[i] - startFractions[i];//这个分支的动画持续时长
            float currentFraction = fraction - startFractions[i];//这个分支的动画累计时长
            float halfFraction = actionFraction * 0.5f;//用于分支斜线动画的一半时间

            // Example for spoke 0 (window 0.03 to 0.11, half 0.04): fraction 0.09 gives
            // currentFraction 0.06, a spoke at 75% and twigs at 25%; fraction 0.13 gives twigs at
            // 75%; from 0.15 both are full.
            if (needGrow && fraction < startFractions[i]) {
                // 第一阶段绘制的是还没到当前分支开始动画的时间，这里对应6个分支顺序绘制效果
                trunkLength[i] = 0f;
                branchLength[i] = 0f;
            } else if (needGrow && fraction < endFractions[i]) {
                // 第二阶段中主干从0到最长增长，斜线在后半段开始增长
                trunkLength[i] = trunkMax * currentFraction / actionFraction;

                branchLength[i] = currentFraction > halfFraction ?
                        branchMax * (currentFraction - halfFraction) / actionFraction : 0f;
            } else if (needGrow && fraction < endFractions[i] + halfFraction) {
                // 第三阶段中主干最长不变，斜线继续增长到最大值
                trunkLength[i] = trunkMax;
                // Twig length reaches branchMax exactly when fraction hits endFractions[i] +
                // halfFraction, so there is no jump into the final phase.
                branchLength[i] = branchMax * (currentFraction - halfFraction) / actionFraction;
            } else {
                //第四阶段中主干和斜线均为最长不变
                trunkLength[i] = trunkMax;
                branchLength[i] = branchMax;
            }

            // 计算每支主干的当前帧终点坐标值
            double angle = -Math.PI / 2 - i * Math.PI / 3;
            trunkEndX[i] = baseX[i] + trunkLength[i] * (float)Math.cos(angle);
            trunkEndY[i] = baseY[i] + trunkLength[i] * (float)Math.sin(angle);

            // 计算每支主干斜线的左侧当前帧终点坐标值
            double leftAngle = angle + Math.PI / 4;
            // Twigs leave the spoke's midpoint at 45 degrees on either side of its direction.
            branchEnd1X[i] = midX[i] + branchLength[i] * (float)Math.cos(leftAngle);
            branchEnd1Y[i] = midY[i] + branchLength[i] * (float)Math.sin(leftAngle);

            // 计算每支主干斜线的右侧当前帧终点坐标值
            double rightAngle = angle - Math.PI / 4;
            branchEnd2X[i] = midX[i] + branchLength[i] * (float) Math.cos(rightAngle);
            branchEnd2Y[i] = midY[i] + branchLength[i] * (float) Math.sin(rightAngle);
        }
    }
}
