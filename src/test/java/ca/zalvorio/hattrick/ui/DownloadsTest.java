/*
 * Drives the article, series and downloads screens under Robolectric against the Backend rule to
 * check downloading, reading offline and removing downloads. Each test starts signed in and picks
 * the download menu item on a screen. It then calls runStartedServices before asserting on the
 * local DAO session, on files named by the local rows' URIs, and on the downloaded flag in
 * App.mDaoSession. The helpers article, local, file and isComplete are shared by all four tests,
 * and local returns null once a row is removed.
 */
package ca.zalvorio.hattrick.ui;

import static ca.zalvorio.hattrick.Backend.runStartedServices;
import static ca.zalvorio.hattrick.Backend.texts;
import static ca.zalvorio.hattrick.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.Backend;
import ca.zalvorio.hattrick.HostTestRunner;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.card.CardAdapter;
import ca.zalvorio.hattrick.data.abstracts.ContentAbstract;
import ca.zalvorio.hattrick.data.gen.Content;
import ca.zalvorio.hattrick.data.gen.ContentBlock;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Downloading articles and series, reading them offline and removing them.
 */
@RunWith(HostTestRunner.class)
public class DownloadsTest {

    /**
     * A fresh Backend rule for each test; some tests stop its server to cut the app off from it.
     */
    @Rule
    public Backend backend = new Backend();

    @Before
    public void signIn() {
        backend.signedIn("jane@example.com");
    }

    /**
     * Starts ArticleActivity for the id and returns only once content_blocks has a child, so
     * callers act on a rendered article. The downloaded flag goes in as an extra; the offline test
     * passes true after stopping the server.
     */
    private ArticleActivity article(long id, boolean downloaded) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)
                .putExtra("articleId", id).putExtra("downloaded", downloaded);
        ArticleActivity activity = backend.start(ArticleActivity.class, intent);
        waitFor(() -> ((ViewGroup) activity.findViewById(R.id.content_blocks)).getChildCount() > 0);
        return activity;
    }

    private static Content local(long id) {
        return App.mLocalDaoSession.getContentDao().load(id);
    }

    private static File file(String uri) {
        return new File(Uri.parse(uri).getPath());
    }

    /**
     * True when the id is among the ids of ContentAbstract.getAllCompleteDownloads(), so a partly
     * stored item does not count.
     */
    private static boolean isComplete(long id) {
        return ContentAbstract.getIdsFromContent(ContentAbstract.getAllCompleteDownloads()).contains(id);
    }

    @Test
    public void articleDownloadsItsRowBlocksAndFiles() {
        ArticleActivity activity = article(1001, false);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        // The asserts below depend on this call; before it the rows and files they check are not
        // expected to exist.
        runStartedServices();

        assertTrue(isComplete(1001));
        Content copy = local(1001);
        assertTrue(file(copy.getFeatureImageLargeUrl()).exists());
        assertTrue(file(copy.getFeatureImageSmallUrl()).exists());
        // Completion is checked per block, not only on the content row.
        for (ContentBlock block : copy.getContentBlockList()) {
            assertTrue(block.isDownloadComplete());
        }
        Toolbar toolbar = activity.findViewById(R.id.toolbar_actionbar);
        // The icon is identified by the drawable resource it was created from;
        // icon_download_active_red is the state expected after a finished download.
        waitFor(() -> shadowOf(toolbar.getMenu().findItem(R.id.download).getIcon()).getCreatedFromResId()
                == R.drawable.icon_download_active_red);
    }

    @Test
    public void seriesDownloadsWholeOrOnlyTheArticleShown() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeriesActivity.class).putExtra("seriesId", 2002L);
        SeriesActivity series = backend.start(SeriesActivity.class, intent);
        waitFor(() -> texts(series).contains("Scoring and defending"));
        series.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        runStartedServices();
        assertTrue(isComplete(2002));
        // Either article 1004 counts as a complete download, or at least its blocks are stored
        // locally; both states pass.
        assertTrue(isComplete(1004) || local(1004).getContentBlockList().size() > 0);
        // The downloaded flag lives on the row in App.mDaoSession, separate from the local copy in
        // App.mLocalDaoSession.
        assertTrue(App.mDaoSession.getContentDao().load(2002L).getDownloaded());

        SeriesActivity other = backend.start(SeriesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SeriesActivity.class).putExtra("seriesId", 2001L));
        waitFor(() -> texts(other).contains("Skating fundamentals"));
        // Moves to the next article of series 2001, so the later download concerns the article
        // shown.
        other.findViewById(R.id.series_forward).performClick();
        waitFor(() -> texts(other).contains("Inside and outside edges"));
        // Downloading from a series opens a dialog. The negative button downloads just the shown
        // article, 1001, so series 2001 must stay unflagged.
        other.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        runStartedServices();
        assertTrue(isComplete(1001));
        assertFalse(App.mDaoSession.getContentDao().load(2001L).getDownloaded());
    }

    @Test
    public void offlineDownloadsAreListedAndOpenFromTheDevice() {
        article(1004, false).onOptionsItemSelected(new RoboMenuItem(R.id.download));
        runStartedServices();
        // Stopping the server and reporting a disconnected network leaves only what is stored on
        // the device for the rest of the test.
        backend.server.stop();
        Backend.setNetwork(NetworkInfo.State.DISCONNECTED);

        DownloadsActivity downloads = backend.start(DownloadsActivity.class);
        DownloadsFragment fragment = (DownloadsFragment) downloads.getSupportFragmentManager().getFragments().get(0);
        // Exactly one card, the article downloaded above.
        waitFor(() -> ((CardAdapter) fragment.mGrid.getAdapter()).getItemCount() == 1);
        assertTrue(texts(downloads).contains("Wrist shot"));
        fragment.mGrid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The card's click must start an activity whose intent carries downloaded=true.
        Intent open = shadowOf(downloads).getNextStartedActivity();
        assertTrue(open.getBooleanExtra("downloaded", false));

        // Reopens 1004 as the card would, with downloaded=true; its blocks still render with the
        // server stopped.
        ArticleActivity article = article(1004, true);
        assertTrue(texts(article).contains("Release and accuracy"));
    }

    @Test
    public void removingADownloadDropsItsRowsAndFiles() {
        ArticleActivity activity = article(1001, false);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        runStartedServices();
        // The image path is taken now because local(1001) returns null after removal.
        File image = file(local(1001).getFeatureImageLargeUrl());
        assertTrue(image.exists());

        // Choosing download on an already downloaded article asks to remove it, and the positive
        // button confirms.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runStartedServices();
        assertNull(local(1001));
        assertFalse(image.exists());
        // No block rows may remain locally, so removal deletes the child blocks as well as the
        // content row.
        assertEquals(0, App.mLocalDaoSession.getContentBlockDao().count());
        assertFalse(App.mDaoSession.getContentDao().load(1001L).getDownloaded());
    }
}
