/*
 * Generates a separable Gaussian blur as GLSL source and installs it for both passes of a two-pass
 * filter. The constructor's radius is used as sigma: setBlurRadius derives a tap count from it,
 * gaussianWeights computes normalised weights, and buildShader folds pairs of taps into single
 * samples with the weights written as literals. The direction of each pass comes from the
 * texelWidthOffset and texelHeightOffset uniforms that the shader reads.
 */
package com.lantavel.colorcam.tiltshift;

import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoPassFilter;

public class GaussianBlurFilter extends GPUImageTwoPassFilter {

    /**
     * Holds the sigma last built. Together with shadersBuilt, it lets setBlurRadius skip
     * rebuilding when the value is unchanged. Because shadersBuilt starts false, the first call
     * always builds.
     */
    private int blurRadius = 4;
    private boolean shadersBuilt;

    public GaussianBlurFilter(int radius) {
        // No shaders are passed here; setBlurRadius supplies them immediately afterwards.
        super(null, null, null, null);
        setBlurRadius(radius);
    }

    /**
     * Returns radius + 1 one-sided weights, where index i is offset i. The sum counts index 0 once
     * and every other index twice because each offset is mirrored, so after dividing, out[0] + 2 *
     * (out[1] + ... + out[radius]) equals 1.
     */
    private static float[] gaussianWeights(int radius, int sigma) {
        float sum = 0f;
        float[] out = new float[radius + 1];
        for (int i = 0; i < radius + 1; i++) {
            out[i] = (float) (1 / Math.sqrt(2 * Math.PI * Math.pow(sigma, 2)) * Math.exp(-Math.pow(i, 2) / (2 * Math.pow(sigma, 2))));
            sum = i == 0 ? sum + out[i] : (float) (sum + 2 * out[i]);
        }

        for (int i = 0; i < radius + 1; i++) {
            out[i] /= sum;
        }

        return out;
    }

    // Builds a blur fragment shader that samples pairs of weights at interpolated offsets
    private static String buildShader(int radius, int sigma) {
        String fragmentShader;

        if (radius < 1) {
            fragmentShader =
                    "varying highp vec2 textureCoordinate;\n" +
                            " \n" +
                            "uniform sampler2D inputImageTexture;\n" +
                            " \n" +
                            "void main()\n" +
                            "{\n" +
                            "     gl_FragColor = vec4(texture2D(inputImageTexture, textureCoordinate).rgb, 1.0);\n" +
                            "}";
        } else {
            float[] weights = gaussianWeights(radius, sigma);
            // This is the ceiling of radius / 2, because each pair of adjacent taps on one side
            // becomes one sample. With the size of 22 that comes from a sigma of 10, this gives 11
            // samples and 23 coordinates.
            int trueNumberOfOPtimizedOffsets = radius / 2 + (radius % 2);
            StringBuilder shader = new StringBuilder();

            // Header
            {
                float[] optimizedOffsets = new float[trueNumberOfOPtimizedOffsets];

                for (int i = 0; i < trueNumberOfOPtimizedOffsets; i++) {
                    // Index i * 2 + 2 reaches at most radius, because setBlurRadius passes an even
                    // size.
                    float firstWeight = weights[i * 2 + 1];
                    float secondWeight = weights[i * 2 + 2];
                    // This is the weighted mean of the two tap positions. Sampling there lets
                    // linear texture filtering blend both texels in their weight ratio, so one
                    // fetch replaces two.
                    optimizedOffsets[i] = (firstWeight * (i * 2 + 1) + secondWeight * (i * 2 + 2)) / (firstWeight + secondWeight);
                }

                // Locale.US keeps the decimal point as '.' in every %f, which GLSL requires.
                shader.append(String.format(Locale.US,
                        "\n" +
                                "varying highp vec2 textureCoordinate;\n" +
                                "uniform sampler2D inputImageTexture;\n" +
                                "uniform highp float texelWidthOffset;\n" +
                                "uniform highp float texelHeightOffset;\n" +
                                "\n" +
                                "\n" +
                                "void main()\n" +
                                "{\n" +
                                "    highp vec2 blurCoordinates[%d];\n" +
                                "    highp vec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset);\n" +
                                "    lowp vec4 sum = vec4(0.0);\n",
                        trueNumberOfOPtimizedOffsets * 2 + 1));
                shader.append(String.format(Locale.US, "blurCoordinates[0] = textureCoordinate;\n"));
                for (int i = 0; i < trueNumberOfOPtimizedOffsets; i++) {
                    shader.append(String.format(Locale.US,
                            "\n" +
                                    "blurCoordinates[%d] = textureCoordinate + singleStepOffset * %f;\n" +
                                    "blurCoordinates[%d] = textureCoordinate - singleStepOffset * %f;",
                            i * 2 + 1, optimizedOffsets[i],
                            i * 2 + 2, optimizedOffsets[i]));
                }
            }
            // Body
            {
                // The centre tap keeps its own weight. Each folded sample below carries the
                // combined weight of its two taps, once on each side.
                shader.append(String.format(Locale.US, "sum += texture2D(inputImageTexture, blurCoordinates[0]) * %f;\n", weights[0]));

                for (int i = 0; i < trueNumberOfOPtimizedOffsets; i++) {
                    float sumOfWeights = weights[i * 2 + 1] + weights[i * 2 + 2];
                    shader.append(String.format(Locale.US, "sum += texture2D(inputImageTexture, blurCoordinates[%d]) * %f;\n", i * 2 + 1, sumOfWeights));
                    shader.append(String.format(Locale.US, "sum += texture2D(inputImageTexture, blurCoordinates[%d]) * %f;\n", i * 2 + 2, sumOfWeights));
                }
            }
            shader.append("gl_FragColor = sum;\n}\n");
            fragmentShader = shader.toString();
        }

        return fragmentShader;
    }

    private void setBlurRadius(int radius) {
        if (shadersBuilt && blurRadius == radius) {
            return;
        }

        blurRadius = radius;
        shadersBuilt = true;
        int size = 0;
        if (radius >= 1) {
            // Distance at which the Gaussian weight falls below 1/256, rounded up to an even number
            double q = -2 * Math.pow(radius, 2);
            // Worked for radius 10: sqrt(2π·100) ≈ 25.07, which divided by 256 is ≈ 0.0979; ln
            // gives ≈ -2.32; times -200 gives ≈ 464.7; sqrt gives ≈ 21.56; floored this is 21, and
            // made even it becomes 22.
            size = (int) Math.floor(Math.sqrt(q * Math.log(Math.sqrt(2.0 * Math.PI * Math.pow(radius, 2.0)) * 0.00390625f)));
            size += size % 2;
        }
        // The computed tap count becomes buildShader's radius and the requested radius becomes its
        // sigma. A radius below 1 leaves size at 0, which yields the pass-through shader that
        // forces alpha to 1.
        String shader = buildShader(size, radius);
        String defaultVertexShader = "attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}";
        setShaders(defaultVertexShader, shader, defaultVertexShader, shader);
    }
}
