/*
 * Builds a data-access session that holds one DAO for each of thirty-two entity tables, all
 * sharing one SQLite database handed to the greenDAO base class. The constructor works in three
 * passes, and their order matters. First it copies each table's config template from the supplied
 * map and gives the copy an identity scope of the requested type. Then it builds each DAO from its
 * copy. Finally it registers each DAO against its entity class, so the base class can route
 * generic entity calls to the right DAO. Afterwards, getters hand out the fixed DAO instances, and
 * clear() empties the per-table identity caches while leaving the DAOs in place.
 */
package ca.zalvorio.hattrick.data.gen;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Master of DAO (knows all DAOs).
*/
public class DaoSession extends AbstractDaoSession {

    /**
     * One config per table, each a copy that belongs to this session alone. Besides the table
     * metadata the DAO needs, each one carries the identity cache that initIdentityScope sets up
     * in the constructor and that clear() empties. The config and DAO lists follow the same table
     * order, which makes it easy to check that each table has a matching line in every section.
     */
    private final DaoConfig ageGroupDaoConfig;
    private final DaoConfig playerDevelopmentDaoConfig;
    private final DaoConfig metaTagDaoConfig;
    private final DaoConfig tagDaoConfig;
    private final DaoConfig contentDaoConfig;
    private final DaoConfig metaTagToContentDaoConfig;
    private final DaoConfig tagToContentDaoConfig;
    private final DaoConfig playerDevelopmentToContentDaoConfig;
    private final DaoConfig ageGroupToContentDaoConfig;
    private final DaoConfig categoryDaoConfig;
    private final DaoConfig tagToCategoryDaoConfig;
    private final DaoConfig playerDevelopmentToCategoryDaoConfig;
    private final DaoConfig ageGroupToCategoryDaoConfig;
    private final DaoConfig contentListDaoConfig;
    private final DaoConfig contentToContentListDaoConfig;
    private final DaoConfig sectionDaoConfig;
    private final DaoConfig contentListToSectionDaoConfig;
    private final DaoConfig bannerContentToSectionDaoConfig;
    private final DaoConfig contentBlockDaoConfig;
    private final DaoConfig seriesToContentDaoConfig;
    private final DaoConfig userDaoConfig;
    private final DaoConfig userToAgeGroupDaoConfig;
    private final DaoConfig roleDaoConfig;
    private final DaoConfig positionDaoConfig;
    private final DaoConfig searchDaoConfig;
    private final DaoConfig searchToContentDaoConfig;
    private final DaoConfig subscriptionDaoConfig;
    private final DaoConfig teamDaoConfig;
    private final DaoConfig teamMembershipDaoConfig;
    private final DaoConfig sharedItemDaoConfig;
    private final DaoConfig shareDaoConfig;
    private final DaoConfig groupShareDaoConfig;

    /**
     * Each DAO is created once in the constructor from the config of the same name above and is
     * never reassigned. Every getter call on one session therefore returns the same object, backed
     * by the same identity cache.
     */
    private final AgeGroupDao ageGroupDao;
    private final PlayerDevelopmentDao playerDevelopmentDao;
    private final MetaTagDao metaTagDao;
    private final TagDao tagDao;
    private final ContentDao contentDao;
    private final MetaTagToContentDao metaTagToContentDao;
    private final TagToContentDao tagToContentDao;
    private final PlayerDevelopmentToContentDao playerDevelopmentToContentDao;
    private final AgeGroupToContentDao ageGroupToContentDao;
    private final CategoryDao categoryDao;
    private final TagToCategoryDao tagToCategoryDao;
    private final PlayerDevelopmentToCategoryDao playerDevelopmentToCategoryDao;
    private final AgeGroupToCategoryDao ageGroupToCategoryDao;
    private final ContentListDao contentListDao;
    private final ContentToContentListDao contentToContentListDao;
    private final SectionDao sectionDao;
    private final ContentListToSectionDao contentListToSectionDao;
    private final BannerContentToSectionDao bannerContentToSectionDao;
    private final ContentBlockDao contentBlockDao;
    private final SeriesToContentDao seriesToContentDao;
    private final UserDao userDao;
    private final UserToAgeGroupDao userToAgeGroupDao;
    private final RoleDao roleDao;
    private final PositionDao positionDao;
    private final SearchDao searchDao;
    private final SearchToContentDao searchToContentDao;
    private final SubscriptionDao subscriptionDao;
    private final TeamDao teamDao;
    private final TeamMembershipDao teamMembershipDao;
    private final SharedItemDao sharedItemDao;
    private final ShareDao shareDao;
    private final GroupShareDao groupShareDao;

