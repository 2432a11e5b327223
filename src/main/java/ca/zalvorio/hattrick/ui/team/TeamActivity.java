/*
 * Shows the signed-in user's teams one at a time, with the chosen team's members grouped under
 * role headers, and lets the user switch, create, edit, delete, leave and invite to teams. Teams
 * are read from the local database sorted by name. User, team and delete calls are started with
 * mEventBridge, and their success and error events come back through the Otto subscribers, which
 * rebuild state with setupTeams. setupTeams keeps the selection by team id, setCurrentTeam and
 * loadTeam fill TeamMemberAdapter, and setupMenuItems sets the toolbar from mTeams,
 * mCurrentMembership and mIsEditing. mNumCalls counts pending user and team loads, so the refresh
 * spinner stops only when the last one ends.
 */
package ca.zalvorio.hattrick.ui.team;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LongSparseArray;
import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.team.TeamCall;
import ca.zalvorio.hattrick.api.team.TeamDeleteCall;
import ca.zalvorio.hattrick.api.team.TeamMembershipDeleteCall;
import ca.zalvorio.hattrick.api.user.UserCall;
import ca.zalvorio.hattrick.data.abstracts.RoleAbstract;
import ca.zalvorio.hattrick.data.gen.Role;
import ca.zalvorio.hattrick.data.gen.Team;
import ca.zalvorio.hattrick.data.gen.TeamDao;
import ca.zalvorio.hattrick.data.gen.TeamMembership;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.ui.DrawerBaseActivity;
import ca.zalvorio.hattrick.ui.TutorialActivity;
import ca.zalvorio.hattrick.ui.base.BaseSaveDialogFragment;
import ca.zalvorio.hattrick.ui.view.FixedSwipeRefreshLayout;
import ca.zalvorio.hattrick.util.FontCache;
import ca.zalvorio.hattrick.util.OnRecyclerItemClickListener;
import ca.zalvorio.hattrick.util.Util;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit.client.Response;

