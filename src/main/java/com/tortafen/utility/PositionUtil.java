package com.tortafen.utility;

import android.content.Context;
import android.util.DisplayMetrics;

public class PositionUtil {

    /**
     * Keeps a position on the screen. Mode 0 is portrait, where the width is the shorter side of
     * the screen, and 1 is landscape, where it is the longer side.
     */
    public static class PositionCalculator {

        public static float adjustX(Context context, int mode, float x) {
            return Math.max(0, Math.min(x, screenSide(context, mode == 1)));
        }

        public static float adjustY(Context context, int mode, float y) {
            return Math.max(0, Math.min(y, screenSide(context, mode == 0)));
        }

        private static int screenSide(Context context, boolean longer) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            return longer ? Math.max(metrics.widthPixels, metrics.heightPixels)
                    : Math.min(metrics.widthPixels, metrics.heightPixels);
        }
    }
}
