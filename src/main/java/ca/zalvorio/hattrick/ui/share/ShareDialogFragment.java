/*
 * Shows a dialog in which the signed-in user picks memberships of one of their teams to share a
 * content item with, then sends the chosen membership IDs to the server. onCreateView builds the
 * views and starts up to three network loads: the signed-in user, the current team, and the
 * existing shares of the content. Each load is counted in mNumCalls, and the lists are first
 * filled from the local DAO so they show before those loads return. Results come back as Otto bus
 * events while the fragment is registered between onResume and onPause, and each handler re-reads
 * local data and redraws. The set mTeamMemberIds holds the selection and is shared by the adapter,
 * the row, section and share-all listeners, and share().
 */
package ca.zalvorio.hattrick.ui.share;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.collection.LongSparseArray;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.share.ContentSharesCall;
import ca.zalvorio.hattrick.api.share.ShareUpdateCall;
import ca.zalvorio.hattrick.api.team.TeamCall;
import ca.zalvorio.hattrick.api.user.UserCall;
import ca.zalvorio.hattrick.data.abstracts.ContentAbstract;
import ca.zalvorio.hattrick.data.abstracts.RoleAbstract;
import ca.zalvorio.hattrick.data.gen.Content;
import ca.zalvorio.hattrick.data.gen.Role;
import ca.zalvorio.hattrick.data.gen.SharedItem;
import ca.zalvorio.hattrick.data.gen.SharedItemDao;
import ca.zalvorio.hattrick.data.gen.Team;
import ca.zalvorio.hattrick.data.gen.TeamDao;
import ca.zalvorio.hattrick.data.gen.TeamMembership;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.library.BusProvider;
import ca.zalvorio.hattrick.library.EventBridge;
import ca.zalvorio.hattrick.ui.team.TeamInviteManager;
import ca.zalvorio.hattrick.ui.view.FixedSwipeRefreshLayout;
import ca.zalvorio.hattrick.ui.view.ImageTextButton;
import ca.zalvorio.hattrick.ui.view.ProgressButton;
import ca.zalvorio.hattrick.util.FontCache;
import ca.zalvorio.hattrick.util.Util;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Subscribe;
import com.tonicartos.superslim.LayoutManager;
import com.tonicartos.superslim.LinearSLM;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit.client.Response;

/**
 * Shares content with members of the user's teams
 */
public class ShareDialogFragment extends DialogFragment implements EventBridge.LifeCycleState {

    private static final String TAG = ShareDialogFragment.class.getSimpleName();
    /**
     * Bundle keys for the content ID and the selected team index, written in onSaveInstanceState
     * and read back in onCreate.
     */
    private static final String STATE_CONTENT_ID = "contentId";
    private static final String STATE_TEAM_POSITION = "teamPosition";

    // Used by EventBridge
    private boolean mAllowsUIChanges = false;
    private EventBridge mEventBridge;
    /**
     * Count of started network loads that have not yet answered; setupTeams, loadTeam and
     * loadSelectedMembers raise it when they go to the network, and every success or error handler
     * lowers it.
     */
    private int mNumCalls = 0;

    private TextView mTeamNameView;
    private RecyclerView mRecyclerView;
    private TeamMemberAdapter mTeamMemberAdapter;
    private ProgressButton mShareButton;
    private ImageTextButton mShareAllButton;
    private Button mCancelButton;
    /**
     * Teams read from the main DAO, ordered by name; mCurrentTeamPosition indexes into this list.
     */
    private List<Team> mTeams;
    private long mContentId;
    private Content mContent;
    /**
     * Read by the adapter on every bind to enable or disable each row and section button; set by
     * setProgress and enableButtons, which both redraw the adapter afterwards.
     */
    private boolean mEnabled;
    private int mCurrentTeamPosition;
    /**
     * Selected TeamMembership IDs, not user IDs; the whole set is what share() sends.
     */
    private Set<Long> mTeamMemberIds;

    private View mShareContainer;
    private View mEmptyView;
    private FixedSwipeRefreshLayout mSwipeRefreshLayout;

    private boolean mErrorOccurred;

    private OnShareFinishedListener mShareFinishedListener;

    private View.OnClickListener mSharedListener;
    private View.OnClickListener mCancelledListener;
    private View.OnClickListener mShareInfoDismissedListener;

    public ShareDialogFragment() {

    }

