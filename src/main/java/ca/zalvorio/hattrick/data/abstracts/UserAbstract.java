/*
 * Maps a user between JSON and the local database: names, email, state, uuid, creation time, and
 * role and position ids. It also holds the api key, password fields and age group ids as plain
 * public fields. The signed-in user is the one stored row flagged as current user, found through
 * the static lookup. Helper methods build a display name, check for an active subscription, and
 * send the id, subscription state, position, role, age groups and state to Firebase Analytics as
 * user properties. copy builds a new User from the same column values.
 */
package ca.zalvorio.hattrick.data.abstracts;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.data.gen.DaoSession;
import ca.zalvorio.hattrick.data.gen.Position;
import ca.zalvorio.hattrick.data.gen.Role;
import ca.zalvorio.hattrick.data.gen.Subscription;
import ca.zalvorio.hattrick.data.gen.TeamMembership;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.data.gen.UserDao;
import ca.zalvorio.hattrick.data.gen.UserToAgeGroup;
import ca.zalvorio.hattrick.util.Analytics;
import ca.zalvorio.hattrick.util.JacksonHelper;
import ca.zalvorio.hattrick.util.Util;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class UserAbstract {

    @JsonIgnore
    public abstract List<TeamMembership> getTeamMembershipList(); //for SQLite only

    @JsonIgnore
    public abstract List<UserToAgeGroup> getAgeGroups(); //for SQLite only

    /**
     * Kept only on this object; copy does not carry apiKey, password, currentPassword or
     * ageGroupIds over.
     */
    @JsonProperty("api_key")
    public String apiKey;

    @JsonProperty("first_name")
    public abstract void setFirstName(String name);
    public abstract String getFirstName();

    @JsonProperty("last_name")
    public abstract void setLastName(String name);
    public abstract String getLastName();

    @JsonProperty("uuid")
    public abstract void setUuid(String uuid);

    @JsonProperty("id")
    public abstract void setId(Long id);
    public abstract Long getId();

    public static User getSignedInUser() {
        DaoSession daoSession = App.mDaoSession;
        // Returns null rather than failing when the DAO session or the user DAO is not set up yet.
        if (daoSession == null) {
            return null;
        }

        UserDao userDao = daoSession.getUserDao();
        if (userDao == null) {
            return null;
        }

        // unique() returns null when no row is flagged as current and throws when more than one
        // is, so at most one user may carry the flag.
        return userDao.queryBuilder().where(UserDao.Properties.CurrentUser.eq(true)).unique();
    }

    @JsonProperty("email")
    public abstract void setEmail(String email);

    @JsonProperty("state")
    public abstract void setState(String s);
    public abstract String getState();

    @JsonProperty("password")
    public String password;

    @JsonProperty("current_password")
    public String currentPassword;

    @JsonProperty("age_group_ids")
    public Long[] ageGroupIds;

    @JsonProperty("role_id")
    public abstract Long getRoleId();

    /**
     * ALWAYS overrides the class-level NON_NULL, so a missing position is sent as an explicit null
     * position_id, while a null role_id is left out.
     */
    @JsonProperty("position_id")
    @JsonInclude(JsonInclude.Include.ALWAYS)
    public abstract Long getPositionId();

    @JsonIgnore
    public abstract Subscription getSubscription();

    /**
     * created_at is read as epoch time, unlike the ISO 8601 dates used for subscriptions and
     * shared items.
     */
    @JsonProperty("created_at")
    @JsonDeserialize(using = JacksonHelper.EpochJsonDateDeserializer.class)
    public abstract void setCreatedAt(Date createdAt);

    @JsonIgnore
    public abstract Role getRole();

    @JsonIgnore
    public abstract Position getPosition();

    public boolean hasValidSubscription() {
        Subscription s = getSubscription();
        // A subscription row whose active flag is false counts as invalid, and no dates are
        // checked.
        return s != null && s.getActive();
    }

    public String getFullName() {
        // The order of the names and the separator come from the user_full_name string resource,
        // which Android can vary by locale.
        return App.sAppContext.getString(R.string.user_full_name, getFirstName(), getLastName());
    }

    public void sendParamsToAnalytics() {
        FirebaseAnalytics analytics = App.sAppContext.getAnalytics();

        // getId must be non-null here, because it is unboxed into Long.toString(long).
        analytics.setUserId(Long.toString(getId()));
        Subscription s = getSubscription();
        if (s != null) {
            analytics.setUserProperty(Analytics.UserProps.SUBSCRIPTION_ACTIVE, Boolean.toString(s.getActive()));
        }
        Position p = getPosition();
        if (p != null) {
            analytics.setUserProperty(Analytics.UserProps.POSITION, p.getName());
        }

        Role r = getRole();
        if (r != null) {
            analytics.setUserProperty(Analytics.UserProps.ROLE, r.getName());
        }

        List<String> ageGroups = new ArrayList<String>();
        // Each UserToAgeGroup must resolve to its AgeGroup, and the names are joined with
        // Util.commaSeparatedString.
        for (UserToAgeGroup utag : getAgeGroups()) {
            ageGroups.add(utag.getAgeGroup().getName());
        }
        // With no age groups the program_default string is sent instead, so this property is
        // always set.
        if (ageGroups.size() > 0) {
            analytics.setUserProperty(Analytics.UserProps.AGE_GROUPS, Util.commaSeparatedString(ageGroups));
        } else {
            analytics.setUserProperty(Analytics.UserProps.AGE_GROUPS, App.sAppContext.getString(R.string.program_default));
        }

        // State is sent without a check, unlike subscription, position and role, which are skipped
        // when absent.
        analytics.setUserProperty(Analytics.UserProps.STATE, this.getState());
    }


    public static User copy(User u) {
        // Each column value is passed in the User constructor's parameter order, so two arguments
        // of the same type placed in the wrong slots would swap those fields without any error.
        return new User(u.getId(),
                u.getFirstName(),
                u.getLastName(),
                u.getEmail(),
                u.getState(),
                u.getUuid(),
                u.getCurrentUser(),
                u.getCreatedAt(),
                u.getRoleId(),
                u.getPositionId(),
                u.getSubscriptionId());
    }
}
