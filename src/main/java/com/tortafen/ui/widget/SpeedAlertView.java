/*
 * A FrameLayout with no behaviour of its own and only the inflation constructor.
 */
package com.tortafen.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SpeedAlertView extends FrameLayout {

    public SpeedAlertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
