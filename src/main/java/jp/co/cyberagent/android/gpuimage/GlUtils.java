/*
 * Static OpenGL ES 2.0 helpers for checking device support, uploading a Bitmap into a texture,
 * compiling shaders and linking them into a program, and running a filter over a bitmap offscreen.
 * The GL helpers need a current GL context. loadProgram builds on loadShader, and both report
 * failure by logging and returning 0 instead of throwing.
 */
package jp.co.cyberagent.android.gpuimage;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class GlUtils {

    /**
     * reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 means 2.0 and any
     * higher version also passes.
     */
    public static boolean supportsGles2(final Context context) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        assert activityManager != null;
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        return configurationInfo.reqGlEsVersion >= 0x20000;
    }

    /**
     * A usedTexId of -1 creates a new texture with linear filtering and edge clamping. Any other
     * id is re-uploaded in place with texSubImage2D, so the bitmap must fit the texture's existing
     * size. GL_NONE is 0 here and serves as mip level, border, offsets and array index. With
     * recycle true, the bitmap cannot be used after the call.
     */
    public static int loadTexture(final Bitmap bitmap, final int usedTexId, final boolean recycle) {
        int textures[] = new int[1];
        if (usedTexId == -1) {
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            GLES20.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            GLES20.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            GLES20.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, GLES20.GL_NONE, bitmap, GLES20.GL_NONE);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, usedTexId);
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, GLES20.GL_NONE, GLES20.GL_NONE, GLES20.GL_NONE, bitmap);
            textures[GLES20.GL_NONE] = usedTexId;
        }
        if (recycle) {
            bitmap.recycle();
        }
        return textures[GLES20.GL_NONE];
    }

    public static int loadShader(final String strSource, final int iType) {
        int[] compiled = new int[1];
        int iShader = GLES20.glCreateShader(iType);
        GLES20.glShaderSource(iShader, strSource);
        GLES20.glCompileShader(iShader);
        GLES20.glGetShaderiv(iShader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // On failure the info log goes to the debug log and the shader is deleted, so callers only
        // see 0.
        if (compiled[0] == 0) {
            Log.d("Load Shader Failed", "Compilation\n" + GLES20.glGetShaderInfoLog(iShader));
            GLES20.glDeleteShader(iShader);
            return 0;
        }
        return iShader;
    }

    public static int loadProgram(final String strVSource, final String strFSource) {
        int[] link = new int[1];
        int iVShader;
        int iFShader;
        int iProgId;

        iVShader = loadShader(strVSource, GLES20.GL_VERTEX_SHADER);
        if (iVShader == 0) {
            Log.d("Load Program", "Vertex Shader Failed");
            return 0;
        }
        iFShader = loadShader(strFSource, GLES20.GL_FRAGMENT_SHADER);
        if (iFShader == 0) {
            Log.d("Load Program", "Fragment Shader Failed");
            GLES20.glDeleteShader(iVShader);
            return 0;
        }

        iProgId = GLES20.glCreateProgram();

        GLES20.glAttachShader(iProgId, iVShader);
        GLES20.glAttachShader(iProgId, iFShader);

        GLES20.glLinkProgram(iProgId);

        GLES20.glGetProgramiv(iProgId, GLES20.GL_LINK_STATUS, link, 0);
        // The shaders are deleted in both paths; once attached they are only flagged for deletion
        // and are freed together with the program.
        if (link[0] <= 0) {
            Log.d("Load Program", "Linking Failed");
            GLES20.glDeleteShader(iVShader);
            GLES20.glDeleteShader(iFShader);
            GLES20.glDeleteProgram(iProgId);
            return 0;
        }
        GLES20.glDeleteShader(iVShader);
        GLES20.glDeleteShader(iFShader);
        return iProgId;
    }

    /**
     * Returns null for a null bitmap and the same bitmap when filter is null. Otherwise a
     * throwaway renderer draws into an OffscreenBuffer sized like the bitmap, and that buffer's
     * bitmap is returned. Rotation.fromInt(2) yields FLIPPED_180, because rotate(2) on the
     * non-sideways NORMAL adds 180 degrees and toggles the flip.
     */
    public static Bitmap applyFilterToBitmap(Bitmap bitmap, GPUImageFilter filter) {
        if (bitmap == null) {
            return null;
        } else if (filter != null) {
            GPUImageRenderer gpuImageRenderer = new GPUImageRenderer();
            gpuImageRenderer.setRotation(Rotation.fromInt(2));
            // setFilter and setImageTexture only queue tasks; these take effect at the renderer's
            // next onDrawFrame, filter first.
            gpuImageRenderer.setFilter(filter);

            OffscreenBuffer offscreenBuffer = new OffscreenBuffer(bitmap.getWidth(), bitmap.getHeight());
            offscreenBuffer.setRenderer(gpuImageRenderer);

            gpuImageRenderer.setImageTexture(new BitmapTexture(bitmap));
            bitmap = offscreenBuffer.getBitmap();

            gpuImageRenderer.destroy();
            offscreenBuffer.destroy();
        }
        return bitmap;
    }
}
