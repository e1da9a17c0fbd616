/*
 * Reads colours and resource references from a context's theme. loadTheme packs a style's text
 * colours into a three-element array, which primaryColor and getInactiveColor read back. Callers
 * keep the array and pass it to those two rather than indexing it themselves.
 */
package com.mivorio.dev614087.app987769;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Colours taken from the theme, for the controls drawn on the toolbar colour.
 */
final class ThemeUtils {
    /** White at alpha 0xDF, the screens' own default. */
    private static final int DEFAULT_COLOR = 0xDFFFFFFF;

    private ThemeUtils() {
    }

    /** The resource an attribute of the theme points at, or 0. */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, a reference is not followed, so value.data is the resource ID
        // only when the type is TYPE_REFERENCE; any other type, or a missing attribute, gives 0.
        return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /** The colour an attribute of the theme gives, or the default. */
    static int colorAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value, and data then holds
        // the colour.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : DEFAULT_COLOR;
    }

    /**
     * The primary and secondary text colours of a style: {primary, 1 when it has a secondary,
     * secondary}.
     */
    static int[] loadTheme(Context context, int styleRes) {
        TypedArray a = context.obtainStyledAttributes(styleRes,
                new int[] {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
        try {
            // The middle element records whether textColorSecondary is set, because a secondary
            // colour of 0 alone could not tell an unset attribute from a transparent one.
            return new int[] {a.getColor(0, DEFAULT_COLOR), a.hasValue(1) ? 1 : 0, a.getColor(1, 0)};
        } finally {
            a.recycle();
        }
    }

    static int primaryColor(int[] colors) {
        return colors[0];
    }

    /** The secondary colour, or fallback when the style has none. */
    static int getInactiveColor(int[] colors, int fallback) {
        return colors[1] != 0 ? colors[2] : fallback;
    }
}
