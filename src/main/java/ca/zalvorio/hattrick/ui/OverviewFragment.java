/*
 * Shows one section's home as a grid of a banner pager, content-list rows, a categories header and
 * category cards, all read from the local database by populateContent. Pull-to-refresh starts a
 * SectionCall; its success event for this section re-reads the database and stops the spinner, and
 * any error event stops it too. populateContent also runs when the view is created and on each
 * resume, so data fetched while away shows on return. The host activity must implement
 * ChangePlaceCallback, which is told the current section and each category chosen.
 */
package ca.zalvorio.hattrick.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.SectionCall;
import ca.zalvorio.hattrick.data.abstracts.ContentAbstract;
import ca.zalvorio.hattrick.data.gen.BannerContentToSection;
import ca.zalvorio.hattrick.data.gen.BannerContentToSectionDao;
import ca.zalvorio.hattrick.data.gen.Category;
import ca.zalvorio.hattrick.data.gen.CategoryDao;
import ca.zalvorio.hattrick.data.gen.Content;
import ca.zalvorio.hattrick.data.gen.ContentList;
import ca.zalvorio.hattrick.data.gen.ContentListToSection;
import ca.zalvorio.hattrick.data.gen.ContentListToSectionDao;
import ca.zalvorio.hattrick.ui.base.BaseFragment;
import ca.zalvorio.hattrick.ui.view.FixedSwipeRefreshLayout;
import ca.zalvorio.hattrick.ui.view.HorizontalListView;
import ca.zalvorio.hattrick.ui.view.WrappingViewPage;
import ca.zalvorio.hattrick.ui.view.WrappingViewPager;
import ca.zalvorio.hattrick.util.Analytics;
import ca.zalvorio.hattrick.util.ImgLoader;
import ca.zalvorio.hattrick.util.Util;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * The Featured home: the section's banners, its content lists and its categories, from the local
 * database, refreshed when the section is fetched again.
 */
public class OverviewFragment extends BaseFragment implements SectionActivity.Progressable {

    /**
     * Arguments key for the section id, which survives recreation through the arguments.
     */
    private static final String ARG_SECTION_ID = "sectionId";

    private int mSectionId;
    private FixedSwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Progress asked for while no view exists, applied when the view is next created.
     */
    private boolean mRefreshOnCreate;
    /**
     * Created with the fragment, so a recreated view gets the same adapter and its lists.
     */
    private final OverviewAdapter mAdapter = new OverviewAdapter();

