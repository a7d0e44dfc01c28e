package com.tortafen.ui.info;

import android.app.Activity;

import com.tortafen.utility.PoiBarHelper;

/**
 * The base of the info screens: title texts, the view and data set-up hooks, the POI bar helper
 * and the state that a screen hands on across a configuration change.
 */
public abstract class BaseInfoActivity extends Activity {

    public PoiBarHelper poiBarManager;
    public Object retainedState;

    public abstract String getTitleText();

    public abstract String getSubtitleText();

    public abstract String getTagText();

    public void initViews() {
    }

    protected abstract void initData();

    protected void refreshLayout() {
        findViewById(android.R.id.content).requestLayout();
    }

    /**
     * What a subclass returns here is handed to the next instance after a configuration change.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object getLastCustomNonConfigurationInstance() {
        return getLastNonConfigurationInstance();
    }
}
