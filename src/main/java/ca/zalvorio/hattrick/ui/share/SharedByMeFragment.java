/*
 * Lists content the signed-in user has shared, with its own empty-state texts and a share card
 * adapter. Its loader requests the shares from the server after the base loader has refreshed the
 * current user, using the parameters stored by retrieveContent.
 */
package ca.zalvorio.hattrick.ui.share;

import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.content.ContentCall;
import ca.zalvorio.hattrick.api.share.SharedByMeCall;
import ca.zalvorio.hattrick.api.user.UserCall;
import ca.zalvorio.hattrick.card.CardAdapter;
import ca.zalvorio.hattrick.card.CardShareAdapter;
import ca.zalvorio.hattrick.ui.contents.ShowResults;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class SharedByMeFragment extends SharedContentFragment
{
  @Override
  protected SharedContentLoader createContentLoader()
  {
    return new SharedByMeContentLoader(this);
  }

  @Override
  protected String getEmptyTitle()
  {
    return getString(R.string.shared_by_me_empty_title);
  }

  @Override
  protected String getEmptySubtitle()
  {
    return getString(R.string.shared_by_me_empty_subtitle);
  }

  @Override
  protected CardAdapter createCardAdapter()
  {
    // Starts empty; the loader fills it with results.
    return new CardShareAdapter(new ArrayList<>(), true);
  }

  public static SharedByMeFragment newInstance()
  {
    return new SharedByMeFragment();
  }

  private class SharedByMeContentLoader extends SharedContentLoader
  {
    public SharedByMeContentLoader(ShowResults showResults)
    {
      super(showResults);
    }

    @Override
    @Subscribe
    public void onUserSuccess(UserCall.SuccessEvent event)
    {
      // Runs only after the user refresh succeeds, with the parameters and initial flag that
      // retrieveContent stored.
      new SharedByMeCall(mEventBridge).getShares(mParams, mInitial);
    }

    @Override
    @Subscribe
    public void onUserError(UserCall.ErrorEvent event)
    {
      super.onUserError(event);
    }

    @Override
    @Subscribe
    public void onSuccess(ContentCall.SuccessEvent event)
    {
      super.onSuccess(event);
    }

    @Override
    @Subscribe
    public void onError(ContentCall.ErrorEvent event)
    {
      super.onError(event);
    }
  }
}