    public static OverviewFragment newInstance(int sectionId) {
        OverviewFragment fragment = new OverviewFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_ID, sectionId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read without a check, so the fragment must be made by newInstance.
        mSectionId = getArguments().getInt(ARG_SECTION_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_content_library, container, false);
        mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Results arrive as SectionCall success or error events, handled by onSuccess and
                // onError.
                new SectionCall(mEventBridge).getSection(mSectionId);
            }
        });

        // Category cards take one column each and every other row spans the full width: with 2
        // columns and 3 categories, the cards fill a grid line of two, then one of one.
        final int numColumns = getResources().getInteger(R.integer.item_list_columns);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), numColumns);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return mAdapter.getItemViewType(position) == OverviewAdapter.VIEW_TYPE_CATEGORY ? 1 : numColumns;
            }
        });
        RecyclerView grid = rootView.findViewById(R.id.grid);
        grid.setLayoutManager(layoutManager);
        grid.setAdapter(mAdapter);
        mSwipeRefreshLayout.setRecyclerView(grid);
        // Applies a refresh state requested before this view existed.
        mSwipeRefreshLayout.setRefreshing(mRefreshOnCreate);

        // Fills the grid from the database at once, without waiting for a fetch; onResume reads it
        // again right after.
        populateContent();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped with the view, so a later showProgress is stored for the next view instead.
        mSwipeRefreshLayout = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the database, so data stored while another screen was on top shows now.
        populateContent();
        // Shown again, for example after Back from another section.
        ((ChangePlaceCallback) getActivity()).changedToSection(mSectionId);
        Util.startTutorial(TutorialActivity.PREFS_TUTORIAL_NAVIGATING, R.array.tutorial_navigating, getActivity());
    }

    @Override
    public void showProgress(boolean shown) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(shown);
        } else {
            mRefreshOnCreate = shown;
        }
    }

    @Subscribe
    public void onSuccess(SectionCall.SuccessEvent event) {
        // Events carry the fetched section's id; a result for another section leaves this screen
        // unchanged.
        if (event.mId == mSectionId) {
            populateContent();
            showProgress(false);
        }
    }

    @Subscribe
    public void onError(SectionCall.ErrorEvent event) {
        // Errors aren't checked by section, so any section error stops this spinner.
        showProgress(false);
    }

    private void populateContent() {
        // Banners keep the order of their link rows' ids; a link whose content row is missing is
        // skipped.
        List<Content> banners = new ArrayList<>();
        List<BannerContentToSection> bannerLinks = App.mDaoSession.getBannerContentToSectionDao().queryBuilder()
                .where(BannerContentToSectionDao.Properties.SectionId.eq(mSectionId))
                .orderAsc(BannerContentToSectionDao.Properties.Id).list();
        for (BannerContentToSection link : bannerLinks) {
            Content content = App.mDaoSession.getContentDao().load(link.getBannerContentId());
            if (content != null) {
                banners.add(content);
            }
        }

        // Content lists are gathered the same way: link order by id, missing rows skipped.
        List<ContentList> contentLists = new ArrayList<>();
        List<ContentListToSection> listLinks = App.mDaoSession.getContentListToSectionDao().queryBuilder()
                .where(ContentListToSectionDao.Properties.SectionId.eq(mSectionId))
                .orderAsc(ContentListToSectionDao.Properties.Id).list();
        for (ContentListToSection link : listLinks) {
            ContentList contentList = App.mDaoSession.getContentListDao().load(link.getContentListId());
            if (contentList != null) {
                contentLists.add(contentList);
            }
        }

        // Only the section's top-level categories, those with no parent, sorted by their order
        // field.
        List<Category> categories = App.mDaoSession.getCategoryDao().queryBuilder()
                .where(CategoryDao.Properties.SectionId.eq(mSectionId), CategoryDao.Properties.ParentCategoryId.isNull())
                .orderAsc(CategoryDao.Properties.Order).list();

        // The adapter takes the three new lists whole and redraws every row.
        mAdapter.setContents(banners, contentLists, categories);
    }

    private static void openContent(Context context, ContentAbstract item) {
        Intent intent;
        // Articles open the article screen; any other type opens the series screen with the same
        // id.
        if (item.getType() == ContentAbstract.Type.ARTICLE.typeNum) {
            intent = new Intent(context, ArticleActivity.class);
            intent.putExtra(ArticleActivity.ARG_ARTICLE_ID, item.getId());
        } else {
            intent = new Intent(context, SeriesActivity.class);
            intent.putExtra(SeriesActivity.ARG_SERIES_ID, item.getId());
        }
        // Logged with the banner as source, since only banner pages call this method.
        Bundle bundle = Analytics.createContentBundle(item);
        bundle.putString(Analytics.Param.SOURCE, Analytics.SourceValues.BANNER);
        Analytics.logEvent(Analytics.Event.CONTENT_VIEW, bundle);
        context.startActivity(intent);
    }

    /**
     * Rows in order: the banner pager (when there are banners), one row for each content list,
     * the categories header (when there are categories), then one cell for each category.
     */
    private class OverviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * These values also drive span size: only VIEW_TYPE_CATEGORY takes a single column.
         */
        static final int VIEW_TYPE_BANNERS = 1;
        static final int VIEW_TYPE_CONTENT_LIST = 2;
        static final int VIEW_TYPE_HEADER = 3;
        static final int VIEW_TYPE_CATEGORY = 4;

        private List<Content> mBanners = new ArrayList<>();
        private List<ContentList> mContentLists = new ArrayList<>();
        private List<Category> mCategories = new ArrayList<>();

        /**
         * The lists are kept by reference and every row is rebound.
         */
        void setContents(List<Content> banners, List<ContentList> contentLists, List<Category> categories) {
            mBanners = banners;
            mContentLists = contentLists;
            mCategories = categories;
            notifyDataSetChanged();
        }

        private int bannerRows() {
            // The pager takes one row no matter how many banners there are.
            return mBanners.isEmpty() ? 0 : 1;
        }

        private int headerRows() {
            // No categories means no header row either.
            return mCategories.isEmpty() ? 0 : 1;
        }

        @Override
        public int getItemCount() {
            // With banners, 2 lists and 3 categories this gives 1 + 2 + 1 + 3 = 7 rows.
            return bannerRows() + mContentLists.size() + headerRows() + mCategories.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (position < bannerRows()) {
                return VIEW_TYPE_BANNERS;
            }
            // Each block's size is subtracted in turn, so the position is then relative to the
            // next block.
            position -= bannerRows();
            if (position < mContentLists.size()) {
                return VIEW_TYPE_CONTENT_LIST;
            }
            position -= mContentLists.size();
            return position < headerRows() ? VIEW_TYPE_HEADER : VIEW_TYPE_CATEGORY;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (viewType) {
                case VIEW_TYPE_BANNERS:
                    view = new WrappingViewPager(parent.getContext());
                    view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    break;
                case VIEW_TYPE_CONTENT_LIST:
                    view = new HorizontalListView(parent.getContext());
                    view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    break;
                case VIEW_TYPE_HEADER:
                    view = inflater.inflate(R.layout.category_header, parent, false);
                    break;
                default:
                    view = inflater.inflate(R.layout.category_card, parent, false);
                    break;
            }
            // An empty anonymous holder, since binding works through itemView directly.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Index past the banner row: lists use it as it stands, and categories also subtract
            // the lists and header, so position 5 gives index 4 and category 4 - 2 - 1 = 1.
            int index = position - bannerRows();
            switch (getItemViewType(position)) {
                case VIEW_TYPE_BANNERS:
                    ((WrappingViewPager) holder.itemView).setAdapter(new BannerAdapter(mBanners));
                    break;
                case VIEW_TYPE_CONTENT_LIST:
                    final ContentList contentList = mContentLists.get(index);
                    HorizontalListView listView = (HorizontalListView) holder.itemView;
                    listView.setContentList(contentList);
                    // View all opens the list's category through the host activity.
                    listView.setViewAllClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((ChangePlaceCallback) getActivity()).changeToCategory(contentList.getCategoryId());
                        }
                    });
                    break;
                case VIEW_TYPE_HEADER:
                    ((TextView) holder.itemView.findViewById(R.id.category_header_textview_title))
                            .setText(R.string.content_library_categories);
                    break;
                default:
                    bindCategory(holder.itemView, mCategories.get(index - mContentLists.size() - headerRows()));
                    break;
            }
        }

        private void bindCategory(View card, final Category category) {
            TextView countView = card.findViewById(R.id.category_card_textview_count);
            Integer count = category.getContentCount();
            // A null or zero count hides the text but keeps its space, so cards stay the same
            // height.
            if (count != null && count > 0) {
                countView.setVisibility(View.VISIBLE);
                countView.setText(getResources().getQuantityString(R.plurals.item_count, count, count));
            } else {
                countView.setVisibility(View.INVISIBLE);
            }
            ((TextView) card.findViewById(R.id.category_card_textview_title)).setText(category.getTitle());
            // The card image URL is built from the category and loaded with the category card
            // request.
            ImgLoader.categoryCardPicassoRequest(ImgLoader.getCardImageUrl(category))
                    .into((ImageView) card.findViewById(R.id.category_card_imageview));
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ChangePlaceCallback) getActivity()).changeToCategory(category.getId());
                }
            });
        }
    }

    /**
     * Pages of the banner pager, each a view built when the pager asks and removed when it lets
     * go.
     */
    private static class BannerAdapter extends PagerAdapter {

        private final List<Content> mBanners;

        BannerAdapter(List<Content> banners) {
            mBanners = banners;
        }

        @Override
        public int getCount() {
            return mBanners.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            final Content content = mBanners.get(position);
            WrappingViewPage page = new WrappingViewPage(container.getContext());
            page.setItem(content);
            // Tapping a page opens its content and logs it as a banner view.
            page.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openContent(v.getContext(), content);
                }
            });
            // The page is added here and returned as its own key, which isViewFromObject compares
            // by identity.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the page view that instantiateItem added.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
