// Stand-in for EasingInterpolator (not served), which ShineButton calls: the easing curves used.
package com.daasuu.ei;

public enum Ease {
    /**
     * The real enum has many more curves.
     */
    QUART_OUT
}
