package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The backend's state: the seeded content and lookups, and what the API creates (accounts, teams,
 * memberships, favourites, reads, training plans, shares, subscriptions). All of it is held in
 * memory for the life of the server; callers synchronize on the store.
 */
public class Store {

    static final ObjectMapper MAPPER = new ObjectMapper();
    static final long SHARE_TTL_MILLIS = 30L * 24 * 60 * 60 * 1000;
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /** Thrown by a rule that a request breaks; the server answers it with its status. */
    public static class ApiException extends RuntimeException {
        final int status;

        ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static class User {
        public long id;
        String uuid = UUID.randomUUID().toString();
        String apiKey = randomHex();
        public String email;
        String salt = randomHex();
        String passwordHash;
        public String firstName;
        String lastName;
        public String state;
        long roleId;
        Long positionId;
        List<Long> ageGroupIds = new ArrayList<>();
        long createdAt = System.currentTimeMillis() / 1000;
        public Set<Long> favourites = new LinkedHashSet<>();
        public Map<Long, Integer> reads = new HashMap<>();
        Subscription subscription;
    }

    public static class Subscription {
        String source;
        boolean autoRenew;
        long startsAt;
        long endsAt;
    }

    public static class Team {
        public long id;
        public String name;
        String state;
        long ageGroupId;
        public String inviteToken = randomHex().substring(0, 8);
    }

    public static class Membership {
        public long id;
        public long teamId;
        public long userId;
        public long roleId;
        public Long positionId;
        public boolean admin;
    }

    public static class Share {
        long id;
        long senderId;
        long contentId;
    }

    public static class SharedItem {
        long id;
        long shareId;
        public long membershipId;
        public long expiresAt;
    }

    static class AccessCode {
        String code;
        int days;
        int maxUses;
        long validFrom;
        long validUntil;
        Set<Long> redeemedBy = new LinkedHashSet<>();
    }

    final JsonNode seed;
    /** Articles, series and training plans, by id, in seed order (plans after). */
    public final Map<Long, ObjectNode> contents = new LinkedHashMap<>();
    final Map<Long, ObjectNode> blocks = new HashMap<>();
    final Map<String, ObjectNode> contentLists = new LinkedHashMap<>();
    final Map<Long, ObjectNode> categories = new LinkedHashMap<>();
    public final Map<Long, User> users = new LinkedHashMap<>();
    public final Map<Long, Team> teams = new LinkedHashMap<>();
    public final Map<Long, Membership> memberships = new LinkedHashMap<>();
    final Map<Long, Share> shares = new LinkedHashMap<>();
    final Map<Long, SharedItem> sharedItems = new LinkedHashMap<>();
    final Map<String, AccessCode> accessCodes = new HashMap<>();
    public final Map<String, Long> googlePlayTokens = new HashMap<>();
    /** The tokens of the purchases Play made; Play's stand-in sells nothing, so nothing here adds one. */
    public final Set<String> playPurchaseTokens = new HashSet<>();
    public final List<String> passwordResetRequests = new ArrayList<>();
    public final Set<String> pushReads = new LinkedHashSet<>();

    private long nextUserId = 1;
    private long nextTeamId = 1;
    private long nextMembershipId = 1;
    private long nextShareId = 1;
    private long nextSharedItemId = 1;
    private long nextPlanId = 900000;

