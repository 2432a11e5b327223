/*
 * Card view that inflates a placeholder card layout, sizes its container to the card image plus
 * the text section below it, and loads images through ImgLoader's placeholder request into the
 * inherited mImage.
 */
package ca.zalvorio.hattrick.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.ui.CardProps;
import ca.zalvorio.hattrick.util.ImgLoader;

public class PlaceholderHatTrickCardView extends HatTrickCardViewAbstract {

	private static final String TAG = "PlaceholderHatTrickCardView";

	public PlaceholderHatTrickCardView(Context context) {
		super(context);
	}

	public PlaceholderHatTrickCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PlaceholderHatTrickCardView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void init() {
		inflate(getContext(), R.layout.placeholder_hat_trick_card_view, this);

		assignViews();

		CardProps cardProps = CardProps.getCardProps(getContext());
		float cardTextSectionHeight = getResources().getDimension(R.dimen.card_text_section_height);

		View container = findViewById(R.id.container);
		// Both sizes are rounded up so the container is never smaller than the fractional card
		// size, e.g. a 100.2 by 150.4 image with a 40.0 text section gives 101 by 191 pixels.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				(int) Math.ceil(cardProps.cardImageWidth),
				(int) Math.ceil(cardProps.cardImageHeight + cardTextSectionHeight));

		container.setLayoutParams(params);
	}

	@Override
	public void setImage(String imageUrl) {
		ImgLoader.placeholderCardPicassoRequest(getContext(), imageUrl).into(mImage);
	}
}
