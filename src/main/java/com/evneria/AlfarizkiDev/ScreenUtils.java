package com.evneria.AlfarizkiDev;

import android.content.Context;

/**
 * Screen facts for layouts.
 */
public final class ScreenUtils {

    /**
     * A phone's smallest screen width is under 600dp; a tablet's is not.
     */
    public static boolean isPhone(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    /**
     * In pixels, unlike the 600 limit of isPhone, which is in dp.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
