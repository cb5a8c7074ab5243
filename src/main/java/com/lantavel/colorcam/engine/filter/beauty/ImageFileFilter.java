package com.lantavel.colorcam.engine.filter.beauty;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.util.Log;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.tormerio.app.framework.AppContext;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;

/**
 * Colour lookup filter whose table is an image file: a 512x512 picture of 8x8 tiles, each tile a
 * 64x64 red-green square for one of 64 blue levels. Each pixel's colour is replaced by the table's
 * entry, blended between the two nearest blue tiles, and mixed with the original by the intensity.
 */
public class ImageFileFilter extends GPUImageTwoInputFilter {

    private static final String LOOKUP_FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            " varying highp vec2 textureCoordinate2;\n" +
            " \n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputImageTexture2;\n" +
            " \n" +
            " uniform lowp float intensity;\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "     highp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "     \n" +
            "     highp float blueColor = textureColor.b * 63.0;\n" +
            "     \n" +
            "     highp vec2 quad1;\n" +
            "     quad1.y = floor(floor(blueColor) / 8.0);\n" +
            "     quad1.x = floor(blueColor) - (quad1.y * 8.0);\n" +
            "     \n" +
            "     highp vec2 quad2;\n" +
            "     quad2.y = floor(ceil(blueColor) / 8.0);\n" +
            "     quad2.x = ceil(blueColor) - (quad2.y * 8.0);\n" +
            "     \n" +
            "     highp vec2 texPos1;\n" +
            "     texPos1.x = (quad1.x * 0.125) + 0.5 / 512.0 + ((0.125 - 1.0 / 512.0) * textureColor.r);\n" +
            "     texPos1.y = (quad1.y * 0.125) + 0.5 / 512.0 + ((0.125 - 1.0 / 512.0) * textureColor.g);\n" +
            "     \n" +
            "     highp vec2 texPos2;\n" +
            "     texPos2.x = (quad2.x * 0.125) + 0.5 / 512.0 + ((0.125 - 1.0 / 512.0) * textureColor.r);\n" +
            "     texPos2.y = (quad2.y * 0.125) + 0.5 / 512.0 + ((0.125 - 1.0 / 512.0) * textureColor.g);\n" +
            "     \n" +
            "     lowp vec4 newColor1 = texture2D(inputImageTexture2, texPos1);\n" +
            "     lowp vec4 newColor2 = texture2D(inputImageTexture2, texPos2);\n" +
            "     \n" +
            "     lowp vec4 newColor = mix(newColor1, newColor2, fract(blueColor));\n" +
            "     gl_FragColor = mix(textureColor, vec4(newColor.rgb, textureColor.w), intensity);\n" +
            " }";

    private float intensity = 1.0f;
    private int intensityLocation;

    public ImageFileFilter() {
        super(LOOKUP_FRAGMENT_SHADER);
    }

    @Override
    protected void onInit() {
        super.onInit();
        intensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
        setFloat(intensityLocation, intensity);
    }

    /**
     * 0 shows the original, 1 the full lookup.
     */
    public void setIntensity(float intensity) {
        this.intensity = intensity;
        setFloat(intensityLocation, intensity);
    }

    /**
     * Reads the table now, from an "assets://" or "file://" uri or a plain file path. An image
     * that cannot be read is logged and leaves the filter without a table.
     */
    public void loadFromPath(String uri) {
        try (InputStream in = open(uri)) {
            Bitmap lookup = BitmapFactory.decodeStream(in);
            if (lookup == null) {
                Log.e("ImageFileFilter", "Not an image: " + uri);
            } else {
                setBitmap(lookup);
            }
        } catch (IOException e) {
            Log.e("ImageFileFilter", "Cannot read lookup image " + uri, e);
        }
    }

    private static InputStream open(String uri) throws IOException {
        switch (ImageDownloader.Scheme.ofUri(uri)) {
            case ASSETS:
                return AppContext.getContext().getAssets().open(ImageDownloader.Scheme.ASSETS.crop(uri));
            case FILE:
                return new FileInputStream(ImageDownloader.Scheme.FILE.crop(uri));
            default:
                return new FileInputStream(uri);
        }
    }
}
