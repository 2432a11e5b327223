/*
 * Banner page that shows a post's title, subtitle and meta tags and acts as its own Picasso Target
 * for the feature image. setItem stores the image URL and starts the banner request with this view
 * as the target. When the bitmap arrives it goes into the image view, and the bitmap and stored
 * URL are passed to BlurredBitmapHelper for the text container. A failed load shows a Snackbar
 * only while the page sits under another root view.
 */
package ca.zalvorio.hattrick.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.data.abstracts.ContentAbstract;
import ca.zalvorio.hattrick.util.BlurredBitmapHelper;
import ca.zalvorio.hattrick.util.ImgLoader;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

public class WrappingViewPage extends RelativeLayout implements Target {

	private static final String TAG = "WrappingViewPage";

	private ImageView imageView;
	private ImageView dropShadowLeft;
	private ImageView dropShadowRight;
	private TextView titleView;
	private TextView subtitleView;
	private ViewGroup textContainer;
	private MetaTagsView metaTagsView;

	/**
	 * Kept from setItem until onBitmapLoaded so the helper gets the URL of the latest request.
	 */
	private String imageUrl;

	public WrappingViewPage(Context context) {
		super(context);
		init();
	}

	public WrappingViewPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WrappingViewPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		inflate(getContext(), R.layout.hero_banner_item_view, this);

		imageView = findViewById(R.id.image);
		titleView = findViewById(R.id.title);
		subtitleView = findViewById(R.id.subtitle);
		textContainer = findViewById(R.id.text_container);
		dropShadowLeft = findViewById(R.id.drop_shadow_left);
		dropShadowRight = findViewById(R.id.drop_shadow_right);
		metaTagsView = findViewById(R.id.meta_tags_view);
	}

	public void setItem(ContentAbstract post) {
		imageUrl = ImgLoader.getFeatureImageUrl(post);

		RequestCreator imgLoaderRequest = ImgLoader.bannerPicassoRequest(imageUrl);
		// Passing this as the target routes the result to onBitmapLoaded or onBitmapFailed below
		// rather than straight into imageView.
		imgLoaderRequest.into(this);

		titleView.setText(post.getTitle());
		subtitleView.setText(post.getSubtitle());
		metaTagsView.setMetaTags(ContentAbstract.getMetaTags(post.getId()));
	}

	/**
	 * Returns the same ImageView that onBitmapLoaded fills.
	 */
	public ImageView getFeatureImage() {
		return imageView;
	}

    /* Picasso Target methods */

	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		imageView.setImageBitmap(bitmap);

		BlurredBitmapHelper blurredBitmapHelper =
				BlurredBitmapHelper.getInstance(getContext());
		blurredBitmapHelper.setBlurredImageOnView(textContainer, bitmap, imageUrl);
	}

	@Override
	public void onBitmapFailed(Exception e, Drawable errorDrawable) {
		// getRootView returns this view itself when it has no parent, so the Snackbar is skipped
		// for a page outside any hierarchy.
		if (!getRootView().equals(this)) {
			Snackbar.make(this, R.string.banner_image_failed, Snackbar.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
		// Do nothing
	}

}
