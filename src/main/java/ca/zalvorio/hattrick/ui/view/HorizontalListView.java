/*
 * Shows a titled, horizontally scrolling row of cards for one ContentList, with an optional
 * view-all link. setContentList looks up the list's items by id, builds a CardAdapter and shows
 * the row, or hides the row when there is no list or no items; updateContentList later swaps new
 * items into the existing adapter. init sizes the row and spaces the cards from CardProps.
 */
package ca.zalvorio.hattrick.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.card.CardAdapter;
import ca.zalvorio.hattrick.data.abstracts.ContentAbstract;
import ca.zalvorio.hattrick.data.abstracts.ContentListAbstract;
import ca.zalvorio.hattrick.data.gen.ContentList;
import ca.zalvorio.hattrick.ui.CardProps;
import ca.zalvorio.hattrick.util.FontCache;

import java.util.List;

public class HorizontalListView extends LinearLayout {

    private static final String TAG = "HorizontalListView";
    private TextView mListTitleTextView;
    private View mViewAll;
    private RecyclerView mRecyclerView;
    private ContentList mContentList;

    public HorizontalListView(Context context) {
        super(context);
        init();
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.horizontal_item_list_view, this);
        setOrientation(LinearLayout.VERTICAL);
        mListTitleTextView = findViewById(R.id.horizontal_list_title);
        mListTitleTextView.setTypeface(
                FontCache.get("fonts/Roboto-Medium.ttf", getContext().getApplicationContext()));
        mRecyclerView = findViewById(R.id.recycle_view);

        final CardProps props = CardProps.getCardProps(getContext());
        // Minimum height covers the image, the text section and shadow above and below: with a 40
        // text section, image height 120.3 and shadow offset 4, it is 40 + 121 + 8 = 169.
        final int cardTextSectionHeight = (int) (getResources().getDimension(
                R.dimen.card_text_section_height) + Math.ceil(props.cardImageHeight));
        mRecyclerView.setMinimumHeight(cardTextSectionHeight + props.vShadowOffset * 2);

        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                       RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // The first card gets the outer padding on its left, every other card the inner
                // padding between cards.
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.left = (int) props.actualOuterPadding;
                } else {
                    outRect.left = (int) props.actualInnerPadding;
                }
                // Room for the shadow above and below, matching the two vShadowOffset added to the
                // minimum height.
                outRect.bottom = props.vShadowOffset;
                outRect.top = props.vShadowOffset;
                // The last position comes from the adapter's item count, so the right outer
                // padding lands on the last card.
                if (parent.getChildAdapterPosition(view)
                    == parent.getAdapter().getItemCount() - 1) {
                    // A list with a single card gets the outer padding on both sides.
                    outRect.right = (int) props.actualOuterPadding;
                }
            }
        });

        mRecyclerView.setFocusableInTouchMode(false);

        mViewAll = findViewById(R.id.horizontal_list_view_all);
    }

    public ContentList getContentList() {
        return mContentList;
    }

    public void setContentList(ContentList contentList) {
        // Stored even when the row ends up hidden, so getContentList returns it either way.
        mContentList = contentList;

        List<ContentAbstract> contentListItems = null;
        if (contentList != null) {
            contentListItems = ContentListAbstract.getContentListItems(contentList.getId());
        }

        // Hiding returns early and leaves any adapter and title from an earlier call in place.
        if (contentListItems == null || contentListItems.isEmpty()) {
            setVisibility(GONE);
            return;
        }

        // toUpperCase without a locale uses the device's default locale.
        mListTitleTextView.setText(mContentList.getTitle().toUpperCase());
        CardAdapter adapter = new CardAdapter(contentListItems);
        mRecyclerView.setAdapter(adapter);
        setVisibility(VISIBLE);
    }

    public void updateContentList(ContentList contentList) {
        // Acts only once setContentList has installed an adapter, and contentList must be non-null
        // here; it changes neither visibility nor title, so a visible row stays visible even if
        // the new item list is empty.
        CardAdapter adapter = (CardAdapter) mRecyclerView.getAdapter();
        if (adapter != null) {
            adapter.setDataset(ContentListAbstract.getContentListItems(contentList.getId()));
            adapter.notifyDataSetChanged();
            LogHelper.d(TAG, "refreshed data set");
        }
    }

    public void setViewAllClickListener(OnClickListener onViewAllClickListener) {
        // INVISIBLE rather than GONE keeps the link's space in the layout.
        if (onViewAllClickListener == null) {
            mViewAll.setVisibility(View.INVISIBLE);
            mViewAll.setOnClickListener(null);
        } else {
            mViewAll.setVisibility(View.VISIBLE);
            mViewAll.setOnClickListener(onViewAllClickListener);
        }
    }
}
