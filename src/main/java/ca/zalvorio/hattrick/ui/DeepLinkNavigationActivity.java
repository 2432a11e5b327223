package ca.zalvorio.hattrick.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.api.SendPushReadCall;
import ca.zalvorio.hattrick.data.abstracts.ContentAbstract;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.ui.account.AccountActivity;
import ca.zalvorio.hattrick.ui.share.SharedByMeActivity;
import ca.zalvorio.hattrick.ui.share.SharedWithMeActivity;
import ca.zalvorio.hattrick.ui.team.TeamActivity;
import ca.zalvorio.hattrick.util.Analytics;

/**
 * A Launcher class for deep linking to anywhere within the app.
 *
 * The target is read from the query parameters of the URI: either a piece of content
 * ("content_type" and "content_id"), or a "section", optionally with a "category_id".
 *
 * The field "section" can contain a subset of what the possible values are, as defined
 * by this launcher class.
 */
public class DeepLinkNavigationActivity extends Activity {

    // Query Parameters of the URI
    private static final String KEY_SECTION = "section";
    private static final String KEY_CONTENT_ID = "content_id";
    private static final String KEY_CONTENT_TYPE = "content_type";
    private static final String KEY_CATEGORY_ID = "category_id";
    private static final String KEY_GROUP_SHARE_ID = "group_share_id";


    // Valid Section URL Parameters. Use these to indicate target navigation location
    private static final String KEY_FEATURED_SECTION = "featured";
    private static final String KEY_COACHING_SECTION = "coach_development";
    private static final String KEY_PLAYER_DEVELOPMENT_SECTION = "player_development";
    private static final String KEY_LEARNING_SECTION = "learning_resources";
    private static final String KEY_FAVOURITES_SECTION = "favorites";
    private static final String KEY_DOWNLOADS_SECTION = "downloads";
    private static final String KEY_SHAREDWITHME_SECTION = "shared_with_me";
    private static final String KEY_SHAREDBYME_SECTION = "shared_by_me";
    private static final String KEY_TEAMS_SECTION = "teams";
    private static final String KEY_SETTINGS_SECTION = "settings";
    private static final String KEY_ACCOUNT_INFORMATION_SECTION = "account_information";

    // Valid Content Type Parameters. Use these to indicate a piece of content is being opened
    private static final String KEY_CONTENT_TYPE_ARTICLE = "article";
    private static final String KEY_CONTENT_TYPE_SERIES = "series";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // Only handle the URI if there is one and a user is signed in
        if (intent == null ||
                intent.getData() == null ||
                User.getSignedInUser() == null) {
            finish();
            return;
        }

