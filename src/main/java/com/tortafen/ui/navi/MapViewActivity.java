/*
 * Builds the map screen: once views and data are set up, it creates a scale-gesture detector and
 * registers itself for map-surface callbacks, then restores carried-over state. Taps are only
 * logged, and the end of each gesture runs refreshIfNeeded.
 */
package com.tortafen.ui.navi;

import android.os.Bundle;
import android.util.Log;
import android.view.ScaleGestureDetector;

import com.tortafen.naviking.R;

/**
 * The map screen, the launcher activity.
 */
public class MapViewActivity extends NaviBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_view);
        initViews();
        initData();

        gestureDetector = new ScaleGestureDetector(this, new ScaleListener());
        views.mainMapView.getHolder().addCallback(this);

        restoreState();
    }

    @Override
    public void onTapAt(int x, int y) {
        Log.i(TAG, "Tap at " + x + "," + y);
    }

    @Override
    protected void onGestureEnd() {
        refreshIfNeeded();
    }

    @Override
    protected void onZoomFinished() {
        Log.i(TAG, "Zoom finished");
    }
}
