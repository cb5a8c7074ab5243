package com.tormerio.feature.common;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Interpolators shared by the feature animations.
 */
public class AnimUtils {

    /** t squared: starts slow and ends fast. */
    public static final Interpolator ACCELERATE_QUAD_INTERPOLATOR = new AccelerateInterpolator();
}
