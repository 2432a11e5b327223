/*
 * Each link is resolved through the package manager as the system would resolve it, then started
 * in DeepLinkNavigationActivity. That activity must finish at once, and the test reads the single
 * activity it started next. The tests check the target screen and its extras, that a group share
 * id reaches the server as a push read, and that the section screen opens a category once. Links
 * with ids that are not numbers, or links followed while signed out, must start nothing.
 */
package ca.zalvorio.hattrick.ui;

import static ca.zalvorio.hattrick.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import ca.zalvorio.hattrick.Backend;
import ca.zalvorio.hattrick.HostTestRunner;
import ca.zalvorio.hattrick.ui.account.AccountActivity;
import ca.zalvorio.hattrick.ui.share.SharedWithMeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Links into the app.
 */
@RunWith(HostTestRunner.class)
public class DeepLinkTest {

    @Rule
    public Backend backend = new Backend();

    /** Opens a link as the system would: to the activity that the manifest names for it. */
    private Intent follow(String link) {
        // The BROWSABLE category makes the link match the way browsers send it, and the assertion
        // below fails if the manifest routes it to any other activity.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(DeepLinkNavigationActivity.class.getName(), target.activityInfo.name);
        DeepLinkNavigationActivity activity = backend.start(DeepLinkNavigationActivity.class,
                view.setClassName(target.activityInfo.packageName, target.activityInfo.name));
        // The activity only dispatches, so it finishes whether or not it started anything.
        assertTrue(activity.isFinishing());
        // Null means the link started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void signIn() {
        backend.signedIn("jane@example.com");
    }

    @Test
    public void contentLinksOpenTheContentAndReportThePushRead() {
        signIn();
        // The group_share_id makes the app report the push as read, and the store records it as
        // userId:81. waitFor is needed because the report is sent in the background.
        Intent article = follow("hattrick://open?content_type=article&content_id=1001&group_share_id=81");
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(1001L, article.getLongExtra("articleId", 0));
        long jane = backend.server.getStore().userByEmail("jane@example.com").id;
        waitFor(() -> backend.server.getStore().pushReads.contains(jane + ":81"));

        // A link with no group share id still opens its content.
        Intent series = follow("hattrick://open?content_type=series&content_id=2002");
        assertEquals(SeriesActivity.class.getName(), series.getComponent().getClassName());
        assertEquals(2002L, series.getLongExtra("seriesId", 0));
    }

    @Test
    public void sectionLinksOpenTheirScreens() {
        signIn();
        assertEquals(FavouritesActivity.class.getName(), follow("hattrick://open?section=favorites").getComponent().getClassName());
        assertEquals(SharedWithMeActivity.class.getName(), follow("hattrick://open?section=shared_with_me").getComponent().getClassName());
        assertEquals(AccountActivity.class.getName(), follow("hattrick://open?section=account_information").getComponent().getClassName());
        Intent category = follow("hattrick://open?section=coach_development&category_id=302");
        assertEquals(SectionActivity.class.getName(), category.getComponent().getClassName());
        // coach_development arrives at SectionActivity as section id 1, with the category id
        // carried along as a long.
        assertEquals(1, category.getIntExtra("sectionIdKey", 0));
        assertEquals(302L, category.getLongExtra("categoryIdKey", 0));

        // The section opens the category once, not again when it comes back with its process.
        SectionActivity section = backend.start(SectionActivity.class, category);
        Backend.waitForStarted(section, CategoryActivity.class);
        SectionActivity restored = backend.restore(section);
        Backend.texts(restored);
        Intent next;
        // Drains every intent the restored screen started; none may reopen the category.
        while ((next = shadowOf(restored).getNextStartedActivity()) != null) {
            assertNotEquals(CategoryActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void linksWithIdsThatAreNotNumbersAreIgnored() {
        signIn();
        // Each non-numeric id makes the link start nothing. The third shows that a valid content
        // id is dropped too when its group share id is not a number.
        assertNull(follow("hattrick://open?content_type=article&content_id=first"));
        assertNull(follow("hattrick://open?section=coach_development&category_id=edges"));
        assertNull(follow("hattrick://open?content_type=article&content_id=1001&group_share_id=latest"));
    }

    @Test
    public void linksDoNothingWhenSignedOut() {
        // No one signs in here, so nothing starts and no push read reaches the store.
        assertNull(follow("hattrick://open?content_type=article&content_id=1001&group_share_id=81"));
        assertTrue(backend.server.getStore().pushReads.isEmpty());
    }
}