    Store(File seedFile) throws IOException {
        seed = MAPPER.readTree(seedFile);
        for (JsonNode article : seed.get("articles")) {
            ObjectNode content = ((ObjectNode) article).deepCopy();
            content.put("type", "Article");
            ArrayNode blockIds = content.putArray("content_block_ids");
            for (JsonNode block : content.remove("blocks")) {
                blocks.put(block.get("id").asLong(), (ObjectNode) block);
                blockIds.add(block.get("id").asLong());
            }
            contents.put(content.get("id").asLong(), content);
        }
        for (JsonNode series : seed.get("series")) {
            ObjectNode content = ((ObjectNode) series).deepCopy();
            content.put("type", "Series");
            contents.put(content.get("id").asLong(), content);
        }
        for (JsonNode list : seed.get("content_lists")) {
            contentLists.put(list.get("id").asText(), (ObjectNode) list);
        }
        for (JsonNode category : seed.get("categories")) {
            categories.put(category.get("id").asLong(), (ObjectNode) category);
        }
        for (JsonNode code : seed.get("access_codes")) {
            AccessCode accessCode = new AccessCode();
            accessCode.code = code.get("code").asText();
            accessCode.days = code.get("days").asInt();
            accessCode.maxUses = code.get("max_uses").asInt();
            accessCode.validFrom = parseDay(code.get("valid_from").asText());
            accessCode.validUntil = parseDay(code.get("valid_until").asText()) + DAY_MILLIS;
            accessCodes.put(accessCode.code.toUpperCase(), accessCode);
        }
        for (JsonNode user : seed.get("users")) {
            createUser(user);
        }
        for (JsonNode seedTeam : seed.get("teams")) {
            Team team = new Team();
            team.id = nextTeamId++;
            team.name = seedTeam.get("name").asText();
            team.state = seedTeam.get("state").asText();
            team.ageGroupId = seedTeam.get("age_group_id").asLong();
            teams.put(team.id, team);
            for (JsonNode member : seedTeam.get("members")) {
                addMembership(team, userByEmail(member.get("email").asText()), member.get("admin").asBoolean());
            }
        }
    }

    // ---- accounts

    public User createUser(JsonNode fields) {
        String email = text(fields, "email");
        List<String> problems = new ArrayList<>();
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            problems.add("Enter a valid email address.");
        } else if (userByEmail(email) != null) {
            problems.add("An account with this email already exists.");
        }
        if (text(fields, "password") == null) {
            problems.add("Enter a password.");
        }
        if (text(fields, "first_name") == null || text(fields, "last_name") == null) {
            problems.add("Enter your first and last name.");
        }
        if (text(fields, "state") == null) {
            problems.add("Choose a province.");
        }
        if (!lookupExists("roles", fields.path("role_id").asLong(-1))) {
            problems.add("Choose a role.");
        }
        if (!problems.isEmpty()) {
            throw new ApiException(422, String.join(" ", problems));
        }
        User user = new User();
        user.id = nextUserId++;
        user.email = email.trim();
        setPassword(user, text(fields, "password"));
        applyProfile(user, fields);
        users.put(user.id, user);
        return user;
    }

    void applyProfile(User user, JsonNode fields) {
        if (text(fields, "first_name") != null) {
            user.firstName = text(fields, "first_name");
        }
        if (text(fields, "last_name") != null) {
            user.lastName = text(fields, "last_name");
        }
        if (text(fields, "state") != null) {
            user.state = text(fields, "state");
        }
        if (lookupExists("roles", fields.path("role_id").asLong(-1))) {
            user.roleId = fields.get("role_id").asLong();
        }
        if (fields.has("position_id")) {
            long positionId = fields.path("position_id").asLong(-1);
            user.positionId = lookupExists("positions", positionId) ? positionId : null;
        }
        if (fields.has("age_group_ids")) {
            user.ageGroupIds.clear();
            for (JsonNode id : fields.get("age_group_ids")) {
                if (lookupExists("age_groups", id.asLong())) {
                    user.ageGroupIds.add(id.asLong());
                }
            }
        }
    }

