package com.lantavel.colorcam.engine.filter.beauty;

import android.content.Context;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.ImageTexture;
import jp.co.cyberagent.android.gpuimage.filter.OpenGlFilter;

/**
 * Basic beauty: skin smoothing with a light brightening, by level 0 (off) to 5 (strongest). The
 * smoothing is an edge-preserving average of 12 samples on two rings around the pixel; samples
 * whose colour differs much from the pixel weigh little, so edges and features stay sharp.
 */
public class BeautyLevelFilter extends OpenGlFilter {

    private static final int MAX_LEVEL = 5;

    private static final String BEAUTY_FRAGMENT_SHADER = "precision highp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp vec2 singleStepOffset;\n" +
            "uniform highp float smoothStrength;\n" +
            "uniform highp float brightness;\n" +
            "\n" +
            "const highp vec3 luminanceWeight = vec3(0.299, 0.587, 0.114);\n" +
            "\n" +
            "void main() {\n" +
            "    highp vec4 centralColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    highp vec3 sum = centralColor.rgb;\n" +
            "    highp float weightSum = 1.0;\n" +
            "    for (int ring = 1; ring <= 2; ring++) {\n" +
            "        for (int i = 0; i < 6; i++) {\n" +
            "            highp float angle = float(i) * 1.0471976 + float(ring) * 0.5235988;\n" +
            "            highp vec2 offset = vec2(cos(angle), sin(angle)) * float(ring) * 2.0 * singleStepOffset;\n" +
            "            highp vec3 sampleColor = texture2D(inputImageTexture, textureCoordinate + offset).rgb;\n" +
            "            highp float difference = abs(dot(sampleColor - centralColor.rgb, luminanceWeight));\n" +
            "            highp float weight = exp(-difference * difference * 200.0);\n" +
            "            sum += sampleColor * weight;\n" +
            "            weightSum += weight;\n" +
            "        }\n" +
            "    }\n" +
            "    highp vec3 smoothColor = mix(centralColor.rgb, sum / weightSum, smoothStrength);\n" +
            "    highp vec3 brightColor = log(smoothColor * (brightness - 1.0) + 1.0) / log(brightness);\n" +
            "    gl_FragColor = vec4(brightColor, centralColor.a);\n" +
            "}";

    private int level;
    private int offsetLocation;
    private int strengthLocation;
    private int brightnessLocation;

    public BeautyLevelFilter(Context context) {
        super(NO_FILTER_VERTEX_SHADER, BEAUTY_FRAGMENT_SHADER);
    }

    @Override
    protected void onInit() {
        super.onInit();
        offsetLocation = GLES20.glGetUniformLocation(getProgram(), "singleStepOffset");
        strengthLocation = GLES20.glGetUniformLocation(getProgram(), "smoothStrength");
        brightnessLocation = GLES20.glGetUniformLocation(getProgram(), "brightness");
        uploadLevel();
    }

    /**
     * Level 3 smooths by 0.54 and brightens with a curve of base 1.6.
     */
    public void setLevel(int level) {
        this.level = level;
        uploadLevel();
    }

    private void uploadLevel() {
        float fraction = (float) level / MAX_LEVEL;
        setFloat(strengthLocation, fraction * 0.9f);
        // The curve log(x * (b - 1) + 1) / log(b) keeps 0 and 1 and lifts the middle; b must
        // stay above 1.
        setFloat(brightnessLocation, 1.0f + fraction + 0.001f);
    }

    /**
     * The sampling step grows with the image, so the smoothing covers a similar part of a face on
     * a large photo as on a preview frame: one step per 720 pixels of the longer side.
     */
    @Override
    protected void onPreDraw(ImageTexture.TextureInfo input) {
        super.onPreDraw(input);
        float scale = Math.max(1f, Math.max(input.getWidth(), input.getHeight()) / 720f);
        GLES20.glUniform2f(offsetLocation, scale / input.getWidth(), scale / input.getHeight());
    }
}
