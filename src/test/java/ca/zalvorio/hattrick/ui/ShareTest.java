/*
 * Exercises sharing: choosing team members on the share screen, the summary it shows, unsharing,
 * retrying failed loads, and the shared-by-me and shared-with-me lists. State is set directly on
 * the test server's Store, which tests also read back to see what the app sent, while local copies
 * are counted through greenDAO. The share helper puts the content into the local database by
 * opening its own screen first, then opens ShareActivity and waits for the member list; toggle
 * then presses each named member's share button. Restores check that the screen and its dialogs
 * survive recreation.
 */
package ca.zalvorio.hattrick.ui;

import static ca.zalvorio.hattrick.Backend.texts;
import static ca.zalvorio.hattrick.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.Backend;
import ca.zalvorio.hattrick.HostTestRunner;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.data.gen.SharedItemDao;
import ca.zalvorio.hattrick.ui.share.ShareActivity;
import ca.zalvorio.hattrick.ui.share.ShareSummaryDialogFragment;
import ca.zalvorio.hattrick.ui.share.SharedByMeActivity;
import ca.zalvorio.hattrick.ui.share.SharedWithMeActivity;
import ca.zalvorio.hattrick.ui.team.TeamPickerFragment;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import backend.Store;

/**
 * Sharing content with team members, and the lists of what was shared.
 */
