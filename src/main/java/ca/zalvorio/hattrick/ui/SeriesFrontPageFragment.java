/*
 * Displays one series as a scrolling list: a header with the feature image, title, subtitle,
 * notes, tags, player developments, total duration and article count, then one row per article,
 * and a related-content footer when the series has one. The series is read from one of two DAO
 * sessions, chosen by the downloaded argument. populateSeries fills the header and the list, and
 * it runs from onCreateView and again when a series call or a my-series update succeeds. Edit-mode
 * events show remove and drag handles and enable dragging, and Save sends the new title, notes and
 * article order through MySeriesUpdateCall. Adapter positions are offset by one for the header, so
 * every article index is its adapter position minus one.
 */
package ca.zalvorio.hattrick.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.content.SeriesCall;
import ca.zalvorio.hattrick.api.myseries.MySeriesUpdateCall;
import ca.zalvorio.hattrick.data.abstracts.ContentAbstract;
import ca.zalvorio.hattrick.data.gen.Content;
import ca.zalvorio.hattrick.data.gen.ContentDao;
import ca.zalvorio.hattrick.data.gen.ContentList;
import ca.zalvorio.hattrick.data.gen.PlayerDevelopment;
import ca.zalvorio.hattrick.data.gen.SeriesToContent;
import ca.zalvorio.hattrick.data.gen.Tag;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.library.DragTouchHelperCallback;
import ca.zalvorio.hattrick.ui.base.BaseFragment;
import ca.zalvorio.hattrick.ui.myseries.MySeriesSelectionDialogFragment;
import ca.zalvorio.hattrick.ui.pdfrendering.PDFRenderingActivity;
import ca.zalvorio.hattrick.ui.view.HorizontalListView;
import ca.zalvorio.hattrick.ui.view.MetaTagsView;
import ca.zalvorio.hattrick.util.FontCache;
import ca.zalvorio.hattrick.util.ImgLoader;
import ca.zalvorio.hattrick.util.OnRecyclerItemClickListener;
import ca.zalvorio.hattrick.util.Util;

import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Built through newInstance so the series id and downloaded flag survive recreation; the hosting
 * activity must implement SwitchSeries, or onAttach throws.
 */
public class SeriesFrontPageFragment extends BaseFragment {
    @Override
    protected String getScreenName() {
        return null;
    }

    /**
     * TAG is the log tag; the two ARG keys are the Bundle keys written by newInstance and read
     * back in onCreate.
     */
    private static final String TAG = "SeriesFrontPageFragment";
    public static final String ARG_SERIES_ID = "seriesId";
    public static final String ARG_DOWNLOADED = "downloaded";

    private ViewGroup mHeaderView;
    /**
     * A null footer means no footer row: getItemCount and getItemViewType both check it to decide
     * whether the last position is the footer.
     */
    private HorizontalListView mFooterView = null;
    private TextView mTitleView;
    /**
     * Edit field for the title; saveChanges reads the title from here, not from mTitleView.
     */
    private EditText mEditableTitleView;
    private TextView mSubtitleView;
    private TextView mNotesView;
    /**
     * Edit field for the notes, read by saveChanges.
     */
    private EditText mEditableNotesView;
    private TextView mTagsView;
    private TextView mPlayerDevelopmentsView;
    private TextView mTimeView;
    private TextView mArticleCountView;

    private MetaTagsView mMetaTagsView;
    private DragTouchHelperCallback mDragTouchHelperCallback;
    private ImageView mFeatureImage;

    /**
     * Read by onBindViewHolder to show or hide each row's remove and drag handles; set only by
     * onEditMode.
     */
    private boolean mEditing;
    /**
     * -1 means no series was given; populateSeries does nothing when it has no id and this is
     * still negative.
     */
    private long mSeriesId = -1;
    /**
     * Picks App.mLocalDaoSession (true) or App.mDaoSession (false) for every series lookup in
     * populateSeries.
     */
    private boolean mIsDownloaded = false;
    /**
     * Created by populateSeries the first time it finds the series; saveChanges and onEditMode use
     * it and expect it to exist.
     */
    private SeriesSelectorAdapter mSeriesAdapter;
    private RecyclerView mRecyclerView;

