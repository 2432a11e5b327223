/*
 * Shows content items as cards in a grid, with pull-to-refresh, paging on scroll, and a popup
 * panel for sorting and for filtering by player developments, tags and programs. Subclasses set
 * mContentLoader and implement onRefresh. The loader reports back through the ShowResults
 * callbacks: initialResults rebuilds the filter lists and replaces the cards, newResults replaces
 * the cards, and moreResults appends a page. Filter toggles push their selections into the loader,
 * and onResume copies the loader's selections back into the new filter views. The scroll listener
 * and the result callbacks share mScrollLoading and mTotalCount to decide when to request the next
 * page.
 */
package ca.zalvorio.hattrick.ui;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.Adapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.SearchCall;
import ca.zalvorio.hattrick.api.content.ContentCall;
import ca.zalvorio.hattrick.card.CardAdapter;
import ca.zalvorio.hattrick.data.gen.AgeGroup;
import ca.zalvorio.hattrick.data.gen.Content;
import ca.zalvorio.hattrick.data.gen.MetaTag;
import ca.zalvorio.hattrick.data.gen.PlayerDevelopment;
import ca.zalvorio.hattrick.data.gen.Tag;
import ca.zalvorio.hattrick.ui.base.BaseFragment;
import ca.zalvorio.hattrick.ui.contents.ContentLoader;
import ca.zalvorio.hattrick.ui.contents.SearchContentLoader;
import ca.zalvorio.hattrick.ui.contents.ShowResults;
import ca.zalvorio.hattrick.ui.view.FilterListView;
import ca.zalvorio.hattrick.ui.view.FilterListView.Item;
import ca.zalvorio.hattrick.ui.view.FixedSwipeRefreshLayout;
import ca.zalvorio.hattrick.util.FontCache;
import ca.zalvorio.hattrick.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Fragment managing the model items in a grid card view.
 */
public abstract class ContentFragment extends BaseFragment implements ShowResults {

    private static final String TAG = "ContentFragment";

    // Pop up filter should be opened for more than this many items.
    private static final int OPEN_FILTER_COUNT = 250;

    /**
     * Card grid whose adapter is always cast to CardAdapter by the result callbacks and by
     * refreshEmptyState.
     */
    protected RecyclerView mGrid;
    /**
     * Never assigned in this class; subclasses must set it before the grid scrolls or a filter is
     * used. The filter listeners cast it to SearchContentLoader, so filtering only works with that
     * loader type.
     */
    protected ContentLoader mContentLoader;
    protected FixedSwipeRefreshLayout mSwipeRefreshLayout;
    protected Button mFilterSelectorButton;
    /**
     * These four filter views live in the popup's content view, not in the fragment layout, and
     * are looked up in createPopupView.
     */
    protected FilterListView mSortFilterView;
    protected FilterListView mTagsFilterView;
    protected FilterListView mPlayerDevelopmentsFilterView;
    protected FilterListView mProgramsFilterView;
    private Button mClearFiltersButton;
    protected LinearLayout mFilterView;
    protected View mHeaderView;
    protected View mSortFilterDividerView;
    protected PopupWindow mPopupWindow;
    protected View mEmptyContainer;
    protected TextView mArticleCountTextView;

    /**
     * Keeps the automatic popup in initialResults to one opening per fragment instance, and the
     * retained instance carries it across view recreation.
     */
    private boolean openedFilter = false;
    /**
     * Total item count from the latest initialResults or newResults; scroll paging stops once the
     * adapter holds this many items. moreResults leaves it unchanged.
     */
    protected int mTotalCount = 0;

    /**
     * The list handed to the adapter on every callback; the initial and new results refill it, and
     * moreResults appends to it.
     */
    private List<Content> mContents = new ArrayList<>();

