/*
 * Wraps a PopupWindow whose content is a dimmed RelativeLayout covering the screen. Callers place
 * views into it at the window position of anchor views, then call show, which fades the layer in
 * over the given duration. With an override listener set, dismiss hands the window to the listener
 * once per showing, and the listener then closes it with dismissModal. The mDismissing flag, reset
 * by show, keeps repeated taps or Back from calling the listener again.
 */
package ca.zalvorio.hattrick.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

/**
 * A full-screen popup over a dimmed window that holds one view, placed over the view it was
 * opened from. A tap outside it or Back closes it through dismiss(), which hands the closing to
 * the override listener when one is set; dismissModal() closes it at once.
 */
public class ModalPopupWindow extends PopupWindow {

    /**
     * Receives the window so it can finish its own closing and then call dismissModal.
     */
    public interface OnDismissOverrideListener {
        void onDismiss(ModalPopupWindow modalPopupWindow);
    }

    private final RelativeLayout mRoot;
    private final int mAnimationDuration;
    private OnDismissOverrideListener mOnDismissOverrideListener;
    /**
     * Set by the first dismiss that goes to the listener, and cleared by the next show.
     */
    private boolean mDismissing;

    public ModalPopupWindow(Context context, int animationDuration) {
        super(context);
        mAnimationDuration = animationDuration;
        mRoot = new RelativeLayout(context);
        // Black at alpha 128 of 255, about half opacity.
        mRoot.setBackgroundColor(Color.argb(128, 0, 0, 0));
        mRoot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts on finger-up only. Content views that don't take a touch pass it on to this
                // layer, so a tap on them also closes the popup.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dismiss();
                }
                return true;
            }
        });
        setContentView(mRoot);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Focus lets the Back key reach the popup, which then calls dismiss.
        setFocusable(true);
        // Without clipping, the full-size window is not pushed inside the screen bounds.
        setClippingEnabled(false);
    }

    public void addContentView(View content, View anchor) {
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        // Existing params must be RelativeLayout.LayoutParams. Without params the content takes
        // the anchor's size, which is 0 until the anchor is laid out. The margins become the
        // anchor's window position: an anchor at (32, 480) gives leftMargin 32 and topMargin 480.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) content.getLayoutParams();
        if (params == null) {
            params = new RelativeLayout.LayoutParams(anchor.getWidth(), anchor.getHeight());
        }
        params.leftMargin = location[0];
        params.topMargin = location[1];
        mRoot.addView(content, params);
    }

    public void setOnDismissOverrideListener(OnDismissOverrideListener listener) {
        mOnDismissOverrideListener = listener;
    }

    public void show(View parent) {
        mDismissing = false;
        // Alpha is set to 0 before showing so the fade starts from transparent.
        mRoot.setAlpha(0f);
        showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
        mRoot.animate().alpha(1f).setDuration(mAnimationDuration);
    }

    @Override
    public void dismiss() {
        // Without a listener the popup closes at once; with one, only the first call per showing
        // reaches it.
        if (mOnDismissOverrideListener != null) {
            if (!mDismissing) {
                mDismissing = true;
                mOnDismissOverrideListener.onDismiss(this);
            }
        } else {
            dismissModal();
        }
    }

    public void dismissModal() {
        // The isShowing check makes a second call, or a call before show, do nothing.
        if (isShowing()) {
            super.dismiss();
        }
    }
}
