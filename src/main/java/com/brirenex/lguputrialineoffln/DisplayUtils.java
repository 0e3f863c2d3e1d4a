/*
 * Reads two grid layout values from resources, so they can differ by configuration qualifier, such
 * as screen width.
 */
package com.brirenex.lguputrialineoffln;

import android.content.Context;

/**
 * Le grandezze dello schermo usate da ColumnGridLayoutManager, lette dalle risorse.
 */
public class DisplayUtils {

    /**
     * Whether a grid adapts its number of columns to its width.
     */
    public static boolean isAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /**
     * The width, in pixels, that the default number of columns is meant to fill.
     */
    public static int getReferenceWidth(Context context) {
        // getDimensionPixelSize converts the dimension to whole pixels for the current density.
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
