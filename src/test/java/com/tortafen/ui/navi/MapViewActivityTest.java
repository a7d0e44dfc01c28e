/*
 * Drives MapViewActivity under Robolectric and judges it from outside: the static fields EngineApi
 * records for each engine call, messages logged under NaviBaseActivity.TAG, started intents,
 * toasts, and view visibility and position. Touches go straight to onTouchEvent as MotionEvents
 * built by motion, and expected coordinates subtract the map view's screen offset. Since EngineApi
 * keeps its values in static fields, setUp puts back the ones the tests depend on before each
 * activity is built.
 */
package com.tortafen.ui.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.tortafen.naviking.R;
import com.tortafen.navi.jni.EngineApi;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapViewActivityTest {

    private ActivityController<MapViewActivity> controller;
    private MapViewActivity activity;

    @Before
    public void setUp() {
        // Zero makes surface creation take the OK branch; the TTS tests set other codes
        // themselves.
        EngineApi.ttsError = 0;
        // carToCenter false lets taps and two-finger pans through, and moveCenterPaused starts
        // false so the one-finger test can see a touch set it.
        EngineApi.carToCenter = EngineApi.panning = EngineApi.rotating = EngineApi.moveCenterPaused = false;
        // MV_OnScale multiplies into scale, so the pinch test's expected product assumes a start
        // of 1.
        EngineApi.scale = 1;
        // setup() runs create, start and resume, so the views are bound and the surface callback
        // is registered before any test step.
        controller = Robolectric.buildActivity(MapViewActivity.class).setup();
        activity = controller.get();
    }

    // --- helpers: events as the host hands them on ---

    /** Each sample holds x, y of every pointer; samples before the last become the history. */
    private static MotionEvent motion(int action, float[]... samples) {
        // The pointer count comes from the first sample: {100, 150} is one pointer and {100, 100,
        // 200, 100} is two. Every sample must hold as many pairs.
        int n = samples[0].length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[][] coords = new MotionEvent.PointerCoords[samples.length][n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            for (int s = 0; s < samples.length; s++) {
                coords[s][i] = new MotionEvent.PointerCoords();
                coords[s][i].x = samples[s][2 * i];
                coords[s][i].y = samples[s][2 * i + 1];
            }
        }
        // The event opens at the first sample with times of 0 and a touchscreen source; the action
        // may carry a pointer index from pointer().
        MotionEvent event = MotionEvent.obtain(0, 0, action, n, props, coords[0], 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        // Each addBatch makes its sample current and pushes the previous one into history, so
        // three samples leave two in history and the third as getX and getY.
        for (int s = 1; s < samples.length; s++) {
            event.addBatch(s, coords[s], 0);
        }
        return event;
    }

    private void touch(int action, float[]... samples) {
        activity.onTouchEvent(motion(action, samples));
    }

    /**
     * Puts the index into the action's pointer-index bits: ACTION_POINTER_DOWN (5) with index 1
     * gives 5 | 1 << 8 = 0x105.
     */
    private static int pointer(int action, int index) {
        return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    /**
     * Calls surfaceCreated on every callback on the map view's fake holder, the activity among
     * them. Each call repeats the activity's surface-created work, which the TTS test uses by
     * calling this three times.
     */
    private ShadowSurfaceView.FakeSurfaceHolder createSurface() {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.views.mainMapView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return holder;
    }

    /**
     * Joins the messages logged under the activity's tag, each ended by a newline, so equality
     * checks cover the whole sequence and no logging gives an empty string.
     */
    private String log() {
        StringBuilder lines = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(NaviBaseActivity.TAG)) {
            lines.append(item.msg).append('\n');
        }
        return lines.toString();
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Puts a third pointer down with all three at y 100, then lifts it with all three moved by dy,
     * with no move events between. A dy of -100 lifts at y 0, which is an upward swipe.
     */
    private void swipeThreeFingers(float dy) {
        touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 2), new float[] {50, 100, 100, 100, 150, 100});
        float y = 100 + dy;
        touch(pointer(MotionEvent.ACTION_POINTER_UP, 2), new float[] {50, y, 100, y, 150, y});
    }

    private void installVrApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tortafen.n5.vr";
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private void dropNetwork() {
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private void setPreference(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(key, value).commit();
    }

    // --- the map screen opens ---

    @Test
    public void startBindsEveryViewAndRegistersTheSurfaceCallback() throws Exception {
        for (Field field : NaviBaseActivity.NaviViews.class.getDeclaredFields()) {
            if (View.class.isAssignableFrom(field.getType())) {
                assertNotNull(field.getName(), field.get(activity.views));
            }
        }
        assertNotNull(activity.poiBarManager);
        assertNotNull(activity.gestureDetector);
        assertTrue(shadowOf(activity.views.mainMapView).getFakeSurfaceHolder().getCallbacks().contains(activity));
    }

    // --- map surface lifecycle ---

    @Test
    public void surfaceLifecycleReachesTheEngine() {
        // Set first so the asserts below can show that surface creation cleared it through
        // MV3D_ClearSearchMark.
        EngineApi.searchMark = true;
        ShadowSurfaceView.FakeSurfaceHolder holder = createSurface();
        assertTrue(EngineApi.surfaceReady);
        assertFalse(EngineApi.searchMark);

        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 400);
        assertEquals(320, EngineApi.surfaceWidth);
        assertEquals(400, EngineApi.surfaceHeight);

        activity.surfaceDestroyed(holder);
        assertFalse(EngineApi.surfaceReady);
    }

    // --- TTS check on surface creation ---

    @Test
    public void ttsErrorReinstallsTheEngine() {
        EngineApi.ttsError = 3;
        createSurface();
        assertTrue(log().contains("TTS engine error...,ErrorCode=3"));
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, started().getAction());
        // Zero afterwards shows the code was read with getTtsError's clear flag of 1, the only
        // flag that resets it.
        assertEquals(0, EngineApi.ttsError);
    }

    @Test
    public void ttsOkExpiredAndUnknownCodesAreOnlyLogged() {
        // Codes 0, 2 and 42 are each read on a new surface creation. Code 42 has no text of its
        // own and logs as plain TTS, and none of the three starts an activity.
        createSurface();
        EngineApi.ttsError = 2;
        createSurface();
        EngineApi.ttsError = 42;
        createSurface();
        assertEquals("TTS engine OK.,ErrorCode=0\nTTS engine time expired...,ErrorCode=2\nTTS,ErrorCode=42\n", log());
        assertNull(started());
    }

    // --- one finger ---

    @Test
    public void oneFingerReachesTheEngineShiftedByTheMapViewUnderTheTimerLock() {
        // Expected engine coordinates are the touch point less this on-screen offset of the map
        // view.
        int[] location = new int[2];
        activity.views.mainMapView.getLocationOnScreen(location);

        touch(MotionEvent.ACTION_DOWN, new float[] {100, 150});
        assertEquals(0x201, EngineApi.touchMessage);
        assertEquals(100 - location[0], EngineApi.touchX);
        assertEquals(150 - location[1], EngineApi.touchY);
        // UI_OnTouch copies timerLock into touchLocked, so true here with timerLock false
        // afterwards means the lock was held during the engine call and released after it.
        assertTrue(EngineApi.moveCenterPaused);
        assertTrue(EngineApi.touchLocked);
        assertFalse(EngineApi.timerLock);

        touch(MotionEvent.ACTION_MOVE, new float[] {120, 160});
        assertEquals(0x200, EngineApi.touchMessage);
        touch(MotionEvent.ACTION_UP, new float[] {130, 170});
        assertEquals(0x202, EngineApi.touchMessage);
        assertEquals(170 - location[1], EngineApi.touchY);
    }

    // --- tap ---

    @Test
    public void liftNearItsStartIsATap() {
        int[] location = new int[2];
        activity.views.mainMapView.getLocationOnScreen(location);
        // The finger strays 40 px in x but lifts 10 px from its start in each axis, and that still
        // taps, so travel in between does not stop a tap.
        touch(MotionEvent.ACTION_DOWN, new float[] {100, 100});
        touch(MotionEvent.ACTION_MOVE, new float[] {140, 100});
        touch(MotionEvent.ACTION_UP, new float[] {110, 90});
        assertEquals("Tap at " + (110 - location[0]) + "," + (90 - location[1]) + "\n", log());
    }

    @Test
    public void liftFarFromItsStartAfterASecondFingerOrWithTheCarCentredIsNoTap() {
        // Three lifts that must not tap: one 11 px off in x, against the 10 px that tapped above;
        // one after a second finger was pressed and lifted; and one with the car centred.
        touch(MotionEvent.ACTION_DOWN, new float[] {100, 100});
        touch(MotionEvent.ACTION_MOVE, new float[] {111, 100});
        touch(MotionEvent.ACTION_UP, new float[] {111, 100});
        touch(MotionEvent.ACTION_DOWN, new float[] {100, 100});
        touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), new float[] {100, 100, 200, 100});
        touch(pointer(MotionEvent.ACTION_POINTER_UP, 1), new float[] {100, 100, 200, 100});
        touch(MotionEvent.ACTION_UP, new float[] {100, 100});
        EngineApi.carToCenter = true;
        touch(MotionEvent.ACTION_DOWN, new float[] {100, 100});
        touch(MotionEvent.ACTION_UP, new float[] {100, 100});
        assertEquals("", log());
    }

    // --- two fingers ---

    @Test
    public void twoFingersMovingApartRotateAroundTheirMidpoint() {
        touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), new float[] {100, 100, 200, 100});
        // One move with two samples in history: finger 0 goes from y 100 to 103 while finger 1
        // goes from 100 to 98. They move opposite ways, which is expected to rotate rather than
        // pan.
        touch(MotionEvent.ACTION_MOVE, new float[] {100, 100, 200, 100}, new float[] {100, 101, 200, 99},
                new float[] {100, 103, 200, 98});
        assertTrue(EngineApi.rotating);
        assertFalse(EngineApi.panning);
        assertEquals(150, EngineApi.rotateX);
        assertEquals(100, EngineApi.rotateY);
        // The start angle is atan2(x0 - x1, y0 - y1) at the first move's current sample:
        // atan2(-100, 103 - 98).
        double begin = Math.atan2(-100, 5);

        touch(MotionEvent.ACTION_MOVE, new float[] {100, 103, 200, 98}, new float[] {100, 120, 200, 80});
        // At (100, 120) and (200, 80) the angle is atan2(-100, 40). UI_OnRotate zeroes rotateAngle
        // on 0x201 and sums each step, so the total is that angle less the start angle.
        assertEquals(Math.atan2(-100, 40) - begin, EngineApi.rotateAngle, 1e-6);

        touch(pointer(MotionEvent.ACTION_POINTER_UP, 1), new float[] {100, 120, 200, 80});
        assertFalse(EngineApi.rotating);
        assertEquals(0, activity.touchMode);
    }

    @Test
    public void twoFingersMovingTogetherPanUnlessTheCarIsCentred() {
        float[][] together = {{100, 100, 200, 100}, {100, 101, 200, 101}, {100, 103, 200, 102}};
        touch(MotionEvent.ACTION_MOVE, together);
        assertTrue(EngineApi.panning);
        assertFalse(EngineApi.rotating);
        touch(pointer(MotionEvent.ACTION_POINTER_UP, 1), new float[] {100, 103, 200, 102});
        assertFalse(EngineApi.panning);

        EngineApi.carToCenter = true;
        touch(MotionEvent.ACTION_MOVE, together);
        assertFalse(EngineApi.panning);
        assertTrue(EngineApi.rotating);
    }

    // --- pinch zoom ---

    @Test
    public void pinchScalesTheMapAndEndsWithZoomFinished() {
        // The fingers start 240 px apart and spread 30 px on each side per move, giving spans of
        // 300, 360 and 420.
        touch(MotionEvent.ACTION_DOWN, new float[] {40, 200});
        touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), new float[] {40, 200, 280, 200});
        touch(MotionEvent.ACTION_MOVE, new float[] {10, 200, 310, 200});
        assertTrue(EngineApi.panning);
        assertTrue(EngineApi.rotating);
        touch(MotionEvent.ACTION_MOVE, new float[] {-20, 200, 340, 200});
        touch(MotionEvent.ACTION_MOVE, new float[] {-50, 200, 370, 200});
        // The expected 420 / 300 = 1.4 is the product of 360/300 and 420/360; the first spread,
        // from 240 to 300, contributes no factor.
        assertEquals(420f / 300f, EngineApi.scale, 1e-4);

        touch(pointer(MotionEvent.ACTION_POINTER_UP, 1), new float[] {-50, 200, 370, 200});
        assertFalse(EngineApi.panning);
        assertFalse(EngineApi.rotating);
        // Lifting the second finger ends the pinch and logs onZoomFinished's message.
        assertTrue(log().contains("Zoom finished"));
    }

    // --- three-finger swipe to VR ---

    @Test
    public void threeFingerSwipeStartsTheVrApp() {
        installVrApp();
        swipeThreeFingers(-100);
        Intent intent = started();
        assertEquals("com.tortafen.n5.vr", intent.getPackage());
        assertEquals(3, intent.getIntExtra("mode", 0));
        assertFalse(EngineApi.timerLock);
    }

    @Test
    public void swipeWithoutNetworkShowsTheToast() {
        installVrApp();
        dropNetwork();
        swipeThreeFingers(100);
        assertEquals(activity.getString(R.string.ui_download_connect_fail), ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    @Test
    public void swipeWithoutTheVrAppOpensItsStorePage() {
        // With the VR app absent, the swipe opens the market URI from VrHelper.promptInstall.
        swipeThreeFingers(100);
        assertEquals("market://details?id=com.tortafen.n5.vr", started().getDataString());
    }

    @Test
    public void gateOnStartsTheVrAppWithoutChecks() {
        // With the gate on, the app starts even though the network is down and the package is not
        // installed, and no toast appears.
        setPreference("feature_gate", true);
        dropNetwork();
        swipeThreeFingers(100);
        assertEquals(3, started().getIntExtra("mode", 0));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void shortSwipeOrDisabledGestureStartsNothing() {
        installVrApp();
        // A swipe of exactly a tenth of the screen height starts nothing, so a swipe must move
        // further than that.
        int threshold = activity.getResources().getDisplayMetrics().heightPixels / 10;
        swipeThreeFingers(threshold);
        assertNull(started());
        setPreference("vr_gesture", false);
        swipeThreeFingers(threshold * 3);
        assertNull(started());
    }

    // --- UI modes ---

    @Test
    public void uiModesShowAndHideThePanels() {
        // Mode 101 hides the navigation layer and POI bar and shows the move layer; 102 swaps the
        // two layers back.
        activity.setUiMode(101);
        assertEquals(View.GONE, activity.views.layerNavi.getVisibility());
        assertEquals(View.GONE, activity.views.poiBar.getVisibility());
        assertEquals(View.VISIBLE, activity.views.layerMove.getVisibility());
        activity.setUiMode(102);
        assertEquals(View.GONE, activity.views.layerMove.getVisibility());
        assertEquals(View.VISIBLE, activity.views.layerNavi.getVisibility());
    }

    @Test
    public void uiModesTurnTheFlipperToTheirChild() {
        // Each pair is a mode and its expected flipper child: 112 shows child 0, 111 child 1, 105
        // child 2, 106 child 3 and 110 child 4.
        int[][] modeChild = {{112, 0}, {111, 1}, {105, 2}, {106, 3}, {110, 4}};
        for (int[] pair : modeChild) {
            activity.setUiMode(pair[0]);
            assertEquals("mode " + pair[0], pair[1], activity.views.extraInfoFlipper.getDisplayedChild());
        }
        // After mode 110 both views are INVISIBLE, so they still take up layout space.
        assertEquals(View.INVISIBLE, activity.views.highwayFacilities.getVisibility());
        assertEquals(View.INVISIBLE, activity.views.tmcBarSecond.getVisibility());
    }

    @Test
    public void uiModeStopsAtAMissingViewAndIgnoresUnknownCodes() {
        activity.setUiMode(107);
        assertEquals(View.VISIBLE, activity.views.layerNavi.getVisibility());
        activity.views.layerMove.setVisibility(View.GONE);
        // With poiBar null, mode 101 hides layerNavi, stops at the missing bar without throwing
        // and never shows layerMove, which stays GONE. Mode 107 above changed nothing.
        activity.views.poiBar = null;
        activity.setUiMode(101);
        assertEquals(View.GONE, activity.views.layerNavi.getVisibility());
        assertEquals(View.GONE, activity.views.layerMove.getVisibility());
    }

    // --- quick-launcher panel ---

    @Test
    public void focusPlacesTheQuickLauncherByTheCompassAboveTheBottomGroup() {
        NaviBaseActivity.NaviViews v = activity.views;
        // Focus triggers the placement: the panel's right edge meets the compass group's right
        // edge, and its top sits three demo-bar heights above the bottom group.
        controller.windowFocusChanged(true);
        assertEquals(v.compassGroup.getX() + v.compassGroup.getWidth(),
                v.quickLauncherPanel.getX() + v.quickLauncherPanel.getWidth(), 0.01);
        float demoBar = activity.getResources().getDimension(R.dimen.demo_bar_height);
        assertEquals(v.groupBottom.getY() - 3 * demoBar, v.quickLauncherPanel.getY(), 0.01);
    }

    @Test
    public void quickLauncherStaysInsideItsContainer() {
        NaviBaseActivity.NaviViews v = activity.views;
        v.groupBottom.setY(10);
        v.compassGroup.setX(v.mainGroup.getWidth() * 2);
        controller.windowFocusChanged(true);
        // Those inputs would put the panel above the top and past mainGroup's right side. The
        // expected values clamp y to 0 and the right edge to mainGroup's width, as
        // FloatingLinearLayout clamps to its container size.
        assertEquals(0, v.quickLauncherPanel.getY(), 0.01);
        assertEquals(v.mainGroup.getWidth(), v.quickLauncherPanel.getX() + v.quickLauncherPanel.getWidth(), 0.01);
    }

    // --- configuration change ---

    @Test
    public void recreateCarriesTheStateOver() {
        activity.views.demoControl.setTranslationY(40);
        activity.lastMode = 105;
        activity.retainedState = "route";
        // recreate destroys this activity and builds another, which must receive the translation
        // flag, the last UI mode and retainedState.
        MapViewActivity next = controller.recreate().get();
        assertTrue(next != activity);
        assertTrue(next.demoTranslated);
        assertEquals(105, next.lastMode);
        assertEquals("route", next.retainedState);
    }

    // --- ViewSizer ---

    @Test
    public void viewSizerSetsTheLayoutSize() {
        View view = activity.views.compassImage;
        NaviBaseActivity.ViewSizer.setSquareSize(view, 50);
        assertEquals(50, view.getLayoutParams().height);
        NaviBaseActivity.ViewSizer.setWidth(view, 60);
        NaviBaseActivity.ViewSizer.setHeight(view, 70);
        // params is read once and checked after later calls, so the checks below need the sizer to
        // change this same LayoutParams object in place.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        assertEquals(60, params.width);
        assertEquals(70, params.height);
        // A width of 300 at ratio 1.5 gives a height of 300 / 1.5 = 200.
        NaviBaseActivity.ViewSizer.setSizeWithAspectRatio(view, 300, 1.5f);
        assertEquals(300, params.width);
        assertEquals(200, params.height);
        NaviBaseActivity.ViewSizer.setWidth(null, 10);
    }

    // --- refresh on gesture end ---

    @Test
    public void gestureEndRefreshesTheLayoutOnlyWhenNeeded() {
        View content = activity.findViewById(android.R.id.content);
        // Running pending looper work first settles the start-up layout, so the layout request
        // below starts out false.
        shadowOf(activity.getMainLooper()).idle();
        touch(MotionEvent.ACTION_DOWN, new float[] {100, 100});
        assertFalse(content.isLayoutRequested());
        activity.needsRefresh = true;
        // The up ends the gesture and onGestureEnd calls refreshIfNeeded; with needsRefresh set,
        // the content view gets a layout request.
        touch(MotionEvent.ACTION_UP, new float[] {100, 100});
        assertTrue(content.isLayoutRequested());
    }
}
