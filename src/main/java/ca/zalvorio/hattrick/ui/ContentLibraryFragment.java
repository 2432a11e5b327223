/*
 * Shows a grid of categories for either one section or one parent category, read from the local
 * database and displayed after a single header row. In section mode only top-level categories of
 * the section are listed, and pull-to-refresh starts a SectionCall whose success event reloads the
 * grid. In subcategory mode the children of that category are listed, and refresh only re-reads
 * the database. mSwipeRefreshLayout exists only between onCreateView and onDestroyView;
 * showProgress stores the wanted spinner state in mRefreshOnCreate when no view exists.
 * populateContent needs mCategoryAdapter, which onCreateView creates. Tapping a card opens
 * CategoryActivity with that category's id.
 */
package ca.zalvorio.hattrick.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.SectionCall;
import ca.zalvorio.hattrick.data.gen.Category;
import ca.zalvorio.hattrick.data.gen.CategoryDao;
import ca.zalvorio.hattrick.ui.base.BaseFragment;
import ca.zalvorio.hattrick.ui.view.FixedSwipeRefreshLayout;
import ca.zalvorio.hattrick.util.ImgLoader;
import ca.zalvorio.hattrick.util.OnRecyclerItemClickListener;
import ca.zalvorio.hattrick.util.Util;

import com.squareup.otto.Subscribe;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that shows content organized by category, which when clicked navigate to the category
 * page.
 */
public class ContentLibraryFragment extends BaseFragment implements SectionActivity.Progressable {

    /**
     * Log tag used by onSuccess.
     */
    private static final String TAG = "ContentLibraryFragment";

    /**
     * Set in onCreateView and cleared in onDestroyView, so showProgress and the posted runnable
     * check it for null before use.
     */
    private FixedSwipeRefreshLayout mSwipeRefreshLayout;

    public static final String ARG_SECTION_ID = "sectionId";
    public static final String ARG_SUBCATEGORY_ID = "subcategoryId";
    /**
     * Spinner state for the first view creation; showProgress writes it while no view exists, and
     * the runnable posted in onCreateView applies it.
     */
    private boolean mRefreshOnCreate = true;

    private CategoryAdapter mCategoryAdapter;
    /**
     * Because setRetainInstance keeps this instance, the flag stays true across view recreations,
     * so the startup spinner is posted only once.
     */
    private boolean mInitialCreationDone = false;

    // Either a section ID or a subcategory ID is passed as an argument.
    private int mSectionId = -1;
    /**
     * -1 means the argument was not given; a value other than -1 here selects subcategory mode in
     * refresh and populateContent, whatever mSectionId holds.
     */
    private long mSubcategoryId = -1;

    public ContentLibraryFragment() {
        // Required empty public constructor
    }