    public interface OnShareFinishedListener {

        void onShareFinished(boolean shared);
    }

    /**
     * Sets the content before the fragment is shown; after process death onCreate sets it again
     * from the saved content ID.
     */
    public static ShareDialogFragment newInstance(long contentId) {
        ShareDialogFragment fragment = new ShareDialogFragment();
        fragment.setContent(contentId);
        return fragment;
    }

    /**
     * Looks the content up in the main DAO session first and falls back to the local session.
     * mContent stays null if neither has the ID, yet share() and loadSelectedMembers both read its
     * type, so the ID must resolve in one of them.
     */
    public void setContent(long contentId) {
        mContentId = contentId;
        mContent = App.mDaoSession.getContentDao().load(mContentId);
        if (mContent == null) {
            mContent = App.mLocalDaoSession.getContentDao().load(mContentId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        mAllowsUIChanges = true;
        mEventBridge.consumeEvents();
        if (getActivity() != null) {
            App.sAppContext.getAnalytics().setCurrentScreen(getActivity(), getClass().getSimpleName(), null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
        mAllowsUIChanges = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // With setRetainInstance(true), onDestroy runs only when the fragment is finally removed,
        // not on a configuration change, so the bridge is kept across rotation.
        mEventBridge = null;
    }

    @Override
    public boolean allowsUIChanges() {
        return mAllowsUIChanges;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AppCompatDialog(getActivity(), R.style.AppCompatAlertDialogNoTitleStyle);
    }

    /**
     * The retained instance keeps mContentId and mContent across configuration changes. After the
     * process was killed, the content and the team are set again from the saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        mEventBridge = new EventBridge(this);
        if (savedInstanceState != null) {
            setContent(savedInstanceState.getLong(STATE_CONTENT_ID));
            mCurrentTeamPosition = savedInstanceState.getInt(STATE_TEAM_POSITION);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the ID is saved; onCreate reloads the content itself from the DAO through
        // setContent.
        outState.putLong(STATE_CONTENT_ID, mContentId);
        outState.putInt(STATE_TEAM_POSITION, mCurrentTeamPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.
                inflate(R.layout.fragment_share, container, false);

        mShareContainer = rootView.findViewById(R.id.fragment_share_share_container);
        mEmptyView = rootView.findViewById(R.id.fragment_share_empty_view);

        mShareButton = (ProgressButton) rootView.findViewById(R.id.fragment_share_button_share);
        mCancelButton = rootView.findViewById(R.id.fragment_share_button_cancel);

        TextView tvAll = rootView.findViewById(R.id.fragment_share_textview_all);

        mShareAllButton = rootView.findViewById(R.id.fragment_share_button_shareall);
        mShareAllButton.setImageResource(R.drawable.check);

        tvAll.setTypeface(FontCache.get("fonts/Roboto-Medium.ttf", App.sAppContext));

        mShareButton.setOnClickListener(new OnShareClickListener());
        mCancelButton.setOnClickListener(new OnCancelClickListener());
        mShareAllButton.setOnStateChangedListener(new OnShareAllClickListener());

        Button vInvite = rootView.findViewById(R.id.fragment_share_empty_button_invite);
        vInvite.setOnClickListener(new OnInviteClickListener());

        // Must follow the button lookups: setupTeamViews reaches refreshShareAllButton and
        // enableButtons, which use mShareAllButton and mShareButton.
        setupTeamViews(rootView);

        // Stays cancelable until setProgress(true) turns this off for the length of a share
        // request.
        setCancelable(true);

        return rootView;
    }

    private void setupTeamViews(View view) {
        // A new set on each view creation, so the selection is rebuilt from stored shares by
        // loadSelectedMembers rather than carried over from an earlier view.
        mTeamMemberIds = new HashSet<>();

        mTeamNameView = view.findViewById(R.id.fragment_share_textview_teamname);

        mRecyclerView = view.findViewById(R.id.fragment_share_recyclerview);

        // The SuperSLiM layout manager places sections using the header flag and first position
        // that onBindViewHolder writes into each item's layout params.
        LayoutManager layoutManager = new LayoutManager(App.sAppContext);
        mRecyclerView.setLayoutManager(layoutManager);

        mTeamMemberAdapter = new TeamMemberAdapter();
        mRecyclerView.setAdapter(mTeamMemberAdapter);

        mSwipeRefreshLayout = view.findViewById(R.id.fragment_share_refresh);

        mSwipeRefreshLayout.setRecyclerView(mRecyclerView);
        // The pull gesture is off; the layout only shows the spinner through setRefreshing.
        mSwipeRefreshLayout.setEnabled(false);

        // Teams first, so the adapter has sections before the shares load marks selections. With
        // at least one team this starts three counted loads: user, team and shares.
        setupTeams(true);
        loadSelectedMembers();
    }

    private boolean share() {
        // Sends the full selection as the share list for this content, with the type string
        // derived from the content's numeric type. Without a network it shows a snackbar and
        // returns false, so the click handler leaves the controls as they are; the outcome comes
        // back as a ShareUpdateCall event.
        if (Util.isNetworkAvailable(App.sAppContext)) {
            setProgress(true);

            ShareUpdateCall call = new ShareUpdateCall(mEventBridge);
            call.updateShare(ContentAbstract.Type.getType(mContent.getType().intValue()).typeString,
                    mContentId, mTeamMemberIds);
            return true;
        } else {
            Snackbar.make(getView(), R.string.error_no_network, Snackbar.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Drops the signed-in user's own memberships, compared by user ID, so they are never listed.
     * The adapter skips more rows later (no role or no user), but the empty-view choice below uses
     * the count before that skip.
     */
    private void loadTeam(Team team, boolean loadFromNetwork) {
        long signedInUserId = User.getSignedInUser().getId();
        List<TeamMembership> tmemberships = new ArrayList<>();
        for (TeamMembership tmembership : team.getTeamMembershipList()) {
            if (signedInUserId != tmembership.getUserId()) {
                tmemberships.add(tmembership);
            }
        }
        mTeamMemberAdapter.setMemberships(tmemberships);
        mTeamMemberAdapter.notifyDataSetChanged();

        // The share-all check depends on the member lists just set, so it is recomputed here.
        refreshShareAllButton();

        if (loadFromNetwork) {
            mNumCalls++;
            setRefreshing(true);

            TeamCall tcall = new TeamCall(mEventBridge);
            tcall.getTeam(team.getId());
        }

        TextView mEmptyTextView = mEmptyView.findViewById(R.id.activity_team_empty_textview_title);
        mEmptyTextView.setText(team.getName());

        // For example a team whose only membership is the signed-in user's gives an empty list,
        // which hides the share container and shows the empty view with the invite button.
        if (tmemberships.size() == 0) {
            mShareContainer.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mShareContainer.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads teams from the DAO, and with loadFromNetwork also counts and starts the user load; the
     * same flag is passed on, so the current team's load is counted too.
     */
    private void setupTeams(boolean loadFromNetwork) {
        if (loadFromNetwork) {
            mNumCalls++;
            setRefreshing(true);

            UserCall ucall = new UserCall(mEventBridge);
            ucall.getUser();
        }

        mTeams = App.mDaoSession.getTeamDao().queryBuilder()
                .orderAsc(TeamDao.Properties.Name).list();

        // A restored index beyond the list, for example 2 when only two teams remain, binds no
        // team and leaves the previous adapter contents.
        if (mTeams.size() > mCurrentTeamPosition) {
            setCurrentTeamPosition(mCurrentTeamPosition, loadFromNetwork);
        }
    }

    /**
     * Precondition: 0 <= position < mTeams.size(), otherwise mTeams.get throws. The team name and
     * member list are both switched here.
     */
    public void setCurrentTeamPosition(int position, boolean loadFromNetwork) {
        mCurrentTeamPosition = position;

        Team team = mTeams.get(position);
        mTeamNameView.setText(team.getName());

        loadTeam(team, loadFromNetwork);
    }

    /**
     * Disables the buttons until every pending load has answered (handleLoadSuccess enables them),
     * so the user cannot change a selection that setupSelectedMembers will overwrite when the
     * shares arrive. Locally stored shares are shown meanwhile.
     */
    private void loadSelectedMembers() {
        enableButtons(false);

        setupSelectedMembers();

        mNumCalls++;
        setRefreshing(true);

        ContentSharesCall scall = new ContentSharesCall(mEventBridge);
        scall.getShares(ContentAbstract.Type.getType(mContent.getType().intValue()).typeString, mContentId);
    }

    private void setupSelectedMembers() {
        SharedItemDao sharedItemDao = App.mDaoSession.getSharedItemDao();

        // IDs of the signed-in user's own memberships; shared items on these are excluded from the
        // query, so they never enter the selection.
        List<Long> tmUserIds = new ArrayList<>();
        for (TeamMembership tmu : User.getSignedInUser().getTeamMembershipList()) {
            tmUserIds.add(tmu.getId());
        }

        List<SharedItem> sharedItems = sharedItemDao.queryBuilder().where(
                SharedItemDao.Properties.ContentId.eq(mContentId),
                SharedItemDao.Properties.TeamMembershipId.notIn(tmUserIds)).list();

        // Clearing replaces any earlier selection with the stored shares. The query is not limited
        // to the shown team, so the set can hold memberships of other teams, and share() sends
        // those too.
        mTeamMemberIds.clear();
        if (sharedItems != null && sharedItems.size() > 0) {
            for (SharedItem sharedItem : sharedItems) {
                mTeamMemberIds.add(sharedItem.getTeamMembershipId());
            }
        }

        mTeamMemberAdapter.notifyDataSetChanged();

        refreshShareAllButton();
    }

    /**
     * Shows the check only when every listed member of the shown team is selected. Example:
     * sections [[11, 12], [21]] and selection {11, 12, 21, 99} show it; removing 21 hides it. With
     * no listed members allIds is empty and containsAll returns true, so the check shows.
     */
    private void refreshShareAllButton() {
        List<Long> allIds = new ArrayList<>();
        for (List<Long> roleMemberships : mTeamMemberAdapter.getMemberIdLists()) {
            allIds.addAll(roleMemberships);
        }
        mShareAllButton.showImage(mTeamMemberIds.containsAll(allIds));
    }

    /**
     * For the share request: spins the share button, disables every control including cancel, and
     * makes the dialog non-cancelable; the adapter redraw applies mEnabled to every row.
     */
    private final void setProgress(boolean spinning) {
        mEnabled = !spinning;
        setCancelable(!spinning);

        mShareButton.setSpinning(spinning);
        mShareAllButton.setEnabled(!spinning);
        mShareButton.setEnabled(!spinning);
        mCancelButton.setEnabled(!spinning);

        mTeamMemberAdapter.notifyDataSetChanged();
    }

    private void setRefreshing(final boolean spinning) {
        // Posting defers the change to the layout's message queue, after the current pass; this
        // covers calls made while the view is still being built in onCreateView.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(spinning);
            }
        });
    }

    /**
     * For the load phase: changes mEnabled and the buttons but, unlike setProgress, neither the
     * spinner nor cancelability.
     */
    private final void enableButtons(boolean enabled) {
        mEnabled = enabled;
        mShareButton.setEnabled(enabled);
        mShareAllButton.setEnabled(enabled);
        mShareButton.setEnabled(enabled);

        mTeamMemberAdapter.notifyDataSetChanged();
    }

    /**
     * An indefinite snackbar whose Retry restarts all loads; when the view is already gone only a
     * toast is possible, without retry.
     */
    private void showRetryError() {
        View contentView = getView();
        if (contentView != null) {
            Snackbar.make(contentView,
                    R.string.generic_error, Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry,
                    new OnRetryClickListener()).show();
        } else {
            Toast.makeText(App.sAppContext, R.string.generic_error, Toast.LENGTH_LONG).show();
        }
    }

    public void setOnSharedListener(View.OnClickListener listener) {
        mSharedListener = listener;
    }

    public void setOnCancelListener(View.OnClickListener listener) {
        mCancelledListener = listener;
    }

    public void setOnShareFinishedListener(OnShareFinishedListener listener) {
        mShareFinishedListener = listener;
    }

    /**
     * Handed to the summary dialog shown after a successful share.
     */
    public void setOnShareInfoDismissedListener(View.OnClickListener listener) {
        mShareInfoDismissedListener = listener;
    }

    @Subscribe
    public void onSuccess(ShareUpdateCall.SuccessEvent event) {
        // The summary is shown through the activity's fragment manager because this dialog
        // dismisses itself right after.
        ShareSummaryDialogFragment shareSummaryDialogFragment =
                ShareSummaryDialogFragment.newInstance(mContentId, mShareInfoDismissedListener);
        shareSummaryDialogFragment.show(getActivity().getSupportFragmentManager(),
                shareSummaryDialogFragment.getClass().getName());

        setProgress(false);
        dismiss();
    }

    @Subscribe
    public void onError(ShareUpdateCall.ErrorEvent event) {
        // Restores the controls so the user can change the selection and try again; the dialog
        // stays open.
        setProgress(false);
        Util.handleNetworkError(getView(), event.mException, false);
    }

    @Subscribe
    public void onSuccess(ContentSharesCall.SuccessEvent event) {
        // Counts the load as done, then rebuilds the selection from the local shared items for
        // this content.
        handleLoadSuccess();
        setupSelectedMembers();
    }

    @Subscribe
    public void onError(ContentSharesCall.ErrorEvent event) {
        handleLoadError(event.mException);
    }

    @Subscribe
    public void onSuccess(UserCall.SuccessEvent event) {
        handleLoadSuccess();
        // Reloads teams from the DAO with false, so no further loads start and mNumCalls is not
        // raised.
        setupTeams(false);
    }

    @Subscribe
    public void onError(UserCall.ErrorEvent event) {
        handleLoadError(event.mException);
    }

    @Subscribe
    public void onSuccess(TeamCall.SuccessEvent event) {
        handleLoadSuccess();
        // Uses the team at the current index when the answer arrives; its membership list is reset
        // so loadTeam reads it again, and false prevents another team load.
        Team team = mTeams.get(mCurrentTeamPosition);
        team.resetTeamMembershipList();
        loadTeam(team, false);
    }

    @Subscribe
    public void onError(TeamCall.ErrorEvent event) {
        // Counts like handleLoadError, with one addition: while other loads are pending, an HTTP
        // 403 restarts the user and team loads. Example: three pending, this error lowers the
        // count to 2, then setupTeams(true) raises it to 3 and loadTeam to 4 when a team exists.
        mErrorOccurred = true;
        --mNumCalls;
        if (mNumCalls == 0) {
            showRetryError();
            mErrorOccurred = false;
            setRefreshing(false);
        } else {
            Response response = event.mException.getResponse();
            if (response != null) {
                if (response.getStatus() == 403) {
                    setupTeams(true);
                }
            }
            Util.handleNetworkError(getView(), event.mException, false);
        }
    }

    /**
     * Every network load increments mNumCalls before it starts, and each result decrements it.
     * Buttons are enabled, or the retry error is shown, only when the last pending load finishes.
     * An error from any load is remembered in mErrorOccurred until then, so a later success does
     * not hide it; showing the retry error clears it for the retried loads.
     */
    private void handleLoadSuccess() {
        --mNumCalls;
        if (mNumCalls == 0) {
            if (mErrorOccurred) {
                showRetryError();
                mErrorOccurred = false;
            } else {
                enableButtons(true);
            }

            setRefreshing(false);
        }
    }

    /**
     * While other loads are still pending, this error is reported at once; the retry snackbar
     * waits until the count reaches zero.
     */
    private void handleLoadError(Exception e) {
        mErrorOccurred = true;
        --mNumCalls;
        if (mNumCalls == 0) {
            showRetryError();
            mErrorOccurred = false;
            setRefreshing(false);
        } else {
            Util.handleNetworkError(getView(), e, false);
        }
    }

    /**
     * One per row holder; the holder sets the adapter position before each call, and the listener
     * adds or removes that row's membership ID.
     */
    private class TeamMembershipShareClickListener implements
            ImageTextButton.OnStateChangedListener {

        private int mPosition;

        @Override
        public void onStateChanged(boolean isChecked) {
            Long id = mTeamMemberAdapter.getItem(mPosition).getId();
            if (isChecked) {
                mTeamMemberIds.add(id);
            } else {
                mTeamMemberIds.remove(id);
            }

            // The redraw updates the section header's check and the refresh updates share-all,
            // since both depend on this row.
            mTeamMemberAdapter.notifyDataSetChanged();
            refreshShareAllButton();
        }

        public void setPosition(int position) {
            mPosition = position;
        }

    }

    /**
     * One per header holder; onBindViewHolder gives it the ID list of the section the holder
     * currently shows, and it selects or clears that whole section.
     */
    private class TeamSectionShareClickListener implements
            ImageTextButton.OnStateChangedListener {

        private List<Long> mSectionMemberIds;

        @Override
        public void onStateChanged(boolean isChecked) {
            if (isChecked) {
                mTeamMemberIds.addAll(mSectionMemberIds);
            } else {
                mTeamMemberIds.removeAll(mSectionMemberIds);
            }

            mTeamMemberAdapter.notifyDataSetChanged();
            refreshShareAllButton();
        }

        public void setMemberIdList(List<Long> list) {
            mSectionMemberIds = list;
        }
    }

    /**
     * Presents the shown team as a flat list of sections, each a header followed by its member
     * rows, one section per role: players first, then other roles in ascending role ID.
     */
    private class TeamMemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final static int VIEW_TYPE_HEADER = 1;
        private final static int VIEW_TYPE_ROW = 2;
        /**
         * Flat positions of each section's header, ascending; a header's index here is its section
         * index in the two parallel lists below.
         */
        private List<Integer> mHeaderPositions;

        /**
         * Parallel lists in section order: the memberships of each role and their IDs.
         */
        private List<List<TeamMembership>> mTeamMemberLists;
        private List<List<Long>> mTeamMemberIdLists;

        public TeamMemberAdapter() {
            mTeamMemberLists = new ArrayList<>();
            mTeamMemberIdLists = new ArrayList<>();
            mHeaderPositions = new ArrayList<>();
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder
                implements ImageTextButton.OnStateChangedListener {

            public View mContainer;
            public TextView mRole;
            public ImageTextButton mShareButton;

            public TeamSectionShareClickListener mListener;

            public HeaderViewHolder(View view, TeamSectionShareClickListener listener) {
                super(view);
                mContainer = view;
                mRole = view.findViewById(R.id.share_team_member_header_textview_role);
                mShareButton = view.findViewById(R.id.share_team_member_header_button_share);
                mShareButton.setImageResource(R.drawable.check);

                Typeface typeface = FontCache.get("fonts/Roboto-Medium.ttf", App.sAppContext);
                mRole.setTypeface(typeface);

                mListener = listener;
                mShareButton.setOnStateChangedListener(this);
            }

            @Override
            public void onStateChanged(boolean isChecked) {
                int position = getAdapterPosition();
                if (mListener != null) {
                    mListener.onStateChanged(isChecked);
                }
            }
        }

        public class RowViewHolder extends RecyclerView.ViewHolder
                implements ImageTextButton.OnStateChangedListener {

            public View mContainer;
            public TextView mName;
            public TextView mPosition;
            public ImageTextButton mShareButton;

            private TeamMembershipShareClickListener mListener;

            public RowViewHolder(View view, TeamMembershipShareClickListener listener) {
                super(view);
                mContainer = view;
                mName = view.findViewById(R.id.share_team_member_row_textview_name);
                mPosition = view.findViewById(R.id.share_team_member_row_textview_position);
                mShareButton = view.findViewById(R.id.share_team_member_row_button_share);
                mShareButton.setImageResource(R.drawable.check);

                Typeface typeface = FontCache.get("fonts/Roboto-Medium.ttf",
                        App.sAppContext);
                mName.setTypeface(typeface);

                mListener = listener;
                mShareButton.setOnStateChangedListener(this);
            }

            @Override
            public void onStateChanged(boolean isChecked) {
                int position = getAdapterPosition();
                // NO_POSITION means the holder is not currently bound to a position, so the click
                // is ignored rather than reading getItem(-1).
                if (mListener != null && position != RecyclerView.NO_POSITION) {
                    mListener.setPosition(position);
                    mListener.onStateChanged(isChecked);
                }
            }
        }

        public void setMemberships(List<TeamMembership> tmembers) {
            mTeamMemberLists.clear();
            mTeamMemberIdLists.clear();
            mHeaderPositions.clear();

            LongSparseArray<List<TeamMembership>> lists = new LongSparseArray<>();
            LongSparseArray<List<Long>> listIds = new LongSparseArray<>();
            for (TeamMembership member : tmembers) {
                if (member.getRole() == null || member.getUser() == null) {
                    // Skip memberships without a role or user.
                    continue;
                }

                // get with a default returns a fresh list for a role's first member; put stores
                // it, and later members of that role reuse it.
                List<TeamMembership> roleTeamMembers =
                        lists.get(member.getRoleId(), new ArrayList<TeamMembership>());
                roleTeamMembers.add(member);
                lists.put(member.getRoleId(), roleTeamMembers);

                List<Long> roleTeamMemberIds =
                        listIds.get(member.getRoleId(), new ArrayList<Long>());
                roleTeamMemberIds.add(member.getId());
                listIds.put(member.getRoleId(), roleTeamMemberIds);
            }

            // The player role always comes first
            if (lists.get(RoleAbstract.PLAYER_ID) != null) {
                // Taken out of both arrays so the key loop below does not add the player section a
                // second time.
                mTeamMemberLists.add(lists.get(RoleAbstract.PLAYER_ID));
                lists.remove(RoleAbstract.PLAYER_ID);

                mTeamMemberIdLists.add(listIds.get(RoleAbstract.PLAYER_ID));
                listIds.remove(RoleAbstract.PLAYER_ID);
            }

            List<Long> keys = new ArrayList<>();
            for (int p = 0; p < lists.size(); p++) {
                keys.add(lists.keyAt(p));
            }

            // Sort roles by the key
            Collections.sort(keys);

            for (long key : keys) {
                mTeamMemberLists.add(lists.get(key));
                mTeamMemberIdLists.add(listIds.get(key));
            }

            for (List<TeamMembership> list : mTeamMemberLists) {
                // Rows within each role follow TeamMembership's natural order. The ID lists are
                // not re-sorted, which is harmless because they are only used with containsAll,
                // addAll and removeAll.
                Collections.sort(list);
            }

            // Each header follows the previous section's header and rows. Example: 3 players and 2
            // coaches give headers at 0 and 1 + 3 + 0 = 4, players at 1 to 3 and coaches at 5 and
            // 6.
            mHeaderPositions.add(0);
            for (int p = 0; p < mTeamMemberLists.size() - 1; p++) {
                List<TeamMembership> list = mTeamMemberLists.get(p);
                mHeaderPositions.add(1 + list.size() + mHeaderPositions.get(p));
            }
        }

        public List<List<Long>> getMemberIdLists() {
            return mTeamMemberIdLists;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh = null;
            View view;
            if (viewType == VIEW_TYPE_HEADER) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.share_team_member_header, parent, false);

                // Each holder gets its own listener object, so reused holders never share position
                // or section state.
                vh = new HeaderViewHolder(view, new TeamSectionShareClickListener());
            } else if (viewType == VIEW_TYPE_ROW) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.share_team_member_row, parent, false);

                vh = new RowViewHolder(view, new TeamMembershipShareClickListener());
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // For a header the role comes from the first row below it.
            Role role = getRole(position);

            boolean isHeader = viewHolder instanceof HeaderViewHolder;
            int headerPosition = getHeaderPosition(position);
            // Both kinds of item find their section through their header's index in
            // mHeaderPositions.
            int section = mHeaderPositions.indexOf(headerPosition);

            LayoutManager.LayoutParams lp = LayoutManager.LayoutParams
                    .from(viewHolder.itemView.getLayoutParams());

            if (isHeader) {
                // Sticky, inline header
                lp.headerDisplay = 17;

                HeaderViewHolder vh = (HeaderViewHolder) viewHolder;

                vh.mShareButton.setEnabled(mEnabled);

                List<Long> list = mTeamMemberIdLists.get(section);
                // Holders are reused across sections, so the listener is pointed at this section's
                // ID list on every bind.
                vh.mListener.setMemberIdList(list);

                // A section's check shows only when all of its members are selected.
                vh.mShareButton.showImage(mTeamMemberIds.containsAll(list));
                vh.mRole.setText(role.getName().toUpperCase());
            } else {
                TeamMembership member = getItem(position);

                RowViewHolder vh = (RowViewHolder) viewHolder;

                vh.mShareButton.setEnabled(mEnabled);
                vh.mShareButton.showImage(mTeamMemberIds.contains(member.getId()));

                vh.mName.setText(member.getUser().getFullName());

                Resources r = getResources();
                final int topMargin = r.getDimensionPixelSize(R.dimen.team_header_top_margin);
                final int dividerMargin =
                        r.getDimensionPixelSize(R.dimen.share_team_header_divider_margin);
                // Rows next to a header get padding. With headers at 0 and 4 and 7 items, row 1
                // gets the top divider margin, rows 3 and 6 get the bottom margin, and row 2 gets
                // neither. A row is never at 0, so position - 1 is valid.
                boolean topDivider =
                        getItemViewType(position - 1) == VIEW_TYPE_HEADER;
                boolean bottomDivider =
                        position == getItemCount() - 1
                                || getItemViewType(position + 1) == VIEW_TYPE_HEADER;

                vh.mContainer.setPadding(0, topDivider ? dividerMargin : 0, 0,
                        bottomDivider ? topMargin : 0);
                // Only players show a playing position; other roles hide the field.
                if (role.getId().intValue() == RoleAbstract.PLAYER_ID) {
                    vh.mPosition.setText(member.getPosition().getName());
                    vh.mPosition.setVisibility(View.VISIBLE);
                } else {
                    vh.mPosition.setText("");
                    vh.mPosition.setVisibility(View.GONE);
                }
            }

            // Headers and rows alike are tagged with the linear section manager and their
            // section's header position, which the layout manager uses to group them.
            lp.isHeader = isHeader;
            lp.setSlm(LinearSLM.ID);
            lp.setFirstPosition(headerPosition);
            viewHolder.itemView.setLayoutParams(lp);
        }

        @Override
        public int getItemViewType(int position) {
            if (mHeaderPositions.contains(position)) {
                return VIEW_TYPE_HEADER;
            }
            return VIEW_TYPE_ROW;
        }

        /**
         * Every section has at least one row, because a role's list exists only after a member was
         * added, so header position + 1 is always a row.
         */
        private Role getRole(int position) {
            int viewType = getItemViewType(position);
            int viewPosition = position;
            if (viewType == VIEW_TYPE_HEADER) {
                viewPosition++;
            }
            return getItem(viewPosition).getRole();
        }

        /**
         * Returns null for headers. Example with headers at 0 and 4: position 6 has header 4,
         * section 1, so it returns the coach at index 6 - (4 + 1) = 1.
         */
        public TeamMembership getItem(int position) {
            if (getItemViewType(position) == VIEW_TYPE_HEADER) {
                return null;
            }

            int headerPosition = getHeaderPosition(position);
            int section = mHeaderPositions.indexOf(headerPosition);

            List<TeamMembership> memberships = mTeamMemberLists.get(section);
            return memberships.get(position - (headerPosition + 1));
        }

        /**
         * Returns the largest header position not after the given one; for position 3 with headers
         * [0, 4] that is 0.
         */
        private int getHeaderPosition(int position) {
            int headerPosition = 0;
            for (int p : mHeaderPositions) {
                if (position >= p && p > headerPosition) {
                    headerPosition = p;
                }
            }
            return headerPosition;
        }

        @Override
        public int getItemCount() {
            int total = 0;
            for (List<TeamMembership> list : mTeamMemberLists) {
                total += 1 + list.size();
            }
            return total;
        }
    }

