/*
 * Maps a shared-item record from JSON, linking a content item, a team membership and the share it
 * came from, and parses its expiry as an ISO 8601 date. getSharedByUserName walks back from this
 * item through its share to the sending user to name who shared it.
 */
package ca.zalvorio.hattrick.data.abstracts;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.data.gen.Content;
import ca.zalvorio.hattrick.data.gen.Share;
import ca.zalvorio.hattrick.data.gen.ShareDao;
import ca.zalvorio.hattrick.data.gen.SharedItem;
import ca.zalvorio.hattrick.data.gen.SharedItemDao;
import ca.zalvorio.hattrick.data.gen.TeamMembership;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.util.JacksonHelper;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.greenrobot.dao.query.Join;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class SharedItemAbstract {
    @JsonProperty("id")
    public abstract void setId(Long id);
    public abstract Long getId();

    @JsonProperty("shareable_type")
    public abstract void setType(String type);

    @JsonProperty("shareable_id")
    public abstract void setContentId(long id);

    @JsonIgnore
    public abstract Content getContent();

    @JsonProperty("team_membership_id")
    public abstract void setTeamMembershipId(long id);

    @JsonIgnore
    public abstract TeamMembership getTeamMembership();


    @JsonProperty("share_id")
    public abstract void setShareId(Long id);

    @JsonProperty("expires_at")
    @JsonDeserialize(using = JacksonHelper.ISO8601JsonDateDeserializer.class)
    public abstract void setExpiresAt(Date expiresAt);

    public String getSharedByUserName() {
        QueryBuilder<User> qb = App.mDaoSession.getUserDao().queryBuilder();
        // Joins User to Share on the share's sender id, then Share to SharedItem on the share id,
        // and keeps only the rows for this item. A name is found only if both the share and its
        // sender are stored locally.
        qb.join((Join) qb.join(Share.class, ShareDao.Properties.SenderId), ShareDao.Properties.Id, SharedItem.class, SharedItemDao.Properties.ShareId).where(SharedItemDao.Properties.Id.eq(getId()));
        List<User> sharers = qb.list();
        // An item with no stored share or sender yields an empty string, not null.
        if (sharers == null || sharers.isEmpty()) {
            return "";
        }

        // Only the first match is used, formatted through getFullName.
        return sharers.get(0).getFullName();
    }
}
