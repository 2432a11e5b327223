/*
 * Shows one article whose id comes from the launching intent, read from the local downloaded store
 * or from the main store depending on a flag. On a fresh, non-downloaded launch it first requests
 * share data and then, whether that succeeds or fails, requests the article itself; the article's
 * success handler reloads the entity and rebuilds the menu. The menu stays hidden until the entity
 * exists. The favourite and download actions send requests whose result events make refreshMenu
 * re-read the entity so the icons match. A read-tracking timer runs only between onResume and
 * onPause.
 */
package ca.zalvorio.hattrick.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.ReadsUpdateCall;
import ca.zalvorio.hattrick.api.SetFavouriteCall;
import ca.zalvorio.hattrick.api.content.ArticleCall;
import ca.zalvorio.hattrick.api.share.ContentSharedCall;
import ca.zalvorio.hattrick.api.subscription.SubscriptionCall;
import ca.zalvorio.hattrick.data.abstracts.ContentAbstract;
import ca.zalvorio.hattrick.data.gen.Content;
import ca.zalvorio.hattrick.data.gen.ContentDao;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.ui.base.BaseActivity;
import ca.zalvorio.hattrick.ui.share.ShareActivity;
import ca.zalvorio.hattrick.util.Analytics;
import ca.zalvorio.hattrick.util.DownloadService;
import ca.zalvorio.hattrick.util.Util;

import com.squareup.otto.Subscribe;

public class ArticleActivity extends BaseActivity {

  private static final String TAG = ArticleActivity.class.getSimpleName();

  public static final String ARG_DOWNLOADED = "downloaded";
  public static final String ARG_ARTICLE_ID = "articleId";

  /**
   * Stays -1 when the intent has no extras, so the id check below closes the activity.
   */
  private long mArticleId = -1;
  private boolean mIsDownloaded;
  private ReadsUpdateCall.ReadUpdateTimer mReadTrackingTimer;