    private class OnShareClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // share() starts the progress itself; when it returns false the controls stay as they
            // were.
            if (share()) {
                setProgress(true);
            }
        }
    }

    private class OnCancelClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Dismisses first, then notifies the optional listener with the clicked view.
            dismiss();

            if (mCancelledListener != null) {
                mCancelledListener.onClick(view);
            }
        }
    }

    private class OnShareAllClickListener implements ImageTextButton.OnStateChangedListener {

        @Override
        public void onStateChanged(boolean isChecked) {
            // Affects only the IDs of the shown team; IDs of other teams in the set stay. The
            // redraw makes every row and header reflect the change.
            if (isChecked) {
                for (List<Long> roleMemberships : mTeamMemberAdapter.getMemberIdLists()) {
                    mTeamMemberIds.addAll(roleMemberships);
                }
            } else {
                for (List<Long> roleMemberships : mTeamMemberAdapter.getMemberIdLists()) {
                    mTeamMemberIds.removeAll(roleMemberships);
                }
            }
            mTeamMemberAdapter.notifyDataSetChanged();
        }
    }

    private class OnRetryClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Restarts the user and team loads and the shares load; each is counted again, and
            // mErrorOccurred was already cleared when the snackbar appeared.
            setupTeams(true);
            loadSelectedMembers();
        }
    }

    private class OnInviteClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Reachable from the empty view, which loadTeam shows only after a team was bound, so
            // the index points at that team.
            Team currentTeam = mTeams.get(mCurrentTeamPosition);
            TeamInviteManager.inviteTeammates(getContext(), currentTeam);
        }
    }
}
