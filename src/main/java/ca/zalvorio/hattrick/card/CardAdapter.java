/*
 * Binds a list of content items to card views in a RecyclerView, picking a plain or placeholder
 * card by whether the item's feature image is a placeholder. Each bind refreshes the item from the
 * database and fills the card's title, image, tags, status icons and premium flag. It also wires
 * three actions: a tap opens an article or series screen and logs a content-view event, download
 * and favourite changes go to listeners supplied by the caller, and a long press opens a popup
 * after giving those listeners the card's current position. The downloaded flag picks which DAO
 * session a long press loads from and is passed to the opened screen.
 */
package ca.zalvorio.hattrick.card;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.data.abstracts.ContentAbstract;
import ca.zalvorio.hattrick.data.gen.MetaTag;
import ca.zalvorio.hattrick.ui.ArticleActivity;
import ca.zalvorio.hattrick.ui.SeriesActivity;
import ca.zalvorio.hattrick.ui.view.CardPopupWindow;
import ca.zalvorio.hattrick.ui.view.HatTrickCardView;
import ca.zalvorio.hattrick.ui.view.HatTrickCardViewAbstract;
import ca.zalvorio.hattrick.ui.view.ModalPopupWindow;
import ca.zalvorio.hattrick.ui.view.PlaceholderHatTrickCardView;
import ca.zalvorio.hattrick.util.Analytics;
import ca.zalvorio.hattrick.util.ImgLoader;
import ca.zalvorio.hattrick.util.Util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.greenrobot.dao.DaoException;

import java.util.List;