public class TeamActivity extends DrawerBaseActivity
    implements TeamPickerFragment.OnTeamSelectedListener {
  private TeamMemberAdapter mTeamMemberAdapter;
  /**
   * Teams from the local database, ordered by name; every position used in this class indexes this
   * list, which is replaced only in setupViews and setupTeams.
   */
  private List<Team> mTeams;
  /**
   * Index into mTeams of the shown team; starts at 0 and is remapped by team id whenever mTeams is
   * re-queried.
   */
  private int mCurrentTeamPosition;
  /**
   * The signed-in user's membership in the shown team; its admin flag decides whether the edit
   * item appears, and the leave action reads it.
   */
  private TeamMembership mCurrentMembership;
  private FixedSwipeRefreshLayout mSwipeRefreshLayout;
  private TextView mTeamNameView;
  private View mEmptyView;
  private View mTeamsContainer;
  private TextView mRemoveTeamButton;
  private TextView mEditTeamButton;
  private TextView mInviteTeamView;
  private RecyclerView mRecyclerView;
  /**
   * True while member rows are editable; read when the adapter binds rows and by setupMenuItems.
   */
  private boolean mIsEditing;
  /**
   * Stored by onCreateOptionsMenu and null until then, which setupMenuItems checks.
   */
  private Menu mMenu;
  /**
   * User and team loads still pending: each start adds one, each success or error removes one, and
   * the spinner stops at zero. Example: a refresh starts a user load (1); its success drops to 0,
   * then setupTeams(true) starts a team load (1 again), and that load's answer brings it back to
   * 0.
   */
  private int mNumCalls = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    setContentView(R.layout.activity_team);
    setTitle(R.string.team_title);
    mMenuItemId = R.id.nav_team;
    // setupViews must run first, since it binds the views and reads the mTeams list that
    // setupTeams needs.
    setupViews();
    // Shows local data at once, without a network call.
    setupTeams(false);
    // Then asks the server for fresh data; the team list is rebuilt when the user load answers.
    loadTeams(true);

    // A member dialog restored with the activity reports to this activity.
    TeamMemberDialogFragment memberDialog = (TeamMemberDialogFragment) getSupportFragmentManager()
        .findFragmentByTag(TeamMemberDialogFragment.class.getName());
    if (memberDialog != null) {
      OnMemberEditSaveListener listener = new OnMemberEditSaveListener(memberDialog);
      memberDialog.setOnSaveFinishListener(listener);
      memberDialog.setOnCancelClickListener(listener);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Re-reads teams from the database each time the screen returns, for example after
    // TeamInviteActivity, without a network call.
    loadTeams(false);
    Util.startTutorial(TutorialActivity.PREFS_TUTORIAL_ACCOUNT, R.array.tutorial_account, this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    mMenu = menu;
    getMenuInflater().inflate(R.menu.menu_team, menu);
    // invalidateOptionsMenu, called after selection and edit-mode changes, makes the menu be
    // created again through this method, so item visibility is refreshed here.
    setupMenuItems();
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Listeners are attached each time the menu is prepared, so a recreated menu still responds.
    menu.findItem(R.id.switch_team).setOnMenuItemClickListener(new MenuSwitchTeamClickListener());
    menu.findItem(R.id.create_new_team)
        .setOnMenuItemClickListener(new MenuCreateTeamClickListener());
    menu.findItem(R.id.edit_team).setOnMenuItemClickListener(new MenuEditMembersClickListener());
    menu.findItem(R.id.leave_team).setOnMenuItemClickListener(new MenuLeaveTeamClickListener());
    menu.findItem(R.id.done_editing).setOnMenuItemClickListener(new MenuDoneClickListener());
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case android.R.id.home:
      // The home button opens the navigation drawer from the start edge.
      mDrawerLayout.openDrawer(GravityCompat.START);
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }

  private void setupMenuItems() {
    // setupTeams runs from onCreate before any menu exists; the items are set once
    // onCreateOptionsMenu stores it.
    if (mMenu == null) { return; }
    boolean hasTeams = mTeams.size() > 0;
    // With no current membership the user is treated as not an admin.
    boolean isAdmin = mCurrentMembership != null ? mCurrentMembership.getAdmin() : false;
    MenuItem switchItem = mMenu.findItem(R.id.switch_team);
    Util.tintMenuItem(switchItem, R.color.accent);
    // Switching is hidden while editing, the edit item needs an admin, and the done and edit items
    // swap with mIsEditing.
    switchItem.setVisible(hasTeams && !mIsEditing);
    mMenu.findItem(R.id.edit_team).setVisible(hasTeams && isAdmin);
    mMenu.findItem(R.id.leave_team).setVisible(hasTeams);
    mMenu.findItem(R.id.done_editing).setVisible(mIsEditing);
    mMenu.findItem(R.id.edit).setVisible(!mIsEditing);
  }

  private void setupViews() {
    mRecyclerView = findViewById(R.id.grid);
    mTeamNameView = findViewById(R.id.activity_team_textview_teamname);
    mEmptyView = findViewById(R.id.activity_team_empty_view);
    mTeamsContainer = findViewById(R.id.activity_team_teams_container);
    mRemoveTeamButton = findViewById(R.id.activity_team_button_removeteam);
    mEditTeamButton = findViewById(R.id.activity_team_button_editteam);
    mInviteTeamView = findViewById(R.id.activity_team_textview_invite);
    Button createButton = findViewById(R.id.activity_team_empty_button_create);
    TextView introText = findViewById(R.id.activity_team_empty_textview_title);

    Typeface typeface = FontCache.get("fonts/Roboto-Medium.ttf", App.sAppContext);
    mInviteTeamView.setTypeface(typeface);
    introText.setTypeface(typeface);
    createButton.setTypeface(typeface);

    mInviteTeamView.setOnClickListener(new InviteClickListener());
    createButton.setOnClickListener(new CreateTeamClickListener());
    mEditTeamButton.setOnClickListener(new OnUpdateTeamClickListener());
    mRemoveTeamButton.setOnClickListener(new OnDeleteTeamClickListener());

    mRecyclerView.setLayoutManager(new LinearLayoutManager(App.sAppContext));
    mTeamMemberAdapter = new TeamMemberAdapter();
    mRecyclerView.setAdapter(mTeamMemberAdapter);
    mSwipeRefreshLayout = findViewById(R.id.swipe_refresh);
    mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // Pulling down always starts a full server refresh, not just a local re-read.
        loadTeams(true);
      }
    });
    mSwipeRefreshLayout.setRecyclerView(mRecyclerView);

    // First read so setupEmptyView and the picker below have a list; setupTeams replaces it later.
    mTeams = App.mDaoSession.getTeamDao().queryBuilder().orderAsc(TeamDao.Properties.Name).list();
    setupEmptyView();
    // When at least one team exists, the picker opens at start so the user chooses which team to
    // view.
    showTeamPickerDialogIfPossible();
    // Starts in view mode: edit and remove buttons hidden, invite link shown.
    enableEditing(false);
  }

  private void setupEmptyView() {
    if (mTeams.size() == 0) {
      mTeamsContainer.setVisibility(View.GONE);
      mEmptyView.setVisibility(View.VISIBLE);
    } else {
      mEmptyView.setVisibility(View.GONE);
      mTeamsContainer.setVisibility(View.VISIBLE);
    }
  }

  private void setupTeams(boolean reloadMembers) {
    // -1 stands for no valid selection; it matches no team id, so the new position falls back to
    // 0.
    long currentId = -1;
    // The old position can point past a list that has shrunk, so it is bounds-checked before
    // reading.
    if (mTeams.size() > mCurrentTeamPosition && mCurrentTeamPosition >= 0) {
      currentId = mTeams.get(mCurrentTeamPosition).getId();
    }

    int newCurrentTeamPosition = 0;
    mTeams =
        App.mDaoSession.getTeamDao().queryBuilder().orderAsc(TeamDao.Properties.Name).list();
    // Finds the previously shown team by id, because a new or removed team can shift it. Example:
    // A, B, C with B at 1; after team Ab is added the list reads A, Ab, B, C and B is found at 2.
    for (int i = 0; i < mTeams.size(); i++) {
      if (mTeams.get(i).getId().equals(currentId)) { newCurrentTeamPosition = i; }
    }
    // With no teams nothing is selected; only the empty view and the menu change.
    if (mTeams.size() > 0) { setCurrentTeam(newCurrentTeamPosition, reloadMembers); }
    setupEmptyView();
    setupMenuItems();
  }

  private void loadTeams(boolean reload) {
    if (reload) {
      // The team list is rebuilt in onSuccess(UserCall), not here.
      mNumCalls++;
      mSwipeRefreshLayout.setRefreshing(true);
      new UserCall(mEventBridge).getUser();
    } else {
      setupTeams(false);
    }
  }

  private void loadTeam(Team team, boolean reload) {
    // Picks the signed-in user's membership whose team id matches, then invalidates the menu so
    // the admin-only edit item follows it.
    List<TeamMembership> teamMembershipList =
        User.getSignedInUser().getTeamMembershipList();
    long teamId = team.getId();
    for (TeamMembership teamMembership : teamMembershipList) {
      if (teamMembership.getTeamId() == teamId) {
        mCurrentMembership = teamMembership;
        invalidateOptionsMenu();
        break;
      }
    }
    // Local members are shown right away; with reload set, onSuccess(TeamCall) replaces them after
    // the server answers.
    mTeamMemberAdapter.setMemberships(team.getTeamMembershipList());
    mTeamMemberAdapter.notifyDataSetChanged();

    if (reload) {
      mNumCalls++;
      mSwipeRefreshLayout.setRefreshing(true);
      new TeamCall(mEventBridge).getTeam(team.getId());
    }
  }

  private void setCurrentTeam(int teamPosition, boolean reload) {
    mCurrentTeamPosition = teamPosition;
    Team team = mTeams.get(teamPosition);
    mTeamNameView.setText(team.getName());
    loadTeam(team, reload);
  }

  private void showCreateTeamDialog() { showCreateTeamDialog(null); }

  /**
   * A non-null team opens the dialog to edit that team; null opens it to create one, which the
   * listener records as a new team.
   */
  private void showCreateTeamDialog(Team existingTeam) {
    TeamDialogFragment teamDialogFragment = TeamDialogFragment.newInstance(existingTeam);
    teamDialogFragment.show(getSupportFragmentManager(),
        teamDialogFragment.getClass().getName());
    OnTeamCreateDialogClickListener listener =
        new OnTeamCreateDialogClickListener(teamDialogFragment, existingTeam == null);
    teamDialogFragment.setOnTeamSaveFinishListener(listener);
    teamDialogFragment.setOnCancelClickListener(listener);
  }

  private void showEditMemberDialog(TeamMembership membership) {
    TeamMemberDialogFragment memberDialogFragment =
        TeamMemberDialogFragment.newInstance(membership);
    memberDialogFragment.show(getSupportFragmentManager(),
        memberDialogFragment.getClass().getName());
    OnMemberEditSaveListener listener = new OnMemberEditSaveListener(memberDialogFragment);
    memberDialogFragment.setOnSaveFinishListener(listener);
    memberDialogFragment.setOnCancelClickListener(listener);
  }

  private void showTeamPickerDialogIfPossible() {
    if (mTeams.size() == 0) { return; }
    // A negative position is clamped to 0 so the picker always has a team to mark.
    int currentPosition = mCurrentTeamPosition < 0 ? 0 : mCurrentTeamPosition;
    Team team = mTeams.get(currentPosition);
    TeamPickerFragment fragment = TeamPickerFragment.newInstance(mTeams, team);
    fragment.show(getSupportFragmentManager(), fragment.getClass().getName());
  }

  /**
   * Switches member-edit mode: remove and edit buttons take the invite link's place, the menu is
   * rebuilt, and every row rebinds to show or hide its edit label.
   */
  private void enableEditing(boolean enable) {
    mRemoveTeamButton.setVisibility(enable ? View.VISIBLE : View.GONE);
    mEditTeamButton.setVisibility(enable ? View.VISIBLE : View.GONE);
    mInviteTeamView.setVisibility(enable ? View.GONE : View.VISIBLE);
    mIsEditing = enable;
    invalidateOptionsMenu();
    mTeamMemberAdapter.notifyDataSetChanged();
  }

  // BUS
  @Subscribe public void onSuccess(UserCall.SuccessEvent event) {
    // The count is lowered before the rebuild, because setupTeams(true) may start a team load that
    // raises it again.
    if (--mNumCalls == 0) { mSwipeRefreshLayout.setRefreshing(false); }
    setupTeams(true);
  }

  @Subscribe public void onError(UserCall.ErrorEvent event) {
    if (--mNumCalls == 0) { mSwipeRefreshLayout.setRefreshing(false); }
    Util.handleNetworkError(findViewById(android.R.id.content), event.mException, false);
  }

  /**
   * Team deletes do not change mNumCalls; both outcomes rebuild the list from the database.
   */
  @Subscribe public void onSuccess(TeamDeleteCall.SuccessEvent event) { setupTeams(true); }

  @Subscribe public void onError(TeamDeleteCall.ErrorEvent event) {
    setupTeams(true);
    Util.handleNetworkError(findViewById(android.R.id.content), event.mException, false);
  }

  @Subscribe public void onSuccess(TeamCall.SuccessEvent event) {
    if (--mNumCalls == 0) { mSwipeRefreshLayout.setRefreshing(false); }
    // The answer is applied to whichever team is shown at this moment.
    Team team = mTeams.get(mCurrentTeamPosition);
    // Resetting the cached list makes getTeamMembershipList read the members again from the
    // database.
    team.resetTeamMembershipList();
    mTeamMemberAdapter.setMemberships(team.getTeamMembershipList());
    mTeamMemberAdapter.notifyDataSetChanged();
  }

  @Subscribe public void onError(TeamCall.ErrorEvent event) {
    if (--mNumCalls == 0) { mSwipeRefreshLayout.setRefreshing(false); }
    Response response = event.mException.getResponse();
    // A 403 reply starts a new user load, whose success rebuilds the team list through setupTeams.
    if (response != null && response.getStatus() == 403) {
      loadTeams(true);
    }
    Util.handleNetworkError(findViewById(android.R.id.content), event.mException, false);
  }

  // OnTeamSelectedListener
  @Override public void onTeamSelected(int position) {
    // Choosing the team already shown does nothing; any other team is shown and reloaded from the
    // server.
    if (mCurrentTeamPosition != position) { setCurrentTeam(position, true); }
  }

  // TeamMemberAdapter
  private class TeamMemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The adapter flattens memberships into one list: for each role, a header row followed by that
     * role's member rows.
     */
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_ROW = 2;

    // One list of memberships per role, players first
    private List<List<TeamMembership>> mTeamMemberLists = new ArrayList<>();
    /**
     * Adapter position of each role's header, ascending, one for each entry of mTeamMemberLists.
     */
    private List<Integer> mHeaderPositions = new ArrayList<>();

    public void setMemberships(List<TeamMembership> teamMembershipList) {
      mTeamMemberLists.clear();
      mHeaderPositions.clear();
      LongSparseArray<List<TeamMembership>> roleToTeamMembershipList =
          new LongSparseArray<>();

      // 1. Partition memberships by role
      for (TeamMembership membership : teamMembershipList) {
        // Memberships without a role or user are skipped, since binding reads both.
        if (membership.getRole() == null || membership.getUser() == null) { continue; }
        List<TeamMembership> list =
            roleToTeamMembershipList.get(membership.getRoleId(), new ArrayList<TeamMembership>());
        list.add(membership);
        roleToTeamMembershipList.put(membership.getRoleId(), list);
      }

      // 2. Players (role id 2) first, then the remaining roles by id
      if (roleToTeamMembershipList.get(RoleAbstract.PLAYER_ID) != null) {
        mTeamMemberLists.add(roleToTeamMembershipList.get(RoleAbstract.PLAYER_ID));
        // Removing the player list keeps the sorted pass below from adding it a second time.
        roleToTeamMembershipList.remove(RoleAbstract.PLAYER_ID);
      }
      List<Long> keys = new ArrayList<>();
      for (int i = 0; i < roleToTeamMembershipList.size(); i++) {
        keys.add(roleToTeamMembershipList.keyAt(i));
      }
      Collections.sort(keys);
      for (long key : keys) {
        mTeamMemberLists.add(roleToTeamMembershipList.get(key));
      }

      // 3. Sort each list
      for (List<TeamMembership> list : mTeamMemberLists) {
        // Members within a role follow TeamMembership's own Comparable order.
        Collections.sort(list);
      }

      // 4. Record header positions
      mHeaderPositions.add(0);
      // Runs one short of the section count, because the last section has no section after it
      // needing a header.
      for (int i = 0; i < mTeamMemberLists.size() - 1; i++) {
        List<TeamMembership> list = mTeamMemberLists.get(i);
        mHeaderPositions.add(list.size() + 1 + mHeaderPositions.get(i));
      }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
        int viewType) {
      RecyclerView.ViewHolder holder = null;
      View v;
      switch (viewType) {
        case VIEW_TYPE_HEADER:
          v = LayoutInflater.from(parent.getContext())
                  .inflate(R.layout.team_member_header, parent, false);
          holder = new HeaderViewHolder(v);
          break;
        case VIEW_TYPE_ROW:
          v = LayoutInflater.from(parent.getContext())
                  .inflate(R.layout.team_member_row, parent, false);
          // Each row holder gets its own click listener, which opens the member dialog for the
          // clicked position.
          holder = new RowViewHolder(v, new TeamMemberClickListener());
          break;
      }
      return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      // Fetched for both kinds of row; a header takes the role of the first member row below it.
      Role role = getRole(position);
      // View is a header
      if (holder instanceof HeaderViewHolder) {
        HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
        viewHolder.mRole.setText(role.getName().toUpperCase());
        // Only the player section's header shows the position label, and not while editing.
        if (role.getId().intValue() == RoleAbstract.PLAYER_ID) {
          viewHolder.mRoleType
              .setText(mIsEditing ? "" : getString(R.string.team_player_position));
        } else {
          viewHolder.mRoleType.setText("");
        }
      } else {
        TeamMembership teamMembership = getItem(position);

        RowViewHolder viewHolder = (RowViewHolder) holder;
        viewHolder.mName.setText(teamMembership.getUser().getFullName());
        // View is a team member row
        viewHolder.mContainer.setClickable(mIsEditing);
        // In edit mode every row shows the edit label in the accent color and becomes clickable;
        // otherwise only player rows show a position name.
        if (mIsEditing) {
          String text = getString(R.string.team_member_row_edit);
          SpannableString str = new SpannableString(text);
          str.setSpan(
              new ForegroundColorSpan(getResources().getColor(R.color.accent)), 0,
              text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          viewHolder.mPosition.setText(str);
        } else {
          if (role.getId().intValue() == RoleAbstract.PLAYER_ID) {
            // Player memberships are expected to carry a position here.
            viewHolder.mPosition.setText(teamMembership.getPosition().getName());
          } else {
            viewHolder.mPosition.setText("");
          }
        }
      }
    }

    @Override
    public int getItemViewType(int position) {
      // Linear search of the header positions; any position not among them is a member row.
      if (mHeaderPositions.contains(position)) {
        return VIEW_TYPE_HEADER;
      } else {
        return VIEW_TYPE_ROW;
      }
    }

    private Role getRole(int position) {
      // A header borrows the next row's role; that row always exists, because a section is only
      // created when a membership is added to it.
      position = getItemViewType(position) == VIEW_TYPE_HEADER ? position + 1 : position;
      return getItem(position).getRole();
    }

    public TeamMembership getItem(int position) {
      if (getItemViewType(position) == VIEW_TYPE_HEADER) {
        return null;
      } else {
        // Example with headers 0, 4 and 7: position 5 finds header 4, the second section, and
        // returns its element 5 - (4 + 1) = 0.
        int headerPosition = getHeaderPosition(position);
        List<TeamMembership> list =
            mTeamMemberLists.get(mHeaderPositions.indexOf(headerPosition));
        return list.get(position - (headerPosition + 1));
      }
    }

    private int getHeaderPosition(int position) {
      // Returns the largest header position not above the given position; the first header is
      // always 0, so the starting value covers the first section.
      int headerPosition = 0;
      for (int currPosition : mHeaderPositions) {
        if (position >= currPosition && currPosition > headerPosition) {
          headerPosition = currPosition;
        }
      }
      return headerPosition;
    }

    @Override
    public int getItemCount() {
      int count = 0;
      for (List<TeamMembership> list : mTeamMemberLists) {
        // Each section adds one header row to its member count.
        count += list.size() + 1;
      }
      return count;
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
      public View mContainer;
      public TextView mRole;
      public TextView mRoleType;

      public HeaderViewHolder(View container) {
        super(container);
        mContainer = container;
        mRole = container.findViewById(R.id.team_member_header_textview_role);
        mRoleType =
            container.findViewById(R.id.team_member_header_textview_roletype);
        Typeface typeface = FontCache.get("fonts/Roboto-Medium.ttf", App.sAppContext);
        mRole.setTypeface(typeface);
        mRoleType.setTypeface(typeface);
      }
    }

    private class RowViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {
      public View mContainer;
      public TextView mName;
      public TextView mPosition;
      private OnRecyclerItemClickListener mListener;

      public RowViewHolder(View container, OnRecyclerItemClickListener listener) {
        super(container);

        mContainer = container;
        mName = container.findViewById(R.id.team_member_row_textview_name);
        mPosition =
            container.findViewById(R.id.team_member_row_textview_position);
        Typeface typeface = FontCache.get("fonts/Roboto-Medium.ttf", App.sAppContext);
        mName.setTypeface(typeface);
        mListener = listener;
        container.setOnClickListener(this);
      }

      @Override
      public void onClick(View view) {
        // getAdapterPosition gives NO_POSITION while the adapter is mid-update, and such clicks
        // are dropped.
        int position = getAdapterPosition();
        if (mListener != null && position != RecyclerView.NO_POSITION) {
          mListener.onItemClick(view, position);
        }
      }
    }
  }

  private class TeamMemberClickListener implements OnRecyclerItemClickListener {

    @Override
    public void onItemClick(View view, int position) {
      // getItem returns null for header rows, so only member rows open the dialog.
      if (mTeamMemberAdapter.getItem(position) != null) {
        showEditMemberDialog(mTeamMemberAdapter.getItem(position));
      }
    }
  }

  private class OnUpdateTeamClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      // Opens the team dialog in edit mode for the team now shown.
      Team team = mTeams.get(mCurrentTeamPosition);
      showCreateTeamDialog(team);
    }
  }

  private class OnDeleteTeamClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      final Team team = mTeams.get(mCurrentTeamPosition);
      AlertDialog.Builder builder = new AlertDialog.Builder(TeamActivity.this);
      builder.setTitle(R.string.remove_team_title);
      builder.setMessage(getString(R.string.remove_team_message, team.getName()));
      builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // The team is deleted locally first, so setupTeams below drops it at once; its id is
          // then no longer found and the selection falls back to the first team by name.
          team.delete();
          new TeamDeleteCall(mEventBridge).deleteTeam(team.getId());
          dialog.dismiss();
          // The delete call's success or error event rebuilds the list once more.
          setupTeams(true);
        }
      });
      builder.setNegativeButton(R.string.cancel, null);
      builder.show();
    }
  }

  private class OnTeamCreateDialogClickListener
      implements View.OnClickListener, TeamDialogFragment.TeamSaveFinishListener {

    private BaseSaveDialogFragment mDialogFragment;
    private boolean mIsNewTeam;

    public OnTeamCreateDialogClickListener(BaseSaveDialogFragment dialogFragment,
        boolean isNewTeam) {
      mDialogFragment = dialogFragment;
      mIsNewTeam = isNewTeam;
    }

    @Override
    public void onClick(View v) {
      // Cancel only closes the dialog; nothing is reloaded.
      mDialogFragment.dismiss();
    }

    @Override
    public void onSaveFinish(boolean success, Long teamId) {
      if (success) {
        mDialogFragment.dismiss();
        // An edited team is reloaded from the server; a new team is not, since it is selected and
        // loaded just below.
        setupTeams(!mIsNewTeam);
        if (mIsNewTeam) {
          for (int i = 0; i < mTeams.size(); i++) {
            // The new team is matched by the id the dialog returned; if it is not found, the
            // selection kept by setupTeams stays.
            if (mTeams.get(i).getId().equals(teamId)) {
              setCurrentTeam(i, true);
              return;
            }
          }
        }
      }
    }
  }

  private class OnMemberEditSaveListener
      implements View.OnClickListener, BaseSaveDialogFragment.SaveFinishListener {

    private BaseSaveDialogFragment mDialogFragment;

    public OnMemberEditSaveListener(BaseSaveDialogFragment dialogFragment) {
      mDialogFragment = dialogFragment;
    }

    @Override
    public void onClick(View v) {
      mDialogFragment.dismiss();
    }

    @Override
    public void onSaveFinish(boolean success) {
      if (success) {
        mDialogFragment.dismiss();
        // Reloads the current team so the saved member change is shown.
        setupTeams(true);
      }
    }
  }

  private class CreateTeamClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      showCreateTeamDialog();
    }
  }

  private class InviteClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      Team team = mTeams.get(mCurrentTeamPosition);
      Intent intent = new Intent(TeamActivity.this, TeamInviteActivity.class);
      // The invite screen gets only the team id.
      intent.putExtra(TeamInviteActivity.EXTRA_TEAM_ID, team.getId());
      startActivity(intent);
    }
  }

  private class MenuCreateTeamClickListener implements MenuItem.OnMenuItemClickListener {
    @Override
    public boolean onMenuItemClick(MenuItem item) {
      showCreateTeamDialog();
      return true;
    }
  }

  private class MenuEditMembersClickListener implements MenuItem.OnMenuItemClickListener {
    @Override
    public boolean onMenuItemClick(MenuItem item) {
      enableEditing(true);
      return true;
    }
  }

  private class MenuDoneClickListener implements MenuItem.OnMenuItemClickListener {
    @Override
    public boolean onMenuItemClick(MenuItem item) {
      enableEditing(false);
      return true;
    }
  }

  private class MenuLeaveTeamClickListener implements MenuItem.OnMenuItemClickListener {
    @Override
    public boolean onMenuItemClick(MenuItem item) {
      // The team to leave comes from the current membership, not from mTeams.
      final Team team = mCurrentMembership.getTeam();
      AlertDialog.Builder builder = new AlertDialog.Builder(TeamActivity.this);
      builder.setTitle(getString(R.string.team_leave_dialog_title, team.getName()));
      builder.setMessage(getString(R.string.team_leave_dialog_message, team.getName()));
      builder.setPositiveButton(R.string.leave, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          new TeamMembershipDeleteCall(mEventBridge)
              .deleteMembership(mCurrentMembership.getId());
          // The local team row is removed so setupTeams(false) drops it without waiting for the
          // server.
          team.delete();
          dialog.dismiss();
          setupTeams(false);
        }
      });
      builder.setNegativeButton(R.string.cancel, null);
      builder.show();
      return true;
    }
  }

  private class MenuSwitchTeamClickListener implements MenuItem.OnMenuItemClickListener {
    @Override
    public boolean onMenuItemClick(MenuItem item) {
      showTeamPickerDialogIfPossible();
      return true;
    }
  }
}
