/*
 * A SwipeRefreshLayout that stops intercepting a gesture once the finger has moved sideways more
 * than the system touch slop from where it went down.
 */
package ca.zalvorio.hattrick.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class CustomSwipeToRefresh extends SwipeRefreshLayout {

    private float mPrevX;
    private int mTouchSlop;

    public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only the down position is stored, so each move is measured from the touch-down
                // point and not from the previous move.
                mPrevX = event.getX();
                break;

            case MotionEvent.ACTION_MOVE:
                final float eventX = event.getX();
                float xDiff = Math.abs(eventX - mPrevX);

                // Horizontal swipes are left to the children
                if (xDiff > mTouchSlop) {
                    return false;
                }
        }

        // Down events, and moves within the slop, go to SwipeRefreshLayout's own handling.
        return super.onInterceptTouchEvent(event);
    }

}
