/*
 * Exercises the signed-in home screen, drawer, category screens, content lists, search, card
 * actions, sign-out and offline mode under Robolectric against the Backend rule's server. The
 * @Before method signs in through the real sign-in flow and keeps the intent that started
 * SectionActivity in mHome, so tests restart home the same way. Helpers act and then wait: home
 * waits for the TOP PICKS text and category waits for its loader to stop loading. Several category
 * tests call coaching first because the category screens read categories loaded by the coaching
 * section.
 */
package ca.zalvorio.hattrick.ui;

import static ca.zalvorio.hattrick.Backend.texts;
import static ca.zalvorio.hattrick.Backend.waitFor;
import static ca.zalvorio.hattrick.Backend.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import ca.zalvorio.hattrick.Backend;
import ca.zalvorio.hattrick.HostTestRunner;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.card.CardAdapter;
import ca.zalvorio.hattrick.data.abstracts.ContentAbstract;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.library.AuthTokenStore;
import ca.zalvorio.hattrick.ui.contents.SearchContentLoader;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Home, the drawer, sections, categories, content lists and search.
 */
@RunWith(HostTestRunner.class)
public class HomeTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * The intent that sign-in used to start SectionActivity; home() reuses it so every test starts
     * home the same way sign-in did.
     */
    private Intent mHome;

    @Before
    public void signIn() {
        // waitForStarted hands back the intent of the SectionActivity that sign-in launched.
        mHome = waitForStarted(backend.signIn("jane@example.com", "hunter22"), SectionActivity.class);
    }

    private SectionActivity home() {
        SectionActivity activity = backend.start(SectionActivity.class, mHome);
        // The TOP PICKS heading appearing is taken as the home content having loaded.
        waitFor(() -> texts(activity).contains("TOP PICKS"));
        return activity;
    }

    /**
     * Fires the drawer item through its menu, then advances the main looper 300 ms so work
     * scheduled by the choice runs before the test goes on.
     */
    private static void chooseInDrawer(DrawerBaseActivity activity, int item) {
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private CategoryFragment category(long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class).putExtra("EXTRA_CATEGORY_ID", id);
        CategoryActivity activity = backend.start(CategoryActivity.class, intent);
        CategoryFragment fragment = (CategoryFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.activity_fragment_holder_fragment_container);
        // Returns only after the loader has stopped, so a following titles(...) reads a settled
        // page.
        waitFor(() -> !fragment.mContentLoader.isLoading());
        return fragment;
    }

    private static List<String> titles(ContentFragment fragment) {
        // The result is discarded; only the call's effect on the activity is wanted before the
        // adapter's dataset is read.
        texts(fragment.getActivity());
        // Titles come from the adapter's dataset, not from views, so items not yet bound on screen
        // are counted too.
        return Arrays.asList(((CardAdapter) fragment.mGrid.getAdapter()).getDataset().stream()
                .map(content -> content.getTitle()).toArray(String[]::new));
    }

    /** The texts of the screen's list, scrolled to its end. */
    private static List<String> textsAtEnd(android.app.Activity activity) {
        RecyclerView grid = activity.findViewById(R.id.grid);
        // Scrolling to the last position gets the final rows bound, so texts can include headings
        // near the end such as NEW THIS WEEK.
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        return texts(activity);
    }

    @Test
    public void homeShowsFeaturedBannersListsAndCategories() {
        SectionActivity activity = home();
        List<String> texts = texts(activity);
        assertTrue(texts.contains("Skating fundamentals"));
        assertTrue(texts.contains("Edge work basics"));
        View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Jane Coach", ((TextView) header.findViewById(R.id.headerview_name_textview)).getText().toString());
        // These headings sit at the end of the list, so they are read after scrolling there.
        assertTrue(textsAtEnd(activity).containsAll(Arrays.asList("NEW THIS WEEK", "Getting started")));
    }

    @Test
    public void drawerSwitchesSection() {
        SectionActivity activity = home();
        chooseInDrawer(activity, R.id.nav_coaching);
        waitFor(() -> texts(activity).contains("Skating"));
        // The activity title switches to the coaching section's string.
        assertEquals(activity.getString(R.string.section_coach_dev), activity.getTitle().toString());
        assertTrue(textsAtEnd(activity).containsAll(Arrays.asList("Practice planning", "Drills")));
        // Edges is listed inside category 301, as the category test shows, and must not appear at
        // the section's top level.
        assertFalse(textsAtEnd(activity).contains("Edges"));
    }

    /** Loads the coaching section, whose categories the category screens read. */
    private void coaching() {
        SectionActivity activity = home();
        chooseInDrawer(activity, R.id.nav_coaching);
        waitFor(() -> texts(activity).contains("Skating"));
    }

    @Test
    public void categoryOpensSubcategoriesOrItsContent() {
        coaching();
        // Category 301 has subcategories, so its screen lists them; category 302 has none, so its
        // fragment lists content, here the single title Edge work basics.
        CategoryActivity withSubcategories = backend.start(CategoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class).putExtra("EXTRA_CATEGORY_ID", 301L));
        assertTrue(texts(withSubcategories).containsAll(Arrays.asList("Edges", "Crossovers")));

        assertEquals(Arrays.asList("Edge work basics"), titles(category(302)));
    }

    @Test
    public void contentListSortsFiltersAndPages() {
        coaching();
        CategoryFragment drills = category(305);
        // The first page holds 10 items, and Figure eights leads in the default order.
        assertEquals(10, titles(drills).size());
        assertEquals("Figure eights", titles(drills).get(0));

        // loadContent(false) asks for the next page, growing the list from 10 to 12.
        drills.mContentLoader.loadContent(false);
        waitFor(() -> !drills.mContentLoader.isLoading());
        assertEquals(12, titles(drills).size());

        SearchContentLoader loader = (SearchContentLoader) drills.mContentLoader;
        // Sorting by title reloads the list; Backward C-cuts then comes first.
        loader.setSortType("title", true);
        waitFor(() -> !loader.isLoading());
        assertEquals("Backward C-cuts", titles(drills).get(0));

        // Filters by tag 11, passed in the second list, leaving three drills in title order.
        loader.setTags(new java.util.ArrayList<>(), new java.util.ArrayList<>(Arrays.asList(11L)));
        waitFor(() -> !loader.isLoading());
        assertEquals(Arrays.asList("Breakout", "Give and go", "Saucer pass"), titles(drills));

        // Clearing filters through the popup's clear_filters button brings back the unfiltered
        // first page of 10.
        drills.getView().findViewById(R.id.filter_selector).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.clear_filters).performClick();
        waitFor(() -> !loader.isLoading());
        assertEquals(10, titles(drills).size());
    }

    @Test
    public void aPageThatFailedLoadsOnTheNextScroll() {
        coaching();
        CategoryFragment drills = category(305);
        assertEquals(10, titles(drills).size());
        // Points the app at an endpoint where the request fails, so scrolling to the end makes the
        // next-page load fail.
        Backend.setEndpoint("http://127.0.0.1:9");
        textsAtEnd(drills.getActivity());
        waitFor(() -> !drills.mContentLoader.isLoading());

        // With the real endpoint back, scrolling to the top and then to the end again must retry
        // the failed page and reach 12 titles.
        Backend.setEndpoint(backend.server.getBaseUrl());
        drills.mGrid.scrollToPosition(0);
        texts(drills.getActivity());
        textsAtEnd(drills.getActivity());
        waitFor(() -> titles(drills).size() == 12);
    }

    @Test
    public void searchFindsContentByText() {
        SectionActivity activity = home();
        // The search menu item starts SearchActivity; its intent is taken from the shadow and
        // started through the backend.
        shadowOf(activity).clickMenuItem(R.id.search);
        SearchActivity search = backend.start(SearchActivity.class, shadowOf(activity).getNextStartedActivity());
        EditText field = search.findViewById(R.id.search_field);
        field.setText("edge");
        // IME_ACTION_SEARCH submits the query as the keyboard's search key would.
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        SearchActivity.SearchResultsFragment results = (SearchActivity.SearchResultsFragment)
                search.getSupportFragmentManager().findFragmentByTag("results");
        waitFor(() -> !results.mContentLoader.isLoading());
        assertEquals(Arrays.asList("Edge work basics"), titles(results));
    }

    @Test
    public void cardsOpenTheirContentAndLongPressShowsActions() {
        coaching();
        // Switches home to the player development section before category 302 is opened.
        chooseInDrawer(backend.start(SectionActivity.class, mHome), R.id.nav_player_dev);
        CategoryFragment skating = category(302);
        RecyclerView grid = skating.mGrid;
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent article = shadowOf(skating.getActivity()).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(1001L, article.getLongExtra("articleId", 0));

        CategoryFragment withSeries = category(401);
        // Position 1 of category 401 is a series card; its click must start SeriesActivity with
        // seriesId 2002.
        RecyclerView.ViewHolder series = withSeries.mGrid.findViewHolderForAdapterPosition(1);
        series.itemView.performClick();
        Intent seriesIntent = shadowOf(withSeries.getActivity()).getNextStartedActivity();
        assertEquals(SeriesActivity.class.getName(), seriesIntent.getComponent().getClassName());
        assertEquals(2002L, seriesIntent.getLongExtra("seriesId", 0));

        // A long press on the same card opens a popup of actions that includes a favourite icon.
        series.itemView.performLongClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        View actions = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(actions.findViewById(R.id.card_popup_favorite_icon) != null);
    }

    /** The card that shows the content. */
    private static View card(CategoryFragment fragment, long contentId) {
        // Finds the adapter position by content id, then the view holder bound there. A card that
        // is not bound gives null from findViewHolderForAdapterPosition.
        List<?> cards = ((CardAdapter) fragment.mGrid.getAdapter()).getDataset();
        for (int i = 0; i < cards.size(); i++) {
            if (((ContentAbstract) cards.get(i)).getId() == contentId) {
                return fragment.mGrid.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no card for " + contentId);
    }

    @Test
    public void aFailedFavouriteRestoresOnlyTheCardThatAskedForIt() {
        // 1010 is made a favourite on the server before loading, so its card starts with the
        // favourite icon visible.
        backend.server.getStore().userByEmail("jane@example.com").favourites.add(1010L);
        coaching();
        CategoryFragment drills = category(305);
        texts(drills.getActivity());
        View tightTurns = card(drills, 1010).findViewById(R.id.favorite_icon);
        View figureEights = card(drills, 1009).findViewById(R.id.favorite_icon);
        assertEquals(View.VISIBLE, tightTurns.getVisibility());

        // With the server stopped, favouriting 1009 fails. The wait ends with 1009's icon hidden,
        // and 1010's icon must still be visible, so only the card that asked was restored.
        backend.server.stop();
        card(drills, 1009).performLongClick();
        // Idling the main looper lets the long-press popup show before its favourite icon is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.card_popup_favorite_icon).performClick();
        waitFor(() -> figureEights.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, tightTurns.getVisibility());
    }

    @Test
    public void signOutClearsLocalDataAndReturnsToWelcome() {
        SectionActivity activity = home();
        // Sign-out asks for confirmation, and the positive button confirms it.
        chooseInDrawer(activity, R.id.sign_out);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForStarted(activity, WelcomeActivity.class);
        // Both the signed-in user and the stored auth token must be cleared.
        assertNull(User.getSignedInUser());
        assertNull(AuthTokenStore.retrieveAuthToken());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineHidesOnlineItemsAndGoesToDownloads() {
        SectionActivity activity = home();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a disconnected Wi-Fi network through the ConnectivityManager shadow before
        // checkOnlineAccess reads the network state.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        activity.checkOnlineAccess();
        // Advances the main looper five seconds so work scheduled after the check runs before the
        // drawer is inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        NavigationView navigation = activity.findViewById(R.id.nav_view);
        assertFalse(navigation.getMenu().findItem(R.id.nav_featured).isVisible());
        assertTrue(navigation.getMenu().findItem(R.id.nav_downloads).isVisible());
        assertEquals(View.VISIBLE, navigation.getHeaderView(0).findViewById(R.id.nav_header_offline_textview).getVisibility());
        waitForStarted(activity, DownloadsActivity.class);
    }
}
