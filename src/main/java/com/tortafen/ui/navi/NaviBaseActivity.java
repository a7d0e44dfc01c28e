/*
 * Base screen for the map and navigation view, built on a native map engine reached through
 * EngineApi. initViews binds every widget into the NaviViews holder. The SurfaceHolder callbacks
 * hand the map surface to the engine. onTouchEvent turns touches into engine calls: one finger
 * drags or taps, two fingers rotate or pan, a pinch goes through ScaleListener, and an enabled
 * three-finger swipe opens the VR screen. setUiMode shows and hides panels by numeric code.
 * Subclasses supply onTapAt, onGestureEnd and onZoomFinished, and must call initViews and assign
 * gestureDetector before touches or mode changes arrive, because both paths dereference them.
 */
package com.tortafen.ui.navi;

import android.content.ActivityNotFoundException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tortafen.api.ui.ToastHelper;
import com.tortafen.n5.vr.VrHelper;
import com.tortafen.naviking.R;
import com.tortafen.navi.jni.EngineApi;
import com.tortafen.service.TtsInstaller;
import com.tortafen.ui.info.BaseInfoActivity;
import com.tortafen.ui.widget.CctvPanelView;
import com.tortafen.ui.widget.HighwayFacilitiesView;
import com.tortafen.ui.widget.LargeSpeedAlertView;
import com.tortafen.ui.widget.MaskImageView;
import com.tortafen.ui.widget.MultiLanesWidget;
import com.tortafen.ui.widget.SpeedAlertView;
import com.tortafen.ui.widget.TmcSpeedView;
import com.tortafen.utility.navi.NaviHelper;
import com.tortafen.utility.FeatureUtil;
import com.tortafen.utility.NetworkUtil;
import com.tortafen.utility.PoiBarHelper;
import com.tortafen.utility.PositionUtil;
import com.tortafen.widget.DemoBarWidget;
import com.tortafen.widget.FloatingLinearLayout;
import com.tortafen.widget.SignBoardView;

public abstract class NaviBaseActivity extends BaseInfoActivity implements SurfaceHolder.Callback {

    protected static String TAG = "BaseNavigationActivity";
    protected NaviViews views = new NaviViews();

    protected ScaleGestureDetector gestureDetector;
    /**
     * Two-finger gesture state: 0 means no gesture chosen yet, 1 means rotating and 2 means
     * panning. While it is 2, onTouchEvent stops feeding events to gestureDetector.
     */
    protected int touchMode = 0;


    protected int mapWidth = 0;
    protected int mapHeight = 0;
    /**
     * Copied from the previous instance's demo bar in restoreState, so the demo translation state
     * survives an activity recreation.
     */
    protected boolean demoTranslated = false;    // for DEMO Translation state
    protected boolean touchDown = false;

    /**
     * Finger-pair angle in radians from the last rotate step. Each MOVE sends only the change from
     * this value to the engine.
     */
    protected double lastAngle = 0;
    protected int lastMode = 0;

    boolean layoutInitialized = false;
    int lastWidth = 0;
    int lastHeight = 0;

    protected boolean needsRefresh = false;

    /**
     * Set by any MOVE, and by any event with two or more fingers. A lift only counts as a tap if
     * this is false or the finger ended near its start.
     */
    boolean moved = false;
    String pendingTitle;
    protected boolean isPaused;
    protected NaviHelper naviHelper;
    protected boolean isBusy;


    /**
     * At this level the title, subtitle and tag texts are all null.
     */
    @Override
    public String getTitleText() {
        return null;
    }
    @Override
    public String getSubtitleText() {
        return null;
    }
    @Override
    public String getTagText() {
        return null;
    }

