/*
 * Tests a subscriber's training plans against the Backend rule's server, whose Store is both set
 * up and inspected directly by the tests. The @Before method looks up the user, redeems a code for
 * them on the store and signs in. plan saves a plan straight into the store, and entries reads its
 * entry ids back. The UI tests drive MySeriesActivity, ArticleActivity and SeriesActivity, then
 * wait until the store shows the change, since the app's request is handled on the server's
 * thread.
 */
package ca.zalvorio.hattrick.ui;

import static ca.zalvorio.hattrick.Backend.texts;
import static ca.zalvorio.hattrick.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import ca.zalvorio.hattrick.Backend;
import ca.zalvorio.hattrick.HostTestRunner;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.card.CardAdapter;
import ca.zalvorio.hattrick.ui.contents.SearchContentLoader;
import ca.zalvorio.hattrick.ui.myseries.MySeriesActivity;
import ca.zalvorio.hattrick.ui.myseries.MySeriesCreateFragment;
import ca.zalvorio.hattrick.ui.myseries.MySeriesFragment;
import ca.zalvorio.hattrick.ui.myseries.MySeriesSelectionDialogFragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import backend.Store;

/**
 * Training plans of a subscriber: listing, creating, adding to, editing and deleting them.
 */
@RunWith(HostTestRunner.class)
public class PlanTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * The store's record for the signed-in user; every plan here is saved under it.
     */
    private Store.User mJane;

    @Before
    public void signIn() {
        mJane = backend.server.getStore().userByEmail("jane@example.com");
        // The code is redeemed on the store before sign-in, so the app sees the user as already
        // redeemed.
        backend.server.getStore().redeem(mJane, "WELCOME1");
        backend.signedIn("jane@example.com");
    }

    private ObjectNode plan(String title, Long... entries) throws Exception {
        // Builds the JSON by concatenation, with Arrays.toString giving a JSON array of the ids.
        // plan("Tuesday practice", 1001L) gives {"title":"Tuesday practice","entry_ids":[1001]},
        // and no entries gives []; the titles used here need no JSON escaping.
        JsonNode fields = new ObjectMapper().readTree("{\"title\":\"" + title + "\",\"entry_ids\":" + Arrays.toString(entries) + "}");
        // The returned node is the stored plan, which later asserts read to see changes made
        // through the app.
        return backend.server.getStore().savePlan(mJane, null, fields);
    }

    private List<Long> entries(ObjectNode plan) {
        return backend.server.getStore().entryIds(plan);
    }

    private static List<String> titles(MySeriesFragment fragment) {
        texts(fragment.getActivity());
        return Arrays.asList(((CardAdapter) fragment.mGrid.getAdapter()).getDataset().stream()
                .map(content -> content.getTitle()).toArray(String[]::new));
    }

    @Test
    public void plansAreListedByTitleOrRecency() throws Exception {
        plan("Away games");
        // Sleeps just over a second so the two plans differ in recency even at one-second
        // resolution, which the -recent sort needs.
        Thread.sleep(1100);
        plan("Tuesday practice");
        MySeriesActivity activity = backend.start(MySeriesActivity.class);
        MySeriesFragment fragment = (MySeriesFragment) activity.getSupportFragmentManager().getFragments().get(0);
        waitFor(() -> titles(fragment).size() == 2);
        // The default order is by title.
        assertEquals(Arrays.asList("Away games", "Tuesday practice"), titles(fragment));

        SearchContentLoader loader = (SearchContentLoader) fragment.mContentLoader;
        // -recent sorts newest first, so Tuesday practice, saved second, moves to the front.
        loader.setSortType("-recent", true);
        waitFor(() -> !loader.isLoading());
        assertEquals(Arrays.asList("Tuesday practice", "Away games"), titles(fragment));
    }

    @Test
    public void createNeedsANameAndNotesAreOptional() {
        MySeriesActivity activity = backend.start(MySeriesActivity.class);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.new_series));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(MySeriesCreateFragment.class.getName()) != null);
        View view = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(MySeriesCreateFragment.class.getName())).getView();
        // Saving with an empty name must set an error on the name field.
        view.findViewById(R.id.fragment_save_button_save).performClick();
        assertNotNull(((EditText) view.findViewById(R.id.fragment_create_series_edittext_name)).getError());

        ((EditText) view.findViewById(R.id.fragment_create_series_edittext_name)).setText("Power skating");
        view.findViewById(R.id.fragment_save_button_save).performClick();
        // The server thread adds the plan under the store's lock, so the test reads it under that lock too.
        waitFor(() -> {
            synchronized (backend.server.getStore()) {
                return backend.server.getStore().contents.values().stream()
                        .anyMatch(content -> "Power skating".equals(content.path("title").asText()));
            }
        });
    }

    @Test
    public void addingToAPlanKeepsItsEntries() throws Exception {
        ObjectNode plan = plan("Tuesday practice", 1001L);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class).putExtra("articleId", 1004L);
        ArticleActivity article = backend.start(ArticleActivity.class, intent);
        waitFor(() -> ((ViewGroup) article.findViewById(R.id.content_blocks)).getChildCount() > 0);
        ((ArticleFragment) article.getSupportFragmentManager().findFragmentById(R.id.article_fragment))
                .onOptionsItemSelected(new RoboMenuItem(R.id.add_to_my_series));
        waitFor(() -> article.getSupportFragmentManager().findFragmentByTag(MySeriesSelectionDialogFragment.class.getName()) != null);
        MySeriesSelectionDialogFragment dialog = (MySeriesSelectionDialogFragment) article.getSupportFragmentManager()
                .findFragmentByTag(MySeriesSelectionDialogFragment.class.getName());
        RecyclerView plans = dialog.getView().findViewById(R.id.fragment_myseriesselection_recyclerview);
        // Each attempt idles the main looper, then scans the rows; unbound positions give null and
        // are skipped, and the matching row is clicked inside the wait.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < plans.getAdapter().getItemCount(); i++) {
                RecyclerView.ViewHolder row = plans.findViewHolderForAdapterPosition(i);
                if (row != null && row.itemView instanceof TextView
                        && "Tuesday practice".contentEquals(((TextView) row.itemView).getText())) {
                    row.itemView.performClick();
                    return true;
                }
            }
            return false;
        });
        waitFor(() -> entries(plan).size() == 2);
        // 1004 is appended after the existing 1001, which stays.
        assertEquals(Arrays.asList(1001L, 1004L), entries(plan));
    }

    private SeriesActivity open(ObjectNode plan) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeriesActivity.class)
                .putExtra("seriesId", plan.get("id").asLong());
        SeriesActivity activity = backend.start(SeriesActivity.class, intent);
        // The plan's title appearing marks the screen as loaded.
        waitFor(() -> texts(activity).contains(plan.get("title").asText()));
        return activity;
    }

    @Test
    public void ownerEditsAndSavesAPlan() throws Exception {
        ObjectNode plan = plan("Tuesday practice", 1001L, 1002L, 1004L);
        SeriesActivity activity = open(plan);
        shadowOf(activity).clickMenuItem(R.id.edit);
        // Idling after choosing edit lets the editable title and notes fields appear.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.editable_title)).setText("Thursday practice");
        ((EditText) activity.findViewById(R.id.editable_notes)).setText("Bring pucks");
        RecyclerView entries = activity.findViewById(R.id.articles);
        // Removing the row at adapter position 1 drops 1001 from 1001, 1002 and 1004, as the
        // assert below shows.
        entries.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.remove_article).performClick();
        shadowOf(activity).clickMenuItem(R.id.save);
        waitFor(() -> "Thursday practice".equals(plan.path("title").asText()));
        assertEquals("Bring pucks", plan.path("notes").asText());
        assertEquals(Arrays.asList(1002L, 1004L), entries(plan));
    }

    @Test
    public void ownerDeletesAPlan() throws Exception {
        ObjectNode plan = plan("Tuesday practice", 1001L);
        SeriesActivity activity = open(plan);
        shadowOf(activity).clickMenuItem(R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        long id = plan.get("id").asLong();
        // A deleted plan disappears from the store's contents map, which is keyed by plan id.
        waitFor(() -> !backend.server.getStore().contents.containsKey(id));
    }
}
