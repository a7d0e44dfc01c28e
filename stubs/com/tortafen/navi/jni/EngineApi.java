package com.tortafen.navi.jni;

import android.view.Surface;

/**
 * STAND-IN for the JNI face of the native map engine, a renderer whose library can't be had here.
 * It draws nothing: each call keeps what the app told it in plain static fields, so that a run can
 * read back what the engine was given.
 */
public class EngineApi {

    public static boolean surfaceReady;
    public static int surfaceWidth;
    public static int surfaceHeight;
    public static boolean searchMark;
    public static int ttsError;
    public static boolean carToCenter;
    public static boolean timerLock;
    public static boolean moveCenterPaused;
    public static int touchMessage;
    public static int touchX;
    public static int touchY;
    public static boolean touchLocked;
    public static boolean panning;
    public static boolean rotating;
    public static int rotateX;
    public static int rotateY;
    public static double rotateAngle;
    public static float scale = 1;

    public static void MV3D_OnSurfaceCreated(Surface surface) {
        surfaceReady = true;
    }

    public static void MV3D_OnSurfaceChanged(Surface surface, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    public static void MV3D_OnSurfaceDestroyed(Surface surface) {
        surfaceReady = false;
    }

    public static void MV3D_ClearSearchMark() {
        searchMark = false;
    }

    /**
     * Returns the TTS engine's error code; a flag of 1 clears it after reading.
     */
    public static int getTtsError(int clear) {
        int code = ttsError;
        if (clear == 1) {
            ttsError = 0;
        }
        return code;
    }

    public static boolean SYS_IsCarToCenter() {
        return carToCenter;
    }

    public static void SYS_PauseMoveCenter() {
        moveCenterPaused = true;
    }

    public static void setTimerLock(boolean lock) {
        timerLock = lock;
    }

    public static void UI_OnTouch(int message, int x, int y, int killBit) {
        touchMessage = message;
        touchX = x;
        touchY = y;
        touchLocked = timerLock;
    }

    public static void MV3D_SetPanning(boolean on) {
        panning = on;
    }

    public static void MV3D_BeginRotate(int x, int y) {
        rotating = true;
        rotateX = x;
        rotateY = y;
    }

    /**
     * 0x201 begins a rotation, 0x20A turns it by the given angle in radians, 0x202 ends it.
     */
    public static void UI_OnRotate(int message, double angle) {
        if (message == 0x201) {
            rotateAngle = 0;
        }
        rotateAngle += angle;
    }

    public static void MV3D_EndRotate() {
        rotating = false;
    }

    public static void MV_OnScale(float factor, float unused) {
        scale *= factor;
    }
}