    /**
     * Holder for the widgets looked up in initViews. Every field stays null until initViews runs,
     * and any id missing from the inflated layout leaves its field null too.
     */
    class NaviViews {
        FrameLayout mainGroup;
        View groupTop;
        View groupBottom;
        DemoBarWidget demoControl;
        View groupRemain;
        MaskImageView entryInfoImage;
        ImageView extInfoImage;
        Button customButton;
        Bitmap bitmap1;
        Bitmap bitmap2;
        View layerMove;
        LinearLayout compassGroup;
        FrameLayout compassFrame;
        ImageView compassImage;
        ImageView compassMoveImage;
        TextView remainDistText;
        TextView carIdxText;
        View layerNavi;
        SpeedAlertView cameraAlert;
        SignBoardView signBoard;
        Button bridgeSwitch;
        Button goCurrentButton;
        Button menuButton;
        Button multiFunctionButton;
        Button multiFunctionNaviButton;
        TextView townText;
        TextView currentRoadText;
        TextView currentRoadKmText;
        ImageView guideTurnImage;
        TextView turnDistanceText;
        TextView guideRoadText;
        TmcSpeedView tmcBarFirst;
        ImageView digit1;
        ImageView digit2;
        ImageView digit3;
        ImageView roadSpeedDigit1;
        ImageView roadSpeedDigit2;
        ImageView roadSpeedDigit3;
        ImageView digitBgImage;
        RelativeLayout bottomSpeedDigital;
        FrameLayout roadSpeedFrame;
        FrameLayout scaleLayout;
        ScaleView scaleView;
        CctvPanelView cctvPanel;
        ViewFlipper extraInfoFlipper;
        RelativeLayout tmcEventPanel;
        SurfaceView mainMapView;
        LinearLayout poiBar;
        LargeSpeedAlertView largeSpeedAlert;
        ImageView underPassImage;
        MultiLanesWidget multiLanesWidget;
        ImageView trafficJamImage;
        TmcSpeedView tmcBarSecond;
        TextView secondRoadNameText;
        TextView secondRoadDistanceText;
        ImageView secondGuideTurnImage;
        HighwayFacilitiesView highwayFacilities;
        TextView entryDistText;
        TextView extInfoDistText;
        ImageView quickLauncherButton;
        ImageView infoButton;
        FloatingLinearLayout quickLauncherPanel;
    }

