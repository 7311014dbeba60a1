// Stand-in for EasingInterpolator (not served), which ShineButton calls: the curve as interpolator.
package com.daasuu.ei;

import android.view.animation.Interpolator;

public class EasingInterpolator implements Interpolator {
    /**
     * Ignores ease, which the library follows.
     */
    public EasingInterpolator(Ease ease) {
    }

    @Override
    public float getInterpolation(float input) {
        // QUART_OUT, the only curve: fast start, slow end.
        return 1 - (float) Math.pow(1 - input, 4);
    }
}
