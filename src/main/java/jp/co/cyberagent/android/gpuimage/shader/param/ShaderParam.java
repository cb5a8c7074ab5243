package jp.co.cyberagent.android.gpuimage.shader.param;

import android.opengl.GLES20;

/**
 * A float uniform value of one to four components, uploaded by name when the renderer draws.
 */
public class ShaderParam {

    private final float[] values;

    public ShaderParam(float... values) {
        this.values = values;
    }

    /**
     * Must run on the GL thread with the program in use. A location of -1 (no such uniform) is
     * ignored by GL.
     */
    public void apply(int location) {
        switch (values.length) {
            case 1:
                GLES20.glUniform1f(location, values[0]);
                break;
            case 2:
                GLES20.glUniform2fv(location, 1, values, 0);
                break;
            case 3:
                GLES20.glUniform3fv(location, 1, values, 0);
                break;
            case 4:
                GLES20.glUniform4fv(location, 1, values, 0);
                break;
            default:
                break;
        }
    }
}
