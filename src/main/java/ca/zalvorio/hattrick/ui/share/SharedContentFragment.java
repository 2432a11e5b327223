/*
 * Base for lists of shared content: the subclass supplies the loader, empty texts and adapter. The
 * loader is created in onCreate, sorting is cleared and the first load starts before any view
 * exists. Every retrieval first refreshes the current user, and the subclass then requests the
 * shares from onUserSuccess; a user error is turned into a content error, so one path stops the
 * refresh spinner and reports the network error. The loader receives events only while it is
 * registered on the bus between onResume and onPause.
 */
package ca.zalvorio.hattrick.ui.share;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.content.ContentCall;
import ca.zalvorio.hattrick.api.user.UserCall;
import ca.zalvorio.hattrick.library.BusProvider;
import ca.zalvorio.hattrick.ui.ContentFragment;
import ca.zalvorio.hattrick.ui.contents.SearchContentLoader;
import ca.zalvorio.hattrick.ui.contents.ShowResults;
import ca.zalvorio.hattrick.util.Util;

import java.util.Map;

public abstract class SharedContentFragment extends ContentFragment
{


  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The loader is created and starts loading in onCreate, before the view and its swipe layout
    // exist.
    mContentLoader = createContentLoader();
    ((SearchContentLoader) mContentLoader).setSortType(null, false);
    mContentLoader.loadInitial();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    final View view = super.onCreateView(inflater, container, savedInstanceState);
    mFilterSelectorButton.setVisibility(View.GONE);

    return view;
  }

  @Override
  protected int getEmptyImageResource()
  {
    return R.drawable.share_empty_state;
  }

  @Override
  protected boolean showEmptyState()
  {
    return true;
  }

  @Override
  public void onResume()
  {
    // Registered before the base resume and unregistered after the base pause, so the loader
    // receives events only while the fragment is resumed.
    BusProvider.getInstance().register(mContentLoader);

    super.onResume();
  }

  @Override
  public void onPause()
  {
    super.onPause();

    BusProvider.getInstance().unregister(mContentLoader);
  }

  @Override
  protected void onRefresh()
  {
    mContentLoader.refreshContent();
  }

  protected abstract SharedContentLoader createContentLoader();

  protected abstract class SharedContentLoader extends SearchContentLoader
  {
    protected Map<String, String> mParams; // Stored so the shares can be loaded from the getUser callback
    protected boolean mInitial;

    public SharedContentLoader(ShowResults showResults)
    {
      super(showResults);
    }

    @Override
    protected void retrieveContent(final Map<String, String> params, final boolean initial)
    {
      // May still be null here, since the first load starts in onCreate before the view is
      // created.
      if (mSwipeRefreshLayout != null)
      {
        mSwipeRefreshLayout.setRefreshing(true);
      }

      mParams = params;
      mInitial = initial;

      // Refresh the current user first; the shares are loaded once the user call succeeds
      new UserCall(mEventBridge).getUser();
    }

    public void onUserError(UserCall.ErrorEvent event)
    {
      // Wrapping the user error as a content error sends it through onError, which shows the
      // network error and stops the refresh spinner.
      onError(new ContentCall.ErrorEvent(event.mException));
    }

    @Override
    public void onSuccess(ContentCall.SuccessEvent event)
    {
      super.onSuccess(event);

      if (mSwipeRefreshLayout != null)
      {
        mSwipeRefreshLayout.setRefreshing(false);
      }

      // Run after the results are applied, so the empty state matches the new list.
      refreshEmptyState();
    }

    @Override
    public void onError(ContentCall.ErrorEvent event)
    {
      super.onError(event);

      Util.handleNetworkError(getView(), event.mException, false);

      if (mSwipeRefreshLayout != null)
      {
        mSwipeRefreshLayout.setRefreshing(false);
      }
    }

    public abstract void onUserSuccess(UserCall.SuccessEvent event);
  }
}
