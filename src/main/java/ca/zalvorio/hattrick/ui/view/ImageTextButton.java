package ca.zalvorio.hattrick.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;

import ca.zalvorio.hattrick.R;

/**
 * A button with text and images.  If the text is visible, the
 * image is not, and visa versa.  Clicking will switch between
 * the image and text.
 */
public class ImageTextButton extends AppCompatButton {
    private int mImageResource = 0; // The resource id of the image.
    private boolean mShowImage; // Are we currently showing the image or the text?
    private CharSequence mSavedText; // While the image is showing, this has the text.
    protected int mDrawableWidth; // The width of the image.
    private OnStateChangedListener mStateChangedListener;

    public ImageTextButton(Context context) {
        super(context);
        init();
    }

    public ImageTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageTextButton(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Calls the superclass because this class's setOnClickListener ignores its argument. A
        // click toggles the mode, then reports the new state.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showImage(!mShowImage);
                if (mStateChangedListener != null) {
                    mStateChangedListener.onStateChanged(mShowImage);
                }
            }
        });
    }

    public void setImageResource(int resourceId) {
        mImageResource = resourceId;
    }

    /**
     * Returns early when nothing changes, so the saved text is never overwritten with "".
     * mShowImage is set before the drawables change, so the override records the image width. When
     * the image is cleared, left is null but mShowImage is already false. setImageResource must be
     * given a valid drawable first, or the override dereferences a null left drawable.
     */
    public void showImage(boolean show) {
        if (show == mShowImage) {
            return;
        }
        mShowImage = show;
        setButtonColor(show);
        if (!mShowImage) {
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            setText(mSavedText);
        } else {
            // Set the image, replacing any existing drawable on the left.
            setCompoundDrawablesWithIntrinsicBounds(mImageResource, 0, 0, 0);
            // The text is saved before being cleared, so it can be restored when switching back.
            mSavedText = getText();
            setText("");
        }
    }

    private void setButtonColor(boolean isActive) {
        ColorStateList colorStateList;
        if (isActive) {
            // The empty state set matches every state, so the tint stays the same whether pressed,
            // focused or not.
            colorStateList = new ColorStateList(new int[][]{
                new int[]{}}, new int[]{
                getResources().getColor(R.color.accent)
            });
        } else {
            colorStateList = new ColorStateList(new int[][]{
                new int[]{}}, new int[]{
                getResources().getColor(R.color.button_off_background)
            });
        }
        if (Build.VERSION.SDK_INT == 21) {
            this.setSupportBackgroundTintList(colorStateList);
        } else {
            ViewCompat.setBackgroundTintList(this, colorStateList);
        }
    }

    /**
     * While the image is shown, pads the left side so the image is
     * centered; otherwise the horizontal padding is set to 0.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (mShowImage) {
            // For a width of 200 and an image 48 wide, the pad is 76, which places the image at
            // 76..124. The negative drawable padding keeps the empty text from pushing it off
            // centre.
            int centeringPad = (int) (getWidth() / 2d - mDrawableWidth / 2d);
            setCompoundDrawablePadding(-centeringPad);
            setPadding(centeringPad, getPaddingTop(), 0, getPaddingBottom());
        } else {
            setPadding(0, getPaddingTop(), 0, getPaddingBottom());
        }
    }

    /**
     * Android calls this after it loads the image resource.
     */
    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top,
                                                        Drawable right, Drawable bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        if (mShowImage) {
            mDrawableWidth = left.getIntrinsicWidth();
        }

        // Causes onLayout() to get called.
        requestLayout();
    }

    /**
     * Disable the regular onClick call back.
     */
    @Override
    public final void setOnClickListener(OnClickListener onClickListener) {
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mStateChangedListener = listener;
    }

    public interface OnStateChangedListener {
        void onStateChanged(boolean isActive);
    }
}
