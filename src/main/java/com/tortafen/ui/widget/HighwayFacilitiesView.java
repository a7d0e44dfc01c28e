/*
 * A LinearLayout that adds no behaviour, with the constructor that layout inflation needs to
 * create it.
 */
package com.tortafen.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class HighwayFacilitiesView extends LinearLayout {

    public HighwayFacilitiesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
