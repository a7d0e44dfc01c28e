/*
 * A FrameLayout with no behaviour of its own, given only the inflation constructor.
 */
package com.tortafen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SignBoardView extends FrameLayout {

    public SignBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
