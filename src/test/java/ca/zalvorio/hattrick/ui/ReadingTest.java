/*
 * Drives the article, image, video, series, favourites and tutorial screens against the test
 * backend held by the Backend rule, signed in as one user before each test. The article and series
 * helpers start a screen and block until its content has reached the local greenDAO store and then
 * its views, so assertions never run on an empty screen. Server-side effects are read from the
 * Store.User returned at sign-in, whose favourites and reads change as the app sends requests;
 * local effects are read through App.mDaoSession. Timers and popups are advanced with
 * Robolectric's main-looper shadow.
 */
package ca.zalvorio.hattrick.ui;

import static ca.zalvorio.hattrick.Backend.texts;
import static ca.zalvorio.hattrick.Backend.waitFor;
import static ca.zalvorio.hattrick.Backend.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.Backend;
import ca.zalvorio.hattrick.HostTestRunner;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.card.CardAdapter;
import ca.zalvorio.hattrick.data.gen.Content;
import ca.zalvorio.hattrick.util.Util;

import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import backend.Store;

/**
 * Reading: articles and their blocks, images, video, series, favourites, reads and tutorials.
 */
@RunWith(HostTestRunner.class)
public class ReadingTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Server-side record of the signed-in user; tests both seed it before a screen starts and read
     * it afterwards to see what the app sent.
     */
    private Store.User mJane;

    @Before
    public void signIn() {
        // Runs before every test, so each one starts signed in with the same account.
        mJane = backend.signedIn("jane@example.com");
    }

    /**
     * Opens an article by id and waits in two stages: first until the content and at least one of
     * its blocks are stored locally, then until the screen shows either block views or a PDFView
     * anywhere in its tree.
     */
    private ArticleActivity article(long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class).putExtra("articleId", id);
        ArticleActivity activity = backend.start(ArticleActivity.class, intent);
        waitFor(() -> {
            Content article = App.mDaoSession.getContentDao().load(id);
            if (article == null) {
                return false;
            }
            // Drops the cached block relation so the next get reads the database again; otherwise
            // an empty list fetched on an early poll would be returned on every later poll.
            article.resetContentBlockList();
            return !article.getContentBlockList().isEmpty();
        });
        // A PDF article may leave content_blocks empty, so finding a PDFView also ends the wait.
        waitFor(() -> ((ViewGroup) activity.findViewById(R.id.content_blocks)).getChildCount() > 0
                || findPdfView(activity.findViewById(android.R.id.content)) != null);
        return activity;
    }

    /**
     * Opens a series and waits until its stored title appears on screen; the null check first
     * keeps getTitle from being called before the row exists.
     */
    private SeriesActivity series(long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeriesActivity.class).putExtra("seriesId", id);
        SeriesActivity activity = backend.start(SeriesActivity.class, intent);
        waitFor(() -> App.mDaoSession.getContentDao().load(id) != null
                && texts(activity).contains(App.mDaoSession.getContentDao().load(id).getTitle()));
        return activity;
    }

    @Test
    public void articleShowsItsDetailsBlocksAndRelatedContent() {
        ArticleActivity activity = article(1001);
        List<String> texts = texts(activity);
        assertTrue(texts.contains("Inside and outside edges"));
        assertTrue(texts.contains("New"));
        assertTrue(texts.contains("Skating"));
        assertTrue(texts.stream().anyMatch(text -> text.startsWith("Published ")));
        assertTrue(texts.contains(activity.getString(R.string.article_see_more)));
        assertTrue(texts.contains("RELATED"));
        assertNotNull(activity.findViewById(R.id.web_view));
        assertNotNull(activity.findViewById(R.id.photo_image));
        assertNotNull(activity.findViewById(R.id.video_placeholder));

        // Article 1006 carries a PDF, so the check moves to the PDFView, whose text must be
        // non-empty.
        ArticleActivity pdf = article(1006);
        waitFor(() -> findPdfView(pdf.findViewById(android.R.id.content)) != null);
        assertTrue(findPdfView(pdf.findViewById(android.R.id.content)).getText().length() > 0);
    }

    /**
     * Depth-first, pre-order search from view: returns the first PDFView met, visiting a group's
     * children in index order, or null when the tree has none.
     */
    private static PDFView findPdfView(View view) {
        if (view instanceof PDFView) {
            return (PDFView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                PDFView found = findPdfView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void featureImageOpensFullScreen() {
        ArticleActivity activity = article(1001);
        activity.findViewById(R.id.feature_image).performClick();
        // The click must start ImageActivity with the article's large image URL on the test server
        // and the feature flag set.
        Intent intent = waitForStarted(activity, ImageActivity.class);
        assertEquals(backend.server.getBaseUrl() + "/media/images/1001-1920.png", intent.getStringExtra("IMAGE_BIG_URI_EXTRA"));
        assertTrue(intent.getBooleanExtra("IS_FEATURE_EXTRA", false));

        // Starting the image screen from that same intent checks that it actually loads a drawable
        // from the URL.
        ImageActivity image = backend.start(ImageActivity.class, intent);
        waitFor(() -> ((ImageView) image.findViewById(R.id.image)).getDrawable() != null);
    }

    @Test
    public void videoPosterPlaysTheStream() {
        ArticleActivity activity = article(1001);
        activity.findViewById(R.id.video_placeholder).performClick();
        Intent intent = waitForStarted(activity, VideoActivity.class);
        assertEquals(backend.server.getBaseUrl() + "/media/video/5003/index.m3u8", intent.getStringExtra("url"));

        VideoActivity video = backend.start(VideoActivity.class, intent);
        // The player is read back through the PlayerView to check that the stream URL was passed
        // on unchanged and that playback starts at once.
        ExoPlayer player = (ExoPlayer) ((PlayerView) video.findViewById(R.id.player_view)).getPlayer();
        assertEquals(intent.getStringExtra("url"), player.getCurrentMediaItem().uri.toString());
        assertTrue(player.getPlayWhenReady());

        // Brought back, it goes on from where it was.
        player.seekTo(42000);
        // The position is set to 42000 ms just before the restore, so the restored player must
        // take it from saved state rather than start again at 0.
        VideoActivity restored = backend.restore(video);
        assertEquals(42000, ((ExoPlayer) ((PlayerView) restored.findViewById(R.id.player_view)).getPlayer()).getCurrentPosition());
    }

    @Test
    public void seriesShowsItsEntriesAndPagesThroughThem() {
        SeriesActivity activity = series(2002);
        List<String> texts = texts(activity);
        // The header shows the total duration, 10 minutes, and the entry count, 3, both built from
        // the app's own format strings.
        assertTrue(texts.contains(String.format(activity.getString(R.string.duration_minutes_total), 10)));
        assertTrue(texts.contains(String.format(activity.getString(R.string.article_count), 3)));
        RecyclerView entries = activity.findViewById(R.id.articles);
        // Scrolling to the last entry makes the recycler bind that row, so its title and 2-minute
        // duration become visible to texts.
        entries.scrollToPosition(entries.getAdapter().getItemCount() - 1);
        assertTrue(texts(activity).containsAll(Arrays.asList("Body position", "Goalie stance",
                String.format(activity.getString(R.string.duration_minutes), 2))));

        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Forward and backward move the pager one page each way, 0 to 1 and back; page 1 fills in
        // asynchronously, hence the wait for its title.
        activity.findViewById(R.id.series_forward).performClick();
        assertEquals(1, pager.getCurrentItem());
        waitFor(() -> texts(activity).contains("Release and accuracy"));
        activity.findViewById(R.id.series_backward).performClick();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void favouriteFromTheMenuReachesTheServer() {
        ArticleActivity activity = article(1002);
        // Selecting the menu item through the activity toggles the favourite for article 1002.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.favourite));
        Toolbar toolbar = activity.findViewById(R.id.toolbar_actionbar);
        // The icon turning to the active red drawable marks the round trip as done; after it both
        // the server user's favourites and the local Content row must hold the favourite.
        waitFor(() -> shadowOf(toolbar.getMenu().findItem(R.id.favourite).getIcon()).getCreatedFromResId()
                == R.drawable.icon_favourite_active_red);
        assertTrue(mJane.favourites.contains(1002L));
        assertTrue(App.mDaoSession.getContentDao().load(1002L).getFavourite());

        // Selecting the item again unfavourites, which the server's set must reflect.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.favourite));
        waitFor(() -> !mJane.favourites.contains(1002L));
    }

    @Test
    public void favouritesScreenListsThemAndDropsAnUnfavouritedCard() {
        // Favourites are seeded on the server before the screen starts, so its load must fetch
        // both cards.
        mJane.favourites.add(1004L);
        mJane.favourites.add(1008L);
        FavouritesActivity activity = backend.start(FavouritesActivity.class);
        FavouritesFragment fragment = (FavouritesFragment) activity.getSupportFragmentManager().getFragments().get(0);
        waitFor(() -> ((CardAdapter) fragment.mGrid.getAdapter()).getItemCount() == 2);
        assertTrue(texts(activity).contains("Wrist shot"));

        // A long press opens the card's popup window; idling the main looper lets it show before
        // its favourite icon is pressed to unfavourite the first card.
        fragment.mGrid.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.card_popup_favorite_icon).performClick();
        // Two seconds of looper time let delayed work after the press run before the server and
        // the adapter are both checked for one remaining card.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> mJane.favourites.size() == 1);
        assertEquals(1, ((CardAdapter) fragment.mGrid.getAdapter()).getItemCount());
    }

    @Test
    public void readIsRecordedAfterTheTimer() {
        ArticleActivity activity = article(1004);
        // No read exists right after opening; six seconds of main-looper time let the read timer
        // fire, after which the server must count exactly one read.
        assertNull(mJane.reads.get(1004L));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitFor(() -> mJane.reads.get(1004L) != null);
        assertEquals(Integer.valueOf(1), mJane.reads.get(1004L));
    }

    @Test
    public void firstVisitShowsTheTutorialOnce() {
        // Removing the preference makes this the first visit, so opening an article starts the
        // tutorial.
        Util.getPrefs().edit().remove("PREFS_TUTORIAL_ARTICLES").commit();
        ArticleActivity first = article(1002);
        Intent tutorial = waitForStarted(first, TutorialActivity.class);
        // The tutorial is checked after a restore, so its image, page count and buttons must
        // survive recreation.
        TutorialActivity activity = backend.restore(backend.start(TutorialActivity.class, tutorial));
        assertNotNull(((ImageView) activity.findViewById(R.id.fragment_tutorial_imageview)).getDrawable());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_tutorial_skiptour).getVisibility());
        ViewPager pager = activity.findViewById(R.id.activity_tutorial_viewpager);
        assertEquals(5, pager.getAdapter().getCount());
        // On the last of the five pages, index 4, Got it shows and Skip tour becomes invisible
        // while keeping its space.
        pager.setCurrentItem(4);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_tutorial_button_gotit).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.activity_tutorial_skiptour).getVisibility());
        activity.findViewById(R.id.activity_tutorial_button_gotit).performClick();
        assertTrue(activity.isFinishing());

        // A second visit must start no tutorial: every started intent is drained and checked, so
        // one queued behind another activity would still fail the test.
        ArticleActivity second = article(1002);
        Intent next;
        while ((next = shadowOf(second).getNextStartedActivity()) != null) {
            assertFalse(next.getComponent().getClassName().equals(TutorialActivity.class.getName()));
        }
    }
}
