/*
 * A bare View whose single constructor is the one layout inflation uses.
 */
package com.tortafen.ui.navi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ScaleView extends View {

    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