    /**
     * The map must hold an entry for every DAO class looked up below. A missing key makes get
     * return null, and the clone call on it throws, so the constructor fails instead of returning
     * a session with an unset table. The single type argument is applied to all thirty-two tables
     * alike; no table gets a different caching mode.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // The base class keeps this database, so the session-level operations it provides run
        // against the same connection the DAOs use.
        super(db);

        // Cloning gives this session its own config, so the identity scope created on the next
        // line lives only in the copy. The template in the shared map is never given a scope, and
        // a second session built from the same map gets a separate cache. For example, with a
        // session-wide scope, loading the same AgeGroup primary key twice here returns one cached
        // object, while another session loads its own instance.
        ageGroupDaoConfig = daoConfigMap.get(AgeGroupDao.class).clone();
        ageGroupDaoConfig.initIdentityScope(type);

        playerDevelopmentDaoConfig = daoConfigMap.get(PlayerDevelopmentDao.class).clone();
        playerDevelopmentDaoConfig.initIdentityScope(type);

        metaTagDaoConfig = daoConfigMap.get(MetaTagDao.class).clone();
        metaTagDaoConfig.initIdentityScope(type);

        tagDaoConfig = daoConfigMap.get(TagDao.class).clone();
        tagDaoConfig.initIdentityScope(type);

        contentDaoConfig = daoConfigMap.get(ContentDao.class).clone();
        contentDaoConfig.initIdentityScope(type);

        metaTagToContentDaoConfig = daoConfigMap.get(MetaTagToContentDao.class).clone();
        metaTagToContentDaoConfig.initIdentityScope(type);

        tagToContentDaoConfig = daoConfigMap.get(TagToContentDao.class).clone();
        tagToContentDaoConfig.initIdentityScope(type);

        // The long join-table names follow the same clone-then-init pattern as every other block.
        // Each table needs both steps before its DAO is created further down; skipping
        // initIdentityScope for one table would give that table's DAO no scope of the requested
        // type.
        playerDevelopmentToContentDaoConfig = daoConfigMap.get(PlayerDevelopmentToContentDao.class).clone();
        playerDevelopmentToContentDaoConfig.initIdentityScope(type);

        ageGroupToContentDaoConfig = daoConfigMap.get(AgeGroupToContentDao.class).clone();
        ageGroupToContentDaoConfig.initIdentityScope(type);

        categoryDaoConfig = daoConfigMap.get(CategoryDao.class).clone();
        categoryDaoConfig.initIdentityScope(type);

        tagToCategoryDaoConfig = daoConfigMap.get(TagToCategoryDao.class).clone();
        tagToCategoryDaoConfig.initIdentityScope(type);

        playerDevelopmentToCategoryDaoConfig = daoConfigMap.get(PlayerDevelopmentToCategoryDao.class).clone();
        playerDevelopmentToCategoryDaoConfig.initIdentityScope(type);

        ageGroupToCategoryDaoConfig = daoConfigMap.get(AgeGroupToCategoryDao.class).clone();
        ageGroupToCategoryDaoConfig.initIdentityScope(type);

        contentListDaoConfig = daoConfigMap.get(ContentListDao.class).clone();
        contentListDaoConfig.initIdentityScope(type);

        contentToContentListDaoConfig = daoConfigMap.get(ContentToContentListDao.class).clone();
        contentToContentListDaoConfig.initIdentityScope(type);

        sectionDaoConfig = daoConfigMap.get(SectionDao.class).clone();
        sectionDaoConfig.initIdentityScope(type);

        contentListToSectionDaoConfig = daoConfigMap.get(ContentListToSectionDao.class).clone();
        contentListToSectionDaoConfig.initIdentityScope(type);

        bannerContentToSectionDaoConfig = daoConfigMap.get(BannerContentToSectionDao.class).clone();
        bannerContentToSectionDaoConfig.initIdentityScope(type);

        contentBlockDaoConfig = daoConfigMap.get(ContentBlockDao.class).clone();
        contentBlockDaoConfig.initIdentityScope(type);

        seriesToContentDaoConfig = daoConfigMap.get(SeriesToContentDao.class).clone();
        seriesToContentDaoConfig.initIdentityScope(type);

        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        userToAgeGroupDaoConfig = daoConfigMap.get(UserToAgeGroupDao.class).clone();
        userToAgeGroupDaoConfig.initIdentityScope(type);

        roleDaoConfig = daoConfigMap.get(RoleDao.class).clone();
        roleDaoConfig.initIdentityScope(type);

        positionDaoConfig = daoConfigMap.get(PositionDao.class).clone();
        positionDaoConfig.initIdentityScope(type);

        searchDaoConfig = daoConfigMap.get(SearchDao.class).clone();
        searchDaoConfig.initIdentityScope(type);

        searchToContentDaoConfig = daoConfigMap.get(SearchToContentDao.class).clone();
        searchToContentDaoConfig.initIdentityScope(type);

        subscriptionDaoConfig = daoConfigMap.get(SubscriptionDao.class).clone();
        subscriptionDaoConfig.initIdentityScope(type);

        teamDaoConfig = daoConfigMap.get(TeamDao.class).clone();
        teamDaoConfig.initIdentityScope(type);

        teamMembershipDaoConfig = daoConfigMap.get(TeamMembershipDao.class).clone();
        teamMembershipDaoConfig.initIdentityScope(type);

        sharedItemDaoConfig = daoConfigMap.get(SharedItemDao.class).clone();
        sharedItemDaoConfig.initIdentityScope(type);

        shareDaoConfig = daoConfigMap.get(ShareDao.class).clone();
        shareDaoConfig.initIdentityScope(type);

        groupShareDaoConfig = daoConfigMap.get(GroupShareDao.class).clone();
        groupShareDaoConfig.initIdentityScope(type);

        // This pass must come after every config has been cloned and scoped, because each DAO
        // constructor takes its finished config. Each DAO also receives this session, which ties
        // the DAO to the session it was built by.
        ageGroupDao = new AgeGroupDao(ageGroupDaoConfig, this);
        playerDevelopmentDao = new PlayerDevelopmentDao(playerDevelopmentDaoConfig, this);
        metaTagDao = new MetaTagDao(metaTagDaoConfig, this);
        tagDao = new TagDao(tagDaoConfig, this);
        contentDao = new ContentDao(contentDaoConfig, this);
        metaTagToContentDao = new MetaTagToContentDao(metaTagToContentDaoConfig, this);
        tagToContentDao = new TagToContentDao(tagToContentDaoConfig, this);
        playerDevelopmentToContentDao = new PlayerDevelopmentToContentDao(playerDevelopmentToContentDaoConfig, this);
        ageGroupToContentDao = new AgeGroupToContentDao(ageGroupToContentDaoConfig, this);
        categoryDao = new CategoryDao(categoryDaoConfig, this);
        tagToCategoryDao = new TagToCategoryDao(tagToCategoryDaoConfig, this);
        playerDevelopmentToCategoryDao = new PlayerDevelopmentToCategoryDao(playerDevelopmentToCategoryDaoConfig, this);
        ageGroupToCategoryDao = new AgeGroupToCategoryDao(ageGroupToCategoryDaoConfig, this);
        contentListDao = new ContentListDao(contentListDaoConfig, this);
        contentToContentListDao = new ContentToContentListDao(contentToContentListDaoConfig, this);
        sectionDao = new SectionDao(sectionDaoConfig, this);
        contentListToSectionDao = new ContentListToSectionDao(contentListToSectionDaoConfig, this);
        bannerContentToSectionDao = new BannerContentToSectionDao(bannerContentToSectionDaoConfig, this);
        contentBlockDao = new ContentBlockDao(contentBlockDaoConfig, this);
        seriesToContentDao = new SeriesToContentDao(seriesToContentDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);
        userToAgeGroupDao = new UserToAgeGroupDao(userToAgeGroupDaoConfig, this);
        roleDao = new RoleDao(roleDaoConfig, this);
        positionDao = new PositionDao(positionDaoConfig, this);
        searchDao = new SearchDao(searchDaoConfig, this);
        searchToContentDao = new SearchToContentDao(searchToContentDaoConfig, this);
        subscriptionDao = new SubscriptionDao(subscriptionDaoConfig, this);
        teamDao = new TeamDao(teamDaoConfig, this);
        teamMembershipDao = new TeamMembershipDao(teamMembershipDaoConfig, this);
        sharedItemDao = new SharedItemDao(sharedItemDaoConfig, this);
        shareDao = new ShareDao(shareDaoConfig, this);
        groupShareDao = new GroupShareDao(groupShareDaoConfig, this);

        // The base class keeps a map from entity class to DAO. Generic session calls that take an
        // entity or an entity class look up the DAO here. For example, passing a Team to the
        // session's insert would dispatch to teamDao. An entity class left out of this list would
        // have no DAO to dispatch to, even though its DAO field and getter exist.
        registerDao(AgeGroup.class, ageGroupDao);
        registerDao(PlayerDevelopment.class, playerDevelopmentDao);
        registerDao(MetaTag.class, metaTagDao);
        registerDao(Tag.class, tagDao);
        registerDao(Content.class, contentDao);
        registerDao(MetaTagToContent.class, metaTagToContentDao);
        registerDao(TagToContent.class, tagToContentDao);
        registerDao(PlayerDevelopmentToContent.class, playerDevelopmentToContentDao);
        registerDao(AgeGroupToContent.class, ageGroupToContentDao);
        registerDao(Category.class, categoryDao);
        registerDao(TagToCategory.class, tagToCategoryDao);
        registerDao(PlayerDevelopmentToCategory.class, playerDevelopmentToCategoryDao);
        registerDao(AgeGroupToCategory.class, ageGroupToCategoryDao);
        registerDao(ContentList.class, contentListDao);
        registerDao(ContentToContentList.class, contentToContentListDao);
        registerDao(Section.class, sectionDao);
        registerDao(ContentListToSection.class, contentListToSectionDao);
        registerDao(BannerContentToSection.class, bannerContentToSectionDao);
        registerDao(ContentBlock.class, contentBlockDao);
        registerDao(SeriesToContent.class, seriesToContentDao);
        // User and its join table to age groups are registered like the rest. The join entity has
        // its own DAO, so links between users and age groups are stored and cached as rows of
        // their own table.
        registerDao(User.class, userDao);
        registerDao(UserToAgeGroup.class, userToAgeGroupDao);
        registerDao(Role.class, roleDao);
        registerDao(Position.class, positionDao);
        registerDao(Search.class, searchDao);
        registerDao(SearchToContent.class, searchToContentDao);
        registerDao(Subscription.class, subscriptionDao);
        registerDao(Team.class, teamDao);
        registerDao(TeamMembership.class, teamMembershipDao);
        registerDao(SharedItem.class, sharedItemDao);
        registerDao(Share.class, shareDao);
        registerDao(GroupShare.class, groupShareDao);
    }
    
    /**
     * Empties the cached entity instances of every table, so later loads read fresh objects from
     * the database rather than returning ones already held in memory. Each line dereferences the
     * scope that initIdentityScope attached to that config in the constructor, so this method
     * relies on every config having been given one.
     */
    public void clear() {
        ageGroupDaoConfig.getIdentityScope().clear();
        playerDevelopmentDaoConfig.getIdentityScope().clear();
        metaTagDaoConfig.getIdentityScope().clear();
        tagDaoConfig.getIdentityScope().clear();
        contentDaoConfig.getIdentityScope().clear();
        metaTagToContentDaoConfig.getIdentityScope().clear();
        tagToContentDaoConfig.getIdentityScope().clear();
        playerDevelopmentToContentDaoConfig.getIdentityScope().clear();
        ageGroupToContentDaoConfig.getIdentityScope().clear();
        categoryDaoConfig.getIdentityScope().clear();
        tagToCategoryDaoConfig.getIdentityScope().clear();
        playerDevelopmentToCategoryDaoConfig.getIdentityScope().clear();
        ageGroupToCategoryDaoConfig.getIdentityScope().clear();
        contentListDaoConfig.getIdentityScope().clear();
        contentToContentListDaoConfig.getIdentityScope().clear();
        sectionDaoConfig.getIdentityScope().clear();
        contentListToSectionDaoConfig.getIdentityScope().clear();
        bannerContentToSectionDaoConfig.getIdentityScope().clear();
        contentBlockDaoConfig.getIdentityScope().clear();
        seriesToContentDaoConfig.getIdentityScope().clear();
        userDaoConfig.getIdentityScope().clear();
        userToAgeGroupDaoConfig.getIdentityScope().clear();
        roleDaoConfig.getIdentityScope().clear();
        positionDaoConfig.getIdentityScope().clear();
        searchDaoConfig.getIdentityScope().clear();
        searchToContentDaoConfig.getIdentityScope().clear();
        subscriptionDaoConfig.getIdentityScope().clear();
        teamDaoConfig.getIdentityScope().clear();
        teamMembershipDaoConfig.getIdentityScope().clear();
        sharedItemDaoConfig.getIdentityScope().clear();
        shareDaoConfig.getIdentityScope().clear();
        // Only the caches are emptied. DAOs, configs and stored rows stay as they were, so the
        // session remains usable after this call, and objects loaded earlier are simply no longer
        // the ones returned on the next load.
        groupShareDaoConfig.getIdentityScope().clear();
    }