    /**
     * Puts only the section id, so mSubcategoryId stays -1 and the fragment runs in section mode.
     */
    public static ContentLibraryFragment newSectionInstance(int sectionId) {
        ContentLibraryFragment fragment = new ContentLibraryFragment();
        Bundle args = new Bundle();
        args.putInt(ContentLibraryFragment.ARG_SECTION_ID, sectionId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Puts only the subcategory id; mSectionId stays -1, which populateContent ignores in this
     * mode.
     */
    public static ContentLibraryFragment newSubcategoryInstance(long subcategoryId) {
        ContentLibraryFragment fragment = new ContentLibraryFragment();
        Bundle args = new Bundle();
        args.putLong(ContentLibraryFragment.ARG_SUBCATEGORY_ID, subcategoryId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the adapter and flags across configuration changes, so
        // onCreate and the argument parsing below run once.
        setRetainInstance(true);
        if (getArguments() != null) {
            // Missing keys fall back to -1, matching the field defaults.
            mSectionId = getArguments().getInt(ARG_SECTION_ID, -1);
            mSubcategoryId = getArguments().getLong(ARG_SUBCATEGORY_ID, -1);
        }
    }

    /**
     * Inflates the fragment layout and sets up the header/content category libraries.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView =
                (ViewGroup) inflater.inflate(
                        R.layout.fragment_content_library, container, false);

        mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // Used instead of the half inner padding when the grid has a single column.
        final int headerSingleColumnPadding =
            (int) getResources().getDimension(R.dimen.card_text_section_margin_single_column);

        final int numColumns = getResources().getInteger(R.integer.item_list_columns);
        RecyclerView grid = rootView.findViewById(R.id.grid);

        final CardProps cardProps = CardProps.getCardProps(getActivity());

        grid.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                // Used only to give the first item, the header, a top offset.
                int position = parent.getChildAdapterPosition(view);

                // Each side gets half the inner padding, so two neighbours are one full padding
                // apart; for example, a padding of 16 gives 8 + 8 = 16 between cards and 16 below
                // each.
                outRect.left = (int) (cardProps.actualInnerPadding / 2f);
                outRect.right = (int) (cardProps.actualInnerPadding / 2f);
                outRect.bottom = (int) (cardProps.actualInnerPadding);

                // In a single column the left and right offsets come from the dimension instead of
                // the card padding.
                if (numColumns == 1) {
                    outRect.left = headerSingleColumnPadding;
                    outRect.right = headerSingleColumnPadding;
                }

                // Only position 0 gets top spacing; every later item is spaced by the bottom
                // offset of the item above it.
                if (position == 0) {
                    outRect.top = (int) cardProps.actualInnerPadding;
                }
            }
        });

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), numColumns);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        grid.setLayoutManager(layoutManager);
        grid.setHasFixedSize(true);
        mCategoryAdapter = new CategoryAdapter();
        grid.setAdapter(mCategoryAdapter);
        // The header takes every span and each category takes one; with 3 columns, position 0
        // fills the first row and positions 1 to 3 share the second.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (mCategoryAdapter.getItemViewType(position) ==
                        CategoryAdapter.VIEW_TYPE_HEADER) {
                    return numColumns;
                }

                return 1;
            }
        });

        mSwipeRefreshLayout.setRecyclerView(grid);

        // show swipe refresh on start if necessary
        // (only if we're showing only section categories)
        if (!mInitialCreationDone && mSubcategoryId == -1) {
            // The runnable runs later, so it checks for a destroyed view before touching the
            // layout.
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (mSwipeRefreshLayout != null) {
                        mSwipeRefreshLayout.setRefreshing(mRefreshOnCreate);
                    }
                }
            });
        }
        // Set in both modes, so a later view recreation never posts the startup spinner.
        mInitialCreationDone = true;

        // Shows what the database already holds at once, before any section call returns.
        populateContent();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the reference gone, showProgress falls back to storing the state in
        // mRefreshOnCreate.
        mSwipeRefreshLayout = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on each resume, so categories written to the database while the fragment was not
        // resumed appear.
        populateContent();

        mSwipeRefreshLayout.setRefreshing(false);

        // When startTutorial returns true the spinner is stopped again and its animation cleared.
        if (Util.startTutorial(TutorialActivity.PREFS_TUTORIAL_SECTIONS, R.array.tutorial_sections,
                getActivity())) {
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
                mSwipeRefreshLayout.clearAnimation();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mSwipeRefreshLayout.setRefreshing(false);
        mSwipeRefreshLayout.clearAnimation();
    }

    private void refresh() {
        // Section mode fetches from the network; subcategory mode only re-reads the database and
        // stops the spinner at once.
        if (mSubcategoryId == -1) {
            mSwipeRefreshLayout.setRefreshing(true);
            SectionCall sectionCall = new SectionCall(mEventBridge);
            // The outcome arrives as a SectionCall SuccessEvent or ErrorEvent, handled by
            // onSuccess and onError.
            sectionCall.getSection(mSectionId);
        } else {
            populateContent();
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Queries the database for all available categories, and displays the results.
     *
     * Uses mSubcategoryId, or mSectionId if there is no subcategory, to modify the search.
     */
    private void populateContent() {

        QueryBuilder<Category> query = App.mDaoSession.getCategoryDao().queryBuilder();

        // Subcategory mode matches on the parent alone, so the section id plays no part; section
        // mode takes only categories of the section whose parent is null.
        if (mSubcategoryId != -1) {
            query.where(CategoryDao.Properties.ParentCategoryId.eq(mSubcategoryId));
        } else {
            query.where(CategoryDao.Properties.SectionId.eq(mSectionId),
                    CategoryDao.Properties.ParentCategoryId.isNull());        }

        // Ascending Order decides card positions; the adapter shows them in this order after the
        // header.
        final List<Category> categoryList = query
                .orderAsc(CategoryDao.Properties.Order).list();

        // The adapter keeps this list itself, and the full notify redraws header and cards.
        mCategoryAdapter.setContents(categoryList);
        mCategoryAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onSuccess(SectionCall.SuccessEvent event) {
        LogHelper.d(TAG, "saw success");
        // Events for another section are ignored, so they neither reload this grid nor stop its
        // spinner.
        if (event.mId == mSectionId) {
            populateContent();
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Subscribe
    public void onError(SectionCall.ErrorEvent event) {
        // Any section error stops the spinner, whatever section it came from.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void showProgress(boolean show) {
        // Before a view exists the state is kept for the runnable posted in onCreateView.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(show);
        } else {
            mRefreshOnCreate = show;
        }
    }

    /**
     * Adapter for the RecyclerView
     */
    private class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The header sits at position 0 only; all other positions are categories.
         */
        public static final int VIEW_TYPE_HEADER = 1;
        public static final int VIEW_TYPE_CATEGORY = 2;

        /**
         * Starts empty, so before the first populate the grid holds only the header.
         */
        private List<Category> mAllCategories = new ArrayList<>();

        public void setContents(List<Category> categoryList) {
            // Later changes to the caller's list show up only after a notify call.
            mAllCategories = categoryList;
        }

        /**
         * ViewHolder for a card (i.e., each category item in the grid/list)
         */
        private class CategoryViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

            public TextView mCountView;
            public View mContainer;
            public TextView mTitleView;
            public ImageView mImageView;
            private OnRecyclerItemClickListener mListener;

            public CategoryViewHolder(View container,
                                      OnRecyclerItemClickListener listener) {
                super(container);
                mContainer = container;
                mTitleView = container.findViewById(R.id.category_card_textview_title);
                mCountView = container.findViewById(R.id.category_card_textview_count);
                mImageView = container.findViewById(R.id.category_card_imageview);
                mListener = listener;
                container.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // The position is read at click time, so it reflects inserts and removals made
                // since binding. It has none while a data set change waits for layout.
                final int position = getAdapterPosition();
                // NO_POSITION happens while a data set change waits for layout; such clicks are
                // dropped.
                if (mListener != null && position != RecyclerView.NO_POSITION) {
                    mListener.onItemClick(view, position);
                }
            }
        }

        private class HeaderViewHolder extends RecyclerView.ViewHolder {
            public TextView mTitleView;
            public View mContainer;

            public HeaderViewHolder(View container) {
                super(container);
                mTitleView = container.findViewById(
                        R.id.category_header_textview_title);
                mContainer = container;
            }
        }

        /**
         * Handles a click on an item in category RecyclerView by launching the category
         * activity.
         */
        private OnRecyclerItemClickListener mCategoryClickListener =
            new OnRecyclerItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    final Context context = view.getContext();
                    // Only category cards carry this listener, so position is at least 1 and
                    // getItem returns a category.
                    final Category category = getItem(position);
                    final Intent categoryIntent = new Intent(context, CategoryActivity.class);
                    categoryIntent.putExtra(CategoryActivity.EXTRA_CATEGORY_ID, category.getId());
                    context.startActivity(categoryIntent);
                }
            };

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Stays null for any view type other than the two constants; getItemViewType returns
            // only those two.
            RecyclerView.ViewHolder viewHolder = null;
            switch (viewType) {
                case VIEW_TYPE_CATEGORY:
                    View view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.category_card, parent, false);
                    viewHolder = new CategoryViewHolder(view, mCategoryClickListener);
                    break;
                case VIEW_TYPE_HEADER:
                    View headerView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.category_header, parent, false);
                    viewHolder = new HeaderViewHolder(headerView);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof CategoryViewHolder) {
                final CategoryViewHolder viewHolder = (CategoryViewHolder) holder;
                setupCard(viewHolder, position);
            } else {
                final HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
                setupHeader(viewHolder.mTitleView, position);
            }
        }

        /**
         * Position 0 is the header and returns null; other positions are shifted by one, so
         * position 3 returns mAllCategories.get(2).
         */
        public Category getItem(int position) {
            if (getItemViewType(position) == VIEW_TYPE_HEADER) {
                return null;
            } else {
                return mAllCategories.get(position - 1);
            }
        }

        private void setupHeader(TextView textView, int position) {
            // Both branches set the same string.
            if (position == 0) {
                textView.setText(R.string.content_library_categories);
            } else {
                // Subcategory
                textView.setText(R.string.content_library_categories);
            }
        }

        @Override
        public int getItemCount() {
            // One extra row for the header; an empty list gives a count of 1.
            return mAllCategories.size() + 1;
        }

        /**
         * Setup each card view: populate content, set up text and image.
         */
        private void setupCard(CategoryViewHolder holder, int position) {
            final Category category = getItem(position);
            final Integer itemCount = category.getContentCount();
            // A null or zero count hides the label with INVISIBLE, which keeps its space in the
            // card layout.
            if (itemCount != null && itemCount > 0) {
                holder.mCountView.setVisibility(View.VISIBLE);
                // getQuantityString picks the plural form from itemCount and also formats
                // itemCount into it, for example a count of 1 uses the singular form.
                holder.mCountView.setText(getResources()
                        .getQuantityString(R.plurals.item_count, itemCount, itemCount));
            } else {
                holder.mCountView.setVisibility(View.INVISIBLE);
            }
            holder.mTitleView.setText(category.getTitle());

            final String imageUrl = ImgLoader.getCardImageUrl(category);

            // The image request loads into this holder's image view each time the card is bound.
            ImgLoader.categoryCardPicassoRequest(imageUrl).into(holder.mImageView);
        }

        @Override
        public int getItemViewType(int position) {
            // Matches the header span and the one-item offset used by getItem.
            if (position == 0) {
                return VIEW_TYPE_HEADER;
            }
            return VIEW_TYPE_CATEGORY;
        }
    }
}
