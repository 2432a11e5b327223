package ca.zalvorio.hattrick.ui.share;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.data.abstracts.ContentAbstract;
import ca.zalvorio.hattrick.data.gen.Content;
import ca.zalvorio.hattrick.data.gen.SharedItem;
import ca.zalvorio.hattrick.data.gen.SharedItemDao;
import ca.zalvorio.hattrick.data.gen.TeamMembership;
import ca.zalvorio.hattrick.data.gen.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Summarizes who the content is shared with, leaving out the signed-in user's own memberships, and
 * when the share expires. Its state comes from setContent, not from an argument bundle, and from
 * the saved content id after the process was killed.
 */
public class ShareSummaryDialogFragment extends DialogFragment
{
  private static final String STATE_CONTENT_ID = "contentId";

  private View.OnClickListener mCloseListener;
  private Button mOKButton;
  private long mContentId;
  private Content mContent;
  private List<SharedItem> mItems;

  public static ShareSummaryDialogFragment newInstance(long contentId, View.OnClickListener closeListener)
  {
    final ShareSummaryDialogFragment fragment = new ShareSummaryDialogFragment();
    fragment.setContent(contentId);
    fragment.setOnCloseListener(closeListener);
    return fragment;
  }

  public void setOnCloseListener(final View.OnClickListener listener)
  {
    mCloseListener = listener;
  }

  /**
   * Requires a signed-in user. It must run before the dialog is created, since onCreateDialog and
   * onCreateView read mContent and mItems.
   */
  public void setContent(final long contentId)
  {
    mContentId = contentId;

    mContent = App.mDaoSession.getContentDao().load(contentId);

    // Get a list of all the team membership ids for the current user
    SharedItemDao sharedItemDao = App.mDaoSession.getSharedItemDao();
    List<Long> teamMembershipIds = new ArrayList<>();
    for (TeamMembership teamMembership : User.getSignedInUser().getTeamMembershipList())
    {
      teamMembershipIds.add(teamMembership.getId());
    }

    // Load all the SharedItems for this content, excluding the current user's own memberships
    List<SharedItem> items = sharedItemDao.queryBuilder().where(SharedItemDao.Properties.ContentId.eq(contentId),
        SharedItemDao.Properties.TeamMembershipId.notIn(teamMembershipIds)).list();
    if (items == null)
    {
      items = new ArrayList<>();
    }

    // Make sure that all TeamMemberships are populated
    mItems = new ArrayList<>();
    // Items whose membership does not load are dropped, so the name lookup in onCreateView always
    // has a membership to read.
    for (SharedItem item : items)
    {
      if (item.getTeamMembership() != null)
      {
        mItems.add(item);
      }
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    Dialog dialog = new AppCompatDialog(getActivity(), R.style.AppCompatAlertDialogStyle);
    if (mContent.getType() == ContentAbstract.Type.ARTICLE.typeNum)
    {
      dialog.setTitle(mItems.size() == 0 ? R.string.article_not_shared : R.string.article_shared);
    }
    else
    {
      dialog.setTitle(mItems.size() == 0 ? R.string.series_not_shared : R.string.series_shared);
    }
    return dialog;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The state is set through setContent rather than arguments, so the instance is retained
    // across configuration changes to keep mContent and mItems. After the process was killed, it
    // is set again from the saved content id.
    setRetainInstance(true);
    if (savedInstanceState != null)
    {
      setContent(savedInstanceState.getLong(STATE_CONTENT_ID));
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putLong(STATE_CONTENT_ID, mContentId);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    ViewGroup viewContainer = (ViewGroup) inflater.inflate(R.layout.fragment_share_summary, container, false);
    mOKButton = viewContainer.findViewById(R.id.fragment_share_summary_button_ok);
    TextView detailsTextView = viewContainer.findViewById(R.id.fragment_share_summary_textview_share_details);
    TextView expirationTextView = viewContainer.findViewById(R.id.fragment_share_summary_textview_share_expires);



    // Display information about the shared article if it exists, otherwise update text to say article was not shared
    if (mItems.size() > 0)
    {
      int teamCount = mItems.size();

      String[] teamNameArgs = new String[teamCount];
      for (int i = 0; i < mItems.size(); i++)
      {
        teamNameArgs[i] = mItems.get(i).getTeamMembership().getUser().getFullName();
      }

      // Only the first item's expiry is used for the whole summary.
      long expirationMillis = mItems.get(0).getExpiresAt().getTime() - (new Date()).getTime();

      // This truncates toward zero. For example, 36 hours left gives 1 day, and less than a day
      // gives 0.
      int daysToExpiration = (int) TimeUnit.MILLISECONDS.toDays(expirationMillis);

      String detailsMessage;
      if (mContent.getType() == ContentAbstract.Type.ARTICLE.typeNum)
      {
        // With more than two teams, the first two names are shown plus a count of the rest. For
        // example, 5 teams gives two names and 3.
        if (teamCount > 2)
        {
          detailsMessage = getResources().getQuantityString(R.plurals.share_article_summary_details_long, teamCount - 2, teamNameArgs[0], teamNameArgs[1], teamCount - 2);
        }
        else
        {
          // This implementation assumes that there are at most two teams in the team list in the string and then truncates to those first 2
          detailsMessage = getResources().getQuantityString(R.plurals.share_article_summary_details_short, teamCount, (Object[]) teamNameArgs);
        }

        expirationTextView.setText(getString(R.string.share_article_summary_expires, daysToExpiration));
      }
      else
      {
        if (teamCount > 2)
        {
          detailsMessage = getResources().getQuantityString(R.plurals.share_series_summary_details_long, teamCount - 2, teamNameArgs[0], teamNameArgs[1], teamCount - 2);
        }
        else
        {
          // Mirrors implementation above for articles
          detailsMessage = getResources().getQuantityString(R.plurals.share_series_summary_details_short, teamCount, (Object[]) teamNameArgs);
        }

        expirationTextView.setText(getString(R.string.share_series_summary_expires, daysToExpiration));
      }
      detailsTextView.setText(detailsMessage);
    }
    else
    {
      detailsTextView.setText(mContent.getType() == ContentAbstract.Type.ARTICLE.typeNum ? R.string.share_article_summary_details_removed : R.string.share_series_summary_details_removed);
      expirationTextView.setVisibility(View.GONE);
    }

    mOKButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // dismiss() does not trigger onCancel, so the close listener is not called twice.
        dismiss();
        if (mCloseListener != null)
        {
          mCloseListener.onClick(view);
        }
      }
    });

    setCancelable(true);

    return viewContainer;
  }

  @Override
  public void onCancel(DialogInterface dialog)
  {
    super.onCancel(dialog);

    // Cancelling by back or by touching outside reports to the close listener as if OK was
    // pressed, so the host reacts the same way either way.
    if (mCloseListener != null)
    {
      mCloseListener.onClick(mOKButton);
    }
  }

}
