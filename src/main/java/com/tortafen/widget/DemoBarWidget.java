package com.tortafen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The demo control bar. It is translated when it is moved away from its place in the layout.
 */
public class DemoBarWidget extends LinearLayout {

    public DemoBarWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean getDemoTranslated() {
        return getTranslationX() != 0 || getTranslationY() != 0;
    }
}