    // Screen width in dp above which the divider is inset
    private static final int MAX_WIDTH_BEFORE_RESIZE = 600;

    // The activity that creates an instance of this fragment must
    // implement this interface in order to receive event callbacks.
    private SwitchSeries mCallback;

    /**
     * Receives the index of a tapped article in the article list, which is its adapter position
     * minus one for the header.
     */
    public interface SwitchSeries {
        public void changePositionCallback(int position);
    }

    public SeriesFrontPageFragment() {
    }

    /**
     * Packs the id and flag into the arguments Bundle, which onCreate reads back.
     */
    public static SeriesFrontPageFragment newInstance(long seriesId, boolean isDownloaded) {
        SeriesFrontPageFragment fragment = new SeriesFrontPageFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_SERIES_ID, seriesId);
        args.putBoolean(ARG_DOWNLOADED, isDownloaded);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so the fragment takes part in the options menu and onOptionsItemSelected receives
        // save, add-to-series and PDF selections.
        setHasOptionsMenu(true);

        Bundle bundle = getArguments();
        // With no arguments mSeriesId stays -1, and the populateSeries call in onCreateView looks
        // up id -1; the header and list fill only if a row with that id exists.
        if(bundle != null) {
            mSeriesId = bundle.getLong(ARG_SERIES_ID);
            mIsDownloaded = bundle.getBoolean(ARG_DOWNLOADED, false);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_series_front_page, container, false);

        mRecyclerView = view.findViewById(R.id.articles);
        // The layout manager is built from the application context, not the activity.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(App.sAppContext));

        // The header is inflated against the RecyclerView for its layout params but not attached;
        // the adapter later wraps this single view as the header row.
        mHeaderView = (ViewGroup) inflater.inflate(R.layout.series_header_view, mRecyclerView, false);
        mHeaderView.setOnClickListener(null);
        // Like the header, the footer belongs to one list view; populateSeries makes a new one.
        mFooterView = null;
        // Populate the feature image view
        mFeatureImage = mHeaderView.findViewById(R.id.feature_image);
        mMetaTagsView = mHeaderView.findViewById(R.id.meta_tags_view);
        // The feature image gets its fixed width and height from ImgLoader before any image is
        // loaded into it.
        ViewGroup.LayoutParams featureLayout = mFeatureImage.getLayoutParams();
        featureLayout.width =  ImgLoader.getFeatureArticleWidth();
        featureLayout.height =  ImgLoader.getFeatureArticleHeight();
        mFeatureImage.setLayoutParams(featureLayout);

        mTitleView = mHeaderView.findViewById(R.id.title);
        mEditableTitleView = mHeaderView.findViewById(R.id.editable_title);
        mSubtitleView = mHeaderView.findViewById(R.id.subtitle);
        mNotesView = mHeaderView.findViewById(R.id.notes);
        mEditableNotesView = mHeaderView.findViewById(R.id.editable_notes);
        mTagsView = mHeaderView.findViewById(R.id.tags);
        mPlayerDevelopmentsView = mHeaderView.findViewById(R.id.player_developments);
        mTimeView = mHeaderView.findViewById(R.id.time);
        mArticleCountView = mHeaderView.findViewById(R.id.article_count);

        
        TextView contentHeader = mHeaderView.findViewById(R.id.contents_header);
        // The contents header uses a medium Roboto face obtained through FontCache.
        Typeface boldFont = FontCache.get("fonts/Roboto-Medium.ttf", getActivity());
        contentHeader.setTypeface(boldFont);

