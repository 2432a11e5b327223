/*
 * Ties a fixed set of greenDAO DAO classes to one SQLite schema version and gives three ways to
 * use them: static methods that create or drop every table, SQLiteOpenHelper subclasses that call
 * those methods when Android opens the database, and an instance that registers each DAO class and
 * hands out sessions. A typical path is to let a helper open the database, build a DaoMaster on
 * it, then call newSession. The create, drop and register lists name the same DAO classes, so a
 * table added to the schema needs a line in all three.
 */
package ca.zalvorio.hattrick.data.gen;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 11): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper and AbstractDaoMaster; when it is higher than the version stored
     * in an existing database file, Android calls onUpgrade, for example onUpgrade(db, 10, 11) for
     * a file created at version 10.
     */
    public static final int SCHEMA_VERSION = 11;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // Each DAO issues its own CREATE TABLE; ifNotExists is passed through unchanged, so with
        // true a table that already exists is left as it is.
        AgeGroupDao.createTable(db, ifNotExists);
        PlayerDevelopmentDao.createTable(db, ifNotExists);
        MetaTagDao.createTable(db, ifNotExists);
        TagDao.createTable(db, ifNotExists);
        ContentDao.createTable(db, ifNotExists);
        MetaTagToContentDao.createTable(db, ifNotExists);
        TagToContentDao.createTable(db, ifNotExists);
        PlayerDevelopmentToContentDao.createTable(db, ifNotExists);
        AgeGroupToContentDao.createTable(db, ifNotExists);
        CategoryDao.createTable(db, ifNotExists);
        TagToCategoryDao.createTable(db, ifNotExists);
        PlayerDevelopmentToCategoryDao.createTable(db, ifNotExists);
        AgeGroupToCategoryDao.createTable(db, ifNotExists);
        ContentListDao.createTable(db, ifNotExists);
        ContentToContentListDao.createTable(db, ifNotExists);
        SectionDao.createTable(db, ifNotExists);
        ContentListToSectionDao.createTable(db, ifNotExists);
        BannerContentToSectionDao.createTable(db, ifNotExists);
        ContentBlockDao.createTable(db, ifNotExists);
        SeriesToContentDao.createTable(db, ifNotExists);
        UserDao.createTable(db, ifNotExists);
        UserToAgeGroupDao.createTable(db, ifNotExists);
        RoleDao.createTable(db, ifNotExists);
        PositionDao.createTable(db, ifNotExists);
        SearchDao.createTable(db, ifNotExists);
        SearchToContentDao.createTable(db, ifNotExists);
        SubscriptionDao.createTable(db, ifNotExists);
        TeamDao.createTable(db, ifNotExists);
        TeamMembershipDao.createTable(db, ifNotExists);
        SharedItemDao.createTable(db, ifNotExists);
        ShareDao.createTable(db, ifNotExists);
        GroupShareDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        // Runs through the same DAOs in the same order as createAllTables; with ifExists true a
        // table that is missing does not stop the rest from being dropped.
        AgeGroupDao.dropTable(db, ifExists);
        PlayerDevelopmentDao.dropTable(db, ifExists);
        MetaTagDao.dropTable(db, ifExists);
        TagDao.dropTable(db, ifExists);
        ContentDao.dropTable(db, ifExists);
        MetaTagToContentDao.dropTable(db, ifExists);
        TagToContentDao.dropTable(db, ifExists);
        PlayerDevelopmentToContentDao.dropTable(db, ifExists);
        AgeGroupToContentDao.dropTable(db, ifExists);
        CategoryDao.dropTable(db, ifExists);
        TagToCategoryDao.dropTable(db, ifExists);
        PlayerDevelopmentToCategoryDao.dropTable(db, ifExists);
        AgeGroupToCategoryDao.dropTable(db, ifExists);
        ContentListDao.dropTable(db, ifExists);
        ContentToContentListDao.dropTable(db, ifExists);
        SectionDao.dropTable(db, ifExists);
        ContentListToSectionDao.dropTable(db, ifExists);
        BannerContentToSectionDao.dropTable(db, ifExists);
        ContentBlockDao.dropTable(db, ifExists);
        SeriesToContentDao.dropTable(db, ifExists);
        UserDao.dropTable(db, ifExists);
        UserToAgeGroupDao.dropTable(db, ifExists);
        RoleDao.dropTable(db, ifExists);
        PositionDao.dropTable(db, ifExists);
        SearchDao.dropTable(db, ifExists);
        SearchToContentDao.dropTable(db, ifExists);
        SubscriptionDao.dropTable(db, ifExists);
        TeamDao.dropTable(db, ifExists);
        TeamMembershipDao.dropTable(db, ifExists);
        SharedItemDao.dropTable(db, ifExists);
        ShareDao.dropTable(db, ifExists);
        GroupShareDao.dropTable(db, ifExists);
    }
    
    /**
     * Left abstract because it does not implement onUpgrade, which SQLiteOpenHelper requires;
     * subclasses decide how an older database is brought to SCHEMA_VERSION.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            // Fixing the version here means every helper built from this class compares the file's
            // stored version against SCHEMA_VERSION.
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Android calls onCreate only for a database with no tables yet, so ifNotExists is
            // false and no existing tables are expected.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all tables on upgrade. */
    public static class DevOpenHelper extends OpenHelper {
        /**
         * Opens the database the same way as OpenHelper; only the upgrade behaviour differs.
         */
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Every stored row is lost: all tables are dropped with ifExists true, so a table
            // missing in the old version does not stop the rest, and then onCreate builds the
            // current schema on the now-empty database.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        // Stores the open database and the version in the base class; the db field read by
        // newSession comes from there.
        super(db, SCHEMA_VERSION);
        // Each registration adds a configuration for that DAO class to daoConfigMap, and sessions
        // are built only from that map.
        registerDaoClass(AgeGroupDao.class);
        registerDaoClass(PlayerDevelopmentDao.class);
        registerDaoClass(MetaTagDao.class);
        registerDaoClass(TagDao.class);
        registerDaoClass(ContentDao.class);
        registerDaoClass(MetaTagToContentDao.class);
        registerDaoClass(TagToContentDao.class);
        registerDaoClass(PlayerDevelopmentToContentDao.class);
        registerDaoClass(AgeGroupToContentDao.class);
        registerDaoClass(CategoryDao.class);
        registerDaoClass(TagToCategoryDao.class);
        registerDaoClass(PlayerDevelopmentToCategoryDao.class);
        registerDaoClass(AgeGroupToCategoryDao.class);
        registerDaoClass(ContentListDao.class);
        registerDaoClass(ContentToContentListDao.class);
        registerDaoClass(SectionDao.class);
        registerDaoClass(ContentListToSectionDao.class);
        registerDaoClass(BannerContentToSectionDao.class);
        registerDaoClass(ContentBlockDao.class);
        registerDaoClass(SeriesToContentDao.class);
        registerDaoClass(UserDao.class);
        registerDaoClass(UserToAgeGroupDao.class);
        registerDaoClass(RoleDao.class);
        registerDaoClass(PositionDao.class);
        registerDaoClass(SearchDao.class);
        registerDaoClass(SearchToContentDao.class);
        registerDaoClass(SubscriptionDao.class);
        registerDaoClass(TeamDao.class);
        registerDaoClass(TeamMembershipDao.class);
        registerDaoClass(SharedItemDao.class);
        registerDaoClass(ShareDao.class);
        registerDaoClass(GroupShareDao.class);
    }
    
    /**
     * Uses IdentityScopeType.Session as the default; the overload below lets the caller choose
     * another scope type.
     */
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    /**
     * Every session made here shares this master's database and daoConfigMap, so they all work on
     * the same tables.
     */
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
