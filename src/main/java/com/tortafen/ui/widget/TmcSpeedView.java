/*
 * A bare View with just the context and attribute-set constructor.
 */
package com.tortafen.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class TmcSpeedView extends View {

    public TmcSpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
