/*
 * Base for role records read from JSON (id, name and a position flag), with equality decided by id
 * alone; three fixed role ids are kept as constants.
 */
package ca.zalvorio.hattrick.data.abstracts;

import com.fasterxml.jackson.annotation.JsonProperty;

public abstract class RoleAbstract {

    public static final int COACH_ID = 1;
    public static final int PLAYER_ID = 2;
    public static final int PARENT_ID = 3;

    @Override
    public boolean equals(Object o) {
        if (! (o instanceof RoleAbstract)) {
            return false;
        }
        RoleAbstract oRole = (RoleAbstract)o;
        // The id must be non-null, and two roles with equal ids are equal whatever their names.
        return this.getId().equals(oRole.getId());
    }

    @JsonProperty("id")
    public abstract void setId(Long id);
    public abstract Long getId();

    @JsonProperty("name")
    public abstract void setName(String name);

    @JsonProperty("has_position")
    public abstract void setHasPosition(boolean b);
}