    /**
     * The getters do no lookup or creation; each one returns the field set in the constructor.
     * Callers that keep a DAO reference see the effect of clear() on that same instance, because
     * the DAO and its config are never replaced.
     */
    public AgeGroupDao getAgeGroupDao() {
        return ageGroupDao;
    }

    public PlayerDevelopmentDao getPlayerDevelopmentDao() {
        return playerDevelopmentDao;
    }

    public MetaTagDao getMetaTagDao() {
        return metaTagDao;
    }

    public TagDao getTagDao() {
        return tagDao;
    }

    /**
     * ContentDao sits at the centre of several join tables in this session, including tag,
     * meta-tag, age-group, search and series links. Code that removes content may need to consider
     * those join DAOs too, since this session keeps each table separate.
     */
    public ContentDao getContentDao() {
        return contentDao;
    }

    public MetaTagToContentDao getMetaTagToContentDao() {
        return metaTagToContentDao;
    }

    public TagToContentDao getTagToContentDao() {
        return tagToContentDao;
    }

    public PlayerDevelopmentToContentDao getPlayerDevelopmentToContentDao() {
        return playerDevelopmentToContentDao;
    }

    public AgeGroupToContentDao getAgeGroupToContentDao() {
        return ageGroupToContentDao;
    }

    public CategoryDao getCategoryDao() {
        return categoryDao;
    }

