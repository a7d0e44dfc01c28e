package com.tortafen.ui.navi;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts the app in its host: launches the map screen as Android would, gives it focus, creates
 * and sizes the map surface, and saves the screen to target/map-view.png.
 * Run with: mvn -B test -Dtest=MapViewStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewStart {

    @Test
    public void start() throws Exception {
        MapViewActivity activity = Robolectric.buildActivity(MapViewActivity.class).setup().windowFocusChanged(true).get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.views.mainMapView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, activity.views.mainMapView.getWidth(),
                activity.views.mainMapView.getHeight());

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/map-view.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
