/*
 * Shows one series as a swipeable pager whose first page is the series front page and whose
 * remaining pages are its articles, read from either the local download database or the main
 * database depending on an intent flag. The pager adapter and the dropdown selector adapter index
 * pages the same way, position 0 being the series and position n being article n-1, so init always
 * hands both the same series and article list. On a fresh online start the activity requests the
 * series' shares, then the series itself, and on success reloads it from the database and requests
 * each article. Event bus subscriptions handle favourite, download, delete and save results, each
 * refreshing entities, menu state or view state. Edit mode is a single flag that disables paging
 * and navigation, swaps title and notes for editable fields and changes which menu items are
 * visible.
 */
package ca.zalvorio.hattrick.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.ReadsUpdateCall;
import ca.zalvorio.hattrick.api.SetFavouriteCall;
import ca.zalvorio.hattrick.api.content.ArticleCall;
import ca.zalvorio.hattrick.api.content.SeriesCall;
import ca.zalvorio.hattrick.api.myseries.MySeriesDeleteCall;
import ca.zalvorio.hattrick.api.myseries.MySeriesUpdateCall;
import ca.zalvorio.hattrick.api.share.ContentSharedCall;
import ca.zalvorio.hattrick.api.subscription.SubscriptionCall;
import ca.zalvorio.hattrick.data.abstracts.ContentAbstract;
import ca.zalvorio.hattrick.data.gen.Content;
import ca.zalvorio.hattrick.data.gen.ContentDao;
import ca.zalvorio.hattrick.data.gen.SeriesToContent;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.library.BusProvider;
import ca.zalvorio.hattrick.library.DisableableViewPager;
import ca.zalvorio.hattrick.ui.base.BaseActivity;
import ca.zalvorio.hattrick.ui.share.ShareActivity;
import ca.zalvorio.hattrick.util.Analytics;
import ca.zalvorio.hattrick.util.DownloadService;
import ca.zalvorio.hattrick.util.Util;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Implements the front page's switch callback so that picking an article there moves the pager to
 * that article's page.
 */
