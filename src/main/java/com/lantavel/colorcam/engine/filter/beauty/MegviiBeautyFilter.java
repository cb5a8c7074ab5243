package com.lantavel.colorcam.engine.filter.beauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.lantavel.colorcam.engine.face.FaceDetectionSource;
import com.lantavel.colorcam.engine.face.FaceDetector;

import jp.co.cyberagent.android.gpuimage.ImageTexture;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;

/**
 * Face reshaping by the landmarks of the first face that the source texture detects (the source
 * must be a FaceDetectionSource; detection is started on first use). The eye-enlarge level (0..20)
 * enlarges both eyes and the jaw-slim level (0..20) slims the jaw, the way the eye-enlarge and
 * face-lift editors and the "enlarge_eye"/"shrink_face" package keys use them. A sticker image,
 * when set, is drawn over the face.
 *
 * The landmark order is not relied on: the face is framed by its landmarks' extent along the
 * face's own axes (turned by its roll). Eyes sit 20% of the face width either side of the middle,
 * 28% down from the top of that frame; the jaw points sit 42% either side, 75% down, and are
 * pulled toward the chin line.
 */
public class MegviiBeautyFilter extends GPUImageTwoInputFilter {

    private static final int MAX_LEVEL = 20;

    private static final String BEAUTY_FRAGMENT_SHADER = "precision highp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "varying highp vec2 textureCoordinate2;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "uniform int hasFace;\n" +
            "uniform highp float aspectRatio;\n" +
            "uniform highp vec2 leftEye;\n" +
            "uniform highp vec2 rightEye;\n" +
            "uniform highp float eyeRadius;\n" +
            "uniform highp float eyeScale;\n" +
            "uniform highp vec2 leftJaw;\n" +
            "uniform highp vec2 rightJaw;\n" +
            "uniform highp vec2 leftJawTarget;\n" +
            "uniform highp vec2 rightJawTarget;\n" +
            "uniform highp float jawRadius;\n" +
            "uniform highp float slimStrength;\n" +
            "uniform int hasSticker;\n" +
            "uniform highp vec4 stickerRect;\n" +
            "\n" +
            "highp vec2 enlarge(highp vec2 coordinate, highp vec2 center, highp float radius, highp float scale) {\n" +
            "    highp vec2 offset = coordinate - center;\n" +
            "    highp float dist = length(vec2(offset.x, offset.y * aspectRatio));\n" +
            "    if (dist < radius) {\n" +
            "        highp float weight = 1.0 - (1.0 - dist * dist / (radius * radius)) * scale;\n" +
            "        return center + offset * weight;\n" +
            "    }\n" +
            "    return coordinate;\n" +
            "}\n" +
            "\n" +
            "highp vec2 pull(highp vec2 coordinate, highp vec2 from, highp vec2 to, highp float radius, highp float strength) {\n" +
            "    highp vec2 offset = coordinate - from;\n" +
            "    highp float dist = length(vec2(offset.x, offset.y * aspectRatio));\n" +
            "    if (dist < radius) {\n" +
            "        highp float weight = 1.0 - dist / radius;\n" +
            "        return coordinate - (to - from) * weight * weight * strength;\n" +
            "    }\n" +
            "    return coordinate;\n" +
            "}\n" +
            "\n" +
            "void main() {\n" +
            "    highp vec2 coordinate = textureCoordinate;\n" +
            "    if (hasFace == 1) {\n" +
            "        coordinate = enlarge(coordinate, leftEye, eyeRadius, eyeScale);\n" +
            "        coordinate = enlarge(coordinate, rightEye, eyeRadius, eyeScale);\n" +
            "        coordinate = pull(coordinate, leftJaw, leftJawTarget, jawRadius, slimStrength);\n" +
            "        coordinate = pull(coordinate, rightJaw, rightJawTarget, jawRadius, slimStrength);\n" +
            "    }\n" +
            "    highp vec4 color = texture2D(inputImageTexture, coordinate);\n" +
            "    if (hasFace == 1 && hasSticker == 1) {\n" +
            "        highp vec2 stickerCoordinate = (textureCoordinate - stickerRect.xy) / stickerRect.zw;\n" +
            "        if (stickerCoordinate.x >= 0.0 && stickerCoordinate.x <= 1.0 && stickerCoordinate.y >= 0.0 && stickerCoordinate.y <= 1.0) {\n" +
            "            highp vec4 sticker = texture2D(inputImageTexture2, stickerCoordinate);\n" +
            "            color.rgb = mix(color.rgb, sticker.rgb, sticker.a);\n" +
            "        }\n" +
            "    }\n" +
            "    gl_FragColor = color;\n" +
            "}";

