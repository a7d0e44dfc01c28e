package com.tortafen.utility;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Holds the POI bar of a map screen with the application context.
 */
public class PoiBarHelper {

    private final Context context;
    private final LinearLayout bar;

    private PoiBarHelper(Context context, LinearLayout bar) {
        this.context = context;
        this.bar = bar;
    }

    public static PoiBarHelper init(Context context, LinearLayout bar) {
        return new PoiBarHelper(context, bar);
    }
}
