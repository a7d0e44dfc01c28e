package com.tortafen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A panel that floats over its container. Once the container's size is known, setX and setY keep
 * the panel wholly inside it.
 */
public class FloatingLinearLayout extends LinearLayout {

    private int containerWidth;
    private int containerHeight;

    public FloatingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContainerSize(int width, int height) {
        containerWidth = width;
        containerHeight = height;
    }

    @Override
    public void setX(float x) {
        super.setX(Math.max(0, Math.min(x, containerWidth - getWidth())));
    }

    @Override
    public void setY(float y) {
        super.setY(Math.max(0, Math.min(y, containerHeight - getHeight())));
    }
}
