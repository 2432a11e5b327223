/*
 * Shows the signed-in user's series, read from the local database, in a retained dialog. The user
 * can pick a series to update with an extra content id, or open a create form. onCreateView shows
 * the stored rows at once and starts a network collection call. That call's success event,
 * delivered through Otto while the fragment is resumed, re-runs the database query into the
 * adapter. Picking a row sends an update call, and its success dismisses the dialog. The create
 * form reports back through onSaveFinish, which also dismisses the dialog. While an update is in
 * flight, mUpdating blocks further picks and create launches; only an update error clears it.
 */
package ca.zalvorio.hattrick.ui.myseries;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.myseries.MySeriesCollectionCall;
import ca.zalvorio.hattrick.api.myseries.MySeriesUpdateCall;
import ca.zalvorio.hattrick.data.abstracts.ContentAbstract;
import ca.zalvorio.hattrick.data.gen.Content;
import ca.zalvorio.hattrick.data.gen.ContentDao;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.library.BusProvider;
import ca.zalvorio.hattrick.library.EventBridge;
import ca.zalvorio.hattrick.ui.base.BaseSaveDialogFragment;
import ca.zalvorio.hattrick.ui.view.FixedSwipeRefreshLayout;
import ca.zalvorio.hattrick.util.OnRecyclerItemClickListener;
import ca.zalvorio.hattrick.util.Util;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MySeriesSelectionDialogFragment extends DialogFragment implements BaseSaveDialogFragment.SaveFinishListener, EventBridge.LifeCycleState {

    private RecyclerView mRecyclerView;
    private SeriesAdapter mSeriesAdapter;
    private View mEmptyView;
    private FixedSwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Last create form shown, kept so onSaveFinish can dismiss it along with this dialog.
     */
    private MySeriesCreateFragment mCreateFragment;

    /**
     * True only between onResume and onPause; reported to the EventBridge through allowsUIChanges.
     */
    private boolean mAllowsUIChanges = false;
    private EventBridge mEventBridge;
    /**
     * Stays 0 when built through the no-argument newInstance; both click paths attach it only when
     * positive.
     */
    private long mContentId;
    /**
     * Set when an update call starts and cleared only by the update error handler, so repeated
     * taps cannot start a second update or a create form.
     */
    private boolean mUpdating = false;

    public static MySeriesSelectionDialogFragment newInstance(long contentId) {
        MySeriesSelectionDialogFragment mySeriesSelectionDialogFragment = new MySeriesSelectionDialogFragment();
        mySeriesSelectionDialogFragment.setContentId(contentId);
        return mySeriesSelectionDialogFragment;
    }

    /**
     * No content id is set, so both the update and create paths send only series data.
     */
    public static MySeriesSelectionDialogFragment newInstance() {
        return new MySeriesSelectionDialogFragment();
    }

    public void setContentId(long contentId) {
        mContentId = contentId;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering only while resumed means the @Subscribe handlers below never run against a
        // paused fragment.
        BusProvider.getInstance().register(MySeriesSelectionDialogFragment.this);
        // The flag is set before consumeEvents so that allowsUIChanges already returns true when
        // the bridge checks it.
        mAllowsUIChanges = true;
        mEventBridge.consumeEvents();
        if (this.getActivity() != null) {
            App.sAppContext.getAnalytics().setCurrentScreen(this.getActivity(), this.getClass().getSimpleName(), null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(MySeriesSelectionDialogFragment.this);
        mAllowsUIChanges = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mEventBridge = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new AppCompatDialog(getActivity(), R.style.AppCompatAlertDialogStyle);
        dialog.setTitle(R.string.training_plan_selection_title);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps the adapter, the bridge and mUpdating across configuration
        // changes, and onCreate then runs only once, so only one EventBridge is built.
        setRetainInstance(true);

        mEventBridge = new EventBridge(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_myseriesselection, container, false);
        // This text view opens the same create form as the create row inside the list.
        v.findViewById(R.id.fragment_myseriesselection_textview_new).setOnClickListener(new CreateClickListener());

        mEmptyView = v.findViewById(R.id.fragment_myseriesselection_empty_view);

        mRecyclerView = v.findViewById(R.id.fragment_myseriesselection_recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(App.sAppContext));

        mSeriesAdapter = new SeriesAdapter();
        mRecyclerView.setAdapter(mSeriesAdapter);

        mSwipeRefreshLayout = v.findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setRecyclerView(mRecyclerView);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull starts the network call and reshows stored rows at once; the success
                // event reloads again once the call completes.
                refreshSeriesFromNetwork();
                reloadSeriesData();
            }
        });

        // Load data
        refreshSeriesFromNetwork();
        // Both calls need mSwipeRefreshLayout, mSeriesAdapter and the list views, so they must
        // stay after the lines that assign them.
        reloadSeriesData();

        return v;
    }

    @Override
    public void onDestroyView() {
        // Keep the retained dialog from being dismissed when its view is destroyed
        if ((getDialog() != null) && getRetainInstance())
            getDialog().setDismissMessage(null);

        super.onDestroyView();
    }

    /**
     * The call is handed the bridge, so its result comes back later as a SuccessEvent or
     * ErrorEvent handled below.
     */
    private void refreshSeriesFromNetwork() {
        setRefreshing(true);

        MySeriesCollectionCall mySeriesCollectionCall = new MySeriesCollectionCall(mEventBridge);
        mySeriesCollectionCall.getMySeriesCollection();
    }

    private void reloadSeriesData() {
        User user = User.getSignedInUser();
        // With no signed-in user the query filters on -1.
        long userId = (user != null) ? user.getId() : -1;

        List<Content> seriesList = App.mDaoSession.getContentDao().queryBuilder().where(ContentDao.Properties.Type.eq(ContentAbstract.Type.SERIES.typeNum), ContentDao.Properties.UserId.eq(userId)).list();

        // The adapter copies and sorts the list itself, and notifyDataSetChanged rebuilds every
        // row, header and the create row.
        mSeriesAdapter.setSeriesList(seriesList);
        mSeriesAdapter.notifyDataSetChanged();

        // An empty result hides the list, and with it the create row, leaving the empty view and
        // the "new" text view as the way to create.
        if (seriesList.size() > 0) {
            mEmptyView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Posting defers the change to the layout's message queue, so a call made from onCreateView,
     * before the view is attached, still takes effect.
     */
    private void setRefreshing(final boolean refreshing) {
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(refreshing);
            }
        });
    }

    @Override
    public void onSaveFinish(boolean didSucceed) {
        // On failure nothing happens, and the create form stays open for another try.
        if (didSucceed) {
            Toast.makeText(App.sAppContext, R.string.training_plan_create_successful, Toast.LENGTH_LONG).show();

            if (mCreateFragment != null)
                mCreateFragment.dismiss();

            dismiss();
        }
    }

    @Override
    public boolean allowsUIChanges() {
        return mAllowsUIChanges;
    }

    @Subscribe
    public void onSuccess(MySeriesCollectionCall.SuccessEvent event) {
        // The spinner is stopped and the database query re-run so the list shows what the
        // collection call stored.
        setRefreshing(false);
        reloadSeriesData();
    }

    @Subscribe
    public void onError(MySeriesCollectionCall.ErrorEvent event) {
        // The list keeps whatever rows were already loaded from the database.
        setRefreshing(false);

        Util.handleNetworkError(getView(), event.mException, false);
    }

    @Subscribe
    public void onSuccess(MySeriesUpdateCall.SuccessEvent event) {
        Toast.makeText(App.sAppContext, R.string.training_plan_update_successful, Toast.LENGTH_LONG).show();

        dismiss();
    }

    @Subscribe
    public void onError(MySeriesUpdateCall.ErrorEvent event) {
        // Clearing the flag lets the user pick a series or open the create form again.
        mUpdating = false;
        setRefreshing(false);

        Util.handleNetworkError(getView(), event.mException, false);
    }

    /**
     * Lays out one list from two sorted copies: a recent header at 0, up to MAX_RECENT recent
     * rows, an all header, a create row, then every series by title. With three series and two
     * recent ones, positions are 0 header, 1–2 recent, 3 header, 4 create, 5–7 all, for a count of
     * 8.
     */
    private class SeriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int VIEW_TYPE_HEADER = 1;
        private static final int VIEW_TYPE_ROW = 2;
        private static final int VIEW_TYPE_CREATE_ROW = 3;

        /**
         * Caps the recent section; with one series it holds one row, with five it holds two.
         */
        private static final int MAX_RECENT = 2;

        private List<Content> mAlphabeticalSeriesList;
        private List<Content> mRecentSeriesList;

        public SeriesAdapter() {
            super();
        }

        public void setSeriesList(List<Content> list) {
            // Sort - copy the list for sorting
            mAlphabeticalSeriesList = new ArrayList<>();
            mRecentSeriesList = new ArrayList<>();

            mAlphabeticalSeriesList.addAll(list);
            mRecentSeriesList.addAll(list);

            Collections.sort(mAlphabeticalSeriesList, new ContentAbstract.TitleComparator());
            // After sorting, the recent list is cut to its first MAX_RECENT entries as a subList
            // view over the sorted copy; the alphabetical list keeps all entries.
            Collections.sort(mRecentSeriesList, new ContentAbstract.UpdatedAtComparator());

            // Trim to max
            mRecentSeriesList = mRecentSeriesList.subList(0, Math.min(mRecentSeriesList.size(), MAX_RECENT));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Stays null for any view type other than the three returned by getItemViewType.
            RecyclerView.ViewHolder viewHolder = null;
            View v;

            switch (viewType) {
                case VIEW_TYPE_HEADER:
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.series_selection_header, parent, false);
                    viewHolder = new HeaderViewHolder(v);
                    break;
                case VIEW_TYPE_ROW:
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.series_selection_row, parent, false);
                    // The row layout's root is cast straight to TextView, so that layout must have
                    // a TextView at its root.
                    viewHolder = new RowViewHolder((TextView) v, new SeriesClickListener());
                    break;
                case VIEW_TYPE_CREATE_ROW:
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.series_selection_create_row, parent, false);
                    viewHolder = new CreateRowViewHolder(v, new CreateClickListener());

                    break;
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            int viewType = getItemViewType(position);

            if (viewType == VIEW_TYPE_HEADER) {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;

                // Headers occur only at 0 and at recent size + 1, so any header past 0 is the
                // all-series header.
                if (position == 0) {
                    headerViewHolder.mTitle.setText(R.string.training_plan_recent_title);
                }
                else {
                    headerViewHolder.mTitle.setText(R.string.training_plan_all_title);
                }

            }
            else if (viewType == VIEW_TYPE_ROW) {
                Content series = getItem(position);

                RowViewHolder rowViewHolder = (RowViewHolder) viewHolder;
                rowViewHolder.mTitle.setText(series.getTitle());
            }
        }

        @Override
        public int getItemViewType(int position) {
            // With an empty list, positions 0 and 1 are headers and 2 is the create row, for a
            // count of 3.
            if ((position == 0) || (position == mRecentSeriesList.size() + 1)) {
                return VIEW_TYPE_HEADER;
            }
            else if (position == mRecentSeriesList.size() + 2) {
                return VIEW_TYPE_CREATE_ROW;
            }

            return VIEW_TYPE_ROW;
        }

        /**
         * Returns null for headers and the create row, which lets click handlers ignore those
         * positions.
         */
        public Content getItem(int position) {
            if (getItemViewType(position) != VIEW_TYPE_ROW)
                return null;

            // Offset selection by first section
            if (position <= mRecentSeriesList.size()) {
                // Position 1 maps to recent index 0, since one header comes first.
                return mRecentSeriesList.get(position - 1);
            }
            else {
                // Offset selection by both sections, second header and create row
                return mAlphabeticalSeriesList.get(position - (mRecentSeriesList.size() + 3));
            }
        }

        /**
         * The count is 1 + recent + 1 + 1 + all, matching the offsets used in getItemViewType and
         * getItem.
         */
        @Override
        public int getItemCount() {
            // First section header, recent section, second section header, create row, second section
            return 1 + mRecentSeriesList.size() + 1 + 1 + mAlphabeticalSeriesList.size();
        }

        private class HeaderViewHolder extends RecyclerView.ViewHolder {
            public TextView mTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                mTitle = itemView.findViewById(R.id.series_selection_header_textview_section_name);
            }
        }

        /**
         * Only this holder and RowViewHolder forward clicks; header rows have no listener.
         */
        private class CreateRowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private OnRecyclerItemClickListener mListener;

            public CreateRowViewHolder(View itemView, OnRecyclerItemClickListener listener) {
                super(itemView);
                mListener = listener;
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // getAdapterPosition returns NO_POSITION while the adapter is being updated, and
                // the click is then dropped.
                int position = getAdapterPosition();
                if (mListener != null && position != RecyclerView.NO_POSITION)
                    mListener.onItemClick(v, position);
            }
        }

        private class RowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView mTitle;
            private OnRecyclerItemClickListener mListener;

            public RowViewHolder(TextView itemView, OnRecyclerItemClickListener listener) {
                super(itemView);
                mTitle = itemView;
                mListener = listener;
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                if (mListener != null && position != RecyclerView.NO_POSITION)
                    mListener.onItemClick(v, position);
            }
        }
    }

    /**
     * Handles row taps by sending an update call for the tapped series.
     */
    private class SeriesClickListener implements OnRecyclerItemClickListener {
        @Override
        public void onItemClick(View v, int position) {
            // Don't proceed if an update is already in progress
            if (mUpdating) {
                return;
            }

            // Positions that are not series rows give null and are ignored.
            Content series = mSeriesAdapter.getItem(position);
            if (series != null) {
                List<Long> contentIds = new ArrayList<>();

                contentIds.add(series.getId());
                // The update carries the picked series' own id followed by mContentId, which, as
                // in the create path, is added only when positive.
                if (mContentId > 0) {
                    contentIds.add(mContentId);
                }

                // The flag is set before the call starts, so a second tap arriving before the
                // result returns early.
                mUpdating = true;

                MySeriesUpdateCall mySeriesUpdateCall = new MySeriesUpdateCall(mEventBridge);
                // The series' own id, title and notes are passed through unchanged along with the
                // id list.
                mySeriesUpdateCall.updateSeries(series.getId(), series.getTitle(), series.getNotes(), contentIds);

                // The spinner shows progress until an update event arrives.
                setRefreshing(true);
            }
        }
    }

    /**
     * Serves both the "new" text view, through onClick, and the create row, through onItemClick.
     */
    private class CreateClickListener implements OnRecyclerItemClickListener, View.OnClickListener {
        @Override
        public void onItemClick(View v, int position) {
            launchCreateFragment();
        }

        @Override
        public void onClick(View v) {
            launchCreateFragment();
        }

        private void launchCreateFragment() {
            // Don't proceed if an update is already in progress
            if (mUpdating) {
                return;
            }

            // Stays null when there is no positive content id, so the create form gets no ids to
            // attach.
            List<Long> contentIds = null;
            if (mContentId > 0) {
                contentIds = new ArrayList<>();
                contentIds.add(mContentId);
            }

            mCreateFragment = MySeriesCreateFragment.newInstance(contentIds);
            // Registering this dialog means a successful save reaches onSaveFinish, which closes
            // both the form and this dialog.
            mCreateFragment.setOnSaveFinishListener(MySeriesSelectionDialogFragment.this);
            // Shown through the child fragment manager, tagged with the form's class name.
            mCreateFragment.show(MySeriesSelectionDialogFragment.this.getChildFragmentManager(), mCreateFragment.getClass().getName());
        }
    }
}