public class SeriesActivity extends BaseActivity
        implements SeriesFrontPageFragment.SwitchSeries {

    private static final String TAG = SeriesActivity.class.getSimpleName();

    /**
     * Intent extra holding the series id; onCreate finishes straight away when it is missing or
     * not positive.
     */
    public static final String ARG_SERIES_ID = "seriesId";
    /**
     * Saved-state key for the pager's current item, read back into mStartingPosition on
     * recreation.
     */
    public static final String STATE_POSITION = "position";
    /**
     * Intent extra flag; when true the content is read through the local DAO session, the network
     * fetch in onCreate is skipped and no offline snackbar is shown.
     */
    public static final String ARG_DOWNLOADED = "downloaded";

    /**
     * -1 means no series; any value of 0 or below makes onCreate finish.
     */
    private long mSeriesId = -1;

    private SeriesFragmentAdapter mSeriesFragmentAdapter;

    private SeriesSelectorAdapter mSeriesSelectorAdapter;

    private boolean mIsDownloaded;

    private DisableableViewPager mViewPager;
    private ImageView mForwardImage;
    private ImageView mBackwardImage;

    private Button mSeriesSelectorButton;

    private ListPopupWindow mSeriesSelectorSpinner;

    /**
     * Position restored from saved state; init uses it for the selector label and the first
     * enabled state of the arrow buttons.
     */
    private int mStartingPosition = 0;
    /**
     * Null until the series loads from the database; while null, onPrepareOptionsMenu hides every
     * menu item it looks up.
     */
    private Content mSeries;
    /**
     * Articles in join order with null-content joins left out, so article i sits on pager page i +
     * 1.
     */
    private List<Content> mArticles;

    /**
     * Set only by enableEditMode; while true, paging, the selector, back/up navigation and
     * changePositionCallback are held back.
     */
    private boolean mEditing;
    /**
     * Kept from the last onPrepareOptionsMenu so the save handlers can hide and re-show it outside
     * menu preparation.
     */
    private MenuItem mSaveMenuItem;

    /**
     * Times reading of the article page now shown; null on the front page. It is stopped on page
     * change and pause and restarted on resume.
     */
    private ReadsUpdateCall.ReadUpdateTimer mReadTrackingTimer;

    public SeriesActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        mStartingPosition = 0;
        // A recreated activity starts from the page it was on; a fresh start uses page 0.
        if (savedInstanceState != null) {
            mStartingPosition = savedInstanceState.getInt(STATE_POSITION, 0);
        }

        Bundle b = getIntent().getExtras();
        if (b != null) {
            mSeriesId = b.getLong(ARG_SERIES_ID);
            mIsDownloaded = b.getBoolean(ARG_DOWNLOADED);
        }
        // Without a valid id nothing can be loaded, and returning here skips all view setup, so
        // later code assumes the views exist.
        if (mSeriesId <= 0) {
            finish();
            return;
        }

        mViewPager = findViewById(R.id.view_pager);
        mForwardImage = findViewById(R.id.series_forward);
        mBackwardImage = findViewById(R.id.series_backward);

        ContentDao contentDao;
        // Downloaded series live in a separate local session, so the DAO choice decides which
        // database every load below reads.
        if (mIsDownloaded) {
            contentDao = App.mLocalDaoSession.getContentDao();
        } else {
            contentDao = App.mDaoSession.getContentDao();
        }
        Content series = contentDao.load(mSeriesId);

        // Dropdown listing the front page and every article, anchored under the selector button
        // and shown on its click.
        mSeriesSelectorSpinner = new ListPopupWindow(this);
        float width = getResources().getDimension(R.dimen.popupwindow_width);
        mSeriesSelectorSpinner.setWidth((int) width);
        mSeriesSelectorSpinner.setHorizontalOffset(50);
        mSeriesSelectorButton = findViewById(R.id.series_dropdown);

        mSeriesSelectorSpinner.setAnchorView(mSeriesSelectorButton);

        mSeriesSelectorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSeriesSelectorSpinner.show();
            }
        });

        if (series != null) {
            // detach it so that modified contents are reloaded as well
            contentDao.detach(series);

            // After detaching, load builds a fresh entity rather than returning the cached one,
            // and resetContents clears its cached to-many list so getContents queries the join
            // rows again.
            series = contentDao.load(mSeriesId);
            series.resetContents();
            mSeries = series;

            init(series);
        }

        // Keeps the label, arrows, selector highlight, read timer and menu in step with the
        // visible page. For example, on position 2 of a series with 4 articles the count is 5, so
        // the label reads 3 of 5, backward is enabled and forward stays enabled until position 4.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mSeriesSelectorButton.setText(
                        String.format(
                                getResources().getString(R.string.series_number_selection),
                                position + 1,
                                mSeriesSelectorAdapter.getCount()));

                mBackwardImage.setEnabled((position != 0));
                mForwardImage.setEnabled((position < mSeriesSelectorAdapter.getCount() - 1));

                mSeriesSelectorAdapter.setSelected(position);

                // The old timer is stopped before it is replaced so that at most one page is being
                // timed.
                if (mReadTrackingTimer != null) mReadTrackingTimer.stop();

                Content article = mSeriesSelectorAdapter.getItem(position);
                // don't keep track of reads for the series front page
                if (article != null && position > 0) {
                    mReadTrackingTimer = new ReadsUpdateCall.ReadUpdateTimer(article.getId());
                    mReadTrackingTimer.startIfUnfinished();
                } else {
                    mReadTrackingTimer = null;
                }

                // The download icon depends on the current page's content, so the menu is rebuilt
                // on each page change.
                invalidateOptionsMenu();
            }
        });

        // Only a fresh online start fetches from the network; recreations and downloaded series
        // rely on the database alone. The subscription check only runs when a premium series was
        // already in the database.
        if (savedInstanceState == null && !mIsDownloaded) {
            retrieveSeries();

            if (mSeries != null
                    && mSeries.getPremium()
                    && !User.getSignedInUser().hasValidSubscription()) {
                new SubscriptionCall(mEventBridge).getSubscription();
            }
        }
    }

    /**
     * Rebuilds the article list, creates both adapters on the first call and swaps their data on
     * later calls, then sets the label and arrow buttons from mStartingPosition. Called from
     * onCreate and from reloadSeries.
     */
    private void init(Content series) {
        setTitle(series.getTitle());
        mArticles = getArticlesFromSeries(series);

        // The pager adapter is created and attached once; later calls only change its data. Since
        // getItemPosition is not overridden, FragmentStatePagerAdapter keeps the fragments it
        // already made and notifyDataSetChanged mainly updates the page count.
        if (mSeriesFragmentAdapter == null) {
            mSeriesFragmentAdapter = new SeriesFragmentAdapter(getSupportFragmentManager(), series, mArticles, mIsDownloaded);
            mViewPager.setAdapter(mSeriesFragmentAdapter);
        } else {
            mSeriesFragmentAdapter.setSeries(series, mArticles);
            mSeriesFragmentAdapter.notifyDataSetChanged();
        }

        if (mSeriesSelectorAdapter == null) {
            mSeriesSelectorAdapter = new SeriesSelectorAdapter(series, mArticles);
            mSeriesSelectorSpinner.setAdapter(mSeriesSelectorAdapter);
        } else {
            mSeriesSelectorAdapter.setSeries(series, mArticles);
            mSeriesSelectorAdapter.notifyDataSetChanged();
        }

        // Label is one-based over a count that includes the front page, e.g. start 0 with 2
        // articles reads 1 of 3.
        mSeriesSelectorButton.setText(
                String.format(
                        getResources().getString(R.string.series_number_selection),
                        mStartingPosition + 1,
                        mSeriesSelectorAdapter.getCount()));

        //setup forward image
        final boolean forwardEnabled = mStartingPosition < mSeriesSelectorAdapter.getCount() - 1;
        // Forward is enabled only when a later page exists; a series with no articles has count 1,
        // so start 0 leaves it disabled.
        mForwardImage.setEnabled(forwardEnabled);
        mForwardImage.setClickable(forwardEnabled);
        mForwardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click handler checks the current item itself rather than trusting the
                // enabled state set earlier.
                int currentPosition = mViewPager.getCurrentItem();
                if (currentPosition != mSeriesSelectorAdapter.getCount() - 1) {
                    mViewPager.setCurrentItem(currentPosition + 1);
                }
            }
        });

        //setup backward image
        final boolean backwardEnabled = mStartingPosition != 0;
        // Backward is enabled on every page except the front page.
        mBackwardImage.setEnabled(backwardEnabled);
        mBackwardImage.setClickable(backwardEnabled);
        mBackwardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentPosition = mViewPager.getCurrentItem();
                if (currentPosition != 0) {
                    mViewPager.setCurrentItem(currentPosition - 1);
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // onCreate can finish before the pager is found, so the position is only saved when it
        // exists.
        if (mViewPager != null) {
            savedInstanceState.putInt(STATE_POSITION, mViewPager.getCurrentItem());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume so returning to the screen while offline shows the offline
        // snackbar again.
        checkOnlineAccess();

        Util.startTutorial(
                TutorialActivity.PREFS_TUTORIAL_ARTICLES,
                R.array.tutorial_articles,
                this);

        // Resumes timing for the article that was showing when the activity paused.
        if (mReadTrackingTimer != null) mReadTrackingTimer.startIfUnfinished();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stopped while the activity is not in front so background time is not counted as reading.
        if (mReadTrackingTimer != null) mReadTrackingTimer.stop();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Util.setUpArrow(getSupportActionBar());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_series, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem favItem = menu.findItem(R.id.favourite);
        final MenuItem downloadItem = menu.findItem(R.id.download);
        final MenuItem shareItem = menu.findItem(R.id.share);
        final MenuItem addToMySeriesItem = menu.findItem(R.id.add_to_my_series);
        final MenuItem generatePdfItem = menu.findItem(R.id.generate_pdf);
        final MenuItem editModeItem = menu.findItem(R.id.edit);
        final MenuItem deleteItem = menu.findItem(R.id.delete);

        mSaveMenuItem = menu.findItem(R.id.save);


        // Every item starts hidden until the series has loaded; the block below then decides each
        // one's real visibility.
        favItem.setVisible(mSeries != null);
        downloadItem.setVisible(mSeries != null);
        shareItem.setVisible(mSeries != null);
        addToMySeriesItem.setVisible(mSeries != null);
        generatePdfItem.setVisible(mSeries != null);
        editModeItem.setVisible(mSeries != null);
        deleteItem.setVisible(mSeries != null);
        mSaveMenuItem.setVisible(mSeries != null);

        if (mSeries != null) {
            // Page 0 shows the series' download state; other pages show the state of the article
            // under the selector's position mapping.
            int position = mViewPager.getCurrentItem();
            if (position == 0) {
                downloadItem.setIcon(mSeries.getDownloaded() ? R.drawable.icon_download_active_red
                        : R.drawable.icon_download_inactive_red);
            } else {
                Content article = mSeriesSelectorAdapter.getItem(position);
                downloadItem.setIcon(article.getDownloaded() ? R.drawable.icon_download_active_red
                        : R.drawable.icon_download_inactive_red);
            }

            favItem.setIcon(mSeries.getFavourite() ? R.drawable.icon_favourite_active_red
                    : R.drawable.icon_favourite_inactive_red);

            // Sharing needs at least one team row in the main database and, for premium series, a
            // valid subscription.
            long teamCount = App.mDaoSession.getTeamDao().count();
            shareItem.setVisible(teamCount > 0 && (!mSeries.getPremium() || User.getSignedInUser().hasValidSubscription()));

            // Only the owner of the series may edit or delete it, and both items hide once editing
            // has begun; getUserId is compared with equals because it is an object.
            boolean canEdit = (mSeries.getUserId() != null
                    && mSeries.getUserId().equals(User.getSignedInUser().getId()))
                    && !mEditing;
            editModeItem.setVisible(canEdit);
            deleteItem.setVisible(canEdit);

            // In edit mode only save remains among these items; favourite, download, share, add
            // and PDF are hidden.
            mSaveMenuItem.setVisible(mEditing);
            favItem.setVisible(!mEditing);
            downloadItem.setVisible(!mEditing);
            shareItem.setVisible(!mEditing);
            addToMySeriesItem.setVisible(!mEditing);
            generatePdfItem.setVisible(!mEditing);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                supportFinishAfterTransition();
                return true;
            }
            case R.id.share: {
                showShare();
                return true;
            }
            case R.id.favourite: {
                // Only adding a favourite is logged, not removing one.
                if (!mSeries.getFavourite()) {
                    Analytics.logEvent(Analytics.Event.CONTENT_FAVORITE, Analytics.createContentBundle(mSeries));
                }
                // Asks the server to flip the flag; the icon changes only when the success event
                // refreshes the entity in refreshMenu.
                new SetFavouriteCall(mEventBridge).setFavourite(
                        mSeries.getId(),
                        !mSeries.getFavourite());
                return true;
            }
            case R.id.download: {
                downloadClicked();
                return true;
            }
            case R.id.edit: {
                enableEditMode(true);
                return true;
            }
            case R.id.delete: {
                showDeleteDialog();
                return false;
            }
            case R.id.save: {
                // Shows toolbar progress and hides save; the MySeriesUpdateCall success or error
                // handler turns progress off again, and the error handler re-shows save.
                showToolbarProgress(true);
                mSaveMenuItem.setVisible(false);
                return false;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back leaves edit mode instead of closing the screen.
        if (mEditing) {
            enableEditMode(false);
        } else {
            super.onBackPressed();
        }
    }

    //this makes back button work when up / home button is used
    @Override
    public void supportFinishAfterTransition() {
        if (mEditing) {
            enableEditMode(false);
        } else {
            super.supportFinishAfterTransition();
        }
    }

    /**
     * Asks for confirmation; yes sends the series delete request through DeleteClickListener, no
     * just closes the dialog.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(R.string.training_plan_confirmation_delete_message)
                .setTitle(R.string.training_plan_confirmation_delete_title);

        // Add the buttons
        builder.setNegativeButton(R.string.no, null);
        builder.setPositiveButton(R.string.yes, new DeleteClickListener());

        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Acts on the current page's content. Downloaded content gets a delete confirmation; on an
     * article page the dialog offers to download that article or the whole series; on the front
     * page the series downloads at once.
     */
    private void downloadClicked() {
        int currentPosition = mViewPager.getCurrentItem();
        Content content = mSeriesSelectorAdapter.getItem(currentPosition);

        if (content != null) {
            if (content.getDownloaded()) {
                deleteDownload(content.getId());
            } else {
                if (currentPosition > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                    builder.setMessage(R.string.series_download_confirmation_message)
                            .setTitle(R.string.series_download_confirmation_title);

                    // Add the buttons
                    builder.setNeutralButton(R.string.cancel, null);
                    builder.setNegativeButton(R.string.series_download_confirmation_article, new DialogDownloadClickListener(content));
                    builder.setPositiveButton(R.string.series_download_confirmation_series, new DialogDownloadClickListener(mSeries));

                    // Create the AlertDialog
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    Analytics.logEvent(Analytics.Event.CONTENT_DOWNLOAD, Analytics.createContentBundle(mSeries));
                    DownloadService.download(mSeriesId);
                }
            }
        }
    }

    /**
     * Static listener holding the content to download, so one class serves both the article choice
     * and the series choice.
     */
    static class DialogDownloadClickListener implements DialogInterface.OnClickListener {

        private final Content content;

        private DialogDownloadClickListener(Content content) {
            this.content = content;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Analytics.logEvent(Analytics.Event.CONTENT_DOWNLOAD, Analytics.createContentBundle(content));
            DownloadService.download(content.getId());
        }
    }

    /**
     * Inner class so it can reach mEventBridge and mSeriesId; the result comes back as a
     * MySeriesDeleteCall event.
     */
    private class DeleteClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            new MySeriesDeleteCall(mEventBridge).deleteMySeries(mSeriesId);
        }
    }

    @Override
    public void changePositionCallback(int position) {
        if (!mEditing) {
            mViewPager.setCurrentItem(position + 1);
        }
    }

    /**
     * Bus event announcing edit mode changes; isSaving is true only when edit mode ends after a
     * successful save, telling that apart from a cancel.
     */
    public class EditModeEvent {
        private boolean mEditMode;
        private boolean mIsSaving;

        public EditModeEvent(boolean editMode, boolean isSaving) {
            mEditMode = editMode;
            mIsSaving = isSaving;
        }

        public boolean isEditMode() {
            return mEditMode;
        }

        public boolean isSaving() {
            return mIsSaving;
        }
    }

    private void enableEditMode(boolean shouldEnable) {
        enableEditMode(shouldEnable, false);
    }

    /**
     * Posts the event first so bus subscribers react, then updates the flag, title, keyboard,
     * menu, description fields and navigation.
     */
    private void enableEditMode(boolean shouldEnable, boolean isSaving) {
        Bus bus = BusProvider.getInstance();
        bus.post(new EditModeEvent(shouldEnable, isSaving));

        mEditing = shouldEnable;

        if (mEditing) {
            // Title is blanked in edit mode and restored from mSeries when leaving, so mSeries
            // must be loaded before this is called.
            setTitle("");
        } else {
            setTitle(mSeries.getTitle());
            // hide keyboard
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        invalidateOptionsMenu();

        // The description view is only found when the front page's layout is in the hierarchy. The
        // editable fields are refilled from mSeries on every toggle, so leaving without saving
        // drops the typed text.
        View seriesDescriptionView = findViewById(R.id.series_description);
        if (seriesDescriptionView != null) {
            seriesDescriptionView.findViewById(R.id.title).setVisibility(mEditing ? View.GONE : View.VISIBLE);
            EditText editTitle = seriesDescriptionView.findViewById(R.id.editable_title);
            editTitle.setVisibility(mEditing ? View.VISIBLE : View.GONE);
            editTitle.setText(mSeries.getTitle());

            seriesDescriptionView.findViewById(R.id.notes).setVisibility(mEditing ? View.GONE : View.VISIBLE);
            EditText editNotes = seriesDescriptionView.findViewById(R.id.editable_notes);
            editNotes.setVisibility(mEditing ? View.VISIBLE : View.GONE);
            editNotes.setText(mSeries.getNotes());
        }

        // Forward is re-enabled after editing only when the series has join rows.
        mForwardImage.setEnabled(!mEditing && mSeries.getContents().size() > 0);
        mSeriesSelectorButton.setEnabled(!mEditing);
        // Swiping is turned off while editing so the front page being edited stays in view.
        mViewPager.setPagingEnabled(!mEditing);
    }

    private void showShare() {
        Intent intent = new Intent(SeriesActivity.this, ShareActivity.class);
        intent.putExtra(ShareActivity.EXTRA_CONTENT_ID, mSeriesId);
        startActivity(intent);
    }

    /**
     * Confirms before removing a download. When the series itself is removed while this screen
     * shows downloaded data, the activity finishes because its data source is gone.
     */
    private void deleteDownload(final long contentId) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.remove_download_confirm_title);
        alert.setMessage(R.string.remove_download_confirm_message);

        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DownloadService.delete(contentId);
                if (contentId == mSeriesId) {
                    if (mIsDownloaded) {
                        // finish the current activity because the content has
                        // been removed
                        finish();
                    }
                }
            }
        });
        alert.setNegativeButton(R.string.no, null);
        alert.show();
    }

    /**
     * Starts the fetch chain: the share lookup runs first and either of its outcomes then requests
     * the series.
     */
    protected void retrieveSeries() {
        new ContentSharedCall(mEventBridge).getShares(ContentAbstract.Type.SERIES.typeString, mSeriesId);
    }

    /**
     * Finds the already loaded entity for the id, the series or one of its articles, refreshes it
     * from the database so its download and favourite flags are current, then rebuilds the menu.
     * An unknown id only rebuilds the menu.
     */
    private void refreshMenu(long contentId) {
        Content content = null;

        if (contentId == mSeries.getId()) {
            content = mSeries;

        } else {
            for (Content article : mArticles) {
                if (contentId == article.getId()) {
                    content = article;
                    break;
                }
            }
        }

        if (content != null) {
            content.refresh();
        }

        invalidateOptionsMenu();
    }

    /**
     * Reads the series from the main session regardless of the downloaded flag, rebuilds the
     * adapters, resets the label when the number of join rows changed, then requests each article
     * from the network.
     */
    private void reloadSeries() {
        Content series = App.mDaoSession.getContentDao()
                .queryBuilder()
                .where(ContentDao.Properties.Id.eq(mSeriesId))
                .unique();

        series.resetContents();
        init(series);


        // Compared before mSeries is replaced so the old size is still available, e.g. 3 old rows
        // and 4 new rows relabel as 1 of 5.
        if (mSeries == null || series.getContents().size() != mSeries.getContents().size()) {
            mForwardImage.setEnabled(series.getContents().size() > 0);

            mSeriesSelectorButton.setText(
                    String.format(
                            getResources().getString(R.string.series_number_selection),
                            1,
                            mSeriesSelectorAdapter.getCount()));
        }

        mSeries = series;

        // Each article is requested separately; joins whose content is missing are logged and
        // skipped, as in getArticlesFromSeries.
        for (SeriesToContent contentToSeries : series.getContents()) {
            Content article = contentToSeries.getContent();

            if (article == null) {
                LogHelper.e(TAG, "Content for series" +
                        " was null when retrieving it from db" +
                        ", seriesId: " + series.getId() +
                        " contentId(from join): " + contentToSeries.getContentId());
                continue;
            }
            new ArticleCall(mEventBridge).getArticle(article.getId());
        }
    }

    /**
     * Either outcome of the share lookup moves on to fetching the series.
     */
    @Subscribe
    public void onSuccess(ContentSharedCall.SuccessEvent event) {
        new SeriesCall(mEventBridge).getSeries(mSeriesId);
    }

    @Subscribe
    public void onError(ContentSharedCall.ErrorEvent event) {
        new SeriesCall(mEventBridge).getSeries(mSeriesId);
    }

    @Subscribe
    public void onDownloadStarted(DownloadService.DownloadStartedEvent event) {
        refreshMenu(event.getContentId());
    }

    @Subscribe
    public void onDownloadDelete(DownloadService.DeleteEvent event) {
        refreshMenu(event.getContentId());
    }

    @Subscribe
    public void onSuccess(SetFavouriteCall.SuccessEvent event) {
        refreshMenu(mSeries.getId());
    }

    /**
     * The fetched series is saved in the database by the call, so it is reloaded from there and
     * the menu is rebuilt.
     */
    @Subscribe
    public void onSuccess(SeriesCall.SuccessEvent event) {
        LogHelper.d(TAG, "saw success");
        reloadSeries();
        invalidateOptionsMenu();
    }

    @Subscribe
    public void onError(SeriesCall.ErrorEvent event) {
        // Shows the series fetch failure against the content root, passing false as the last flag.
        Util.handleNetworkError(findViewById(android.R.id.content), event.mException, false);
    }

    @Subscribe
    public void onSuccess(MySeriesDeleteCall.SuccessEvent success) {
        // Removes the local series row, then cleans up orphans starting from a list holding only
        // the series id, and closes the screen.
        App.mDaoSession.getContentDao().deleteByKey(mSeriesId);

        List<Long> articleIds = new ArrayList<Long>();
        articleIds.add(mSeriesId);
        ContentAbstract.cleanupOrphans(articleIds);

        supportFinishAfterTransition();
    }

    @Subscribe
    public void onError(MySeriesDeleteCall.ErrorEvent error) {
        Util.handleNetworkError(findViewById(android.R.id.content), error.mException, false);
    }

    @Subscribe
    public void onSuccess(MySeriesUpdateCall.SuccessEvent success) {
        // Hides progress, leaves edit mode flagged as a save, and reloads so the saved title and
        // notes appear.
        showToolbarProgress(false);
        enableEditMode(false, true);
        reloadSeries();
    }

    @Subscribe
    public void onError(MySeriesUpdateCall.ErrorEvent error) {
        showToolbarProgress(false);
        // Brings back the save item hidden when saving began so the user can retry, and passes
        // true as the last flag.
        mSaveMenuItem.setVisible(true);
        Util.handleNetworkError(findViewById(android.R.id.content), error.mException, true);
    }

    private void checkOnlineAccess() {
        // Downloaded series work offline, so the snackbar only shows for online series with no
        // network.
        if (!mIsDownloaded && !Util.isNetworkAvailable(getApplicationContext())) {
            Snackbar.make(findViewById(R.id.activity_series_root), R.string.offline_message, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the article list in join order. A duration on the join row overrides the article's
     * own duration, and joins whose content cannot be loaded are logged and left out.
     */
    private static List<Content> getArticlesFromSeries(Content series) {
        List<Content> articles = new ArrayList<>();

        for (SeriesToContent contentToSeries : series.getContents()) {
            Content article = contentToSeries.getContent();

            if (article == null) {
                LogHelper.e(TAG, "Content for series" +
                        " was null when retrieving it from db" +
                        ", seriesId: " + series.getId() +
                        " contentId(from join): " + contentToSeries.getContentId());
                continue;
            }

            if (contentToSeries.getDuration() != null) {
                article.setDuration(contentToSeries.getDuration());
            }

            articles.add(article);
        }
        return articles;
    }


    /**
     * Rows of the dropdown selector; the count is one more than the articles so the front page has
     * a row, e.g. 3 articles give 4 rows.
     */
    class SeriesSelectorAdapter extends BaseAdapter {
        //position == 0 is the series overview
        // position > 0 is an article
        private Content mSeries;
        private List<Content> mArticles;
        /**
         * Index of the highlighted row, set by the pager's page listener.
         */
        private int mSelected = 0;

        public SeriesSelectorAdapter(Content series, List<Content> articles) {
            mSeries = series;
            mArticles = articles;
        }

        public void setSeries(Content series, List<Content> articles) {
            mSeries = series;
            mArticles = articles;
        }

        public void setSelected(int selected) {
            mSelected = selected;
        }

        @Override
        public int getCount() {
            // for the front page
            return mArticles.size() + 1;
        }

        @Override
        public Content getItem(int position) {
            Content content;
            // Same mapping as the pager: row 0 is the series, row n is article n-1.
            if (position == 0) {
                content = mSeries;
            } else {
                content = mArticles.get(position - 1);
            }
            return content;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        private SeriesViewHolder setupHolder(View row, ViewGroup parent) {
            SeriesViewHolder holder = new SeriesViewHolder();
            holder.thumbnail = row.findViewById(R.id.thumbnail);
            holder.timeTextView = row.findViewById(R.id.time);
            holder.tagsTextView = row.findViewById(R.id.tags);
            holder.titleTextView = row.findViewById(R.id.title);
            holder.rootView = row;

            row.setTag(holder);

            return holder;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Content article = getItem(position);
            SeriesViewHolder holder;

            // Recycled rows reuse their holder from the view tag; new rows are inflated and get
            // one.
            if (convertView == null) {
                //inflate a new row
                convertView = getLayoutInflater().inflate(R.layout.series_dropdown_row_item, parent, false);
                holder = setupHolder(convertView, parent);
            } else {
                holder = (SeriesViewHolder) convertView.getTag();
            }

            // Picasso loads the small feature image into the row's thumbnail, targeting the same
            // ImageView when a row is recycled.
            Picasso.get()
                    .load(article.getFeatureImageSmallUrl())
                    .into(holder.thumbnail);

            holder.titleTextView.setText(article.getTitle());

            // The front page row shows an overview label in place of tags; article rows hide the
            // tag line when the article has no tags.
            if (position == 0) {
                holder.tagsTextView.setText(getResources().getString(R.string.overview));
            } else {
                String tagsString = Util.tagCommaString(ContentAbstract.getTags(article.getId()));
                if (tagsString.length() > 0) {
                    holder.tagsTextView.setText(tagsString);
                    holder.tagsTextView.setVisibility(View.VISIBLE);
                } else {
                    holder.tagsTextView.setVisibility(View.GONE);
                }
            }

            Integer duration = article.getDuration();
            // Durations are seconds and are cut down to whole minutes, e.g. 150 becomes 2; null or
            // zero hides the time line.
            if (duration != null && duration > 0) {
                holder.timeTextView.setText(
                        String.format(
                                getResources().getString(R.string.duration_minutes),
                                TimeUnit.SECONDS.toMinutes(duration)));

                holder.timeTextView.setVisibility(View.VISIBLE);
            } else {
                holder.timeTextView.setVisibility(View.GONE);
            }

            // Set on every bind so the listener captures this row's position; a click closes the
            // popup and moves the pager there.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSeriesSelectorSpinner.dismiss();
                    mViewPager.setCurrentItem(position);
                }
            });

            Resources resources = getResources();
            // The row for the page now shown gets the selected background; every other row is
            // reset, which matters for recycled rows.
            if (mSelected == position) {
                holder.rootView.setBackgroundColor(resources.getColor(R.color.background_secondary_selected));
            } else {
                holder.rootView.setBackgroundColor(resources.getColor(R.color.background_secondary));
            }

            return convertView;
        }
    }

    /**
     * Caches a row's child views so getView does not look them up on every bind.
     */
    static class SeriesViewHolder {
        ImageView thumbnail;
        TextView timeTextView;
        TextView tagsTextView;
        TextView titleTextView;
        View rootView;
    }

    /**
     * Static so it holds no activity reference. Page 0 builds the front page fragment and every
     * other page an article fragment, both told whether to use downloaded data.
     */
    public static class SeriesFragmentAdapter extends FragmentStatePagerAdapter {
        private Content mSeries;
        private List<Content> mArticles;
        private boolean mIsDownloaded;

        public SeriesFragmentAdapter(FragmentManager fm, Content series, List<Content> articles,
                                     boolean isDownloaded) {
            super(fm);

            mSeries = series;
            mArticles = articles;
            mIsDownloaded = isDownloaded;
        }

        public void setSeries(Content series, List<Content> articles) {
            mSeries = series;
            mArticles = articles;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return SeriesFrontPageFragment.newInstance(mSeries.getId(), mIsDownloaded);
            } else {
                // Article pages use the same position-minus-one mapping as the selector, with
                // false passed as the fragment's middle flag.
                return ArticleFragment.newInstance(
                        mArticles.get(position - 1).getId(), false, mIsDownloaded);
            }
        }

        @Override
        public int getCount() {
            // for the front page
            return mArticles.size() + 1;
        }
    }

    @Override
    public String getScreenName() {
        // Reports the series title once it is loaded, otherwise the base class's name.
        if (mSeries != null) {
            return mSeries.getTitle();
        }

        return super.getScreenName();
    }
}