public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {

	/**
	 * Returned by getItemViewType; onCreateViewHolder builds a placeholder card for any value
	 * other than CARD_VIEW_TYPE, while onBindViewHolder skips any value other than these two.
	 */
	protected static int CARD_VIEW_TYPE = 1;
	protected static int PLACEHOLDER_CARD_VIEW_TYPE = 2;

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public HatTrickCardViewAbstract mHatTrickCardViewAbstract;

		public ViewHolder(HatTrickCardViewAbstract h) {
			super(h);
			mHatTrickCardViewAbstract = h;
		}

		/**
		 * Leaves mHatTrickCardViewAbstract null, so a subclass using this constructor must assign
		 * it itself before binding, because onBindViewHolder dereferences it.
		 */
		public ViewHolder(View v) {
			super(v);
		}
	}

	protected List<? extends ContentAbstract> mDataset;

	/**
	 * Read when a card is tapped, so a change affects the next tap without rebinding, but
	 * long-press listeners read it only when they are created at bind time.
	 */
	private boolean mIsDownloaded;

	/**
	 * Each long press replaces this with a newly built popup.
	 */
	private ModalPopupWindow mPopupWindow = null;

	/**
	 * The same instance is attached to every bound card, so the position it reports is whatever
	 * the last long press set, or -1 before any long press.
	 */
	private OnCardChangedListener mDownloadPressedListener = null;
	private OnCardChangedListener mFavouritePressedListener = null;

	private static final String TAG =
			"CardAdapter";

	public CardAdapter(List<? extends ContentAbstract> dataset) {
		nullCheckList(dataset);
		mDataset = dataset;
	}

	/**
	 * Does not notify the adapter, so the caller must trigger a refresh after swapping lists.
	 */
	public void setDataset(List<? extends ContentAbstract> newDataset) {
		nullCheckList(newDataset);
		mDataset = newDataset;
	}

	/**
	 * Logs only the first null entry and stops; the list is still stored unchanged.
	 */
	private static void nullCheckList(List<? extends ContentAbstract> dataset) {
		for (ContentAbstract contentAbstract : dataset) {
			if (contentAbstract == null) {
				LogHelper.e(TAG, "setDataset getting null content in list",
						new NullPointerException("null content passed in list to CardAdapter"));
				break;
			}
		}
	}

	public void setDownloaded(boolean isDownloaded) {
		mIsDownloaded = isDownloaded;
	}

	public List<? extends ContentAbstract> getDataset() {
		return mDataset;
	}

	public void setOnCardDownloadPressListener(OnCardChangedListener p) {
		mDownloadPressedListener = p;
	}

	public void setOnCardFavouritePressListener(OnCardChangedListener p) {
		mFavouritePressedListener = p;
	}

	// Create new views (invoked by the layout manager)
	@Override
	public CardAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
													 int viewType) {
		if (viewType == CARD_VIEW_TYPE) { // content has actual image
			final HatTrickCardView cardView =
					new HatTrickCardView(parent.getContext());
			return new CardAdapter.ViewHolder(cardView);
		} else { // viewType == PLACEHOLDER_CARD_VIEW_TYPE, content has hattrick logo
			final PlaceholderHatTrickCardView cardView =
					new PlaceholderHatTrickCardView(parent.getContext());
			return new CardAdapter.ViewHolder(cardView);
		}

	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		// The type is derived again from the item at this position, and anything other than the
		// two card types returns before the holder's card view is touched.
		final int viewType = getItemViewType(position);
		if (viewType != CARD_VIEW_TYPE && viewType != PLACEHOLDER_CARD_VIEW_TYPE) {
			return;
		}
		// Captured by the click and long-press listeners below; every rebind replaces all of the
		// card's listeners, so a recycled card never acts on its previous item.
		final ContentAbstract item = mDataset.get(position);
		setupCard(holder.mHatTrickCardViewAbstract, item);
		holder.mHatTrickCardViewAbstract.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = holder.mHatTrickCardViewAbstract.getContext();
				Intent intent;

				// Any type other than ARTICLE opens the series screen, not only SERIES.
				if (item.getType() == ContentAbstract.Type.ARTICLE.typeNum) {
					intent = new Intent(context, ArticleActivity.class);
					intent.putExtra(ArticleActivity.ARG_ARTICLE_ID, item.getId());
					intent.putExtra(ArticleActivity.ARG_DOWNLOADED, mIsDownloaded);
				} else {
					intent = new Intent(context, SeriesActivity.class);
					intent.putExtra(SeriesActivity.ARG_SERIES_ID, item.getId());
					intent.putExtra(SeriesActivity.ARG_DOWNLOADED, mIsDownloaded);
				}

				Bundle bundle = Analytics.createContentBundle(item);
				bundle.putString(Analytics.Param.SOURCE, Analytics.SourceValues.LIST);

				Analytics.logEvent(Analytics.Event.CONTENT_VIEW, bundle);
				context.startActivity(intent);
			}
		});
		// Listeners may be null; they are passed through as they are.
		holder.mHatTrickCardViewAbstract.setOnDownloadChangedListener(mDownloadPressedListener);
		holder.mHatTrickCardViewAbstract.setOnFavouriteChangedListener(mFavouritePressedListener);
		// A new listener is built on every bind, and each one loads its own copy of the content
		// from the DAO at that moment.
		holder.mHatTrickCardViewAbstract.setOnLongClickListener(new CardLongPressListener(item));

	}

	private void setupCard(HatTrickCardViewAbstract cardView, ContentAbstract item) {
		// Refresh the content from the database before showing it
		try {
			item.refresh();
		} catch (DaoException e) {
			// occurs when trying to refresh data that has been deleted
			LogHelper.w(TAG, "Tried to refresh deleted data, ignoring crash");
		}
		// Meta tags, tags and player developments are looked up by id after the refresh, so a
		// deleted item still gets lookups by its old id.
		List<MetaTag> metaTags = ContentAbstract.getMetaTags(item.getId());
		String tags = Util.tagAndPlayerDevelopmentCommaString(ContentAbstract.getTags(item.getId()),
				ContentAbstract.getPlayerDevelopments(item.getId()));
		String subtitle = item.getSubtitle();

		// A non-null user id marks a user-made training plan; its fixed subtitle replaces the
		// item's own subtitle.
		Long userId = item.getUserId();
		if (userId != null) { // custom user plan has own style
			subtitle = App.sAppContext.getString(R.string.training_plan_custom_subtitle);

			// reduce custom training plan card to show a single line when possible for phones
			Resources res = App.sAppContext.getResources();
			if (!res.getBoolean(R.bool.is_tablet)){
				// Either view may be absent from the card layout, so each is null-checked before
				// it is changed.
				View container = cardView.findViewById(R.id.container);
				TextView titleText = cardView.findViewById(R.id.title);
				if (container != null) {
					FrameLayout.LayoutParams params =
							(FrameLayout.LayoutParams) container.getLayoutParams();
					params.height = res.getDimensionPixelSize(
							R.dimen.training_plan_card_height_phone);
					container.setLayoutParams(params);
				}
				if (titleText != null) {
					titleText.setSingleLine(true);
					titleText.setMaxLines(1);
				}
			}
		}

		cardView.setTitle(item.getTitle());
		cardView.setImage(ImgLoader.getCardImageUrl(item));
		cardView.setMetaTags(metaTags);
		// Shows the subtitle when it is non-empty, otherwise the tag string; for example, an item
		// with subtitle "" and tags "Passing, Vision" shows "Passing, Vision".
		cardView.setTagsAndPlayerDevelopments(subtitle != null && !subtitle.isEmpty() ? subtitle : tags);
		cardView.setDownload(item.getDownloaded());
		cardView.setFavourite(item.getFavourite());
		cardView.setSeries(item.getType() == ContentAbstract.Type.SERIES.typeNum);
		cardView.setPremium(item.getPremium());
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return mDataset.size();
	}

	@Override
	public int getItemViewType(int position) {
		ContentAbstract item = mDataset.get(position);
		// A null entry is reported to Crashlytics with its position, the size and every id in
		// order, with null entries written as null, for example contents[12,null,15,].
		if(item == null) {
			StringBuilder sb = new StringBuilder(getItemCount());
			for (ContentAbstract c : mDataset) {
				sb.append(c == null ? null : c.getId());
				sb.append(",");
			}

			FirebaseCrashlytics.getInstance().log("Content was null for position: "
					+ position
					+ " size: " + getItemCount()
					+ " contents[" + sb.toString() + "]");
		}

		if (item.getFeatureImageIsPlaceholder()) {
			return PLACEHOLDER_CARD_VIEW_TYPE;
		}
		return CARD_VIEW_TYPE;
	}

	/**
	 * List.indexOf matches by equals and returns -1 when the content is not in the current
	 * dataset.
	 */
	private int getCardPosition(ContentAbstract cardContent) {
		return mDataset.indexOf(cardContent);
	}

	/**
	 * Removes from the backing list in place and notifies only that position, so the list given to
	 * the adapter must support removal.
	 */
	public void removeCard(int position) {
		mDataset.remove(position);
		notifyItemRemoved(position);
	}

	private class CardLongPressListener implements View.OnLongClickListener {
		private ContentAbstract mCardContent;

		public CardLongPressListener(ContentAbstract cardContent) {
			// load a fresh instance from the matching session
			if (mIsDownloaded) {
				mCardContent = App.mLocalDaoSession.getContentDao().load(cardContent.getId());
			} else {
				mCardContent = App.mDaoSession.getContentDao().load(cardContent.getId());
			}
		}

		@Override
		public boolean onLongClick(View v) {
			// Refreshed at press time so the popup reflects the current database state, not the
			// state at bind time.
			mCardContent.refresh();

			// The position is found at press time, so it reflects earlier removals, and both
			// listeners get it before the popup can trigger a download or favourite change.
			int cardPosition = getCardPosition(mCardContent);
			if (mDownloadPressedListener != null) {
				mDownloadPressedListener.setPosition(cardPosition);
			}
			if (mFavouritePressedListener != null) {
				mFavouritePressedListener.setPosition(cardPosition);
			}
			HatTrickCardViewAbstract card = (HatTrickCardViewAbstract) v;
			int duration = App.sAppContext.getResources()
					.getInteger(R.integer.card_popup_animation_duration);
			mPopupWindow = new CardPopupWindow(v.getContext(), duration, card, mCardContent);
			mPopupWindow.show(card);

			// Returning true consumes the long press, so the card's click listener does not also
			// fire.
			return true;
		}
	}

}
