/*
 * Base for content cards: subclasses inflate a layout in init, which every constructor calls, and
 * then call assignViews to bind the shared image, title, tag and icon views. Setters update those
 * views, and the download and favourite setters also keep a flag and can notify a listener. While
 * attached, the card is registered on the event bus and allowsUIChanges returns true; on detach it
 * unregisters and dismisses its popup. A failed favourite request is undone only on the card whose
 * setFavouriteRequestId matches the event's content id.
 */
package ca.zalvorio.hattrick.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.SetFavouriteCall;
import ca.zalvorio.hattrick.data.gen.MetaTag;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.library.BusProvider;
import ca.zalvorio.hattrick.library.EventBridge;
import ca.zalvorio.hattrick.util.ImgLoader;
import ca.zalvorio.hattrick.util.Util;

import com.squareup.otto.Subscribe;

import java.util.List;

public abstract class HatTrickCardViewAbstract extends CardView
        implements EventBridge.LifeCycleState {

    protected ImageView mImage;
    protected TextView mTitle;
    protected MetaTagsView mMetaTagsView;
    protected ImageView mDownload;
    protected ImageView mFavourite;
    protected ImageView mPremium;
    protected ImageView mSeries;
    protected TextView mTags;
    private boolean mIsDownloaded;
    private boolean mIsFavourite;
    private CardPopupWindow mPopup = null;
    /**
     * True only between onAttachedToWindow and onDetachedFromWindow.
     */
    private boolean mAllowsUIChanges = false;
    private OnChangedListener mDownloadChangedListener = null;
    private OnChangedListener mFavouriteChangedListener = null;
    /**
     * The content whose favourite this card last asked to change; only that request's error
     * restores the icon.
     */
    private long mFavouriteRequestId = -1;

    public HatTrickCardViewAbstract(Context context) {
        super(context);
        init();
    }

    public HatTrickCardViewAbstract(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HatTrickCardViewAbstract(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected abstract void init();

    /**
     * Must run after the subclass has inflated its layout, since every lookup reads ids from it;
     * compat padding and corner-overlap prevention are turned off so CardView adds no extra
     * padding for its shadow or corners.
     */
    protected void assignViews() {
        setRadius(getResources().getDimension(R.dimen.card_corner_radius));

        mImage = findViewById(R.id.image);
        mTitle = findViewById(R.id.title);
        mMetaTagsView = findViewById(R.id.meta_tags_view);
        mTags = findViewById(R.id.tags);
        mDownload = findViewById(R.id.download_icon);
        mFavourite = findViewById(R.id.favorite_icon);
        mSeries = findViewById(R.id.series_icon);
        mPremium = findViewById(R.id.premium);

        Util.trimIconViewRight(mDownload);
        Util.trimIconViewRight(mFavourite);
        Util.trimIconViewLeft(mSeries);

        setUseCompatPadding(false);
        setPreventCornerOverlap(false);

        setCardBackgroundColor(getResources().getColor(R.color.card_background));
    }

    public void setImage(String imageUrl) {
        ImgLoader.cardPicassoRequest(getContext(), imageUrl).into(mImage);
    }

    public ImageView getImageView() {
        return mImage;
    }

    public void setTitle(String title) {
        this.mTitle.setText(title);
    }

    public void setMetaTags(List<MetaTag> metaTags) {
        mMetaTagsView.setMetaTags(metaTags);
    }

    public void setTagsAndPlayerDevelopments(String tagsAndPlayerDevelopments) {
        this.mTags.setText(tagsAndPlayerDevelopments);
    }

    public void setDownload(boolean isDownloaded) {
        setDownload(isDownloaded, false);
    }

    /**
     * The flag and the icon always change together; the listener is called only when doNotify is
     * true and a listener is set, so the one-argument form never notifies.
     */
    public void setDownload(boolean isDownloaded, boolean doNotify) {
        mIsDownloaded = isDownloaded;
        mDownload.setVisibility(isDownloaded ? VISIBLE : GONE);
        if (mDownloadChangedListener != null && doNotify) {
            mDownloadChangedListener.onChanged(isDownloaded);
        }
    }

    public void setFavourite(boolean favourite) {
        setFavourite(favourite, false);
    }

    /**
     * Same rule as setDownload: only the two-argument form with doNotify true reaches the
     * listener.
     */
    public void setFavourite(boolean favourite, boolean doNotify) {
        mIsFavourite = favourite;
        mFavourite.setVisibility(favourite ? VISIBLE : GONE);
        if (mFavouriteChangedListener != null && doNotify) {
            mFavouriteChangedListener.onChanged(favourite);
        }
    }

    /**
     * Records which content's request this card is waiting on; a later call replaces it, so only
     * the newest request's error is undone.
     */
    public void setFavouriteRequestId(long contentId) {
        mFavouriteRequestId = contentId;
    }

    public boolean isFavourite() {
        return mIsFavourite;
    }

    public boolean isDownloaded() {
        return mIsDownloaded;
    }

    /**
     * The subscription is checked on each call, so the icon keeps its state until this is called
     * again after the subscription changes.
     */
    public void setPremium(boolean isPremium) {
        // Only show the premium icon for non-subscribers.
        if (!User.getSignedInUser().hasValidSubscription()) {
            mPremium.setVisibility(isPremium ? VISIBLE : GONE);
        } else {
            mPremium.setVisibility(View.GONE);
        }
    }

    public void setSeries(boolean isSeries) {
        mSeries.setVisibility(isSeries ? VISIBLE : GONE);
    }

    public void setPopupWindow(CardPopupWindow popupWindow) {
        mPopup = popupWindow;
    }

    public void setOnDownloadChangedListener(OnChangedListener onDownloadChangedListener) {
        mDownloadChangedListener = onDownloadChangedListener;
    }

    public void setOnFavouriteChangedListener(OnChangedListener onFavouriteChangedListener) {
        mFavouriteChangedListener = onFavouriteChangedListener;
    }

    /**
     * Bus events arrive only while attached, for every card. Restores the old value without
     * notifying the listener, on the card that asked for the change.
     */
    @Subscribe public void onFavouriteError(final SetFavouriteCall.ErrorEvent event) {
        // Example: after setFavouriteRequestId(42), an error event for content 42 resets the icon
        // to its old value, while one for 17 leaves this card unchanged.
        if (event.mContentId == mFavouriteRequestId) {
            setFavourite(event.mOldValue);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on each attach and unregistered on each detach, which keeps the two calls
        // balanced across repeated attach cycles.
        BusProvider.getInstance().register(this);
        mAllowsUIChanges = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        BusProvider.getInstance().unregister(this);
        mAllowsUIChanges = false;
        if (mPopup != null) {
            // Dismiss any open popup along with the detached card.
            mPopup.dismissModal();
            // Dropping the reference means a later detach will not dismiss the same popup again;
            // the next popup needs setPopupWindow again.
            mPopup = null;
        }
    }

    @Override
    public boolean allowsUIChanges() {
        return mAllowsUIChanges;
    }

    public interface OnChangedListener {

        void onChanged(boolean isSet);
    }
}