    private volatile int eyeEnlargeLevel;
    private volatile int jawSlimLevel;
    private FaceDetectionSource startedSource;

    private int hasFaceLocation;
    private int aspectRatioLocation;
    private int leftEyeLocation;
    private int rightEyeLocation;
    private int eyeRadiusLocation;
    private int eyeScaleLocation;
    private int leftJawLocation;
    private int rightJawLocation;
    private int leftJawTargetLocation;
    private int rightJawTargetLocation;
    private int jawRadiusLocation;
    private int slimStrengthLocation;
    private int hasStickerLocation;
    private int stickerRectLocation;

    public MegviiBeautyFilter(Context context) {
        super(BEAUTY_FRAGMENT_SHADER);
    }

    /**
     * The sticker image drawn over the face, read now from a file path. A path that is not an
     * image leaves the filter without a sticker.
     */
    public void setStickerImagePath(String path) {
        Bitmap sticker = BitmapFactory.decodeFile(path);
        if (sticker != null) {
            setBitmap(sticker);
        }
    }

    /**
     * Eye enlargement, 0 (off) to 20 (eyes about 1.3 times as large).
     */
    public void setEyeEnlargeLevel(int level) {
        eyeEnlargeLevel = level;
    }

    /**
     * Jaw slimming, 0 (off) to 20 (jaw pulled in by a quarter of its distance to the chin line).
     */
    public void setJawSlimLevel(int level) {
        jawSlimLevel = level;
    }

    @Override
    protected void onInit() {
        super.onInit();
        hasFaceLocation = GLES20.glGetUniformLocation(getProgram(), "hasFace");
        aspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
        leftEyeLocation = GLES20.glGetUniformLocation(getProgram(), "leftEye");
        rightEyeLocation = GLES20.glGetUniformLocation(getProgram(), "rightEye");
        eyeRadiusLocation = GLES20.glGetUniformLocation(getProgram(), "eyeRadius");
        eyeScaleLocation = GLES20.glGetUniformLocation(getProgram(), "eyeScale");
        leftJawLocation = GLES20.glGetUniformLocation(getProgram(), "leftJaw");
        rightJawLocation = GLES20.glGetUniformLocation(getProgram(), "rightJaw");
        leftJawTargetLocation = GLES20.glGetUniformLocation(getProgram(), "leftJawTarget");
        rightJawTargetLocation = GLES20.glGetUniformLocation(getProgram(), "rightJawTarget");
        jawRadiusLocation = GLES20.glGetUniformLocation(getProgram(), "jawRadius");
        slimStrengthLocation = GLES20.glGetUniformLocation(getProgram(), "slimStrength");
        hasStickerLocation = GLES20.glGetUniformLocation(getProgram(), "hasSticker");
        stickerRectLocation = GLES20.glGetUniformLocation(getProgram(), "stickerRect");
    }

