/*
 * Maps animation progress to a damped sine that starts at 0, overshoots, and settles at 1.
 * amplitude sets the oscillation period in input units.
 */
package com.tormerio.feature.common;

import android.animation.TimeInterpolator;

public class ElasticTimeInterpolator implements TimeInterpolator {

	float amplitude;

	public ElasticTimeInterpolator(float amplitude){
		this.amplitude = amplitude;
	}

	@Override
	public float getInterpolation(float input) {
		return (float) (Math.pow(2, -15 * input) * Math.sin((input - amplitude / 4) * (2 * Math.PI) / amplitude) + 1);
	}
}