    // Track whether a load request is currently in progress.
    private boolean mScrollLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the loader, mContents and the flags across configuration
        // changes, while onDestroyView drops the view references that belong to the destroyed
        // layout.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_content, container, false);
        mGrid = rootView.findViewById(R.id.grid);
        mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh);
        // A pull gesture goes straight to the subclass's onRefresh.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ContentFragment.this.onRefresh();
            }
        });
        mSwipeRefreshLayout.setRecyclerView(mGrid);

        // Must be found before setupGrid, which reads the article count view from this header and
        // builds the popup off it.
        mHeaderView = rootView.findViewById(R.id.filter_header_view);

        // The empty-state hooks are read once here, so later changes to what they return only show
        // after the view is recreated.
        setupEmptyViews(rootView);
        setupGrid();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogHelper.d(TAG, "onDestroyView");

        // The fragment outlives its view because it is retained, so these references are cleared
        // to let the old view hierarchy go.
        mGrid = null;
        mSwipeRefreshLayout = null;
        mEmptyContainer = null;
        mHeaderView = null;
        mArticleCountTextView = null;

        mPopupWindow = null;
        mFilterView = null;
        mSortFilterDividerView = null;
        mSortFilterView = null;
        mTagsFilterView = null;
        mPlayerDevelopmentsFilterView = null;
        mProgramsFilterView = null;
    }

    /**
     * Override this to use a custom string to display when the state is empty.
     */
    protected String getEmptyTitle() {
        return "";
    }

    /**
     * Override this to use a custom string to display when the state is empty.
     */
    protected String getEmptySubtitle() {
        return "";
    }

    /**
     * Callback when we need to refresh the view.
     */
    protected abstract void onRefresh();

    /**
     * Override this to return the resource id of a drawable to use when the state is empty.
     * If this method returns 0, a default image will be used.
     */
    @DrawableRes
    protected int getEmptyImageResource() {
        // 0 leaves whatever image the layout already gives the empty image view.
        return 0;
    }

    private void setupEmptyViews(ViewGroup rootView) {
        mEmptyContainer = rootView.findViewById(R.id.fragment_content_empty_view);
        ImageView imageView = rootView.findViewById(R.id.fragment_content_empty_imageview);
        TextView titleTextView = rootView.findViewById(R.id.fragment_content_empty_textview_title);
        TextView subtitleTextView = rootView.findViewById(R.id.fragment_content_empty_textview_subtitle);

        Typeface tf = FontCache.get("fonts/Roboto-Medium.ttf", App.sAppContext);
        titleTextView.setTypeface(tf);

        // The hook is called twice, so an override should return the same id each time.
        if (getEmptyImageResource() != 0) {
            imageView.setImageResource(getEmptyImageResource());
        }

        titleTextView.setText(getEmptyTitle());
        subtitleTextView.setText(getEmptySubtitle());
    }

    /**
     * Does nothing unless a subclass returns true from showEmptyState; then it shows either the
     * grid or the empty container, based on whether the adapter's dataset is empty. It reads
     * mGrid, so it must run while the view exists.
     */
    protected final void refreshEmptyState() {
        if (showEmptyState()) {
            Adapter adapter = mGrid.getAdapter();
            List<?> dataset = ((CardAdapter) adapter).getDataset();
            if (dataset.size() == 0) {
                mGrid.setVisibility(View.GONE);
                mEmptyContainer.setVisibility(View.VISIBLE);
            } else {
                mEmptyContainer.setVisibility(View.GONE);
                mGrid.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Override to show the empty state when there are no items to show.
     */
    protected boolean showEmptyState() {
        return false;
    }


    /**
     * Starts with an empty list; initialResults later replaces the dataset with mContents.
     */
    protected CardAdapter createCardAdapter() {
        List<Content> contentList = new ArrayList<>();
        return new CardAdapter(contentList);
    }

    /**
     * Set up the {@link RecyclerView} object.
     */
    private void setupGrid() {
        // The column count comes from a resource, so it can differ by screen configuration.
        int gridColumns = getResources().getInteger(R.integer.item_list_columns);
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), gridColumns);
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        mGrid.setLayoutManager(layoutManager);

        mGrid.setHasFixedSize(true);

        // The count label sits in the header, which onCreateView found before calling this method.
        mArticleCountTextView = mHeaderView.findViewById(R.id.article_count);
        createPopupView(mHeaderView);

        mGrid.setAdapter(createCardAdapter());

        // Each card gets half the inner padding on its left and right and the full padding below.
        // The cast happens before the division, so a padding of 15.6 gives 7 on each side and 15
        // below.
        final CardProps cardProps = CardProps.getCardProps(getActivity());
        mGrid.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                       RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.left = (int) cardProps.actualInnerPadding / 2;
                outRect.right = (int) cardProps.actualInnerPadding / 2;
                outRect.bottom = (int) cardProps.actualInnerPadding;
            }
        });

        // watch for scroll position to retrieve more info
        mGrid.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Item count of the adapter, compared with mTotalCount below.
                int adapterCount = layoutManager.getItemCount();
                // Paging stops once the adapter holds mTotalCount items. mScrollLoading keeps a
                // second request from starting while one is in flight. It is cleared in
                // initialResults, newResults and moreResults, and when DefaultContentLoader's
                // request fails.
                if (!mScrollLoading && adapterCount < mTotalCount) {

                    // Load more once the last visible item is within a quarter page of the end.
                    int remainder = (int) Math.floor(mContentLoader.mNumberToLoad / 4);
                    // With mNumberToLoad of 20 the remainder is 5, so with 40 items loaded the
                    // next page is requested once position 35 or later is visible.
                    boolean loadMore = (layoutManager.findLastVisibleItemPosition() >= (adapterCount - remainder));

                    if (loadMore) {
                        // Set before the request starts, so the further scroll events of the same
                        // gesture do not send duplicate requests.
                        mScrollLoading = true;
                        mContentLoader.loadContent(false);
                        // The spinner stays on until one of the result callbacks or the loader's
                        // success or error handler turns it off.
                        mSwipeRefreshLayout.setRefreshing(true);
                    }
                }
            }
        });
    }

    /**
     * Add the popup view on top of our view.
     */
    private void createPopupView(View header) {
        // The last argument makes the popup focusable, and its size starts at the maximum width
        // and height dimensions.
        mPopupWindow = new PopupWindow(getActivity().getLayoutInflater().inflate(R.layout.filter_layout, null, false),
                (int) getResources().getDimension(R.dimen.popupwindow_width),
                (int) getResources().getDimension(R.dimen.popupwindow_height), true);
        mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_background));
        // A touch outside the popup dismisses it.
        mPopupWindow.setOutsideTouchable(true);

        mFilterView = mPopupWindow.getContentView().findViewById(R.id.filter_container);
        mSortFilterDividerView = mPopupWindow.getContentView().findViewById(R.id.sort_divider);
        mSortFilterView = mPopupWindow.getContentView().findViewById(R.id.sort);
        mSortFilterView.setTitle(getResources().getString(R.string.filter_sort));
        List<Item> sortItems = new ArrayList<>();
        sortItems.add(Sort.MOST_RECENT.getItem());
        sortItems.add(Sort.ALPHA.getItem());

        // Subclasses can return false from shouldAddProgressionSort to offer only the recent and
        // alphabetical sorts.
        if (shouldAddProgressionSort()) {
            sortItems.add(Sort.PROGRESSION.getItem());
        }

        mSortFilterView.setItems(sortItems);
        List<Item> checkedItems = new ArrayList<>();
        // Most recent starts checked, and onResume later replaces this with the sort the loader
        // reports.
        checkedItems.add(Sort.MOST_RECENT.getItem());
        mSortFilterView.setCheckedItems(checkedItems);
        mSortFilterView.setToggleListener(new SortToggleListener());
        // Exclusive mode keeps the sort choice to a single item, which SortToggleListener relies
        // on when it reads only the first checked item.
        mSortFilterView.setExclusive(true);

        mPlayerDevelopmentsFilterView = mPopupWindow.getContentView().findViewById(R.id.player_developments);
        mPlayerDevelopmentsFilterView.setTitle(getResources().getString(R.string.filter_player_developments));
        mPlayerDevelopmentsFilterView.setToggleListener(new PlayerDevelopmentToggleListener());

        mTagsFilterView = mPopupWindow.getContentView().findViewById(R.id.tags);
        mTagsFilterView.setTitle(getResources().getString(R.string.filter_tags));
        mTagsFilterView.setToggleListener(new TagToggleListener());

        mProgramsFilterView = mPopupWindow.getContentView().findViewById(R.id.programs);
        mProgramsFilterView.setTitle(getResources().getString(R.string.filter_programs));
        mProgramsFilterView.setToggleListener(new ProgramToggleListener());

        // The label is built here from the checked items of the three multi-select filters, which
        // are all empty at this point.
        mFilterSelectorButton = header.findViewById(R.id.filter_selector);
        mFilterSelectorButton.setText(filterCountString());
        mFilterSelectorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilter();
            }
        });

        mClearFiltersButton = mPopupWindow.getContentView().findViewById(R.id.clear_filters);
        mClearFiltersButton.setText(getResources().getText(R.string.clear_filters));
        mClearFiltersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the selections in the three multi-select views and the button label but
                // keeps the sort choice, then asks the loader for a fresh first page.
                clearFilterLabel();
                mContentLoader.loadInitial();
            }
        });
    }

    protected boolean shouldAddProgressionSort() {
        return true;
    }

    /**
     * Redraws every filter, measures the content at its natural size, and shrinks the popup to fit
     * before showing it below the filter button. This method only ever shrinks the height, so
     * initialResults resets it to the maximum each time new filters arrive.
     */
    private void openFilter() {
        mSortFilterView.redrawButtons();
        mTagsFilterView.redrawButtons();
        mPlayerDevelopmentsFilterView.redrawButtons();
        mProgramsFilterView.redrawButtons();

        // UNSPECIFIED lets the views report their full natural height, with no limit from the
        // popup.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        mFilterView.measure(widthMeasureSpec, heightMeasureSpec);
        mClearFiltersButton.measure(widthMeasureSpec, heightMeasureSpec);

        int filterHeight = mFilterView.getMeasuredHeight() + mClearFiltersButton.getMeasuredHeight();

        // With a maximum of 400 and content measuring 250, the popup shrinks to 250. Content
        // measuring 600 leaves it at 400.
        if (mPopupWindow.getHeight() > filterHeight) {
            mPopupWindow.setHeight(filterHeight);
        }

        mPopupWindow.showAsDropDown(mFilterSelectorButton);
    }

    /**
     * Counts the checked items in the player development, tag and program filters; the sort choice
     * is not counted.
     */
    private Spannable filterCountString() {

        int count = mPlayerDevelopmentsFilterView.getCheckedItems().size() +
                mTagsFilterView.getCheckedItems().size() +
                mProgramsFilterView.getCheckedItems().size();

        return filterCountString(count);
    }


    /**
     * Appends the count to the label and colours only the digits red. For a label of 9 characters
     * and a count of 12, the span covers characters 9 to 10.
     */
    private Spannable filterCountString(int count) {

        String filterString = getResources().getString(R.string.filter_count);
        String countString = Integer.toString(count);

        Spannable spannable = new SpannableString(filterString + countString);
        int countColour = Color.RED;
        spannable.setSpan(new ForegroundColorSpan(countColour),
                filterString.length(), filterString.length() + countString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannable;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only acts once a subclass has set the loader; the spinner state is restored to match
        // whether a request is still running.
        if (mContentLoader != null) {
            if (mSwipeRefreshLayout != null) {
                if (mContentLoader.isLoading()) {
                    // Posted to the view's message queue so the spinner is switched on after the
                    // pending work on the freshly created view.
                    mSwipeRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(true);
                        }
                    });
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }

            mContentLoader.reloadExisting();

            // Also update the filter selections
            if (mContentLoader instanceof SearchContentLoader) {

                SearchContentLoader loader = (SearchContentLoader) mContentLoader;

                List<Item> checkedItems = new ArrayList<>();
                for (Long pdId : loader.getPlayerDevelopments()) {
                    // These items carry only an id and a type, without display text.
                    checkedItems.add(new Item(pdId, FilterObjectType.PLAYER_DEVELOPMENT.value));
                }
                mPlayerDevelopmentsFilterView.setCheckedItems(checkedItems);

                checkedItems = new ArrayList<>();
                for (Long serverId : loader.getMetaTags()) {
                    checkedItems.add(new Item(serverId, FilterObjectType.META_TAG.value));
                }
                for (Long tagId : loader.getTags()) {
                    checkedItems.add(new Item(tagId, FilterObjectType.TAG.value));
                }
                mTagsFilterView.setCheckedItems(checkedItems);

                checkedItems = new ArrayList<>();
                for (Long ageGroupId : loader.getAgeGroups()) {
                    checkedItems.add(new Item(ageGroupId, FilterObjectType.AGE_GROUP.value));
                }
                mProgramsFilterView.setCheckedItems(checkedItems);

                // The sort whose query value matches the loader's sort type is checked; if none
                // matches, the sort view keeps its current selection.
                for (Sort sort : Sort.values()) {
                    if (sort.queryParam.equals(loader.getSortType())) {
                        checkedItems = new ArrayList<>();
                        checkedItems.add(new Item(sort.id, FilterObjectType.SORT.value));
                        mSortFilterView.setCheckedItems(checkedItems);
                    }
                }

                // Recomputed from the selections just restored into the views.
                mFilterSelectorButton.setText(filterCountString());
            }

            // Skipped while loading, so the empty state is not shown while results are still
            // pending.
            if (!mContentLoader.isLoading()) {
                refreshEmptyState();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mSwipeRefreshLayout.clearAnimation();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Closes the popup when the fragment stops.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }


    /**
     * Inner, not static, so it can reach the fragment's spinner, paging flag and empty-state
     * logic. retrieveContent only starts the spinner here, and subclasses add the actual fetch.
     */
    public abstract class DefaultContentLoader extends SearchContentLoader {

        public DefaultContentLoader(ShowResults searchResults) {
            super(searchResults);
        }

        @Override
        protected void retrieveContent(Map<String, String> optionMap, boolean reload) {
            // The check is needed because the retained fragment can outlive its view while a
            // request is running.
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        }

        @Override
        public void onSuccess(ContentCall.SuccessEvent event) {
            // The base class handles the event first, which feeds the ShowResults callbacks, and
            // then the spinner is stopped and the empty state updated.
            super.onSuccess(event);
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            refreshEmptyState();
        }

        @Override
        public void onError(ContentCall.ErrorEvent event) {
            super.onError(event);
            // A failed page no longer blocks the next scroll from loading it again.
            mScrollLoading = false;
            // Reports the failure against the fragment's current view.
            Util.handleNetworkError(getView(), event.mException, false);
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * When the response is a search response, rebuilds all filter lists from it, then replaces the
     * cards, updates the count label and the total, and opens the popup on the first large result
     * set. Any filter list with no entries is hidden.
     */
    @Override
    public void initialResults(ContentCall.ContentResponse response, List<Content> contents, int totalSize) {

        if (response instanceof SearchCall.SearchResponse) {

            SearchCall.SearchResponse searchResponse = (SearchCall.SearchResponse) response;

            List<PlayerDevelopment> playerDevelopments = searchResponse.getPlayerDevelopments();
            List<MetaTag> metaTags = searchResponse.getMetaTags();
            List<Tag> tags = searchResponse.getTags();
            List<AgeGroup> programs = searchResponse.getAgeGroups();

            // Set up player developments filter multi-select
            List<Item> developmentItems = new ArrayList<>();
            // Sorts the response's list in place, using the natural ordering of PlayerDevelopment.
            Collections.sort(playerDevelopments);
            for (PlayerDevelopment pd : playerDevelopments) {
                developmentItems.add(new Item(pd.getId(), pd.getName(), FilterObjectType.PLAYER_DEVELOPMENT.value));
            }

            if (developmentItems.isEmpty()) {
                mPlayerDevelopmentsFilterView.setVisibility(View.GONE);
            } else {
                mPlayerDevelopmentsFilterView.setItems(developmentItems);
                mPlayerDevelopmentsFilterView.setVisibility(View.VISIBLE);
            }

            // Set up tags filter multi-select, combining meta and normal tags
            List<Item> tagItems = new ArrayList<>();
            for (MetaTag mt : metaTags) {
                tagItems.add(new Item(mt.getId(), mt.getName(), FilterObjectType.META_TAG.value));
            }
            for (Tag t : tags) {
                tagItems.add(new Item(t.getId(), t.getName(), FilterObjectType.TAG.value));
            }

            // Meta tags and plain tags share one list and are ordered together by name, ignoring
            // case, so a plain tag "apple" comes before a meta tag "Banana". If either name is
            // null, the two items are ordered by id instead.
            Collections.sort(tagItems, new Comparator<Item>() {
                @Override
                public int compare(Item o1, Item o2) {
                    if (o1.text != null && o2.text != null) {
                        return o1.text.compareToIgnoreCase(o2.text);
                    }

                    return o1.id.compareTo(o2.id);
                }
            });

            if (tagItems.isEmpty()) {
                mTagsFilterView.setVisibility(View.GONE);
            } else {
                mTagsFilterView.setItems(tagItems);
                mTagsFilterView.setVisibility(View.VISIBLE);
            }

            // Set up programs filter multi-select
            List<Item> programItems = new ArrayList<>();
            // Sorted in place by the natural ordering of AgeGroup.
            Collections.sort(programs);
            for (AgeGroup a : programs) {
                programItems.add(new Item(a.getId(), a.getName(), FilterObjectType.AGE_GROUP.value));
            }

            if (programItems.isEmpty()) {
                mProgramsFilterView.setVisibility(View.GONE);
            } else {
                mProgramsFilterView.setItems(programItems);
                mProgramsFilterView.setVisibility(View.VISIBLE);
            }

            // Set to max height of content
            mPopupWindow.setHeight((int) getResources().getDimension(R.dimen.popupwindow_height));

            // Hide the filter elements in contents when they are empty.
            if (totalSize == 0 && tagItems.isEmpty() && programItems.isEmpty()) {
                mFilterView.setVisibility(View.GONE);
                mFilterSelectorButton.setEnabled(false);

            } else {
                mFilterView.setVisibility(View.VISIBLE);
                mFilterSelectorButton.setEnabled(true);
            }
        }

        // Cleared and refilled rather than replaced, so the adapter is always given this same
        // list.
        mContents.clear();
        mContents.addAll(contents);
        CardAdapter adapter = (CardAdapter) mGrid.getAdapter();
        adapter.setDataset(mContents);
        adapter.notifyDataSetChanged();

        mArticleCountTextView.setVisibility(View.VISIBLE);
        // The plural form is chosen from totalSize, so the label reads correctly for 0, 1 or many
        // items.
        mArticleCountTextView.setText(getResources().getQuantityString(R.plurals.item_count, totalSize, totalSize));

        mTotalCount = totalSize;

        // Open up filter if lots of items.

        if (mTotalCount > OPEN_FILTER_COUNT && !openedFilter) {
            openFilter();
            openedFilter = true;
        }

        // The page has arrived, so the scroll listener may request the next one.
        mScrollLoading = false;

        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Replaces the cards and the total like initialResults, but leaves the filter lists, the popup
     * and the count label's visibility unchanged.
     */
    @Override
    public void newResults(List<Content> contents, int totalSize) {

        CardAdapter adapter = (CardAdapter) mGrid.getAdapter();

        mContents.clear();
        mContents.addAll(contents);
        adapter.setDataset(mContents);
        adapter.notifyDataSetChanged();

        mArticleCountTextView.setText(getResources().getQuantityString(R.plurals.item_count, totalSize, totalSize));

        mScrollLoading = false;
        mTotalCount = totalSize;

        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Appends a page and notifies only the inserted range. With 40 cards and a page of 20, the
     * adapter count becomes 60 and positions 40 to 59 are reported as inserted.
     */
    @Override
    public void moreResults(List<Content> contents) {

        CardAdapter adapter = (CardAdapter) mGrid.getAdapter();

        int addedCount = contents.size();
        mContents.addAll(contents);
        adapter.setDataset(mContents);
        adapter.notifyItemRangeInserted(adapter.getItemCount() - addedCount, addedCount);
        mScrollLoading = false;

        mSwipeRefreshLayout.setRefreshing(false);
    }


    /**
     * Reads the first checked sort item, matches it to a Sort by id, and tells the loader to use
     * that sort at once. If the selection is empty, nothing is sent.
     */
    private class SortToggleListener implements FilterListView.ToggleListener {
        @Override public void toggled(Item item, boolean checked) {

            List<Item> checkedItems = mSortFilterView.getCheckedItems();

            if ((checkedItems != null && !checkedItems.isEmpty())) {
                for (Sort sort : Sort.values()) {
                    if (checkedItems.get(0).id.equals(sort.id)) {
                        // Refresh immediately.
                        ((SearchContentLoader) mContentLoader).setSortType(sort.queryParam, true);
                    }
                }
            }
        }
    }

    /**
     * Updates the button label, then splits the checked items by type into meta tag ids and plain
     * tag ids and sends both lists to the loader.
     */
    private class TagToggleListener implements FilterListView.ToggleListener {
        @Override public void toggled(Item item, boolean checked) {

            // Update the button label
            mFilterSelectorButton.setText(filterCountString());

            List<Long> metaTagIds = new ArrayList<>();
            List<Long> tagIds = new ArrayList<>();

            for (Item i : mTagsFilterView.getCheckedItems()) {
                // The type string tells the two kinds of tag apart, because both share this one
                // view.
                if (i.type.equals(FilterObjectType.META_TAG.value)) {
                    metaTagIds.add(i.id);
                } else if (i.type.equals(FilterObjectType.TAG.value)) {
                    tagIds.add(i.id);
                }
            }

            ((SearchContentLoader) mContentLoader).setTags(metaTagIds, tagIds);
        }
    }

    /**
     * Updates the button label, then sends the ids of every checked player development to the
     * loader.
     */
    private class PlayerDevelopmentToggleListener implements FilterListView.ToggleListener {
        @Override public void toggled(Item item, boolean checked) {

            // Update the button label
            mFilterSelectorButton.setText(filterCountString());

            List<Long> playerDevelopmentsIds = new ArrayList<>();
            for (Item i : mPlayerDevelopmentsFilterView.getCheckedItems()) {
                playerDevelopmentsIds.add(i.id);
            }
            ((SearchContentLoader) mContentLoader).setPlayerDevelopments(playerDevelopmentsIds);
        }
    }

    /**
     * Updates the button label, then sends the ids of every checked program, which are age group
     * ids, to the loader.
     */
    private class ProgramToggleListener implements FilterListView.ToggleListener {
        @Override public void toggled(Item item, boolean checked) {

            // Update the button label
            mFilterSelectorButton.setText(filterCountString());

            List<Long> ageGroupsIds = new ArrayList<>();
            for (Item i : mProgramsFilterView.getCheckedItems()) {
                ageGroupsIds.add(i.id);
            }
            ((SearchContentLoader) mContentLoader).setAgeGroups(ageGroupsIds);
        }
    }

    /**
     * Clears only the selections shown in the three multi-select views and the button label; the
     * sort choice stays, and the loader is not told here.
     */
    public void clearFilterLabel() {
        mPlayerDevelopmentsFilterView.setCheckedItems(new ArrayList<Item>());
        mTagsFilterView.setCheckedItems(new ArrayList<Item>());
        mProgramsFilterView.setCheckedItems(new ArrayList<Item>());
        mFilterSelectorButton.setText(filterCountString());
    }

    /**
     * Each id matches the id of an Item in the sort filter. The query value is what
     * SortToggleListener sends to the loader and what onResume compares against the loader's sort
     * type.
     */
    public static enum Sort {
        MOST_RECENT(1, SearchCall.QUERY_VALUE_RECENT, R.string.most_recent_sort),
        ALPHA(2, SearchCall.QUERY_VALUE_TITLE, R.string.alphabetical_sort),
        PROGRESSION(3, SearchCall.QUERY_VALUE_PROGRESSION, R.string.progression_sort);

        public final long id;
        public final String queryParam;
        public final int displayStringResourceId;

        Sort(long id, String queryParam, int displayStringResourceId) {
            this.id = id;
            this.queryParam = queryParam;
            this.displayStringResourceId = displayStringResourceId;
        }

        /**
         * Builds a new Item on each call, with its label looked up through the application
         * context.
         */
        public Item getItem() {
            return new Item(id, App.sAppContext.getResources().getString(
                    displayStringResourceId), FilterObjectType.SORT.value);
        }
    }

    /**
     * Hides or shows the whole header, which holds both the article count and the filter button.
     */
    public void hideFilteringOptions(boolean hide) {
        if (hide) {
            mHeaderView.setVisibility(View.GONE);
        } else {
            mHeaderView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Type strings stored on each Item, so that items from different sources can share a filter
     * view and still be told apart.
     */
    private enum FilterObjectType {
        AGE_GROUP("age_group"),
        META_TAG("meta_tag"),
        PLAYER_DEVELOPMENT("player_development"),
        SORT("sort"),
        TAG("tag");

        private final String value;

        FilterObjectType(String value) {
            this.value = value;
        }
    }

}
