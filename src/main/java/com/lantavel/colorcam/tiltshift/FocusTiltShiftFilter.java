package com.lantavel.colorcam.tiltshift;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.ImageTexture;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;

/**
 * Linear tilt-shift: keeps a band around a line sharp and mixes toward the blurred texture with
 * distance from the line. As in TiltShiftFilter, the chain input (inputImageTexture) is the
 * blurred image and the second texture is the sharp original. Distances are measured in units of
 * the image height, with x scaled by the width-to-height ratio.
 */
public class FocusTiltShiftFilter extends GPUImageTwoInputFilter {

    private static final String FOCUS_FRAGMENT_SHADER = " varying highp vec2 textureCoordinate;\n" +
            " varying highp vec2 textureCoordinate2;\n" +
            " \n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputImageTexture2;\n" +
            " \n" +
            " uniform highp vec2 focusPoint;\n" +
            " uniform highp float focusAngle;\n" +
            " uniform highp float focusRadius;\n" +
            " uniform highp float focusBlurSize;\n" +
            " uniform highp float imageRate;\n" +
            "\n" +
            " void main()\n" +
            " {\n" +
            "     lowp vec4 blurredImageColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "     lowp vec4 sharpImageColor = texture2D(inputImageTexture2, textureCoordinate2);\n" +
            "     highp vec2 offset = vec2((textureCoordinate2.x - focusPoint.x) * imageRate, textureCoordinate2.y - focusPoint.y);\n" +
            "     highp vec2 direction = vec2(cos(focusAngle), -sin(focusAngle));\n" +
            "     highp float distanceFromLine = abs(offset.x * direction.y - offset.y * direction.x);\n" +
            "     lowp float blurIntensity = smoothstep(focusRadius - focusBlurSize, focusRadius, distanceFromLine);\n" +
            "     gl_FragColor = mix(sharpImageColor, blurredImageColor, blurIntensity);\n" +
            " }\n";

    private int pointLocation;
    private int angleLocation;
    private int radiusLocation;
    private int blurSizeLocation;
    private int imageRateLocation;

    private float[] point = {0.5f, 0.5f};
    private float angle;
    private float radius = 0.1f;
    private float blurSize = 0.1f;

    public FocusTiltShiftFilter() {
        super(FOCUS_FRAGMENT_SHADER);
    }

    @Override
    protected void onInit() {
        super.onInit();
        pointLocation = GLES20.glGetUniformLocation(getProgram(), "focusPoint");
        angleLocation = GLES20.glGetUniformLocation(getProgram(), "focusAngle");
        radiusLocation = GLES20.glGetUniformLocation(getProgram(), "focusRadius");
        blurSizeLocation = GLES20.glGetUniformLocation(getProgram(), "focusBlurSize");
        imageRateLocation = GLES20.glGetUniformLocation(getProgram(), "imageRate");
        setFloatVec2(pointLocation, point);
        setFloat(angleLocation, angle);
        setFloat(radiusLocation, radius);
        setFloat(blurSizeLocation, blurSize);
    }

    @Override
    protected void onPreDraw(ImageTexture.TextureInfo textureInfo) {
        super.onPreDraw(textureInfo);
        GLES20.glUniform1f(imageRateLocation, (float) textureInfo.getWidth() / textureInfo.getHeight());
    }

    /**
     * The focus line: its angle in degrees (counter-clockwise on screen) and the point it passes
     * through, as fractions of the image.
     */
    void setFocus(float angleDegrees, float x, float y) {
        angle = (float) Math.toRadians(angleDegrees);
        setFloat(angleLocation, angle);
        setCenter(x, y);
    }

    void setCenter(float x, float y) {
        point = new float[]{x, y};
        setFloatVec2(pointLocation, point);
    }

    /**
     * Width of the fade from sharp to blurred, in image heights.
     */
    void setBlurSize(float size) {
        blurSize = size;
        setFloat(blurSizeLocation, size);
    }

    /**
     * Distance from the line at which the blur is complete, in image heights.
     */
    void setRadius(float radius) {
        this.radius = radius;
        setFloat(radiusLocation, radius);
    }
}