    @Override
    protected void onPreDraw(ImageTexture.TextureInfo input) {
        super.onPreDraw(input);
        int width = input.getWidth();
        int height = input.getHeight();
        GLES20.glUniform1f(aspectRatioLocation, (float) height / width);
        GLES20.glUniform1i(hasStickerLocation, getBitmap() != null ? 1 : 0);

        FaceDetector.FaceInfo face = null;
        int rotation = 0;
        if (input.getTexture() instanceof FaceDetectionSource) {
            FaceDetectionSource source = (FaceDetectionSource) input.getTexture();
            if (source != startedSource) {
                startedSource = source;
                source.start();
            }
            FaceDetector.FaceInfo[] faces = source.getFaces();
            if (faces != null && faces.length > 0 && faces[0].landmarks != null && faces[0].landmarks.length > 0) {
                face = faces[0];
                rotation = source.getRotation();
            }
        }
        if (face == null) {
            GLES20.glUniform1i(hasFaceLocation, 0);
            return;
        }
        GLES20.glUniform1i(hasFaceLocation, 1);

        // Face space is the texture turned by the source's rotation, so its size swaps when the
        // rotation is sideways.
        boolean sideways = rotation % 180 != 0;
        float faceSpaceWidth = sideways ? height : width;
        float faceSpaceHeight = sideways ? width : height;
        float cos = (float) Math.cos(face.roll);
        float sin = (float) Math.sin(face.roll);

        // Extent of the landmarks along the face's horizontal (u) and downward (v) axes, in
        // pixels of face space.
        float centerX = 0;
        float centerY = 0;
        for (PointF point : face.landmarks) {
            centerX += point.x;
            centerY += point.y;
        }
        centerX /= face.landmarks.length;
        centerY /= face.landmarks.length;
        float minU = Float.MAX_VALUE, maxU = -Float.MAX_VALUE, minV = Float.MAX_VALUE, maxV = -Float.MAX_VALUE;
        for (PointF point : face.landmarks) {
            float dx = point.x - centerX;
            float dy = point.y - centerY;
            float u = dx * cos + dy * sin;
            float v = -dx * sin + dy * cos;
            minU = Math.min(minU, u);
            maxU = Math.max(maxU, u);
            minV = Math.min(minV, v);
            maxV = Math.max(maxV, v);
        }
        float faceWidth = maxU - minU;
        float faceHeight = maxV - minV;
        float middleU = (minU + maxU) / 2;

        float[] leftEye = toTexture(centerX, centerY, cos, sin, middleU - 0.2f * faceWidth, minV + 0.28f * faceHeight, faceSpaceWidth, faceSpaceHeight, rotation);
        float[] rightEye = toTexture(centerX, centerY, cos, sin, middleU + 0.2f * faceWidth, minV + 0.28f * faceHeight, faceSpaceWidth, faceSpaceHeight, rotation);
        float[] leftJaw = toTexture(centerX, centerY, cos, sin, middleU - 0.42f * faceWidth, minV + 0.75f * faceHeight, faceSpaceWidth, faceSpaceHeight, rotation);
        float[] rightJaw = toTexture(centerX, centerY, cos, sin, middleU + 0.42f * faceWidth, minV + 0.75f * faceHeight, faceSpaceWidth, faceSpaceHeight, rotation);
        float[] leftTarget = toTexture(centerX, centerY, cos, sin, middleU - 0.1f * faceWidth, minV + 0.75f * faceHeight, faceSpaceWidth, faceSpaceHeight, rotation);
        float[] rightTarget = toTexture(centerX, centerY, cos, sin, middleU + 0.1f * faceWidth, minV + 0.75f * faceHeight, faceSpaceWidth, faceSpaceHeight, rotation);
        // Radii are in texture widths, as the shader measures them.
        float widthInTexture = faceWidth / width;

        GLES20.glUniform2fv(leftEyeLocation, 1, leftEye, 0);
        GLES20.glUniform2fv(rightEyeLocation, 1, rightEye, 0);
        GLES20.glUniform1f(eyeRadiusLocation, 0.18f * widthInTexture);
        GLES20.glUniform1f(eyeScaleLocation, 0.25f * eyeEnlargeLevel / MAX_LEVEL);
        GLES20.glUniform2fv(leftJawLocation, 1, leftJaw, 0);
        GLES20.glUniform2fv(rightJawLocation, 1, rightJaw, 0);
        GLES20.glUniform2fv(leftJawTargetLocation, 1, leftTarget, 0);
        GLES20.glUniform2fv(rightJawTargetLocation, 1, rightTarget, 0);
        GLES20.glUniform1f(jawRadiusLocation, 0.35f * widthInTexture);
        GLES20.glUniform1f(slimStrengthLocation, 0.25f * jawSlimLevel / MAX_LEVEL);

        // The sticker covers the face frame grown by half, centred on it.
        float[] topLeft = toTexture(centerX, centerY, 1, 0, middleU - 0.75f * faceWidth, (minV + maxV) / 2 - 0.75f * faceHeight, faceSpaceWidth, faceSpaceHeight, rotation);
        float[] bottomRight = toTexture(centerX, centerY, 1, 0, middleU + 0.75f * faceWidth, (minV + maxV) / 2 + 0.75f * faceHeight, faceSpaceWidth, faceSpaceHeight, rotation);
        GLES20.glUniform4f(stickerRectLocation, Math.min(topLeft[0], bottomRight[0]), Math.min(topLeft[1], bottomRight[1]),
                Math.abs(bottomRight[0] - topLeft[0]), Math.abs(bottomRight[1] - topLeft[1]));
    }

    /**
     * Turns a point given on the face's axes back into face-space pixels, normalises it, and turns
     * it clockwise by the source rotation into texture coordinates (y down, as the chain keeps
     * images).
     */
    private static float[] toTexture(float centerX, float centerY, float cos, float sin, float u, float v,
                                     float faceSpaceWidth, float faceSpaceHeight, int rotation) {
        float x = (centerX + u * cos - v * sin) / faceSpaceWidth;
        float y = (centerY + u * sin + v * cos) / faceSpaceHeight;
        switch (((rotation % 360) + 360) % 360) {
            case 90:
                return new float[]{1 - y, x};
            case 180:
                return new float[]{1 - x, 1 - y};
            case 270:
                return new float[]{y, 1 - x};
            default:
                return new float[]{x, y};
        }
    }
}
