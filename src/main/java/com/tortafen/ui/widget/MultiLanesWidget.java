/*
 * A LinearLayout with no added behaviour, constructed from a context and attribute set.
 */
package com.tortafen.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MultiLanesWidget extends LinearLayout {

    public MultiLanesWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
