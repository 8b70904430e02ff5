package com.mivorio.dev603083.app597129;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * The resource id the theme gives attr, or 0 when it gives none.
     */
    static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs follows references to the final resource; an attribute given as a plain
        // value yields 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static int getPrimaryTextColor(Context context) {
        TypedArray array = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        // Black when the theme sets no primary text color.
        int color = array.getColor(0, Color.BLACK);
        // The array goes back to be reused and must not be read after this.
        array.recycle();
        return color;
    }

    static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * A screen at least 600dp wide on its shorter side.
     */
    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The width of the screen held upright (its shorter side), in pixels.
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The same in either orientation: a 1080x1920 screen gives 1080 both ways.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