    public TagToCategoryDao getTagToCategoryDao() {
        return tagToCategoryDao;
    }

    public PlayerDevelopmentToCategoryDao getPlayerDevelopmentToCategoryDao() {
        return playerDevelopmentToCategoryDao;
    }

    public AgeGroupToCategoryDao getAgeGroupToCategoryDao() {
        return ageGroupToCategoryDao;
    }

    public ContentListDao getContentListDao() {
        return contentListDao;
    }

    public ContentToContentListDao getContentToContentListDao() {
        return contentToContentListDao;
    }

    public SectionDao getSectionDao() {
        return sectionDao;
    }

    public ContentListToSectionDao getContentListToSectionDao() {
        return contentListToSectionDao;
    }

    public BannerContentToSectionDao getBannerContentToSectionDao() {
        return bannerContentToSectionDao;
    }

    public ContentBlockDao getContentBlockDao() {
        return contentBlockDao;
    }

    public SeriesToContentDao getSeriesToContentDao() {
        return seriesToContentDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public UserToAgeGroupDao getUserToAgeGroupDao() {
        return userToAgeGroupDao;
    }

    public RoleDao getRoleDao() {
        return roleDao;
    }

    public PositionDao getPositionDao() {
        return positionDao;
    }

    public SearchDao getSearchDao() {
        return searchDao;
    }

    public SearchToContentDao getSearchToContentDao() {
        return searchToContentDao;
    }

    public SubscriptionDao getSubscriptionDao() {
        return subscriptionDao;
    }

    public TeamDao getTeamDao() {
        return teamDao;
    }

    public TeamMembershipDao getTeamMembershipDao() {
        return teamMembershipDao;
    }

    public SharedItemDao getSharedItemDao() {
        return sharedItemDao;
    }

    public ShareDao getShareDao() {
        return shareDao;
    }

    /**
     * The last getter follows the same pattern as the others. Adding another table here needs a
     * config field, a DAO field, a clone-and-init block, a constructor line, a registerDao call, a
     * line in clear() and a getter. It also needs its DAO class present as a key in the map passed
     * to the constructor.
     */
    public GroupShareDao getGroupShareDao() {
        return groupShareDao;
    }

}
