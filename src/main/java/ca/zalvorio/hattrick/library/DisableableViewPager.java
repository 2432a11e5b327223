/*
 * A ViewPager whose user swiping is switched by setPagingEnabled. While off, touch events are
 * neither intercepted from children nor handled by the pager, yet pages can still be changed in
 * code.
 */
package ca.zalvorio.hattrick.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be turned off; pages can still be changed in code.
 */
public class DisableableViewPager extends ViewPager {

    private boolean mPagingEnabled = true;

    public DisableableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The flag is checked before super, so a disabled pager never starts a drag from this
        // event.
        return mPagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mPagingEnabled && super.onInterceptTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }
}