  private Content mArticle;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_article);
    setTitle(getResources().getString(R.string.article_title));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      mArticleId = bundle.getLong(ARG_ARTICLE_ID);
      mIsDownloaded = bundle.getBoolean(ARG_DOWNLOADED);

      // The network fetch runs only for non-downloaded articles and only on first creation, not
      // when the activity is recreated from saved state.
      if (!mIsDownloaded && savedInstanceState == null) retrieveArticle();
    }

    if (mArticleId <= 0) {
      finish();
      return;
    }

    // A downloaded article is read from the local session, any other from the main session; the
    // same flag is passed to the fragment below.
    ContentDao contentDao = (mIsDownloaded ? App.mLocalDaoSession : App.mDaoSession).
        getContentDao();

    mArticle = contentDao.load(mArticleId);

    // Detaching removes the cached entity from the session, so the second load reads the current
    // row from the database instead of returning the stale in-memory instance.
    if (mArticle != null) {
      contentDao.detach(mArticle);
      mArticle = contentDao.load(mArticleId);
    }

    ArticleFragment articleFragment = (ArticleFragment) getSupportFragmentManager()
        .findFragmentById(R.id.article_fragment);
    articleFragment.setDownloaded(mIsDownloaded);
    articleFragment.setArticleId(mArticleId);

    if (!mIsDownloaded && savedInstanceState == null) {
      if (mArticle != null && mArticle.getPremium() && !User.getSignedInUser().hasValidSubscription())
        new SubscriptionCall(mEventBridge).getSubscription(); // get latest subscription status
    }

    // Null-checked in onResume and onPause because onCreate can finish early, before this field is
    // assigned.
    mReadTrackingTimer = new ReadsUpdateCall.ReadUpdateTimer(mArticleId);
    mReadTrackingTimer.startIfUnfinished();
  }

  @Override protected void onResume() {
    super.onResume();
    Util.startTutorial(TutorialActivity.PREFS_TUTORIAL_ARTICLES, R.array.tutorial_articles, this);
    if (mReadTrackingTimer != null) mReadTrackingTimer.startIfUnfinished();
  }

  @Override protected void onPause() {
    super.onPause();
    if (mReadTrackingTimer != null) mReadTrackingTimer.stop();
  }

  @Override protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    Util.setUpArrow(getSupportActionBar());
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_content, menu);
    return true;
  }


  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem favouriteItem = menu.findItem(R.id.favourite);
    MenuItem downloadItem = menu.findItem(R.id.download);
    MenuItem shareItem = menu.findItem(R.id.share);
    MenuItem addToSeriesItem = menu.findItem(R.id.add_to_my_series);
    MenuItem generatePdfItem = menu.findItem(R.id.generate_pdf);

    // Each item is hidden while the article is still null, which happens when it has not yet been
    // fetched; the action handlers below rely on this and use mArticle without a null check.
    favouriteItem.setVisible(mArticle != null);
    downloadItem.setVisible(mArticle != null);
    shareItem.setVisible(mArticle != null);
    addToSeriesItem.setVisible(mArticle != null);
    generatePdfItem.setVisible(mArticle != null);

    if (mArticle != null) {
      favouriteItem.setIcon(mArticle.getFavourite()
          ? R.drawable.icon_favourite_active_red
          : R.drawable.icon_favourite_inactive_red);

      downloadItem.setIcon(mArticle.getDownloaded() ?
          R.drawable.icon_download_active_red : R.drawable.icon_download_inactive_red);

      // Share needs at least one team row and an article that is not locked: a premium article
      // with no valid subscription hides it, while a non-premium article or a valid subscription
      // shows it.
      shareItem.setVisible(App.mDaoSession.getTeamDao().count() > 0 && !(
          mArticle.getPremium() && !User.getSignedInUser().hasValidSubscription()));
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.share:
        showShare();
        return true;
      case R.id.download:
        // The same item toggles between deleting and downloading, based on the entity's current
        // downloaded flag.
        if (mArticle.getDownloaded()) deleteDownload();
        else {
          Analytics.logEvent(Analytics.Event.CONTENT_DOWNLOAD, Analytics.createContentBundle(mArticle));
          DownloadService.download(mArticleId);
        }
        return true;
      case R.id.favourite:
        // Analytics are logged only when the article turns into a favourite; the request always
        // sends the opposite of the current state.
        if (!mArticle.getFavourite()) Analytics.logEvent(Analytics.Event.CONTENT_FAVORITE, Analytics.createContentBundle(mArticle));
        new SetFavouriteCall(mEventBridge).setFavourite(mArticle.getId(), !mArticle.getFavourite());
        return true;
      case android.R.id.home:
        supportFinishAfterTransition();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  private void showShare() {
    Intent intent = new Intent(this, ShareActivity.class);
    intent.putExtra(ShareActivity.EXTRA_CONTENT_ID, mArticleId);
    startActivity(intent);
  }


  private void deleteDownload() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.remove_download_confirm_title);
    builder.setMessage(R.string.remove_download_confirm_message);
    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        DownloadService.delete(mArticleId);

        // When the screen shows the downloaded copy, deleting it removes the data being shown, so
        // the activity closes.
        if (mIsDownloaded) finish();
      }
    });
    builder.setNegativeButton(R.string.no, null);
    builder.show();
  }

  // --- network requests

  protected void retrieveArticle() {
    new ContentSharedCall(mEventBridge).getShares(ContentAbstract.Type.ARTICLE.typeString, mArticleId);
  }

  private void refreshMenu() {
    // Re-reads the entity's fields from the database so that the icons chosen in
    // onPrepareOptionsMenu reflect the change just made.
    if (mArticle != null) mArticle.refresh();

    invalidateOptionsMenu();
  }

  // --- subscriptions to events

  @Subscribe public void onSuccess(ContentSharedCall.SuccessEvent event) {
    // The article is fetched after the share request finishes; the error handler below does the
    // same, so a failed share request does not block it.
    new ArticleCall(mEventBridge).getArticle(mArticleId);
  }

  @Subscribe public void onError(ContentSharedCall.ErrorEvent event) {
    new ArticleCall(mEventBridge).getArticle(mArticleId);
  }


  @Subscribe public void onDownloadStarted(DownloadService.DownloadStartedEvent event) {
    refreshMenu();
  }

  @Subscribe public void onDownloadDelete(DownloadService.DeleteEvent event) {
    refreshMenu();
  }

  @Subscribe public void onSuccess(SetFavouriteCall.SuccessEvent event) {
    refreshMenu();
  }

  @Subscribe public void onSuccess(ArticleCall.SuccessEvent event) {
    // Always reloads from the main session, because this request is only made for articles that
    // are not downloaded.
    mArticle = App.mDaoSession.getContentDao().load(mArticleId);
    invalidateOptionsMenu();

    LogHelper.d(TAG, "saw success");
  }

  @Subscribe public void onError(ArticleCall.ErrorEvent event) {
    // Errors go to the shared network handler, anchored on the activity's root content view.
    Util.handleNetworkError(findViewById(android.R.id.content), event.mException, false);
  }

  @Override public String getScreenName() {
    if (mArticle != null) return mArticle.getTitle();
    else return super.getScreenName();
  }
}
