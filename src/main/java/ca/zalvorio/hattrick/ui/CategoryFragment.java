/*
 * Lists the content of one category using the shared content-list fragment. onCreate reads the id
 * from the arguments, logs a view event with the id and, if the category is stored, its title, and
 * then starts the first load. The loader is an anonymous subclass whose retrieve step runs the
 * base behaviour and then sends a category request with the same query parameters. The loader is
 * registered on the event bus only while the fragment is resumed.
 */
package ca.zalvorio.hattrick.ui;

import android.os.Bundle;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.content.CategoryCall;
import ca.zalvorio.hattrick.api.content.ContentCall;
import ca.zalvorio.hattrick.data.gen.Category;
import ca.zalvorio.hattrick.library.BusProvider;
import ca.zalvorio.hattrick.util.Analytics;
import ca.zalvorio.hattrick.util.Util;

import com.squareup.otto.Subscribe;

import java.util.Map;

public class CategoryFragment extends ContentFragment {

  private static final String TAG = CategoryFragment.class.getSimpleName();

  public static final String ARG_CATEGORY_ID = "categoryId";

  private long mCategoryId = -1L;

  private String mName = null;

  public static CategoryFragment newInstance(long categoryId) {
    CategoryFragment fragment = new CategoryFragment();
    Bundle args = new Bundle();
    args.putLong(ARG_CATEGORY_ID, categoryId);
    fragment.setArguments(args);
    return fragment;
  }

  public CategoryFragment() {
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LogHelper.d(TAG, "onCreate");

    Bundle analyticsData = new Bundle();

    if (getArguments() != null) {
      // Defaults to -1 when the key is missing; the analytics bundle still records that value.
      mCategoryId = getArguments().getLong(ARG_CATEGORY_ID, -1L);
      analyticsData.putLong(Analytics.Param.ID, mCategoryId);

      Category category = App.mDaoSession.getCategoryDao().load(mCategoryId);
      if (category != null) {
        mName = category.getTitle();
        analyticsData.putString(Analytics.Param.NAME, mName);
      }
    }

    Analytics.logEvent(Analytics.Event.CATEGORY_VIEW, analyticsData);

    mContentLoader = new DefaultContentLoader(this) {

      @Override protected void retrieveContent(Map<String, String> queryParams, boolean showProgressView) {
        super.retrieveContent(queryParams, showProgressView);
        new CategoryCall(CategoryFragment.this.mEventBridge)
            .getCategory(CategoryFragment.this.mCategoryId, queryParams, showProgressView);
      }

      // Both handlers are only re-declared with the annotation so the bus finds them on this
      // anonymous class's own methods; the base class handles the result.
      @Override @Subscribe public void onSuccess(ContentCall.SuccessEvent event) {
        super.onSuccess(event);
      }

      @Override @Subscribe public void onError(ContentCall.ErrorEvent event) {
        super.onError(event);
      }
    };

    mContentLoader.loadInitial();
  }

  @Override public void onResume() {
    // Paired with the unregister in onPause, so request results that arrive while paused do not
    // reach the loader.
    BusProvider.getInstance().register(mContentLoader);
    super.onResume();
    // When the tutorial screen starts, the refresh spinner is stopped so it does not keep
    // animating underneath.
    if (Util.startTutorial(TutorialActivity.PREFS_TUTORIAL_CATEGORIES, R.array.tutorial_categories, getActivity()) &&
        mSwipeRefreshLayout != null) {
      mSwipeRefreshLayout.setRefreshing(false);
      mSwipeRefreshLayout.clearAnimation();
    }
  }

  @Override public void onPause() {
    super.onPause();
    BusProvider.getInstance().unregister(mContentLoader);
  }

  @Override protected void onRefresh() {
    // A pull-to-refresh clears the active filter label before restarting from the first page.
    clearFilterLabel();
    mContentLoader.loadInitial();
  }

}