@RunWith(HostTestRunner.class)
public class ShareTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * The Store behind the test server; reads and writes here go straight to server state, not
     * through the app.
     */
    private Store store() {
        return backend.server.getStore();
    }

    /**
     * Sam's membership in whichever team the store's teams map yields first; tests use its teamId
     * as the team to grow and its id as a share recipient.
     */
    private Store.Membership sams() {
        Store.User sam = store().userByEmail("sam@example.com");
        return store().membershipOf(sam, store().teams.keySet().iterator().next());
    }

    private void signIn(String email) {
        backend.signedIn(email);
    }

    /**
     * Ids from 2000 up are opened as series and the rest as articles; the wait on the local
     * Content row ensures ShareActivity finds the content, and the final wait for Sam Player means
     * the member list has loaded.
     */
    private ShareActivity share(long contentId) {
        // Shared from the content's own screen, which has it on the device.
        if (contentId >= 2000) {
            backend.start(SeriesActivity.class, new Intent(RuntimeEnvironment.getApplication(), SeriesActivity.class)
                    .putExtra("seriesId", contentId));
        } else {
            backend.start(ArticleActivity.class, new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)
                    .putExtra("articleId", contentId));
        }
        waitFor(() -> App.mDaoSession.getContentDao().load(contentId) != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class).putExtra("EXTRA_CONTENT_ID", contentId);
        ShareActivity activity = backend.start(ShareActivity.class, intent);
        waitFor(() -> texts(activity).contains("Sam Player"));
        return activity;
    }

    /** Toggles the named members in the share list. */
    private static void toggle(ShareActivity activity, String... names) {
        // Each position is scrolled to and the looper idled so its row is bound; rows still
        // unbound give a null holder and are skipped. A press flips a member's state, so naming a
        // member who is already chosen removes them.
        RecyclerView members = activity.findViewById(R.id.fragment_share_recyclerview);
        for (int i = 0; i < members.getAdapter().getItemCount(); i++) {
            members.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder row = members.findViewHolderForAdapterPosition(i);
            TextView text = row == null ? null : row.itemView.findViewById(R.id.share_team_member_row_textview_name);
            if (text != null && Arrays.asList(names).contains(text.getText().toString())) {
                row.itemView.findViewById(R.id.share_team_member_row_button_share).performClick();
            }
        }
    }

    @Test
    public void shareWithMembersIsRecordedAndSummarised() {
        // Two more players join Sam on Jane's team.
        for (String name : new String[] {"Alex", "Robin"}) {
            // Each new user gets role 2 and position 1 and joins the team of Sam's membership,
            // giving three members to pick.
            ObjectNode fields = new ObjectMapper().createObjectNode().put("email", name + "@example.com")
                    .put("password", "hunter22").put("first_name", name).put("last_name", "Skater")
                    .put("state", "ON").put("role_id", 2).put("position_id", 1);
            store().addMembership(store().teams.get(sams().teamId), store().createUser(fields), false);
        }
        signIn("jane@example.com");
        ShareActivity activity = share(1001);
        toggle(activity, "Sam Player", "Alex Skater", "Robin Skater");
        // Sharing with all three must store one share for Jane on article 1001 holding three
        // items.
        activity.findViewById(R.id.fragment_share_button_share).performClick();
        waitFor(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ShareSummaryDialogFragment));

        Store.Share share = store().shareOf(store().userByEmail("jane@example.com"), 1001);
        assertEquals(3, store().itemsOf(share).size());
        ShareSummaryDialogFragment summary = (ShareSummaryDialogFragment) activity.getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof ShareSummaryDialogFragment).findFirst().get();
        View view = summary.getDialog().findViewById(R.id.fragment_share_summary_textview_share_details);
        // With three recipients the summary names the first two and counts the third as 1 other;
        // the expiry line is the app's string formatted with 29.
        assertEquals("Shared with Sam Player, Alex Skater and 1 other.", ((TextView) view).getText().toString());
        assertEquals(activity.getString(R.string.share_article_summary_expires, 29),
                ((TextView) summary.getDialog().findViewById(R.id.fragment_share_summary_textview_share_expires)).getText().toString());
    }

    @Test
    public void shareGoesOnAfterTheProcessIsRestored() {
        signIn("jane@example.com");
        // The screen is restored right after its member list loads, then the test waits for the
        // list again, since the recreated screen must show it anew.
        ShareActivity activity = backend.restore(share(1001));
        waitFor(() -> texts(activity).contains("Sam Player"));
        // The switch-team menu must open the team picker, found by its class-name tag.
        shadowOf(activity).clickMenuItem(R.id.menu_share_switch_team);
        texts(activity);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(TeamPickerFragment.class.getName()));
        toggle(activity, "Sam Player");
        activity.findViewById(R.id.fragment_share_button_share).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(ShareSummaryDialogFragment.class.getName()) != null);

        // Recreated again while the summary dialog is up: the dialog fragment must come back under
        // the same tag, and its OK button must finish the screen.
        ShareActivity again = backend.restore(activity);
        ShareSummaryDialogFragment summary = (ShareSummaryDialogFragment) again.getSupportFragmentManager()
                .findFragmentByTag(ShareSummaryDialogFragment.class.getName());
        texts(again);
        summary.getDialog().findViewById(R.id.fragment_share_summary_button_ok).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void failedLoadsAreRetried() throws InterruptedException {
        signIn("jane@example.com");
        backend.start(ArticleActivity.class, new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)
                .putExtra("articleId", 1001L));
        waitFor(() -> App.mDaoSession.getContentDao().load(1001L) != null);
        // Pointing the app at port 9 on the local host makes the share screen's loads fail so that
        // the retry action appears; the real endpoint is put back before retry is pressed.
        Backend.setEndpoint("http://127.0.0.1:9");
        ShareActivity activity = backend.start(ShareActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class).putExtra("EXTRA_CONTENT_ID", 1001L));
        waitFor(() -> retry(activity) != null);

        Backend.setEndpoint(backend.server.getBaseUrl());
        retry(activity).performClick();
        // The replies are read on their own threads while the screen is busy, and reach it after.
        Thread.sleep(1000);
        // The share button is expected to become enabled once the retried loads succeed.
        waitFor(() -> activity.findViewById(R.id.fragment_share_button_share).isEnabled());
    }

    /**
     * Returns the snackbar action only when it reads the retry string, and null otherwise, so a
     * wait on it keeps polling past any other snackbar.
     */
    private static TextView retry(ShareActivity activity) {
        TextView action = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        return action != null && activity.getString(R.string.retry).contentEquals(action.getText()) ? action : null;
    }

    @Test
    public void choosingNobodyUnshares() {
        // Sam already has series 2002 shared with him, so toggling him deselects him, and sharing
        // with nobody must remove Jane's share on the server.
        store().saveShare(store().userByEmail("jane@example.com"), null, 2002, Collections.singletonList(sams().id));
        signIn("jane@example.com");
        ShareActivity activity = share(2002);
        toggle(activity, "Sam Player");
        activity.findViewById(R.id.fragment_share_button_share).performClick();
        waitFor(() -> store().shareOf(store().userByEmail("jane@example.com"), 2002) == null);
    }

    @Test
    public void sharedByMeListsMySharesWithTheirExpiry() {
        store().saveShare(store().userByEmail("jane@example.com"), null, 1004, Collections.singletonList(sams().id));
        signIn("jane@example.com");
        SharedByMeActivity activity = backend.start(SharedByMeActivity.class);
        waitFor(() -> texts(activity).contains("Wrist shot"));
        // The expiry text for a share saved moments ago may read 29 or 30, and either passes.
        assertTrue(texts(activity).stream().anyMatch(text -> text.contains("29") || text.contains("30")));
        // Listing also stores one SharedItem row for the content locally.
        assertEquals(1, itemsFor(1004));

        // Unshared from elsewhere: the next list drops the stored items as well.
        store().saveShare(store().userByEmail("jane@example.com"), null, 1004, Collections.emptyList());
        // A new list screen fetches again, and the stale local row must be deleted, not just left
        // off the screen.
        backend.start(SharedByMeActivity.class);
        waitFor(() -> itemsFor(1004) == 0);
    }

    /**
     * Counts local SharedItem rows for one content id with a greenDAO query, independent of what
     * any screen shows.
     */
    private static long itemsFor(long contentId) {
        return App.mDaoSession.getSharedItemDao().queryBuilder()
                .where(SharedItemDao.Properties.ContentId.eq(contentId)).count();
    }

    @Test
    public void sharedWithMeNamesTheSenderAndOpensPremiumContent() {
        // Jane shares premium article 1003 with Sam before Sam signs in, so his list must show the
        // title and Jane's name as the sender.
        store().saveShare(store().userByEmail("jane@example.com"), null, 1003, Collections.singletonList(sams().id));
        signIn("sam@example.com");
        SharedWithMeActivity list = backend.start(SharedWithMeActivity.class);
        waitFor(() -> texts(list).contains("Tape-to-tape passing"));
        List<String> texts = texts(list);
        assertTrue(texts.contains("Jane Coach"));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class).putExtra("articleId", 1003L);
        ArticleActivity article = backend.start(ArticleActivity.class, intent);
        waitFor(() -> ((ViewGroup) article.findViewById(R.id.content_blocks)).getChildCount() > 0);
        // Opening the shared article as Sam must show its blocks with no subscribe view in their
        // place.
        assertNull(article.findViewById(R.id.subscribe));
    }
}
