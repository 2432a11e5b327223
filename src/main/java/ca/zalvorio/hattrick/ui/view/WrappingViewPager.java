/*
 * ViewPager for banner pages that fades and desaturates each page by its distance from the centre
 * and sizes itself from an image ratio resource. The transformer looks up the image, text
 * container, title, subtitle and both shadow views by id in every page, so each page must contain
 * them, as WrappingViewPage's layout does. Measuring either forces the height to image plus text
 * section, or pads both sides so neighbouring pages show. setPagingEnabled turns swiping off
 * through both touch methods.
 */
package ca.zalvorio.hattrick.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import ca.zalvorio.hattrick.R;

public class WrappingViewPager extends ViewPager {

	private static final String TAG = "WrappingViewPager";

	/**
	 * Sets the offscreen page limit: 2 when the height wraps, 3 when side pages show in the
	 * padding.
	 */
	public static final int NUM_FAKE_POSITIONS = 3;

	private boolean isPagingEnabled = true;

	public WrappingViewPager(Context context) {
		super(context);
		init();
	}

	public WrappingViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setPageTransformer(false, new PageTransformer() {
			@Override
			public void transformPage(View page, float position) {
				final float center = getMeasuredWidth() / 2;
				final int width = page.getMeasuredWidth();
				final float pageCenter = page.getLeft() - getScrollX() + width / 2;
				final float offCenterAmount = center - pageCenter;
				// Off-centre distance in page widths, from layout position and scroll, e.g. a 600
				// px pager, a 400 px page at left 500 and scrollX 0 give centre 300, page centre
				// 700, ratio 1.0, so saturation 0 and page alpha 0.65.
				final float offCenterSignum = Math.abs(offCenterAmount) / width;

				final ColorMatrix colorMatrix = new ColorMatrix();
				float currentSaturation = 1 - offCenterSignum;
				colorMatrix.setSaturation(currentSaturation);

				final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);

				ImageView featureImage = page.findViewById(R.id.image);
				featureImage.setColorFilter(filter);

				View textContainer = page.findViewById(R.id.text_container);
				Drawable textContainerBackground = textContainer.getBackground();
				// The container may have no background drawable, so the filter goes only on one
				// that exists.
				if (textContainerBackground != null) {
					textContainerBackground.setColorFilter(filter);
				}

				page.setAlpha(1 - offCenterSignum * 0.35F);

				page.findViewById(R.id.title).setAlpha(1 - offCenterSignum);
				page.findViewById(R.id.subtitle).setAlpha(1 - offCenterSignum);
				// Shadows run opposite to the text: hidden on the centred page and fully shown one
				// page width away.
				page.findViewById(R.id.drop_shadow_right).setAlpha(offCenterSignum);
				page.findViewById(R.id.drop_shadow_left).setAlpha(offCenterSignum);

			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int desiredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int desiredHeight = View.MeasureSpec.getSize(heightMeasureSpec);

		Resources resources = getContext().getResources();
		TypedValue imageRatio = new TypedValue();
		// The ratio is width over height, read as a float with references resolved.
		resources.getValue(R.dimen.image_ratio, imageRatio, true);

		if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
			int width = desiredWidth;
			// E.g. width 1080 and ratio 1.5 give a 720 px image, plus the text section, forced as
			// an exact height.
			int imageHeight = (int) Math.floor(width / imageRatio.getFloat());
			int insetHeight = resources.getDimensionPixelSize(R.dimen.hero_text_section_height);
			int height = imageHeight + insetHeight;
			heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
			setOffscreenPageLimit(NUM_FAKE_POSITIONS - 1);
		} else if (desiredWidth != 0 && desiredHeight != 0) {
			// E.g. 1080 by 600 with a 100 px text section and ratio 1.5 give a 750 px page and 165
			// px padding per side; clipToPadding false keeps neighbours drawn there.
			int heightMinusInset = desiredHeight - resources.getDimensionPixelSize(R.dimen.hero_text_section_height);
			int width = desiredWidth - (int) Math.floor(heightMinusInset * imageRatio.getFloat());
			setClipToPadding(false);

			setPadding(width / 2, 0, width / 2, 0);

			setOffscreenPageLimit(NUM_FAKE_POSITIONS);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * With paging off both methods return false without calling ViewPager, so touches are neither
	 * intercepted nor consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return isPagingEnabled && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return isPagingEnabled && super.onInterceptTouchEvent(event);
	}

	public void setPagingEnabled(boolean enabled) {
		isPagingEnabled = enabled;
	}
}
