package com.brariro.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the device's surface behind a SurfaceView, listed in robolectric.properties.
 * Robolectric's own holder has no surface; this one has a valid surface whose canvas draws into
 * a bitmap of the view's size, which is what the screen would show.
 */
@Implements(SurfaceView.class)
public class ShadowDeviceSurfaceView extends ShadowSurfaceView
{
    public Bitmap bitmap;

    final SurfaceHolder holder = new FakeSurfaceHolder()
    {
        final Surface surface = new Surface()
        {
            // Valid always, unlike Android, where it is false before creation and after release.
            @Override
            public boolean isValid()
            {
                return true;
            }
        };

        @Override
        public Surface getSurface()
        {
            return surface;
        }

        @Override
        public Canvas lockCanvas()
        {
            return lockCanvas(null);
        }

        @Override
        public Canvas lockCanvas(Rect dirty)
        {
            // Ignores dirty, unlike Android, which bounds the redraw to it.
            int width = Math.max(1, realView.getWidth());
            int height = Math.max(1, realView.getHeight());
            if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height)
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            return new Canvas(bitmap);
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder()
    {
        return holder;
    }
}
