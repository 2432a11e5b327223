/*
 * Button that, while spinning, hides its text and shows a rotating drawable centred on the left
 * compound slot, then restores the saved text when spinning stops. One ObjectAnimator drives the
 * drawable's level from 0 to MAX_LEVEL without end; it is cancelled on detach and restarted on
 * attach while mSpinning is set. The compound-drawable setter records the drawable width and
 * requests layout, and onLayout uses that width to pad the drawable into the middle.
 */
package ca.zalvorio.hattrick.ui.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatButton;

import ca.zalvorio.hattrick.R;

/**
 * A button with a loading icon that can be turned on and off
 */
public class ProgressButton extends AppCompatButton {
	/**
	 * 10000 is the top of the Drawable level range, so one animator cycle sweeps the whole range.
	 */
	private static final int MAX_LEVEL = 10000;
	private static final int ANIM_DURATION = 1500;

	private ObjectAnimator mAnimator;
	private CharSequence mSavedText;

	protected int mDrawableWidth;

	private boolean mSpinning = false;

	private Drawable indeterminateDrawable;

	public ProgressButton(Context context) {
		super(context);
		init();
	}

	public ProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		indeterminateDrawable = getResources().getDrawable(R.drawable.rotate_progress);
		mAnimator = ObjectAnimator.ofInt(indeterminateDrawable, "level", 0, MAX_LEVEL);
		mAnimator.setRepeatCount(ObjectAnimator.INFINITE);
		mAnimator.setInterpolator(new LinearInterpolator());
		mAnimator.setDuration(ANIM_DURATION);
	}

	public void setSpinning(boolean spinning) {
		// The early return keeps a repeated call from saving the empty spinning text over the real
		// one in mSavedText.
		if (mSpinning == spinning) return;

		mSpinning = spinning;

		if (!spinning) {
			setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			setText(mSavedText);
			mAnimator.cancel();
		} else {
			// mSpinning is already true here, so the override below records this drawable's width.
			setCompoundDrawablesWithIntrinsicBounds(indeterminateDrawable, null, null, null);
			mAnimator.start();
			// The text is saved before it is cleared, so turning spinning off can put it back.
			mSavedText = getText();
			setText("");
		}
	}

	/**
	 * The endless spin stops while the button is off screen and goes on when it comes back.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mAnimator.cancel();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mSpinning) {
			mAnimator.start();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if (mSpinning) {
			// E.g. a 300 px button with a 48 px drawable gives 150 - 24 = 126 px left padding, and
			// the negative drawable padding cancels the gap left before the empty text.
			int offset = (int) (getWidth() / 2.0 - mDrawableWidth / 2.0);

			setCompoundDrawablePadding(-offset);
			setPadding(offset, getPaddingTop(), 0, getPaddingBottom());
		} else {
			// Left and right padding are always reset to zero here, replacing any horizontal
			// padding given in XML.
			setPadding(0, getPaddingTop(), 0, getPaddingBottom());
		}
	}

	@Override
	public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
		if (mSpinning) {
			// While spinning, the left drawable is the one passed in setSpinning; requestLayout
			// lets onLayout recompute the offset from its width.
			mDrawableWidth = left.getIntrinsicWidth();
		}
		requestLayout();
	}
}
