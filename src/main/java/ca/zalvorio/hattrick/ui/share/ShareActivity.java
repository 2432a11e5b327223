/*
 * Hosts a ShareDialogFragment for one content id from the intent and lets the user switch teams
 * through a TeamPickerFragment. On first creation it adds the dialog fragment and opens the
 * picker; on recreation it picks up the restored dialog fragment, restored summary and saved team
 * position. Listeners set on the dialog fragment finish the activity on cancel or once the summary
 * is dismissed, and mark a share as running between its start and finish. While a share runs, back
 * and up navigation are ignored. A team picked in the picker is passed on to the dialog fragment
 * by its position in the list.
 */
package ca.zalvorio.hattrick.ui.share;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.data.gen.Team;
import ca.zalvorio.hattrick.data.gen.TeamDao;
import ca.zalvorio.hattrick.ui.base.BaseActivity;
import ca.zalvorio.hattrick.ui.team.TeamPickerFragment;
import ca.zalvorio.hattrick.util.Util;

import java.util.List;

public class ShareActivity extends BaseActivity implements TeamPickerFragment.OnTeamSelectedListener
{
  /**
   * Intent extra holding the content id; an intent with no extras finishes the activity at once.
   */
  public static final String EXTRA_CONTENT_ID = "EXTRA_CONTENT_ID";
  private static final String STATE_TEAM_POSITION = "teamPosition";

  private ShareDialogFragment mShareDialogFragment;
  /**
   * True from the share start click until the share finishes; back and up do nothing while it is
   * set.
   */
  private boolean mIsSharing = false;
  /**
   * Teams sorted by name; picker positions index into this list.
   */
  private List<Team> mTeams;
  /**
   * Index into mTeams, 0 on first creation and restored from the saved state afterwards.
   */
  private int mCurrentTeamPosition;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_fragment_holder);
    setTitle(R.string.share);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    Bundle extras = getIntent().getExtras();
    if (extras == null)
    {
      finish();
      return;
    }

    // On recreation the fragment manager restores the dialog fragment itself, so no second copy is
    // added; the restored one, and a shown summary, get this activity's listeners.
    if (savedInstanceState != null)
    {
      mShareDialogFragment = (ShareDialogFragment) getSupportFragmentManager()
        .findFragmentById(R.id.activity_fragment_holder_fragment_container);
      mCurrentTeamPosition = savedInstanceState.getInt(STATE_TEAM_POSITION);
      ShareSummaryDialogFragment summary = (ShareSummaryDialogFragment) getSupportFragmentManager()
        .findFragmentByTag(ShareSummaryDialogFragment.class.getName());
      if (summary != null)
      {
        summary.setOnCloseListener(new OnShareInfoDismissedListener());
      }
    }
    else
    {
      mShareDialogFragment = ShareDialogFragment.newInstance(extras.getLong(EXTRA_CONTENT_ID));
      getSupportFragmentManager()
        .beginTransaction()
        .add(R.id.activity_fragment_holder_fragment_container, mShareDialogFragment)
        .commit();
    }

    // The dialog is gone once a share is done and its summary shown.
    if (mShareDialogFragment != null)
    {
      // Set for both a newly added and a restored fragment, so each callback reaches this activity
      // instance.
      mShareDialogFragment.setOnCancelListener(new OnCancelClickListener());
      mShareDialogFragment.setOnSharedListener(new OnShareStartClickListener());
      mShareDialogFragment.setOnShareFinishedListener(new OnShareFinishListener());
      mShareDialogFragment.setOnShareInfoDismissedListener(new OnShareInfoDismissedListener());
    }

    // Loaded before showTeamPickerDialog runs below, which reads it.
    mTeams = App.mDaoSession.getTeamDao().queryBuilder().orderAsc(TeamDao.Properties.Name).list();

    // A restored picker is shown again by the fragment manager.
    if (savedInstanceState == null)
    {
      showTeamPickerDialog();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Saved so a recreated activity keeps the same team selected.
    outState.putInt(STATE_TEAM_POSITION, mCurrentTeamPosition);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);

    Util.setUpArrow(getSupportActionBar());
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.menu_share, menu);

    MenuItem switchTeamMenuItem = menu.findItem(R.id.menu_share_switch_team);
    Util.tintMenuItem(switchTeamMenuItem, R.color.accent);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch(item.getItemId())
    {
      case android.R.id.home:
        // The up click is consumed even while sharing, so the default handling does not close the
        // screen.
        if (!mIsSharing)
        {
          supportFinishAfterTransition();
        }
        return true;
      case R.id.menu_share_switch_team:
        showTeamPickerDialog();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onBackPressed()
  {
    // Back does nothing while a share is running.
    if (!mIsSharing)
    {
      super.onBackPressed();
    }
  }



  /**
   * Opens the picker with the current team selected; with teams [A, B, C] and position 2 it opens
   * with C.
   */
  private void showTeamPickerDialog()
  {
    // Do not show the dialog if the user does not support any teams
    if (mTeams.size() == 0)
    {
      return;
    }

    Team selectedTeam = mTeams.get(mCurrentTeamPosition);
    TeamPickerFragment teamPickerFragment = TeamPickerFragment.newInstance(mTeams, selectedTeam);
    teamPickerFragment.show(getSupportFragmentManager(), teamPickerFragment.getClass().getName());
  }

  @Override
  public void onTeamSelected(int position)
  {
    // Choosing the team that is already selected changes nothing; otherwise the new position is
    // stored and sent to the dialog fragment.
    if (mCurrentTeamPosition != position)
    {
      mCurrentTeamPosition = position;

      mShareDialogFragment.setCurrentTeamPosition(position, true);
    }
  }

  @Override
  protected boolean shouldLogScreen()
  {
    return false;
  }

  /**
   * Closes the activity when the share is cancelled.
   */
  private class OnCancelClickListener implements View.OnClickListener
  {
    @Override
    public void onClick(View view)
    {
      finish();
    }
  }

  /**
   * Marks a share as running so back and up are blocked.
   */
  private class OnShareStartClickListener implements View.OnClickListener
  {
    @Override
    public void onClick(View view)
    {
      mIsSharing = true;
    }
  }

  /**
   * Closes the activity once the share summary is dismissed.
   */
  private class OnShareInfoDismissedListener implements View.OnClickListener
  {
    @Override
    public void onClick(View view)
    {
      finish();
    }
  }

  /**
   * Clears the running flag whether the share succeeded or failed.
   */
  private class OnShareFinishListener implements ShareDialogFragment.OnShareFinishedListener
  {
    @Override
    public void onShareFinished(boolean success)
    {
      mIsSharing = false;
    }
  }
}