    public User userByEmail(String email) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email.trim())) {
                return user;
            }
        }
        return null;
    }

    User userByToken(String token) {
        for (User user : users.values()) {
            if (user.apiKey.equals(token)) {
                return user;
            }
        }
        return null;
    }

    User authorize(String email, String password) {
        User user = email == null ? null : userByEmail(email);
        if (user == null || password == null || !passwordMatches(user, password)) {
            // 422 rather than 401: the JDK's HttpURLConnection, which carries the app's requests
            // on this host, drops the body of a 401 answer to a streamed POST.
            throw new ApiException(422, "Invalid email or password.");
        }
        return user;
    }

    void setPassword(User user, String password) {
        user.passwordHash = hash(user.salt, password);
    }

    boolean passwordMatches(User user, String password) {
        return password != null && user.passwordHash.equals(hash(user.salt, password));
    }

    void deleteUser(User user) {
        for (Membership membership : new ArrayList<>(memberships.values())) {
            if (membership.userId == user.id) {
                removeMembership(membership);
            }
        }
        for (Share share : new ArrayList<>(shares.values())) {
            if (share.senderId == user.id) {
                removeShare(share);
            }
        }
        for (ObjectNode content : new ArrayList<>(contents.values())) {
            if (content.path("user_id").asLong(-1) == user.id) {
                deleteContent(content.get("id").asLong());
            }
        }
        users.remove(user.id);
    }

    // ---- subscriptions

    public Subscription activeSubscription(User user) {
        Subscription subscription = user.subscription;
        return subscription != null && subscription.endsAt > System.currentTimeMillis() ? subscription : null;
    }

    public Subscription redeem(User user, String typed) {
        AccessCode code = typed == null ? null : accessCodes.get(typed.trim().toUpperCase());
        long now = System.currentTimeMillis();
        if (code == null || now < code.validFrom || now >= code.validUntil) {
            throw new ApiException(422, "This access code is invalid or has expired.");
        }
        if (code.redeemedBy.contains(user.id)) {
            throw new ApiException(422, "You have already used this access code.");
        }
        if (code.redeemedBy.size() >= code.maxUses) {
            throw new ApiException(422, "This access code has been used up.");
        }
        code.redeemedBy.add(user.id);
        Subscription current = activeSubscription(user);
        Subscription subscription = new Subscription();
        subscription.source = "access_code";
        subscription.startsAt = current == null ? now : current.startsAt;
        subscription.endsAt = Math.max(current == null ? now : current.endsAt, now) + code.days * DAY_MILLIS;
        user.subscription = subscription;
        return subscription;
    }

    Subscription registerGooglePlay(User user, JsonNode receipt, String monthlyProductId, String yearlyProductId) {
        String token = text(receipt, "purchaseToken");
        String productId = text(receipt, "productId");
        if (token == null || productId == null || receipt.path("purchaseState").asInt() != 1
                || !playPurchaseTokens.contains(token)) {
            throw new ApiException(422, "This purchase can't be used.");
        }
        Long owner = googlePlayTokens.get(token);
        if (owner != null && owner != user.id) {
            throw new ApiException(422, "This purchase belongs to another account.");
        }
        googlePlayTokens.put(token, user.id);
        Subscription subscription = new Subscription();
        subscription.source = "google_play";
        subscription.autoRenew = receipt.path("autoRenewing").asBoolean();
        subscription.startsAt = receipt.path("purchaseTime").asLong(System.currentTimeMillis());
        subscription.endsAt = subscription.startsAt + (productId.equals(yearlyProductId) ? 365 : 30) * DAY_MILLIS;
        user.subscription = subscription;
        return subscription;
    }

    // ---- teams

    public Membership addMembership(Team team, User user, boolean admin) {
        Membership membership = new Membership();
        membership.id = nextMembershipId++;
        membership.teamId = team.id;
        membership.userId = user.id;
        membership.roleId = user.roleId;
        membership.positionId = user.positionId;
        membership.admin = admin;
        memberships.put(membership.id, membership);
        return membership;
    }

    public Team saveTeam(Team team, JsonNode fields) {
        String name = text(fields, "name");
        long ageGroupId = fields.path("age_group_id").asLong(-1);
        if (name == null || text(fields, "state") == null || !lookupExists("age_groups", ageGroupId)) {
            throw new ApiException(422, "Enter a team name and choose a province and a program.");
        }
        if (team == null) {
            team = new Team();
            team.id = nextTeamId++;
            teams.put(team.id, team);
        }
        team.name = name;
        team.state = text(fields, "state");
        team.ageGroupId = ageGroupId;
        return team;
    }

    public Membership membershipOf(User user, long teamId) {
        for (Membership membership : memberships.values()) {
            if (membership.userId == user.id && membership.teamId == teamId) {
                return membership;
            }
        }
        return null;
    }

    List<Membership> membershipsOfTeam(long teamId) {
        List<Membership> result = new ArrayList<>();
        for (Membership membership : memberships.values()) {
            if (membership.teamId == teamId) {
                result.add(membership);
            }
        }
        return result;
    }

    List<Membership> membershipsOfUser(User user) {
        List<Membership> result = new ArrayList<>();
        for (Membership membership : memberships.values()) {
            if (membership.userId == user.id) {
                result.add(membership);
            }
        }
        return result;
    }

    void removeMembership(Membership membership) {
        memberships.remove(membership.id);
        sharedItems.values().removeIf(item -> item.membershipId == membership.id);
        if (membershipsOfTeam(membership.teamId).isEmpty()) {
            teams.remove(membership.teamId);
        }
    }

    void deleteTeam(Team team) {
        for (Membership membership : membershipsOfTeam(team.id)) {
            removeMembership(membership);
        }
        teams.remove(team.id);
    }

    // ---- content

    boolean isPlan(ObjectNode content) {
        return content.hasNonNull("user_id");
    }

    /**
     * A catalog item anyone signed in may read; a plan its owner may read, and whoever it is
     * shared with.
     */
    ObjectNode readableContent(User user, long id) {
        ObjectNode content = contents.get(id);
        if (content == null || (isPlan(content) && content.get("user_id").asLong() != user.id
                && activeItemsFor(user, id).isEmpty())) {
            throw new ApiException(404, "This content doesn't exist.");
        }
        return content;
    }

    public List<Long> entryIds(ObjectNode series) {
        List<Long> ids = new ArrayList<>();
        for (JsonNode id : series.path("entry_ids")) {
            ids.add(id.asLong());
        }
        return ids;
    }

    public ObjectNode savePlan(User user, ObjectNode plan, JsonNode fields) {
        String title = text(fields, "title");
        if (title == null) {
            throw new ApiException(422, "Give the training plan a name.");
        }
        // A series among the entries stands for its entries (a plan's own id among them keeps
        // its current entries); duplicates and unknown ids are dropped.
        Set<Long> entries = new LinkedHashSet<>();
        for (JsonNode id : fields.path("entry_ids")) {
            ObjectNode entry = contents.get(id.asLong());
            if (entry == null) {
                continue;
            }
            if ("Series".equals(entry.get("type").asText())) {
                entries.addAll(entryIds(entry));
            } else {
                entries.add(id.asLong());
            }
        }
        long now = System.currentTimeMillis() / 1000;
        if (plan == null) {
            plan = MAPPER.createObjectNode();
            plan.put("id", nextPlanId++);
            plan.put("type", "Series");
            plan.put("premium", false);
            plan.put("user_id", user.id);
            plan.put("published_at", now);
            plan.put("feature_image_is_placeholder", true);
            for (String key : new String[]{"tag_ids", "meta_tag_ids", "age_group_ids", "player_development_ids"}) {
                plan.putArray(key);
            }
            contents.put(plan.get("id").asLong(), plan);
        }
        plan.put("title", title);
        plan.put("notes", text(fields, "notes"));
        plan.put("updated_at", now);
        ArrayNode ids = plan.putArray("entry_ids");
        for (Long id : entries) {
            ids.add(id);
        }
        return plan;
    }

    void deleteContent(long id) {
        contents.remove(id);
        for (Share share : new ArrayList<>(shares.values())) {
            if (share.contentId == id) {
                removeShare(share);
            }
        }
        for (User user : users.values()) {
            user.favourites.remove(id);
        }
    }

    // ---- shares

    public List<SharedItem> itemsOf(Share share) {
        List<SharedItem> result = new ArrayList<>();
        for (SharedItem item : sharedItems.values()) {
            if (item.shareId == share.id && item.expiresAt > System.currentTimeMillis()) {
                result.add(item);
            }
        }
        return result;
    }

    public Share shareOf(User sender, long contentId) {
        for (Share share : shares.values()) {
            if (share.senderId == sender.id && share.contentId == contentId) {
                return share;
            }
        }
        return null;
    }

    /** Replaces the recipients of the sender's share of the content, creating it if needed. */
    public Share saveShare(User sender, Share share, long contentId, Collection<Long> membershipIds) {
        readableContent(sender, contentId);
        Set<Long> myTeams = new LinkedHashSet<>();
        for (Membership membership : membershipsOfUser(sender)) {
            myTeams.add(membership.teamId);
        }
        for (Long id : membershipIds) {
            Membership membership = memberships.get(id);
            if (membership == null || !myTeams.contains(membership.teamId) || membership.userId == sender.id) {
                throw new ApiException(422, "Content can only be shared with members of your teams.");
            }
        }
        if (share == null) {
            share = shareOf(sender, contentId);
        }
        if (share == null) {
            share = new Share();
            share.id = nextShareId++;
            share.senderId = sender.id;
            share.contentId = contentId;
            shares.put(share.id, share);
        }
        final long shareId = share.id;
        sharedItems.values().removeIf(item -> item.shareId == shareId && !membershipIds.contains(item.membershipId));
        Set<Long> kept = new LinkedHashSet<>();
        for (SharedItem item : itemsOf(share)) {
            kept.add(item.membershipId);
        }
        for (Long id : membershipIds) {
            if (!kept.contains(id)) {
                SharedItem item = new SharedItem();
                item.id = nextSharedItemId++;
                item.shareId = share.id;
                item.membershipId = id;
                item.expiresAt = System.currentTimeMillis() + SHARE_TTL_MILLIS;
                sharedItems.put(item.id, item);
            }
        }
        return share;
    }

    void removeShare(Share share) {
        shares.remove(share.id);
        sharedItems.values().removeIf(item -> item.shareId == share.id);
    }

    /** Active items addressed to one of the user's memberships, for a content or any (-1). */
    List<SharedItem> activeItemsFor(User user, long contentId) {
        Set<Long> mine = new LinkedHashSet<>();
        for (Membership membership : membershipsOfUser(user)) {
            mine.add(membership.id);
        }
        List<SharedItem> result = new ArrayList<>();
        for (SharedItem item : sharedItems.values()) {
            Share share = shares.get(item.shareId);
            if (mine.contains(item.membershipId) && item.expiresAt > System.currentTimeMillis()
                    && (contentId == -1 || share.contentId == contentId)) {
                result.add(item);
            }
        }
        return result;
    }

    /** Active group shares (they are addressed to every user), for a content or any (-1). */
    List<JsonNode> activeGroupShares(long contentId) {
        List<JsonNode> result = new ArrayList<>();
        for (JsonNode groupShare : seed.get("group_shares")) {
            if (parseDay(groupShare.get("expires_at").asText()) > System.currentTimeMillis()
                    && (contentId == -1 || groupShare.get("shareable_id").asLong() == contentId)) {
                result.add(groupShare);
            }
        }
        return result;
    }

    // ---- helpers

    boolean lookupExists(String kind, long id) {
        for (JsonNode lookup : seed.get(kind)) {
            if (lookup.get("id").asLong() == id) {
                return true;
            }
        }
        return false;
    }

    static String text(JsonNode node, String key) {
        JsonNode value = node.get(key);
        if (value == null || value.isNull() || value.asText().trim().isEmpty()) {
            return null;
        }
        return value.asText().trim();
    }

    static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    static long parseDay(String day) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(day).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(day, e);
        }
    }

    private static String randomHex() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    private static String hash(String salt, String password) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 10000, 256);
            byte[] digest = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return Base64.getEncoder().encodeToString(digest);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
