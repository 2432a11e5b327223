/*
 * Lists the signed-in user's series. The loader fetches series pages from the server through
 * MySeriesCollectionCall. It is registered on the Otto bus only between onResume and onPause, so
 * its subscribed methods get the call's events, and a successful create triggers a full reload. On
 * each resume the grid is also filled from the local database, sorted by title or update time to
 * match the loader's sort type, and the item count label is updated.
 */
package ca.zalvorio.hattrick.ui.myseries;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.myseries.MySeriesCollectionCall;
import ca.zalvorio.hattrick.api.myseries.MySeriesCreateCall;
import ca.zalvorio.hattrick.card.CardAdapter;
import ca.zalvorio.hattrick.data.abstracts.ContentAbstract;
import ca.zalvorio.hattrick.data.gen.Content;
import ca.zalvorio.hattrick.data.gen.ContentDao;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.library.BusProvider;
import ca.zalvorio.hattrick.api.SearchCall;
import ca.zalvorio.hattrick.ui.ContentFragment;
import ca.zalvorio.hattrick.ui.contents.SearchContentLoader;

import com.squareup.otto.Subscribe;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MySeriesFragment extends ContentFragment {

    public static MySeriesFragment newInstance() {
        return new MySeriesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loader subclass is itself the bus subscriber, so its own @Subscribe methods pass the
        // collection events to the base paging logic, where responses to stale parameters are
        // dropped.
        mContentLoader = new ContentFragment.DefaultContentLoader(this) {
            @Override
            protected void retrieveContent(Map<String, String> queryParams,
                                           boolean sendAnalyticsEvent) {
                // queryParams is the map that ContentLoader stored as the current request, and
                // onSuccess compares responses against it.
                super.retrieveContent(queryParams, sendAnalyticsEvent);
                MySeriesCollectionCall mySeriesCollectionCall
                        = new MySeriesCollectionCall(MySeriesFragment.this.mEventBridge);
                mySeriesCollectionCall.getMySeriesCollection(queryParams);
            }

            @Subscribe
            public void onSuccess(MySeriesCollectionCall.SuccessEvent event) {
                super.onSuccess(event);
            }

            @Subscribe
            public void onError(MySeriesCollectionCall.ErrorEvent event) {
                super.onError(event);
            }

            @Subscribe
            public void onSuccess(MySeriesCreateCall.SuccessEvent event) {
                // A newly created series restarts the list from the first page, and this also
                // clears any filters.
                MySeriesFragment.this.mContentLoader.loadInitial();
            }
        };
        ((SearchContentLoader) mContentLoader).setSortType(SearchCall.QUERY_VALUE_TITLE, false);
        mContentLoader.loadInitial();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mTagsFilterView.setVisibility(View.GONE);
        mPlayerDevelopmentsFilterView.setVisibility(View.GONE);
        mProgramsFilterView.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onResume() {
        BusProvider.getInstance().register(mContentLoader);
        super.onResume();
        reload();
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(mContentLoader);
    }

    @Override
    protected void onRefresh() {
        mContentLoader.refreshContent();
    }

    @Override
    protected String getEmptyTitle() {
        return getString(R.string.training_plan_no_plans_yet);
    }

    @Override
    protected String getEmptySubtitle() {
        return getString(R.string.training_plan_create_first);
    }

    private void reload() {
        User signedInUser = User.getSignedInUser();
        long userId = -1;
        if (signedInUser != null) {
            userId = signedInUser.getId();
        }
        // Reads the signed-in user's series rows from the local database; when no user is signed
        // in, the id stays -1.
        List<Content> results = App.mDaoSession.getContentDao().queryBuilder()
                .where(ContentDao.Properties.Type.eq(ContentAbstract.Type.SERIES.typeNum),
                        ContentDao.Properties.UserId.eq(userId))
                .list();
        // Title sort uses TitleComparator; any other sort type falls back to update-time order.
        if (((SearchContentLoader) mContentLoader).getSortType().equals(SearchCall.QUERY_VALUE_TITLE)) {
            Collections.sort(results, new ContentAbstract.TitleComparator());
        } else {
            Collections.sort(results, new ContentAbstract.UpdatedAtComparator());
        }
        mTotalCount = results.size();
        // The count both picks the plural form and fills in the number; for example, 1 gives the
        // singular form.
        mArticleCountTextView.setText(getResources()
                .getQuantityString(R.plurals.item_count, mTotalCount,  mTotalCount));
        CardAdapter adapter = (CardAdapter) mGrid.getAdapter();
        adapter.setDataset(results);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected int getEmptyImageResource() {
        return R.drawable.series_empty_state;
    }

    @Override
    protected boolean shouldAddProgressionSort() {
        return false;
    }

    @Override
    protected boolean showEmptyState() {
        return true;
    }
}
