/*
 * A FrameLayout with only the attribute-set constructor, so it can be inflated from XML.
 */
package com.tortafen.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CctvPanelView extends FrameLayout {

    public CctvPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
