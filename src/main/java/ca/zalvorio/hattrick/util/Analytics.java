/*
 * Sends named analytics events, optionally with a key/value Bundle, through the analytics object
 * held by the app-wide context. It also holds the string constants used as event names, parameter
 * keys, user and team property names and source values. createContentBundle builds the parameter
 * bundle for a content item, and logEvent forwards any bundle unchanged.
 */
package ca.zalvorio.hattrick.util;

import android.os.Bundle;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.data.abstracts.ContentAbstract;

public final class Analytics {

    private Analytics() {
    }

    /**
     * The bundle always gets id and name. type is added only when getType is non-null and
     * Type.getType maps it to a constant, so an unknown type code leaves just the two keys.
     */
    public static Bundle createContentBundle(ContentAbstract content) {
        Bundle bundle = new Bundle();
        bundle.putLong(Param.ID, content.getId());
        bundle.putString(Param.NAME, content.getTitle());
        Integer typeProp = content.getType();
        if (typeProp != null) {
            ContentAbstract.Type type = ContentAbstract.Type.getType(typeProp);
            if (type != null) {
                bundle.putString(Param.TYPE, type.typeString);
            }
        }
        return bundle;
    }

    public static void logEvent(String event) {
        // Passes a null bundle, so the event carries no parameters.
        logEvent(event, null);
    }

    public static void logEvent(String event, Bundle params) {
        // Reads the static App.sAppContext on every call, so it must be set before the first event
        // is logged.
        App.sAppContext.getAnalytics().logEvent(event, params);
    }

    /**
     * Bundle keys; createContentBundle itself fills ID, NAME and TYPE, and the rest are for
     * callers.
     */
    public static class Param {
        protected Param() {
        }

        public static final String ID = "id";
        public static final String IDS = "ids";
        public static final String NAME = "name";
        public static final String SOURCE = "source";
        public static final String TYPE = "type";
    }

    public static class TeamProps {
        protected TeamProps() {
        }

        public static final String STATE = "state";
        public static final String AGE_GROUP = "age_group";
    }

    public static class UserProps {
        protected UserProps() {
        }

        public static final String ROLE = "role";
        public static final String STATE = "state";
        public static final String POSITION = "position";
        public static final String AGE_GROUPS = "age_groups";
        public static final String SUBSCRIPTION_ACTIVE = "subscription_active";
    }

    public static class SourceValues {
        protected SourceValues() {
        }

        public static final String LIST = "list";
        public static final String CARD = "card";
        public static final String BANNER = "banner";
    }

    /**
     * The string values, not the field names, are what get logged, so CREATE_TRAINING_PLAN is
     * recorded as create_plan and UPDATE_TRAINING_PLAN as update_plan.
     */
    public static class Event {
        protected Event() {
        }

        public static final String CATEGORY_VIEW = "category_view";
        public static final String CONTENT_VIEW = "content_view";
        public static final String VIDEO_VIEW = "video_view";
        public static final String CONTENT_DOWNLOAD = "content_download";
        public static final String CONTENT_FAVORITE = "content_favorite";
        public static final String CONTENT_SHARE = "content_share";
        public static final String CREATE_TEAM = "create_team";
        public static final String CREATE_TRAINING_PLAN = "create_plan";
        public static final String UPDATE_TRAINING_PLAN = "update_plan";
        public static final String CREATE_ACCOUNT = "create_account";
    }
}