        // Building the decoration runs getDivider, which needs getActivity(), so this must stay
        // after the fragment is attached.
        mRecyclerView.addItemDecoration(new DividerDecoration());

        // Set the initial data
        populateSeries(mSeriesId);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch(item.getItemId()) {
            // Save breaks out of the switch, and like every other branch it ends by returning
            // false.
            case R.id.save:
                saveChanges();
                break;
            case R.id.add_to_my_series:
                showAddToCustomSeries();
                return false;
            case R.id.generate_pdf:
                generatePDF();
                return false;
            default:
                return false;
        }
        return false;
    }

    // The platform calls this when first attaching the fragment to an activity.
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A failed cast is rethrown with a message naming the activity and the required
            // callback.
            mCallback = (SwitchSeries) activity;
        } catch(ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement changePositionCallback");
        }
    }

    /**
     * Reads the edited title and notes and the article ids in the adapter's current order, so
     * removals and drag swaps made in edit mode are what gets sent.
     */
    private void saveChanges() {
        getActivity().setProgressBarIndeterminateVisibility(true);
        String newTitle = mEditableTitleView.getText().toString();
        String newNotes = mEditableNotesView.getText().toString();
        List<Content> newContents = mSeriesAdapter.getArticles();
        List<Long> newArticleIds = new ArrayList<Long>();
        for (Content content : newContents) {
            newArticleIds.add(content.getId());
        }
        // A MySeriesUpdateCall.SuccessEvent, handled by onSuccess below, then reloads the series
        // from the database.
        new MySeriesUpdateCall(mEventBridge).updateSeries(mSeriesId, newTitle, newNotes, newArticleIds);
    }

    private void generatePDF() {
        // The PDF screen gets the series id with the content type "Series".
        Intent intent = new Intent(getActivity(), PDFRenderingActivity.class);
        intent.putExtra(PDFRenderingActivity.EXTRA_CONTENT_ID, mSeriesId);
        intent.putExtra(PDFRenderingActivity.EXTRA_CONTENT_TYPE, "Series");
        startActivity(intent);
    }

    private void showAddToCustomSeries() {
        // Check for subscription
        User signedInUser = User.getSignedInUser();
        // Subscribers get the series-picker dialog for this series id; others get the
        // premium-feature dialog.
        if(signedInUser.hasValidSubscription()) {
            MySeriesSelectionDialogFragment seriesDialogFragment = MySeriesSelectionDialogFragment.newInstance(mSeriesId);
            seriesDialogFragment.show(getActivity().getSupportFragmentManager(), seriesDialogFragment.getClass().getName());
        } else {
            // Show dialog to subscribe
            PremiumFeatureDialogFragment.show(getActivity().getSupportFragmentManager());
        }
    }

    /**
     * A null argument reloads the current mSeriesId when that is not negative; for example
     * populateSeries(null) with mSeriesId 42 reloads series 42, and with -1 it returns without
     * doing anything.
     */
    public void populateSeries(Long seriesId) {
        if(seriesId != null || mSeriesId >= 0) {
            if(seriesId != null) {
                mSeriesId = seriesId;
            }
            // unique() yields at most one row; when none matches, every view and the adapter are
            // left untouched.
            Content currentSeries = (mIsDownloaded ? App.mLocalDaoSession : App.mDaoSession).getContentDao().queryBuilder().where(ContentDao.Properties.Id.eq(mSeriesId)).unique();
            if(currentSeries != null) {
                // The fragment may no longer be attached to an activity
                Activity activity = getActivity();
                if (activity != null) {
                    // Asks the activity to rebuild the options menu now that series data is
                    // loaded.
                    activity.invalidateOptionsMenu();
                }

                // Populate the feature image view
                final String fullImageUrl = ImgLoader.getFeatureImageUrl(currentSeries);
                // The image is shown and made tappable only when a URL exists and the image is not
                // marked as a placeholder; otherwise the view is hidden.
                if(fullImageUrl != null && !currentSeries.getFeatureImageIsPlaceholder()) {
                    ImgLoader.featurePicassoRequest(fullImageUrl).into(mFeatureImage);
                    mFeatureImage.setVisibility(View.VISIBLE);
                    mFeatureImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), ImageActivity.class);

                            // The feature view is the shared element of the transition into
                            // ImageActivity, which gets the feature URL, the large URL and a
                            // feature flag.
                            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                                    mFeatureImage,
                                    getString(R.string.transition_image_view));
                            intent.putExtra("IMAGE_URI_EXTRA", fullImageUrl);
                            intent.putExtra("IMAGE_BIG_URI_EXTRA", currentSeries.getFeatureImageLargeUrl());
                            intent.putExtra("IS_FEATURE_EXTRA", true);
                            getActivity().startActivity(intent, options.toBundle());
                        }
                    });
                }
                else {
                    mFeatureImage.setVisibility(View.GONE);
                }

                // Meta tags come from ContentAbstract using the series' own id.
                mMetaTagsView.setMetaTags(ContentAbstract.getMetaTags(currentSeries.getId()));

                mTitleView.setText(currentSeries.getTitle());
                String subtitle = currentSeries.getSubtitle();
                // A series with a user id gets a fixed subtitle string in place of its stored
                // subtitle.
                if(currentSeries.getUserId() != null){
                    subtitle = App.sAppContext.getString(R.string.training_plan_custom_subtitle);
                }
                // Null and empty subtitles both hide the view; the notes, tags and
                // player-development views follow the same show-or-hide rule.
                if(subtitle != null && !subtitle.isEmpty()) {
                    mSubtitleView.setText(subtitle);
                    mSubtitleView.setVisibility(View.VISIBLE);
                }
                else {
                    mSubtitleView.setVisibility(View.GONE);
                }
                String notes = currentSeries.getNotes();
                if(notes != null && !notes.isEmpty()) {
                    mNotesView.setText(notes);
                    mNotesView.setVisibility(View.VISIBLE);
                }
                else {
                    mNotesView.setVisibility(View.GONE);
                }
                List<PlayerDevelopment> playerDevelopments = ContentAbstract.getPlayerDevelopments(mSeriesId);
                if(playerDevelopments.size() > 0) {
                    mPlayerDevelopmentsView.setVisibility(View.VISIBLE);
                    String playerDevelopmentCommaString = Util.playerDevelopmentCommaString(playerDevelopments);
                    mPlayerDevelopmentsView.setText(playerDevelopmentCommaString);
                } else {
                    mPlayerDevelopmentsView.setVisibility(View.GONE);
                }
                List<Tag> tags = ContentAbstract.getTags(mSeriesId);
                if (tags.size() > 0) {
                    mTagsView.setVisibility(View.VISIBLE);
                    String tagCommaString = Util.tagCommaString(tags);
                    mTagsView.setText(tagCommaString);
                } else {
                    mTagsView.setVisibility(View.GONE);
                }
                Integer duration = currentSeries.getDuration();
                // Duration is stored in seconds and shown as whole minutes, truncated: 5400
                // becomes 90 and 90 becomes 1; null or zero hides the view.
                if(duration != null && duration > 0) {
                    String timeText = String.format(getResources().getString(R.string.duration_minutes_total), TimeUnit.SECONDS.toMinutes(duration));
                    mTimeView.setText(timeText);
                    mTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    mTimeView.setVisibility(View.GONE);
                }

                ContentList relatedContentList = currentSeries.getRelatedContentList();
                if (relatedContentList != null) {
                    // The footer view is created only when related content exists. Once set it is
                    // kept for this list view, since the footer row holds that one view, and it
                    // changes the item count and the last view type.
                    if (mFooterView == null) {
                        // The footer gets the primary background color; setContentList then
                        // refreshes its contents on every reload.
                        mFooterView = new HorizontalListView(getActivity());
                        mFooterView.setBackgroundColor(getResources().getColor(R.color.background_primary));
                    }
                    mFooterView.setContentList(relatedContentList);
                }

                // The adapter and touch helper are created once for each list view; later calls
                // only swap in the reloaded series, so a second ItemTouchHelper is never attached.
                if (mSeriesAdapter == null || mRecyclerView.getAdapter() == null) {
                    // Populate the list of articles
                    mSeriesAdapter = new SeriesSelectorAdapter(currentSeries);
                    mRecyclerView.setAdapter(mSeriesAdapter);

                    // Dragging starts disabled and is enabled only by onEditMode; the header and
                    // footer view types are excluded from dragging.
                    mDragTouchHelperCallback = new DragTouchHelperCallback(mSeriesAdapter, true, false);
                    mDragTouchHelperCallback.setEnabled(false);
                    mDragTouchHelperCallback.addInvalidViewType(SeriesSelectorAdapter.VIEW_TYPE_HEADER);
                    mDragTouchHelperCallback.addInvalidViewType(SeriesSelectorAdapter.VIEW_TYPE_FOOTER);
                    ItemTouchHelper touchHelper = new ItemTouchHelper(mDragTouchHelperCallback);
                    touchHelper.attachToRecyclerView(mRecyclerView);
                } else {
                    // setSeries rebuilds the article list from the reloaded series, so any unsaved
                    // reordering or removal is replaced.
                    mSeriesAdapter.setSeries(currentSeries);
                    mSeriesAdapter.notifyDataSetChanged();
                }

                // The count covers only articles, not the header or footer rows.
                mArticleCountView.setText(String.format(getResources().getString(R.string.article_count), mSeriesAdapter.getCount()));

            }
        }
    }

    /**
     * Walks the series' join rows in their stored order, skipping and logging any row whose
     * Content is missing.
     */
    static private List<Content> getArticlesFromSeries(Content currentSeries) {
        List<Content> articles = new ArrayList<Content>();
        for (SeriesToContent seriesToContent : currentSeries.getContents()) {
            Content content = seriesToContent.getContent();
            if(content == null) {
                LogHelper.e(TAG, "Content for series was null when retrieving it from db, seriesId: " + currentSeries.getId() +
                        " contentId(from join): " + seriesToContent.getContentId());
                continue;
            }
            // Use the overriding custom duration if it's set
            if (seriesToContent.getDuration() != null) {
                // A duration on the join row overrides the article's own, and it is set on the
                // Content object itself, so rows display that duration.
                content.setDuration(seriesToContent.getDuration());
            }
            articles.add(content);
        }
        return articles;
    }

    @Subscribe
    public void onSuccess(MySeriesUpdateCall.SuccessEvent event) {
        populateSeries(mSeriesId);
    }

    @Subscribe
    public void onError(SeriesCall.ErrorEvent event) {
    }

    @Subscribe
    public void onEditMode(SeriesActivity.EditModeEvent event) {
        mEditing = event.isEditMode();
        // Discard unsaved changes when leaving edit mode without saving
        if(!mEditing && !event.isSaving()) {
            mSeriesAdapter.updateArticlesFromSeries();
        }
        mDragTouchHelperCallback.setEnabled(mEditing);
        // A full rebind is needed so every visible row picks up the new handle visibility.
        mSeriesAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onSuccess(SeriesCall.SuccessEvent event) {
        LogHelper.d(TAG, "saw success");
        // Events for other series ids are ignored.
        if (event.mId == mSeriesId) {
            populateSeries(event.mId);
        }
    }

    /**
     * Adapter positions are 0 for the header, 1 to n for the n articles, and n+1 for the footer
     * when one exists; with 3 articles and a footer there are 5 items and position 4 is the
     * footer.
     */
    class SeriesSelectorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DragTouchHelperCallback.Draggable {
        private Content mSeries;

        private List<Content> mArticles = new ArrayList<Content>();

        /**
         * These view types are also passed to DragTouchHelperCallback to keep the header and
         * footer from being dragged.
         */
        public static final int VIEW_TYPE_HEADER = 1;
        public static final int VIEW_TYPE_ROW = 2;
        public static final int VIEW_TYPE_FOOTER = 3;

        public SeriesSelectorAdapter(Content series) {
            mSeries = series;
            updateArticlesFromSeries();
        }

        public void setSeries(Content series) {
            mSeries = series;
            updateArticlesFromSeries();
        }

        public List<Content> getArticles() {
            // Returns the live list that remove and swap change, which saveChanges reads directly.
            return mArticles;
        }

        public void updateArticlesFromSeries() {
            mArticles = getArticlesFromSeries(mSeries);
        }

        public int getCount() {
            return mArticles.size();
        }

        @Override
        public int getItemCount() {
            // One more for the header
            return getCount() + 1 + (mFooterView == null ? 0 : 1);
        }

        /**
         * Takes an article index, not an adapter position; onBindViewHolder subtracts one before
         * calling it.
         */
        public Object getItem(int position) {
            return mArticles.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return VIEW_TYPE_HEADER;
            } else {
                // Related content footer is the last item
                if (mFooterView != null && position == getItemCount() - 1) {
                    return VIEW_TYPE_FOOTER;
                }
                return VIEW_TYPE_ROW;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            if (viewType == VIEW_TYPE_HEADER) {
                // Header and footer holders wrap the single shared views built by the fragment, so
                // each of those view types has one view.
                viewHolder = new SimpleViewHolder(mHeaderView);
            } else if (viewType == VIEW_TYPE_FOOTER) {
                viewHolder = new SimpleViewHolder(mFooterView);
            } else {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.series_row_item, parent, false);
                // A row tap reports position minus one to the host activity, and a tap on the
                // remove handle removes that adapter position from the list.
                viewHolder = new SeriesViewHolder(v, new OnRecyclerItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        mCallback.changePositionCallback(position - 1);
                    }
                }, new OnRecyclerItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        mSeriesAdapter.remove(position);
                    }
                });
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only article rows are bound here; populateSeries fills the header and footer views
            // directly.
            if (getItemViewType(position) == VIEW_TYPE_ROW) {
                Content content = (Content) getItem(position - 1);
                SeriesViewHolder seriesViewHolder = (SeriesViewHolder) holder;
                seriesViewHolder.titleTextView.setText(content.getTitle());

                // Tags and player developments are joined into one string, and the line is hidden
                // when that string is empty.
                String tagsAndPlayerDevelopmentsString = Util.tagAndPlayerDevelopmentCommaString(ContentAbstract.getTags(content.getId()), ContentAbstract.getPlayerDevelopments(content.getId()));
                if (tagsAndPlayerDevelopmentsString.length() > 0) {
                    seriesViewHolder.tagsTextView.setText(tagsAndPlayerDevelopmentsString);
                    seriesViewHolder.tagsTextView.setVisibility(View.VISIBLE);
                } else {
                    seriesViewHolder.tagsTextView.setVisibility(View.GONE);
                }
                // Thumbnails load through Picasso from the article's small feature image URL.
                Picasso.get().load(content.getFeatureImageSmallUrl()).into(seriesViewHolder.thumbnail);

                seriesViewHolder.metaTagsView.setMetaTags(ContentAbstract.getMetaTags(content.getId()));

                Integer duration = content.getDuration();
                if (duration != null && duration > 0) {
                    // Same seconds-to-whole-minutes conversion as the header, using the per-row
                    // duration string.
                    String text = String.format(getResources().getString(R.string.duration_minutes), TimeUnit.SECONDS.toMinutes(duration));
                    seriesViewHolder.timeTextView.setText(text);
                    seriesViewHolder.timeTextView.setVisibility(View.VISIBLE);
                } else {
                    seriesViewHolder.timeTextView.setVisibility(View.GONE);
                }
                // Show handles if we're in edit mode
                seriesViewHolder.mRemoveView.setVisibility(mEditing ? View.VISIBLE : View.GONE);
                seriesViewHolder.mDragView.setVisibility(mEditing ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void remove(int position) {
            // Accounting for header
            mArticles.remove(position - 1);
            notifyItemRemoved(position);
        }

        @Override
        public void swap(int firstPosition, int secondPosition) {
            // Accounting for header
            Collections.swap(mArticles, firstPosition - 1, secondPosition - 1);
            notifyItemMoved(firstPosition, secondPosition);
        }

        private class SimpleViewHolder extends RecyclerView.ViewHolder {
            public SimpleViewHolder(View itemView) {
                super(itemView);
            }
        }

        private class SeriesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView thumbnail;
            MetaTagsView metaTagsView;
            TextView timeTextView;
            TextView tagsTextView;
            TextView titleTextView;
            View mRemoveView;
            View mDragView;
            private OnRecyclerItemClickListener mListener;
            private OnRecyclerItemClickListener mRemoveListener;

            public SeriesViewHolder(View view, OnRecyclerItemClickListener listener, OnRecyclerItemClickListener removeListener) {
                super(view);
                thumbnail = view.findViewById(R.id.thumbnail);
                metaTagsView = view.findViewById(R.id.meta_tags_view);
                timeTextView = view.findViewById(R.id.time);
                tagsTextView = view.findViewById(R.id.tags);
                titleTextView = view.findViewById(R.id.title);
                mRemoveView = view.findViewById(R.id.remove_article);
                mDragView = view.findViewById(R.id.drag_article);
                mListener = listener;
                mRemoveListener = removeListener;
                view.setOnClickListener(this);
                mRemoveView.setOnClickListener(new OnRemoveClickListener());
                metaTagsView.viewType = MetaTagsView.ViewType.SMALL;
            }

            @Override
            public void onClick(View v) {
                // NO_POSITION occurs while the holder is being removed or laid out; such taps are
                // dropped.
                int position = getAdapterPosition();
                if (mListener != null && position != RecyclerView.NO_POSITION) {
                    mListener.onItemClick(v, position);
                }
            }

            private class OnRemoveClickListener implements View.OnClickListener {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (mRemoveListener != null && position != RecyclerView.NO_POSITION) {
                        mRemoveListener.onItemClick(v, position);
                    }
                }
            }
        }
    }

    /**
     * Draws the divider across the list's padded width directly under every child view, the header
     * and footer included.
     */
    private class DividerDecoration extends RecyclerView.ItemDecoration {
        private Drawable mDivider;

        public DividerDecoration() {
            mDivider = getDivider();
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);

                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The divider starts below the child's bottom margin and is as tall as the
                // drawable's intrinsic height.
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + mDivider.getIntrinsicHeight();

                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }

        /**
         * Built once when the decoration is created, from the display width at that moment.
         */
        private Drawable getDivider() {
            Resources resources = getResources();

            // Get the current screen width based on the current rotation.
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int screenWidth = size.x;

            // Convert the resize threshold and the content view's max width (set in the dimens) to pixels.
            final int maxWidthPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAX_WIDTH_BEFORE_RESIZE, resources.getDisplayMetrics());
            final int contentWidthPx = (int)resources.getDimension(R.dimen.article_content_max_width);

            int dividerInset = 0;
            // Wide screens inset the divider so it spans only the centred content width: a 1600 px
            // screen with 1200 px content gives 200 px on each side, while a screen no wider than
            // the threshold gets no inset.
            if(maxWidthPx < screenWidth) {
                dividerInset = (screenWidth - contentWidthPx) / 2;
            }

            return new InsetDrawable(getResources().getDrawable(R.drawable.series_listview_divider), dividerInset, 0, dividerInset, 0);
        }
    }

}
