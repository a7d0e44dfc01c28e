/*
 * A FrameLayout adding no behaviour of its own, built through the context and attribute-set
 * constructor.
 */
package com.tortafen.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class LargeSpeedAlertView extends FrameLayout {

    public LargeSpeedAlertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