    @Override
    public void initViews() {
        // The parent's initViews runs first, before any lookups here.
        super.initViews();

        views.mainGroup = findViewById(R.id.naviMainGroup);
        views.groupTop = findViewById(R.id.groupTop);
        views.groupBottom = findViewById(R.id.groupBottom);
        views.demoControl = findViewById(R.id.groupDemoControl);
        views.groupRemain = findViewById(R.id.groupRemain);

        views.entryInfoImage = findViewById(R.id.imageViewEntryInfo);
        views.extInfoImage = findViewById(R.id.imageViewExtInfo);

        views.customButton = findViewById(R.id.imageButtonCustom);
        views.layerMove = findViewById(R.id.layerMove);
        views.compassGroup = findViewById(R.id.groupCompass);
        views.compassFrame = findViewById(R.id.frameLayoutCompass);
        views.compassImage = findViewById(R.id.imageViewCompass);
        views.compassMoveImage = findViewById(R.id.imageViewCompassMove);
        views.remainDistText = findViewById(R.id.textViewRemainDist);
        views.carIdxText = findViewById(R.id.textViewCarIdx);
        views.layerNavi = findViewById(R.id.layerNavi);
        views.cameraAlert = findViewById(R.id.layCam);
        views.signBoard = findViewById(R.id.navi_signboard_panel);

        views.bridgeSwitch = findViewById(R.id.imageButtonBridgeSwitch);
        views.goCurrentButton = findViewById(R.id.buttonGoCurrent);

        views.menuButton = findViewById(R.id.btn_menu);
        views.multiFunctionButton = findViewById(R.id.btn_multi_function_setting);
        views.multiFunctionNaviButton = findViewById(R.id.btn_multi_function_setting_for_navi);
        views.townText = findViewById(R.id.textViewTown);
        views.currentRoadText = findViewById(R.id.textViewCurrentRoad);
        views.currentRoadKmText = findViewById(R.id.textViewCurrentRoadKm);
        views.guideTurnImage = findViewById(R.id.imageViewGuideTurn);
        views.turnDistanceText = findViewById(R.id.textViewTurnDistance);
        views.guideRoadText = findViewById(R.id.textViewGuideCurrentRoad);

        views.tmcBarFirst = findViewById(R.id.firstItemTmcBar);

        views.digit1 = findViewById(R.id.imageViewDigit1);
        views.digit2 = findViewById(R.id.imageViewDigit2);
        views.digit3 = findViewById(R.id.imageViewDigit3);
        views.digitBgImage = findViewById(R.id.imageViewDigitBg);
        views.bottomSpeedDigital = findViewById(R.id.include_map_group_bottom_speed_digital);

        views.roadSpeedDigit1 = findViewById(R.id.imageViewRoadSpeedDigit1);
        views.roadSpeedDigit2 = findViewById(R.id.imageViewRoadSpeedDigit2);
        views.roadSpeedDigit3 = findViewById(R.id.imageViewRoadSpeedDigit3);
        views.roadSpeedFrame = findViewById(R.id.frameLayoutRoadSpeed);

        views.scaleLayout = findViewById(R.id.layout_vwScale);
        views.scaleView = findViewById(R.id.vwScale);

        views.cctvPanel = findViewById(R.id.navi_cctv_panel);
        views.extraInfoFlipper = findViewById(R.id.navi_extra_info_panel);
        views.tmcEventPanel = findViewById(R.id.navi_tmc_event_panel);
        views.mainMapView = findViewById(R.id.mainMapView);

        views.poiBar = findViewById(R.id.layout_poi_bar);
        // Needs views.poiBar, so it must stay after the lookup above. If the id is absent, the
        // helper receives null.
        poiBarManager = PoiBarHelper.init(this.getApplicationContext(), views.poiBar);

        views.largeSpeedAlert = findViewById(R.id.largeOverSpeedCameraHint);
        views.underPassImage = findViewById(R.id.imgUnderPass);
        views.multiLanesWidget = findViewById(R.id.multi_lane_widget);
        views.trafficJamImage = findViewById(R.id.image_traffic_jam);
        views.tmcBarSecond = findViewById(R.id.secondItemTmcBar);
        views.secondRoadNameText = findViewById(R.id.secondTopTextGuideRoadName);
        views.secondRoadDistanceText = findViewById(R.id.secondTopTextGuideRoadDistance);
        views.secondGuideTurnImage = findViewById(R.id.secondTopImageViewGuideTurn);
        views.highwayFacilities = findViewById(R.id.highwayFacilitiesView);
        views.entryDistText = findViewById(R.id.textViewEntryDist);
        views.extInfoDistText = findViewById(R.id.textViewExtInfoDist);
        views.quickLauncherButton = findViewById(R.id.image_button_quick_launcher);
        views.infoButton = findViewById(R.id.image_button_info);
        views.quickLauncherPanel = findViewById(R.id.linear_quick_launcher);
    }

    public void restoreState() {
        // Holds the old activity itself, because onRetainCustomNonConfigurationInstance returns
        // this. It is null on a first launch, and then nothing is restored.
        Object instance = getLastCustomNonConfigurationInstance();
        if(instance == null) return;

        // The cast assumes the retained instance is a MapViewActivity. The demo state is read from
        // the old instance's widget, while lastMode and retainedState are copied as fields.
        MapViewActivity s = (MapViewActivity) instance;
        demoTranslated = s.views.demoControl.getDemoTranslated();
        lastMode = s.lastMode;
        retainedState = s.retainedState;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Passes the new surface size to the engine on every size or format change.
        EngineApi.MV3D_OnSurfaceChanged(holder.getSurface(), width, height);
    }
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Runs each time the surface is created, so the search mark is cleared and the TTS check
        // is repeated after every surface recreation.
        EngineApi.MV3D_OnSurfaceCreated(holder.getSurface());
        EngineApi.MV3D_ClearSearchMark();

