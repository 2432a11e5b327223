/*
 * An ImageViewTouch whose zoom never goes below 1.0: both zoomTo overloads raise smaller scales to
 * getMinScale before delegating.
 */
package ca.zalvorio.hattrick.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class ImageViewTouchMinSize extends ImageViewTouch {
    public ImageViewTouchMinSize(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewTouchMinSize(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void zoomTo(float scale, float centerX, float centerY) {
        // Example: a zoom request of 0.6 becomes 1.0, while 2.5 passes through unchanged.
        if (scale < getMinScale()) {
            scale = getMinScale();
        }
        super.zoomTo(scale, centerX, centerY);
    }

    @Override
    protected void zoomTo(float scale, float centerX, float centerY, final long durationMs) {
        // The animated form applies the same clamp, and durationMs is passed on unchanged.
        if (scale < getMinScale()) {
            scale = getMinScale();
        }
        super.zoomTo(scale, centerX, centerY, durationMs);
    }

    @Override
    public float getMinScale() {
        // Never zoom out below the original size.
        return 1.0f;
    }
}
