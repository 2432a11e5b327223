/*
 * Extends the card list by wrapping each card in a share layout that also shows when the share
 * expires and, for shares received from others, who shared it. Expiry times and sharer names are
 * cached per content id when a dataset is set, and binding fills the cache for any id still
 * missing. The isSharedByMe flag, fixed at construction, chooses which share description is looked
 * up and whether the sharer line is filled.
 */
package ca.zalvorio.hattrick.card;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.data.ShareDescription;
import ca.zalvorio.hattrick.data.abstracts.ContentAbstract;
import ca.zalvorio.hattrick.ui.view.HatTrickCardView;
import ca.zalvorio.hattrick.ui.view.HatTrickCardViewAbstract;
import ca.zalvorio.hattrick.ui.view.PlaceholderHatTrickCardView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CardShareAdapter extends CardAdapter{

	/**
	 * Keyed by content id; values are epoch milliseconds, compared against Date.getTime during
	 * binding.
	 */
	private Map<Long, Long> mContentExpiryMap = new HashMap<>();
	private Map<Long, String> mContentSharedByMap = new HashMap<>();
	private boolean mIsSharedByMe;

	public static class ShareViewHolder extends CardAdapter.ViewHolder {
		public TextView mExpiryDate;
		public TextView mSharedBy;

		public ShareViewHolder (View v, HatTrickCardViewAbstract cardView) {
			super(v);
			mHatTrickCardViewAbstract = cardView;
			mExpiryDate = v.findViewById(R.id.share_card_textview_expiry);
			mSharedBy = v.findViewById(R.id.share_card_textview_shared_by);
		}
	}

	private static final String TAG =
			"CardShareAdapter";

	/**
	 * The base constructor stores the list directly without calling setDataset, so both maps start
	 * empty and are filled during binding.
	 */
	public CardShareAdapter(List<? extends ContentAbstract> dataset, boolean isSharedByMe){
		super(dataset);
		mIsSharedByMe = isSharedByMe;
	}

	@Override
	public void setDataset(List<? extends ContentAbstract> newDataset) {
		super.setDataset(newDataset);
		// Cleared after the new list is stored, so no entry from the previous list survives.
		mContentExpiryMap.clear();
		mContentSharedByMap.clear();
		if (newDataset != null) {
			for (ContentAbstract ca : newDataset) {
				ShareDescription sd = ca.getShareDescriptionWithLongestExpiry(mIsSharedByMe);
				if (sd != null) {
					mContentExpiryMap.put(ca.getId(), sd.expireTime);
					// Sharer names are kept only for shares received from others, since the sharer
					// line is filled only in that mode.
					if (!mIsSharedByMe) {
						mContentSharedByMap.put(ca.getId(), sd.sharedBy);
					}
				}
			}
		}
	}

	// Create new views (invoked by the layout manager)
	@Override
	public CardAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
													 int viewType) {
		// create a single card view
		HatTrickCardViewAbstract cardView;
		if (viewType == CARD_VIEW_TYPE) { // content has actual image
			cardView =
				new HatTrickCardView(parent.getContext());
		} else { // viewType == PLACEHOLDER_CARD_VIEW_TYPE, content has hattrick logo
			cardView =
				new PlaceholderHatTrickCardView(parent.getContext());
		}

        // Add this card view to our share card view,
		LinearLayout rootLayout = (LinearLayout) LayoutInflater.from(parent.getContext())
				.inflate(R.layout.share_card, parent, false);
        // Inserted at index 0 so the card is the layout's first child, ahead of the expiry and
        // sharer text views.
        rootLayout.addView(cardView, 0);

		return new ShareViewHolder(rootLayout, cardView);
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(final CardAdapter.ViewHolder holder, int position) {
		// The base bind fills the card and its listeners; only the share text is set here.
		super.onBindViewHolder(holder, position);
		if (!(holder instanceof ShareViewHolder)) {
			return;
		}
		ShareViewHolder shareHolder = (ShareViewHolder) holder;
		ContentAbstract item = mDataset.get(position);

		Long expiryTime = mContentExpiryMap.get(item.getId());
		// Kept so that a cache miss on both maps costs only one share-description query.
		ShareDescription sd = null;
		if (expiryTime == null) {
			sd = item.getShareDescriptionWithLongestExpiry(mIsSharedByMe);
			if (sd != null) {
				mContentExpiryMap.put(item.getId(), sd.expireTime);
				expiryTime = sd.expireTime;
			}
		}
		long now = (new Date()).getTime();
		if (expiryTime != null) {
			long diff = expiryTime - now;
			// toDays truncates toward zero: 36 hours left gives 1 day, and 12 hours past expiry
			// gives 0 and shows "expires today"; the expired text appears only from a full day
			// past.
			int days = (int) TimeUnit.MILLISECONDS.toDays(diff);

			String expireText;
			if (days == 0) {
				expireText = App.sAppContext.getString(R.string.share_expires_today);
			} else if (days < 0) {
				expireText = App.sAppContext.getString(R.string.share_expired);
			} else {
				expireText = App.sAppContext.getResources()
						.getQuantityString(R.plurals.share_expires_in, days, days);
			}

			shareHolder.mExpiryDate.setText(expireText);
		} else {
			// Cleared because a recycled holder would otherwise keep the previous card's expiry
			// text.
			shareHolder.mExpiryDate.setText("");
			LogHelper.e(TAG, "no expiry found for content: " + item.getId());
		}

		if (!mIsSharedByMe) {
			String sharedBy = mContentSharedByMap.get(item.getId());
			if (sharedBy == null) {
				if (sd == null) {
					sd = item.getShareDescriptionWithLongestExpiry(mIsSharedByMe);
				}
				if (sd != null) {
					sharedBy = sd.sharedBy;
					mContentSharedByMap.put(item.getId(), sharedBy);
				}
			}
			// A null name shows as empty text when no share description exists for the item.
			shareHolder.mSharedBy.setText(sharedBy);
		}
	}
}