        checkTtsEngine();
    }

    /**
     * Reads a TTS status code from the engine and logs a line for it. Codes 1 to 9 count as
     * errors: code 2 logs an expiry message, and any other code in that range also attempts
     * TtsInstaller.install. Code 0 logs OK. Any other value, such as a negative one or 10 and up,
     * logs only the raw code.
     */
    private void checkTtsEngine() {
        int ttsError = EngineApi.getTtsError(0);
        String msg = null;
        if (ttsError > 0 && ttsError < 10) {
            // Called with 1 for each code from 1 to 9 before the message is chosen. Its result is
            // not used.
            EngineApi.getTtsError(1);

            if (ttsError == 2) {
                msg = "TTS engine time expired...";
            } else {
                msg = "TTS engine error...";

                try {
                    TtsInstaller.install(this);
                } catch (ExceptionInInitializerError e) {
                    e.printStackTrace();
                }
            }
        }

        if (ttsError == 0) {
            msg = "TTS engine OK.";
        }

        if (msg != null) {
            Log.i(TAG, msg + ",ErrorCode=" + ttsError);
        } else {
            Log.i(TAG, "TTS,ErrorCode=" + ttsError);
        }

    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        EngineApi.MV3D_OnSurfaceDestroyed(holder.getSurface());
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Repositions the quick launcher panel only when the window gains focus while the panel is
        // visible, because only then are widget sizes and positions laid out. The container size
        // is set first so the panel knows the bounds of the main group.
        if(hasFocus && views.quickLauncherPanel.getVisibility() == View.VISIBLE) {
            views.quickLauncherPanel.setContainerSize(views.mainGroup.getWidth(), views.mainGroup.getHeight());

            // Aligns the panel's right edge with the compass group's right edge.
            float sx = views.compassGroup.getX() + views.compassGroup.getWidth() - views.quickLauncherPanel.getWidth();
            // Places the panel three demo-bar heights above the top of the bottom group.
            float sy = views.groupBottom.getY() - (getResources().getDimension(R.dimen.demo_bar_height) * 3);
            int orientation = getResources().getConfiguration().orientation;

            // PositionCalculator receives 0 in portrait and 1 for any other orientation, including
            // undefined.
            sx = PositionUtil.PositionCalculator.adjustX(this, orientation == Configuration.ORIENTATION_PORTRAIT ? 0 : 1, sx);
            sy = PositionUtil.PositionCalculator.adjustY(this, orientation == Configuration.ORIENTATION_PORTRAIT ? 0 : 1, sy);

            views.quickLauncherPanel.setX(sx);
            views.quickLauncherPanel.setY(sy);
        }
        super.onWindowFocusChanged(hasFocus);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(touchMode != 2) {
            // ScaleGestureDetector sees every event except while a two-finger pan is active, so a
            // pinch cannot start in the middle of a pan.
            gestureDetector.onTouchEvent(event);
        }

        // Read once per event. When the car is centered, taps are suppressed and two-finger
        // panning cannot start.
        boolean isCentered = EngineApi.SYS_IsCarToCenter();
        // The lock is taken before any engine touch call. The matching unlock comes after the
        // pointer-count branches, or at the start of the three-finger gesture branch, which makes
        // no engine call and may return early.
        EngineApi.setTimerLock(true);

        int actionId = event.getAction();
        int nTouch = event.getPointerCount();
        if(nTouch ==  1) {
            int killBitTouch = 0;
            float x = event.getX();
            float y = event.getY();

            int location[] = new int[2];
            // The coordinates above are turned into map-view coordinates by subtracting the map
            // view's position on screen. downX and downY keep the raw event values instead, and
            // isNearStart compares raw values too.
            views.mainMapView.getLocationOnScreen(location);

            x = x - location[0];
            y = y - location[1];

            switch(actionId) {
                case MotionEvent.ACTION_DOWN:
                    touchDown = true;
                    moved = false;

                    // Raw start point of the touch, used by isNearStart on lift.
                    downX = event.getX();
                    downY = event.getY();

                    // The automatic move back to center is paused on every finger-down, before the
                    // engine receives the touch with code 0x201.
                    EngineApi.SYS_PauseMoveCenter();
                    EngineApi.UI_OnTouch(0x201, (int) x, (int) y, killBitTouch);
                    break;

                case MotionEvent.ACTION_MOVE:
                    moved = true;
                    // Drag moves are forwarded with code 0x200 only after a recorded DOWN and only
                    // while no pinch is in progress, so a pinch does not also drag the map.
                    if(touchDown && !gestureDetector.isInProgress()) {
                        EngineApi.UI_OnTouch(0x200, (int) x, (int) y, killBitTouch);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_OUTSIDE :
                case MotionEvent.ACTION_CANCEL :
                    // The release code 0x202 is sent only if a DOWN was recorded. A second finger
                    // clears touchDown, so after a multi-finger touch no release is sent.
                    if(touchDown) {
                        EngineApi.UI_OnTouch(0x202, (int) x, (int) y, killBitTouch);
                    }

                    boolean nearStart = isNearStart(event.getX(), event.getY());

                    // A lift counts as a tap if the finger never moved, or if it moved but ended
                    // within 10 px of where it went down. It never counts as a tap while the car
                    // is centered, or after a second finger joined. For example, down at (100,100)
                    // and up at (108,95) is a tap even if MOVE events arrived.
                    boolean isTap = touchDown && (!moved || nearStart) && !isCentered;
                    if(isTap) {
                        // The tap point is in map-view coordinates, like the engine touch calls
                        // above.
                        onTapAt((int) x, (int) y);
                    }

                    // Both flags are reset on every lift, cancel or outside event, so the next
                    // DOWN starts clean.
                    moved = false;
                    touchDown = false;
                    break;
            }
        } else if(nTouch == 2) {
            // A second finger ends any single-finger drag. Clearing touchDown keeps the later lift
            // from being taken as a tap, even near its start.
            touchDown = false;
            moved = true;

            switch(actionId) {
                case MotionEvent.ACTION_POINTER_2_DOWN:
                    // wait for the fingers to move before choosing a gesture
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Choose the two-finger gesture from the first move that shows motion. deltaY0
                    // and deltaY1 hold the Y change of pointer 0 and of pointer 1, measured against
                    // the oldest historical sample. If both fingers move the same way by more than
                    // 0.5 px, the gesture is a pan; any other motion is a rotation. For example,
                    // +3 and +2 gives pan, while +3 and -2 gives rotate.
                    if(touchMode == 0) {
                        // vertical movement of the first and the second pointer
                        float deltaY0 = 0.0f, deltaY1 = 0.0f;
                        try {
                            if (event.getHistorySize() > 1) {
                                deltaY0 = event.getAxisValue(MotionEvent.AXIS_Y, 0) - event.getHistoricalAxisValue(MotionEvent.AXIS_Y, 0, 0);
                                deltaY1 = event.getAxisValue(MotionEvent.AXIS_Y, 1) - event.getHistoricalAxisValue(MotionEvent.AXIS_Y, 1, 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // With no pinch in progress and both deltas inside ±0.5 px, for example
                        // when the history held one sample or fewer and both stayed 0, the mode
                        // stays undecided. The break leaves the switch without forwarding
                        // anything.
                        if (!gestureDetector.isInProgress() && deltaY0 < 0.5f && deltaY0 > -0.5f && deltaY1 < 0.5f && deltaY1 > -0.5f) {
                            touchMode = 0;
                            break;
                        }

                        if (!gestureDetector.isInProgress() && !isCentered && ((deltaY0 > 0.5f && deltaY1 > 0.5f) || (deltaY0 < -0.5f && deltaY1 < -0.5f))) {
                            touchMode = 2;
                            // When panning begins, the engine is put into panning mode. It is
                            // cleared again when the two-finger gesture ends in the default case.
                            EngineApi.MV3D_SetPanning(true);

                        } else {
                            touchMode = 1;
                            double eX = event.getX(0) - event.getX(1);
                            double eY = event.getY(0) - event.getY(1);

                            // atan2 receives the x difference first, so the angle is measured from
                            // the Y axis. Rotation starts at the midpoint between the two fingers.
                            lastAngle = Math.atan2(eX, eY);
                            EngineApi.MV3D_BeginRotate((int)((event.getX(0) + event.getX(1)) / 2), (int)((event.getY(0) + event.getY(1)) / 2));
                            EngineApi.UI_OnRotate(0x201, 0);
                        }
                    }

                    // Runs on the same MOVE that chose rotation, but sends a step only if the
                    // event carries history. For example, fingers at a difference of (0,100) give
                    // angle 0. If they move to (100,100), the angle becomes about 0.785, and that
                    // difference is sent.
                    if(touchMode == 1) {
                        int cnt = event.getHistorySize();
                        if(cnt > 0) {
                            double eX = event.getX(0) - event.getX(1);
                            double eY = event.getY(0) - event.getY(1);

                            double angle = Math.atan2(eX, eY);
                            EngineApi.UI_OnRotate(0x20A, angle - lastAngle);
                            lastAngle = angle;
                        }
                    } else if(touchMode == 2) {
                        if (event.getHistorySize() > 1) {
                            int histIdx = event.getHistorySize() - 1;
                            event.getAxisValue(MotionEvent.AXIS_Y, 0);
                            event.getHistoricalAxisValue(MotionEvent.AXIS_Y, 0, histIdx);
                        }
                    }
                    break;

                default:
                    // Any other two-finger action, such as a pointer lift or cancel, closes the
                    // active rotate or pan and returns touchMode to 0, so the next two-finger move
                    // chooses again.
                    if(touchMode == 1) {
                        EngineApi.UI_OnRotate(0x202, 0);
                        EngineApi.MV3D_EndRotate();
                    } else if(touchMode == 2) {
                        EngineApi.MV3D_SetPanning(false);
                    }
                    touchMode = 0;
                    break;
            }

        } else if(nTouch == 3) {

            // When the VR gesture is disabled, three-finger events skip this block and take the
            // common ending below.
            if(FeatureUtil.isVrGestureEnabled(this)) {

                moved = true;
                // The timer lock is released here because every path in this switch that returns
                // does so before the common unlock at the end.
                EngineApi.setTimerLock(false);

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Records the starting Y of all three fingers, which the lift case below
                        // compares against.
                        threeFingerActive = true;
                        touchY0 = event.getY(0);
                        touchY1 = event.getY(1);
                        touchY2 = event.getY(2);
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // While a swipe is active, moves are consumed. When none is active,
                        // control falls through to the next cases, whose check also fails, so it
                        // reaches the common ending.
                        if(threeFingerActive) {
                            return true;
                        }

                    case MotionEvent.ACTION_OUTSIDE :
                    case MotionEvent.ACTION_CANCEL :
                    case MotionEvent.ACTION_POINTER_UP:
                        if(threeFingerActive) {
                            float y0 = event.getY(0);
                            float y1 = event.getY(1);
                            float y2 = event.getY(2);

                            // The required travel is a tenth of the screen height, using integer
                            // division. For example, a height of 1920 px gives 192 px. All three
                            // fingers must each move farther than that vertically, in either
                            // direction.
                            float threshold = (getScreenHeight() / 10);

                            if(Math.abs(touchY0 - y0) > threshold
                            && Math.abs(touchY1 - y1) > threshold
                            && Math.abs(touchY2 - y2) > threshold) {

                                // When the feature gate is off, the launch first requires a
                                // network connection and an installed VR app. If either check
                                // fails, the swipe state stays set and the event is consumed.
                                if(!FeatureUtil.FeatureGate.isEnabled(this)) {

                                    if (!NetworkUtil.isNetworkAvailable(this)) {
                                        ToastHelper.show(this, R.string.ui_download_connect_fail);
                                        return true;
                                    }

                                    if (!VrHelper.isInstalled(this)) {
                                        VrHelper.promptInstall(this);
                                        return true;
                                    }
                                }

                                try {
                                    // Launch failures are only printed. The swipe state is cleared
                                    // afterward either way.
                                    startActivity(VrHelper.createIntent(this, 3));
                                } catch(ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }

                            threeFingerActive = false;
                            return true;
                        }
                }
            }

        }

        // Common ending for every event that did not return early: redraw the scale view, release
        // the timer lock, and notify the subclass.
        views.scaleView.refreshDrawableState();
        views.scaleView.invalidate();

        EngineApi.setTimerLock(false);

        onGestureEnd();
        return super.onTouchEvent(event);
    }
    /**
     * True from a three-finger pointer-down until that swipe's lift is handled.
     */
    boolean threeFingerActive = false;

    /**
     * Height in pixels of the default display, read fresh on each call.
     */
    private int getScreenHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }
    float touchY0 = 0;
    float touchY1 = 0;
    float touchY2 = 0;
    /**
     * Raw coordinates of the last single-finger DOWN.
     */
    float downX = 0;
    float downY = 0;

    /**
     * Checks a square, not a circle: each axis must be within 10 px on its own. For example, from
     * (100,100), a lift at (110,90) counts as near, but a lift at (111,100) does not.
     */
    private boolean isNearStart(float currentX, float currentY) {
        float xdif = Math.abs(currentX - downX);
        float ydif = Math.abs(currentY - downY);
        return (xdif <= 10 && ydif <= 10);
    }

    /**
     * Receives coordinates relative to the map view, and only for taps that pass the rules in
     * onTouchEvent.
     */
    public abstract void onTapAt(int x, int y);

    /**
     * Applies one visibility preset per numeric code. Codes that are not listed do nothing. Each
     * code changes only the views it names and leaves all others as they are, so the result
     * depends on which codes ran before. A NullPointerException, for example from a view the
     * layout lacks, is printed, and the views changed before it keep their new state.
     */
    public void setUiMode(int mode) {
        try {
            switch (mode) {
                case 101:
                    // Codes 101 and 102 switch between the move layer and the navigation layer.
                    views.layerNavi.setVisibility(View.GONE);
                    views.poiBar.setVisibility(View.GONE);
                    views.layerMove.setVisibility(View.VISIBLE);
                    break;

                case 102:
                    views.layerMove.setVisibility(View.GONE);
                    views.layerNavi.setVisibility(View.VISIBLE);
                    views.extraInfoFlipper.setVisibility(View.VISIBLE);
                    views.groupRemain.setVisibility(View.VISIBLE);
                    break;

                case 103:
                    views.demoControl.setVisibility(View.INVISIBLE);
                    views.extraInfoFlipper.setVisibility(View.GONE);
                    views.cameraAlert.setVisibility(View.GONE);
                    views.groupTop.setVisibility(View.GONE);
                    views.groupRemain.setVisibility(View.GONE);
                    views.underPassImage.setVisibility(View.GONE);
                    break;

                case 104:
                    views.extraInfoFlipper.setVisibility(View.GONE);
                    break;

                case 105:
                    views.extraInfoFlipper.setVisibility(View.VISIBLE);
                    // Codes 105, 106, 110, 111 and 112 each show the flipper and select a child by
                    // index: 2, 3, 4, 1 and 0 respectively.
                    views.extraInfoFlipper.setDisplayedChild(2);
                    break;

                case 106:
                    views.highwayFacilities.setVisibility(View.INVISIBLE);
                    views.extraInfoFlipper.setVisibility(View.VISIBLE);
                    views.extraInfoFlipper.setDisplayedChild(3);
                    break;
                case 110:
                    views.highwayFacilities.setVisibility(View.INVISIBLE);
                    views.extraInfoFlipper.setVisibility(View.VISIBLE);
                    views.extraInfoFlipper.setDisplayedChild(4);
                    break;

                case 111:
                    views.extraInfoFlipper.setVisibility(View.VISIBLE);
                    views.extraInfoFlipper.setDisplayedChild(1);
                    break;

                case 115:
                    views.groupTop.setVisibility(View.GONE);
                    break;

                case 113:
                    views.groupTop.setVisibility(View.VISIBLE);
                    views.extraInfoFlipper.setVisibility(View.VISIBLE);
                    break;

                case 114:
                    views.groupTop.setVisibility(View.VISIBLE);
                    break;

                case 112:
                    views.extraInfoFlipper.setVisibility(View.VISIBLE);
                    views.extraInfoFlipper.setDisplayedChild(0);
                    // Code 112 also hides both TMC bars and the second guidance row. Code 311
                    // shows that row again, but not tmcBarSecond.
                    int showMode = View.INVISIBLE;
                    views.tmcBarFirst.setVisibility(showMode);
                    views.tmcBarSecond.setVisibility(showMode);
                    views.secondGuideTurnImage.setVisibility(showMode);
                    views.secondRoadDistanceText.setVisibility(showMode);
                    views.secondRoadNameText.setVisibility(showMode);
                    break;

                case 311:
                    views.secondGuideTurnImage.setVisibility(View.VISIBLE);
                    views.secondRoadDistanceText.setVisibility(View.VISIBLE);
                    views.secondRoadNameText.setVisibility(View.VISIBLE);
                    break;

                case 310:
                    views.tmcBarSecond.setVisibility(View.INVISIBLE);
                    views.secondGuideTurnImage.setVisibility(View.INVISIBLE);
                    views.secondRoadDistanceText.setVisibility(View.INVISIBLE);
                    views.secondRoadNameText.setVisibility(View.INVISIBLE);
                    break;
                case 313 :
                    views.signBoard.setVisibility(View.VISIBLE);
                    break;

                case 312 :
                    views.signBoard.setVisibility(View.GONE);
                    break;

                case 116:
                    views.demoControl.setVisibility(View.VISIBLE);
                    break;

                case 117:
                    views.demoControl.setVisibility(View.INVISIBLE);
                    break;

                default:
                    break;

            }
        } catch(NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initData() {

    }

    protected void refreshIfNeeded() {
        // refreshLayout runs only while needsRefresh is set. The flag is not changed here.
        if (needsRefresh) {
            refreshLayout();
        }
    }

    protected abstract void onGestureEnd();

    /**
     * Layout-size helpers. Each returns without action for a null view, but expects the view to
     * already have layout params. Setting new params triggers a new layout pass.
     */
    static class ViewSizer {

        // Change the size of View to size x size
        static void setSquareSize(View view, int size) {
            if (view == null) return;
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = size;
            params.height = size;
            view.setLayoutParams(params);
        }

        static void setWidth(View view, int width) {
            if (view == null) return;
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            view.setLayoutParams(params);
        }

        static void setHeight(View view, int height) {
            if (view == null) return;
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = height;
            view.setLayoutParams(params);
        }

        /**
         * Height is width divided by aspectRatio, truncated to an int. For example, 300 and 1.5
         * give 200. An aspectRatio of 0 gives a float infinity, which the cast turns into
         * Integer.MAX_VALUE.
         */
        static void setSizeWithAspectRatio(View view, int width, float aspectRatio) {
            if (view == null) return;
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            params.height = (int) (width / aspectRatio);
            view.setLayoutParams(params);
        }
    }

    /**
     * Keeps the whole activity across a configuration change, so restoreState can read its widgets
     * and fields from the recreated activity.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Use getLastCustomNonConfigurationInstance() to get this instance
        return this;
    }

    /**
     * Called with the same ratio that was sent to the engine on each pinch step. The base version
     * does nothing.
     */
    protected void onScaleChanged(float v) {
        // override by others
    }

    protected abstract void onZoomFinished();

    // Scale Factor Listener
    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Scale factor from the previous callback. onScaleBegin resets it for each pinch.
         */
        float lastScale = 1;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // A pinch puts the engine into both panning and rotate mode around the focus point.
            // onScaleEnd undoes both, then tells the subclass the zoom has finished.
            EngineApi.MV3D_SetPanning(true);
            EngineApi.MV3D_BeginRotate((int) detector.getFocusX(), (int) detector.getFocusY());
            lastScale = detector.getScaleFactor();
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            EngineApi.MV3D_SetPanning(false);
            EngineApi.MV3D_EndRotate();
            onZoomFinished();
            super.onScaleEnd(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float cur = detector.getScaleFactor();

            // The engine receives the current factor divided by the previous one. For example,
            // factors of 1.05 and then 1.10 send about 1.048.
            float f = cur / lastScale;
            EngineApi.MV_OnScale(f, 1.0f);
            lastScale = cur;

            onScaleChanged(f);

            return super.onScale(detector);
        }
    }
}
