/*
 * Concrete card that inflates its own layout, binds the shared views through assignViews, sizes
 * the image container from CardProps and sets the title font.
 */
package ca.zalvorio.hattrick.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.SetFavouriteCall;
import ca.zalvorio.hattrick.ui.CardProps;
import ca.zalvorio.hattrick.util.FontCache;

import com.squareup.otto.Subscribe;

public class HatTrickCardView extends HatTrickCardViewAbstract {

    private static final String TAG = "HatTrickCardView";

    public HatTrickCardView(Context context) {
        super(context);
    }

    public HatTrickCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HatTrickCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Called from every superclass constructor; the layout must be inflated before assignViews,
     * which looks up its ids.
     */
    @Override
    protected void init() {
        inflate(getContext(), R.layout.hat_trick_card_view, this);
        assignViews();
        CardProps props = CardProps.getCardProps(getContext());
        // Sizes are rounded up, so an image size of 180.4 by 101.5 gives a 181 by 102 container
        // that is never smaller than the computed size.
        findViewById(R.id.container).setLayoutParams(
                new LinearLayout.LayoutParams((int) Math.ceil(props.cardImageWidth),
                                              (int) Math.ceil(props.cardImageHeight)));

        mTitle.setTypeface(FontCache.get("fonts/Roboto-Medium.ttf", getContext()));
    }

    /**
     * The bus finds subscribers only among a class's own methods, so the card's handler is
     * declared here as well.
     */
    @Subscribe
    @Override
    public void onFavouriteError(final SetFavouriteCall.ErrorEvent event) {
        super.onFavouriteError(event);
    }
}