        try {
            processURI(intent.getData());
        } catch (NumberFormatException e) {
            // A link whose content, category or group share id is not a number is ignored.
        }
        // Called on every path, so this activity only dispatches and is never left on the back
        // stack.
        finish();
    }

    /**
     * Process a URI that was being used to launch the activity.
     */
    private void processURI(Uri uri) {
        String section = uri.getQueryParameter(KEY_SECTION); // holds the section name
        String contentID = uri.getQueryParameter(KEY_CONTENT_ID); // Holds an ID for a given piece of content. Use in analytics and also to navigate to content
        String contentType = uri.getQueryParameter(KEY_CONTENT_TYPE); // Holds a string that describes the type of content the contentID refers to.
        String categoryId = uri.getQueryParameter(KEY_CATEGORY_ID); // Holds an ID for a category, use in conjunction with section.
        String shareGroupId = uri.getQueryParameter(KEY_GROUP_SHARE_ID); // Holds an ID for a group share

        // set with the appropriate data to navigate to
        Intent launchIntent = null;

        // A content link wins: when content_type and content_id are both present, section and
        // category_id are ignored. An unrecognised content type opens nothing, but it is still
        // logged and the share read report is still sent.
        if (contentType != null && contentID != null) {
            if (KEY_CONTENT_TYPE_ARTICLE.equals(contentType)) {
                launchIntent = new Intent(this, ArticleActivity.class);
                // Long.decode accepts decimal, 0x or # hex, and leading-zero octal. A non-numeric
                // id throws NumberFormatException, and onCreate then ignores the link.
                launchIntent.putExtra(ArticleActivity.ARG_ARTICLE_ID, Long.decode(contentID));
                launchIntent.putExtra(ArticleActivity.ARG_DOWNLOADED, false);
            } else if (KEY_CONTENT_TYPE_SERIES.equals(contentType)) {
                launchIntent = new Intent(this, SeriesActivity.class);
                launchIntent.putExtra(SeriesActivity.ARG_SERIES_ID, Long.decode(contentID));
                launchIntent.putExtra(SeriesActivity.ARG_DOWNLOADED, false);
            }

            // Sending Analytics Information
            Bundle params = new Bundle();
            params.putLong(Analytics.Param.ID, Long.decode(contentID));
            ContentAbstract.Type type = ContentAbstract.Type.getType(contentType);
            // "type" is added only when getType recognises the string.
            if (type != null) {
                params.putString(Analytics.Param.TYPE, type.typeString);
            }
            Analytics.logEvent(Analytics.Event.CONTENT_VIEW, params);

            // A group share is reported as read only for content links, never for section links.
            if (shareGroupId != null) {
                // Reports the group share as read.
                new SendPushReadCall().execute(Long.decode(shareGroupId));
            }
        } else if (KEY_FAVOURITES_SECTION.equals(section)) {
            launchIntent = new Intent(this, FavouritesActivity.class);
        } else if (KEY_DOWNLOADS_SECTION.equals(section)) {
            launchIntent = new Intent(this, DownloadsActivity.class);
        } else if (KEY_SHAREDWITHME_SECTION.equals(section)) {
            launchIntent = new Intent(this, SharedWithMeActivity.class);
        } else if (KEY_SHAREDBYME_SECTION.equals(section)) {
            launchIntent = new Intent(this, SharedByMeActivity.class);
        } else if (KEY_TEAMS_SECTION.equals(section)) {
            launchIntent = new Intent(this, TeamActivity.class);
        } else if (KEY_ACCOUNT_INFORMATION_SECTION.equals(section)) {
            launchIntent = new Intent(this, AccountActivity.class);
        } else if (KEY_SETTINGS_SECTION.equals(section)) {
            launchIntent = new Intent(this, SettingsActivity.class);
        } else if (KEY_FEATURED_SECTION.equals(section)) {
            // category_id is used only for these four main sections, each passing a fixed section
            // id.
            launchIntent = createIntentForMainSection(this, App.SECTION_FEATURED_ID, categoryId);
        } else if (KEY_COACHING_SECTION.equals(section)) {
            launchIntent = createIntentForMainSection(this, App.SECTION_COACH_ID, categoryId);
        } else if (KEY_PLAYER_DEVELOPMENT_SECTION.equals(section)) {
            launchIntent = createIntentForMainSection(this, App.SECTION_PLAYER_ID, categoryId);
        } else if (KEY_LEARNING_SECTION.equals(section)) {
            launchIntent = createIntentForMainSection(this, App.SECTION_LEARNING_ID, categoryId);
        }

        // A missing or unrecognised section leaves launchIntent null, and nothing is opened.
        if (launchIntent != null){
            startActivity(launchIntent);
        }
    }


    /**
     * Create an Intent for a given section
     */
    private Intent createIntentForMainSection(Context context, int sectionID, String categoryID) {
        Intent result = new Intent(context, SectionActivity.class);
        result.putExtra(SectionActivity.SECTION_ID_KEY, sectionID);
        // If a SectionActivity is already in the task, the activities above it are closed instead
        // of a second copy being stacked on top.
        result.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // With no category_id, no category extra is added and only the section opens.
        if (categoryID != null && Long.decode(categoryID) != null){
            result.putExtra(SectionActivity.CATEGORY_ID_KEY, Long.decode(categoryID).longValue());
        }

        return result;
    }
}
