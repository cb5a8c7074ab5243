/*
 * Blends two textures by distance from a movable centre to produce a focus circle. Within radius
 * minus blurSize the pixel comes from inputImageTexture2, beyond radius it comes from
 * inputImageTexture, and a smoothstep ramp covers the space between. Distance is corrected for the
 * frame's aspect ratio, which is recomputed from the texture size on every draw. Radius, center
 * and blur size are kept in fields so they can be sent again once the uniform locations are known.
 */
package com.lantavel.colorcam.tiltshift;

import android.graphics.PointF;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;
import jp.co.cyberagent.android.gpuimage.ImageTexture;

public class TiltShiftFilter extends GPUImageTwoInputFilter {

    private int radiusLocation;
    private int centerLocation;
    private int blurSizeLocation;
    private int aspectRateLocation;

    /**
     * Defaults give a circle of radius 0.5 centred on the frame, with a transition band 0.4 wide.
     */
    private float blurSize = 0.4f;
    private PointF center = new PointF(0.5f, 0.5f);
    private float radius = 0.5f;

    /**
     * mix returns its first argument when the weight is 0, so blurIntensity is 0 near the centre
     * and the texture2 colour is kept there. The imageRate branches measure distance in units of
     * the shorter side. For 1920x1080 the rate is about 1.78, so an x offset of 0.1 counts as
     * 0.178.
     */
    protected static final String TILTSHIFTING_FRAGMENT_SHADER = " varying highp vec2 textureCoordinate;\n" +
            " varying highp vec2 textureCoordinate2;\n" +
            " \n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputImageTexture2; \n" +
            " \n" +
            " uniform lowp float excludeCircleRadius;\n" +
            " uniform lowp vec2 excludeCirclePoint;\n" +
            " uniform lowp float excludeBlurSize;\n" +
            " uniform highp float aspectRatio;\n" +
            " uniform highp float imageRate;\n" +
            "\n" +
            " void main()\n" +
            " {\n" +
            "     lowp vec4 sharpImageColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "     lowp vec4 blurredImageColor = texture2D(inputImageTexture2, textureCoordinate2);\n" +
            "     \n" +
            "     highp float distanceFromCenterSquare;\n" +
            "     if (imageRate > 1.0) {\n" +
            "         distanceFromCenterSquare = (textureCoordinate2.x - excludeCirclePoint.x) * (textureCoordinate2.x - excludeCirclePoint.x) * (imageRate * imageRate) + (textureCoordinate2.y - excludeCirclePoint.y) * (textureCoordinate2.y - excludeCirclePoint.y);\n" +
            "     } else {\n" +
            "         distanceFromCenterSquare = (textureCoordinate2.x - excludeCirclePoint.x) * (textureCoordinate2.x - excludeCirclePoint.x) + (textureCoordinate2.y - excludeCirclePoint.y) * (textureCoordinate2.y - excludeCirclePoint.y) / (imageRate * imageRate);\n" +
            "     }\n" +
            "     highp float distanceFromCenter = pow(distanceFromCenterSquare, 0.5);\n" +
            "     lowp float blurIntensity = smoothstep(excludeCircleRadius - excludeBlurSize, excludeCircleRadius, distanceFromCenter);\n" +
            "     \n" +
            "     gl_FragColor = mix(blurredImageColor, sharpImageColor, blurIntensity);\n" +
            " }\n";

    TiltShiftFilter() {
        super(TILTSHIFTING_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        // These lookups must follow super.onInit(). The stored radius, center and blur size are sent
        // again here so values set before this point take effect.
        radiusLocation = GLES20.glGetUniformLocation(getProgram(), "excludeCircleRadius");
        centerLocation = GLES20.glGetUniformLocation(getProgram(), "excludeCirclePoint");
        blurSizeLocation = GLES20.glGetUniformLocation(getProgram(), "excludeBlurSize");
        aspectRateLocation = GLES20.glGetUniformLocation(getProgram(), "imageRate");
        setFloat(radiusLocation, radius);
        setFloatVec2(centerLocation, new float[]{ this.center.x, this.center.y});
        setFloat(blurSizeLocation, blurSize);
    }

    @Override
    protected void onPreDraw(ImageTexture.TextureInfo textureInfo) {
        super.onPreDraw(textureInfo);
        int width = textureInfo.getWidth();
        int height = textureInfo.getHeight();
        // The cast happens before dividing so the ratio keeps its fraction; for example, 1080x1920
        // gives 0.5625 rather than 0.
        GLES20.glUniform1f(aspectRateLocation, (float) width / height);
    }

    /**
     * Each setter stores its value before sending it, so a later onInit applies it again.
     */
    void setBlurSize(float size) {
        this.blurSize = size;
        setFloat(blurSizeLocation, blurSize);
    }

    void setCenter(float x, float y) {
        this.center.set(x, y);
        setFloatVec2(centerLocation, new float[]{ x, y});
    }

    void setRadius(float radius) {
        this.radius = radius;
        setFloat(radiusLocation, this.radius);
    }
}
