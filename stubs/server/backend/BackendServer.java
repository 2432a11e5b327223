package backend;

import backend.Store.ApiException;
import backend.Store.Membership;
import backend.Store.Share;
import backend.Store.SharedItem;
import backend.Store.Subscription;
import backend.Store.Team;
import backend.Store.User;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the app's REST backend, which can't be had here: it serves every endpoint the
 * app calls, the PDF exports and the media, from the seed file beside it and the state that the
 * requests create. It binds to 127.0.0.1 on the port given (0 takes a free one).
 *
 * Run alone: java backend.BackendServer [port] [seed.json], or with -Dbackend.port=PORT.
 */
public class BackendServer {

    private static final String MONTHLY_PRODUCT_ID = "hattrick_monthly";
    private static final String YEARLY_PRODUCT_ID = "hattrick_yearly";
    private static final String[] LOOKUPS = {"age_groups", "tags", "meta_tags", "player_developments"};
    private static final String[] CONTENT_ID_KEYS = {"age_group_ids", "tag_ids", "meta_tag_ids", "player_development_ids"};
    private static final String[] SECTION_SLUGS = {null, "coach_development", "featured", "player_development", "learning_resources"};

    private interface Handler {
        Object handle(Request request) throws IOException;
    }

    private static class Route {
        final String method;
        final Pattern path;
        final boolean open;
        final Handler handler;

        Route(String method, String path, boolean open, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.open = open;
            this.handler = handler;
        }
    }

    /** One request: its path ids, query, body and signed-in user. */
    private static class Request {
        Matcher match;
        Map<String, String> query = new HashMap<>();
        JsonNode body;
        User user;

        long id() {
            return Long.parseLong(match.group(1));
        }
    }

    /** A reply that is not JSON. */
    private static class Raw {
        final String contentType;
        final byte[] bytes;

        Raw(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private final Store mStore;
    private final HttpServer mServer;
    private final List<Route> mRoutes = new ArrayList<>();
    private final String mBaseUrl;

    public BackendServer(int port, File seedFile) throws IOException {
        mStore = new Store(seedFile);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mServer.setExecutor(Executors.newFixedThreadPool(4));
        mServer.createContext("/", this::serve);
        addRoutes();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", 8080);
        File seed = new File(args.length > 1 ? args[1] : "stubs/server/seed.json");
        BackendServer server = new BackendServer(port, seed);
        server.start();
        System.out.println("Backend stand-in listening on " + server.getBaseUrl());
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public Store getStore() {
        return mStore;
    }

    // ---- HTTP plumbing

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        try {
            reply = dispatch(exchange);
            if ("POST".equals(exchange.getRequestMethod()) && reply instanceof ObjectNode && exchange.getRequestURI().getPath().matches("/(registrations|teams|me/training_plans)")) {
                status = 201;
            }
        } catch (ApiException e) {
            status = e.status;
            ObjectNode error = Store.MAPPER.createObjectNode();
            error.put("message", e.getMessage());
            error.put("error", e.status == 401 ? "unauthorized" : e.status == 403 ? "forbidden"
                    : e.status == 404 ? "not_found" : "unprocessable_entity");
            if (e.status == 422) {
                error.putArray("errors").addObject().put("message", e.getMessage());
            }
            reply = error;
        } catch (RuntimeException e) {
            status = 400;
            reply = Store.MAPPER.createObjectNode().put("message", "The request couldn't be read.");
        }
        byte[] bytes;
        String contentType;
        if (reply instanceof Raw) {
            bytes = ((Raw) reply).bytes;
            contentType = ((Raw) reply).contentType;
        } else {
            bytes = Store.MAPPER.writeValueAsBytes(reply);
            contentType = "application/json; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        for (Route route : mRoutes) {
            Matcher matcher = route.path.matcher(path);
            if (!route.method.equals(exchange.getRequestMethod()) || !matcher.matches()) {
                continue;
            }
            Request request = new Request();
            request.match = matcher;
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    String[] parts = pair.split("=", 2);
                    request.query.put(URLDecoder.decode(parts[0], "UTF-8"),
                            parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
                }
            }
            try (InputStream in = exchange.getRequestBody()) {
                byte[] body = in.readAllBytes();
                request.body = body.length == 0 ? Store.MAPPER.createObjectNode() : Store.MAPPER.readTree(body);
            }
            synchronized (mStore) {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                if (authorization != null && authorization.startsWith("Bearer ")) {
                    request.user = mStore.userByToken(authorization.substring(7));
                }
                if (!route.open && request.user == null) {
                    throw new ApiException(401, "Sign in to continue.");
                }
                return route.handler.handle(request);
            }
        }
        throw new ApiException(404, "Not found.");
    }

    private void route(String method, String path, Handler handler) {
        mRoutes.add(new Route(method, path, false, handler));
    }

    private void open(String method, String path, Handler handler) {
        mRoutes.add(new Route(method, path, true, handler));
    }

    private static ObjectNode object() {
        return Store.MAPPER.createObjectNode();
    }

    private static JsonNode field(JsonNode body, String wrapper) {
        return body.has(wrapper) ? body.get(wrapper) : body;
    }

    // ---- routes

    private void addRoutes() {
        open("GET", "/registrations/new", r -> {
            ObjectNode reply = object();
            for (String kind : new String[]{"age_groups", "positions", "roles"}) {
                reply.set(kind, mStore.seed.get(kind));
            }
            return reply;
        });
        open("POST", "/authorize", r -> {
            JsonNode body = field(r.body, "user");
            User user = mStore.authorize(Store.text(body, "email"), Store.text(body, "password"));
            return object().set("user", userJson(user, true));
        });
        open("POST", "/registrations", r -> userPayload(mStore.createUser(field(r.body, "user")), true));
        open("POST", "/forgot", r -> {
            String email = Store.text(field(r.body, "user"), "email");
            if (email == null) {
                throw new ApiException(422, "Enter your email address.");
            }
            mStore.passwordResetRequests.add(email);
            return object();
        });
        route("GET", "/me", r -> userPayload(r.user, false));
        route("PUT", "/me", r -> {
            JsonNode fields = field(r.body, "user");
            String email = Store.text(fields, "email");
            if (email != null && !email.equalsIgnoreCase(r.user.email)) {
                if (!mStore.passwordMatches(r.user, Store.text(fields, "current_password"))) {
                    throw new ApiException(422, "Current password is incorrect.");
                }
                if (mStore.userByEmail(email) != null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    throw new ApiException(422, "This email address can't be used.");
                }
                r.user.email = email;
            } else {
                mStore.applyProfile(r.user, fields);
            }
            return userPayload(r.user, false);
        });
        route("PUT", "/me/password", r -> {
            JsonNode fields = field(r.body, "user");
            if (!mStore.passwordMatches(r.user, Store.text(fields, "current_password"))) {
                throw new ApiException(422, "Current password is incorrect.");
            }
            if (Store.text(fields, "password") == null) {
                throw new ApiException(422, "Enter a new password.");
            }
            mStore.setPassword(r.user, Store.text(fields, "password"));
            return object();
        });
        route("POST", "/me/delete", r -> {
            if (!mStore.passwordMatches(r.user, Store.text(r.body, "password"))) {
                throw new ApiException(422, "The password is incorrect.");
            }
            mStore.deleteUser(r.user);
            return object();
        });
        route("GET", "/sections/(\\w+)", r -> section(r.user, r.match.group(1)));
        route("GET", "/articles/(\\d+)", r -> article(r.user, r.id()));
        route("GET", "/series/(\\d+)", r -> series(r.user, mStore.readableContent(r.user, r.id())));
        route("GET", "/me/training_plans/(\\d+)", r -> series(r.user, ownPlan(r.user, r.id())));
        route("GET", "/(?:articles|series)/(\\d+)/shares", r -> {
            Share share = mStore.shareOf(r.user, mStore.readableContent(r.user, r.id()).get("id").asLong());
            return sharePayload(share);
        });
        route("GET", "/(?:articles|series)/(\\d+)/shared", r -> {
            mStore.readableContent(r.user, r.id());
            return sharedPayload(r, r.id(), new ArrayList<>());
        });
        route("GET", "/articles/(\\d+)\\.pdf", r -> pdf(r.user, r.id()));
        route("GET", "/series/(\\d+)\\.pdf", r -> pdf(r.user, r.id()));
        route("GET", "/categories/(\\d+)", r -> {
            ObjectNode category = mStore.categories.get(r.id());
            if (category == null) {
                throw new ApiException(404, "This category doesn't exist.");
            }
            List<ObjectNode> base = new ArrayList<>();
            for (JsonNode id : category.get("content_item_ids")) {
                base.add(mStore.contents.get(id.asLong()));
            }
            return searchPayload(r, base);
        });
        route("GET", "/search", r -> {
            List<ObjectNode> base = new ArrayList<>();
            boolean favouritesOnly = "true".equals(r.query.get("favorites_only"));
            String text = r.query.get("q");
            for (ObjectNode content : mStore.contents.values()) {
                boolean mine = !mStore.isPlan(content) || content.get("user_id").asLong() == r.user.id;
                if (!mine || (favouritesOnly && !r.user.favourites.contains(content.get("id").asLong()))) {
                    continue;
                }
                if (text != null && !matches(content, text)) {
                    continue;
                }
                base.add(content);
            }
            return searchPayload(r, base);
        });
        route("PUT", "/me/favorites/(\\d+)", r -> favourite(r.user, r.id(), true));
        route("DELETE", "/me/favorites/(\\d+)", r -> favourite(r.user, r.id(), false));
        route("PUT", "/me/reads/(\\d+)", r -> {
            mStore.readableContent(r.user, r.id());
            r.user.reads.merge(r.id(), 1, Integer::sum);
            return object();
        });
        route("GET", "/me/training_plans", r -> {
            ObjectNode reply = object();
            ArrayNode plans = reply.putArray("training_plans");
            for (ObjectNode content : mStore.contents.values()) {
                if (mStore.isPlan(content) && content.get("user_id").asLong() == r.user.id) {
                    plans.add(contentJson(content, r.user));
                }
            }
            return reply;
        });
        route("POST", "/me/training_plans", r -> series(r.user, mStore.savePlan(r.user, null, field(r.body, "training_plan"))));
        route("PUT", "/me/training_plans/(\\d+)", r -> series(r.user, mStore.savePlan(r.user, ownPlan(r.user, r.id()), field(r.body, "training_plan"))));
        route("DELETE", "/me/training_plans/(\\d+)", r -> {
            mStore.deleteContent(ownPlan(r.user, r.id()).get("id").asLong());
            return object();
        });
        route("GET", "/teams/(\\d+)", r -> {
            Team team = team(r.id());
            if (mStore.membershipOf(r.user, team.id) == null) {
                throw new ApiException(403, "You are not a member of this team.");
            }
            return teamPayload(team);
        });
        route("POST", "/teams", r -> {
            Team team = mStore.saveTeam(null, field(r.body, "team"));
            mStore.addMembership(team, r.user, true);
            return teamPayload(team);
        });
        route("PUT", "/teams/(\\d+)", r -> teamPayload(mStore.saveTeam(adminTeam(r.user, r.id()), field(r.body, "team"))));
        route("DELETE", "/teams/(\\d+)", r -> {
            mStore.deleteTeam(adminTeam(r.user, r.id()));
            return object();
        });
        route("PUT", "/team_memberships/(\\d+)", r -> {
            Membership membership = membership(r.id());
            adminTeam(r.user, membership.teamId);
            JsonNode fields = field(r.body, "team_membership");
            if (mStore.lookupExists("roles", fields.path("role_id").asLong(-1))) {
                membership.roleId = fields.get("role_id").asLong();
            }
            long positionId = fields.path("position_id").asLong(-1);
            membership.positionId = mStore.lookupExists("positions", positionId) ? positionId : null;
            boolean admin = fields.path("admin").asBoolean(membership.admin);
            if (!admin && membership.admin && admins(membership.teamId) == 1) {
                throw new ApiException(422, "A team needs at least one admin.");
            }
            membership.admin = admin;
            return object().set("team_membership", membershipJson(membership));
        });
        route("DELETE", "/team_memberships/(\\d+)", r -> {
            Membership membership = membership(r.id());
            if (membership.userId != r.user.id) {
                adminTeam(r.user, membership.teamId);
            }
            mStore.removeMembership(membership);
            return object();
        });
        route("GET", "/shares", r -> {
            List<ObjectNode> contents = new ArrayList<>();
            List<Share> mine = new ArrayList<>();
            for (Share share : mStore.shares.values()) {
                if (share.senderId == r.user.id && !mStore.itemsOf(share).isEmpty()) {
                    mine.add(0, share);
                }
            }
            for (Share share : mine) {
                contents.add(mStore.contents.get(share.contentId));
            }
            ObjectNode reply = pagedContents(r, contents);
            ArrayNode shares = reply.putArray("shares");
            ArrayNode items = reply.putArray("shared_items");
            Set<Long> recipients = new LinkedHashSet<>();
            for (Share share : mine) {
                shares.add(shareJson(share));
                for (SharedItem item : mStore.itemsOf(share)) {
                    items.add(sharedItemJson(item));
                    recipients.add(mStore.memberships.get(item.membershipId).userId);
                }
            }
            reply.putArray("group_shares");
            ArrayNode users = reply.putArray("users");
            for (Long id : recipients) {
                users.add(userJson(mStore.users.get(id), false));
            }
            return reply;
        });
        route("GET", "/shared", r -> {
            Set<Long> ids = new LinkedHashSet<>();
            for (SharedItem item : mStore.activeItemsFor(r.user, -1)) {
                ids.add(mStore.shares.get(item.shareId).contentId);
            }
            for (JsonNode groupShare : mStore.activeGroupShares(-1)) {
                ids.add(groupShare.get("shareable_id").asLong());
            }
            List<ObjectNode> contents = new ArrayList<>();
            for (Long id : ids) {
                contents.add(mStore.contents.get(id));
            }
            return sharedPayload(r, -1, contents);
        });
        route("POST", "/shares", r -> saveShare(r.user, null, field(r.body, "share")));
        route("PUT", "/shares/(\\d+)", r -> saveShare(r.user, ownShare(r.user, r.id()), field(r.body, "share")));
        route("DELETE", "/shares/(\\d+)", r -> {
            mStore.removeShare(ownShare(r.user, r.id()));
            return object().putNull("share").set("shared_items", Store.MAPPER.createArrayNode());
        });
        route("POST", "/push_reads", r -> {
            mStore.pushReads.add(r.user.id + ":" + r.body.path("id").asLong());
            return object();
        });
        route("GET", "/subscriptions", r -> subscriptionPayload(r.user));
        route("POST", "/subscriptions/google_play", r -> {
            mStore.registerGooglePlay(r.user, field(r.body, "receipt"), MONTHLY_PRODUCT_ID, YEARLY_PRODUCT_ID);
            return subscriptionPayload(r.user);
        });
        route("POST", "/access_codes/redeem", r -> {
            mStore.redeem(r.user, Store.text(r.body, "code"));
            return subscriptionPayload(r.user);
        });
        open("GET", "/media/images/([\\w-]+)\\.png", r -> new Raw("image/png", Media.png(r.match.group(1))));
        open("GET", "/media/video/(\\d+)/poster\\.png", r -> new Raw("image/png", Media.png("poster-" + r.match.group(1))));
        open("GET", "/media/video/(\\d+)/index\\.m3u8", r -> new Raw("application/vnd.apple.mpegurl",
                Media.playlist(mBaseUrl + "/media/video/" + r.match.group(1) + "/video.mp4")));
        open("GET", "/media/video/(\\d+)/video\\.mp4", r -> new Raw("video/mp4", Media.video(r.id())));
        open("GET", "/media/docs/(\\d+)\\.pdf", r -> {
            ObjectNode block = mStore.blocks.get(r.id());
            if (block == null) {
                throw new ApiException(404, "Not found.");
            }
            List<String> lines = new ArrayList<>();
            lines.add("Document " + r.id());
            return new Raw("application/pdf", Media.pdf(block.path("title").asText(), lines));
        });
    }

    // ---- handlers' pieces

    private ObjectNode ownPlan(User user, long id) {
        ObjectNode plan = mStore.contents.get(id);
        if (plan == null || !mStore.isPlan(plan)) {
            throw new ApiException(404, "This training plan doesn't exist.");
        }
        if (plan.get("user_id").asLong() != user.id) {
            throw new ApiException(403, "This training plan isn't yours.");
        }
        return plan;
    }

    private Team team(long id) {
        Team team = mStore.teams.get(id);
        if (team == null) {
            throw new ApiException(404, "This team doesn't exist.");
        }
        return team;
    }

    private Team adminTeam(User user, long id) {
        Team team = team(id);
        Membership membership = mStore.membershipOf(user, id);
        if (membership == null || !membership.admin) {
            throw new ApiException(403, "Only the team's admins can do this.");
        }
        return team;
    }

    private int admins(long teamId) {
        int count = 0;
        for (Membership membership : mStore.membershipsOfTeam(teamId)) {
            count += membership.admin ? 1 : 0;
        }
        return count;
    }

    private Membership membership(long id) {
        Membership membership = mStore.memberships.get(id);
        if (membership == null) {
            throw new ApiException(404, "This member doesn't exist.");
        }
        return membership;
    }

    private Share ownShare(User user, long id) {
        Share share = mStore.shares.get(id);
        if (share == null) {
            throw new ApiException(404, "This share doesn't exist.");
        }
        if (share.senderId != user.id) {
            throw new ApiException(403, "This share isn't yours.");
        }
        return share;
    }

    private ObjectNode saveShare(User user, Share share, JsonNode fields) {
        List<Long> membershipIds = new ArrayList<>();
        JsonNode ids = fields.path("team_membership_ids");
        if (ids.isArray()) {
            for (JsonNode id : ids) {
                membershipIds.add(id.asLong());
            }
        } else {
            for (String id : ids.asText().split(",")) {
                if (!id.trim().isEmpty()) {
                    membershipIds.add(Long.parseLong(id.trim()));
                }
            }
        }
        long contentId = share == null ? fields.path("shareable_id").asLong() : share.contentId;
        return sharePayload(mStore.saveShare(user, share, contentId, membershipIds));
    }

    private ObjectNode favourite(User user, long id, boolean favourite) {
        mStore.readableContent(user, id);
        if (favourite) {
            user.favourites.add(id);
        } else {
            user.favourites.remove(id);
        }
        return object().put("id", id).put("user_favorite", favourite);
    }

    private Raw pdf(User user, long id) throws IOException {
        ObjectNode content = mStore.readableContent(user, id);
        List<String> lines = new ArrayList<>();
        if (!content.path("subtitle").asText("").isEmpty()) {
            lines.add(content.get("subtitle").asText());
        }
        if ("Series".equals(content.get("type").asText())) {
            int number = 1;
            for (Long entryId : mStore.entryIds(content)) {
                lines.add(number++ + ". " + mStore.contents.get(entryId).get("title").asText());
            }
        } else {
            for (JsonNode blockId : content.get("content_block_ids")) {
                ObjectNode block = mStore.blocks.get(blockId.asLong());
                String text = block.hasNonNull("content") ? block.get("content").asText() : block.path("title").asText();
                for (String paragraph : text.split("</p>")) {
                    String plain = paragraph.replaceAll("<[^>]*>", "").trim();
                    if (!plain.isEmpty()) {
                        lines.add(plain);
                    }
                }
            }
        }
        return new Raw("application/pdf", Media.pdf(content.get("title").asText(), lines));
    }

    private boolean matches(ObjectNode content, String text) {
        String needle = text.toLowerCase(Locale.ROOT);
        return content.path("title").asText().toLowerCase(Locale.ROOT).contains(needle)
                || content.path("subtitle").asText().toLowerCase(Locale.ROOT).contains(needle);
    }

    /** Filters, sorts and pages a base list of content, with the facets of the whole base list. */
    private ObjectNode searchPayload(Request request, List<ObjectNode> base) {
        List<ObjectNode> matching = new ArrayList<>();
        for (ObjectNode content : base) {
            boolean keep = true;
            for (String key : CONTENT_ID_KEYS) {
                String wanted = request.query.get(key);
                if (wanted == null || wanted.isEmpty()) {
                    continue;
                }
                boolean any = false;
                for (String id : wanted.split(",")) {
                    for (JsonNode has : content.path(key)) {
                        any |= has.asLong() == Long.parseLong(id.trim());
                    }
                }
                keep &= any;
            }
            if (keep) {
                matching.add(content);
            }
        }
        String sort = request.query.get("sort");
        if ("title".equals(sort)) {
            Collator collator = Collator.getInstance(Locale.ROOT);
            matching.sort(Comparator.comparing(c -> c.get("title").asText(), collator));
        } else if ("-recent".equals(sort)) {
            matching.sort(Comparator.comparingLong((ObjectNode c) -> c.path("published_at").asLong()).reversed());
        }
        ObjectNode reply = pagedContents(request, matching);
        addLookups(reply, base);
        return reply;
    }

    private ObjectNode pagedContents(Request request, List<ObjectNode> contents) {
        int offset = Integer.parseInt(request.query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(request.query.getOrDefault("limit", String.valueOf(contents.size())));
        ObjectNode reply = object();
        ArrayNode items = reply.putArray("content_items");
        List<ObjectNode> page = contents.subList(Math.min(offset, contents.size()), Math.min(offset + limit, contents.size()));
        for (ObjectNode content : page) {
            items.add(contentJson(content, request.user));
        }
        reply.putObject("meta").putObject("page").put("offset", offset).put("limit", limit).put("total", contents.size());
        addLookups(reply, page);
        return reply;
    }

    private ObjectNode section(User user, String slug) {
        int id = java.util.Arrays.asList(SECTION_SLUGS).indexOf(slug);
        JsonNode section = null;
        for (JsonNode candidate : mStore.seed.get("sections")) {
            if (candidate.get("id").asInt() == id) {
                section = candidate;
            }
        }
        if (section == null) {
            throw new ApiException(404, "This section doesn't exist.");
        }
        ObjectNode reply = object();
        ArrayNode categories = reply.putArray("categories");
        for (JsonNode categoryId : section.get("category_ids")) {
            categories.add(categoryJson(mStore.categories.get(categoryId.asLong())));
        }
        Map<Long, ObjectNode> contents = new LinkedHashMap<>();
        ArrayNode lists = reply.putArray("content_lists");
        for (JsonNode listId : section.get("content_list_ids")) {
            ObjectNode list = mStore.contentLists.get(listId.asText());
            lists.add(list);
            for (JsonNode itemId : list.get("content_item_ids")) {
                contents.put(itemId.asLong(), mStore.contents.get(itemId.asLong()));
            }
        }
        for (JsonNode bannerId : section.get("banner_content_item_ids")) {
            contents.put(bannerId.asLong(), mStore.contents.get(bannerId.asLong()));
        }
        reply.set("content_items", contentsJson(contents.values(), user));
        addLookups(reply, contents.values());
        ObjectNode sectionJson = reply.putObject("section");
        sectionJson.put("id", id);
        for (String key : new String[]{"content_list_ids", "banner_content_item_ids", "category_ids"}) {
            sectionJson.set(key, section.get(key));
        }
        return reply;
    }

    private ObjectNode article(User user, long id) {
        ObjectNode article = mStore.readableContent(user, id);
        if (!"Article".equals(article.get("type").asText())) {
            throw new ApiException(404, "This article doesn't exist.");
        }
        ObjectNode reply = object();
        Map<Long, ObjectNode> contents = new LinkedHashMap<>();
        contents.put(id, article);
        ArrayNode lists = reply.putArray("content_lists");
        ObjectNode related = article.hasNonNull("related_content_list_id")
                ? mStore.contentLists.get(article.get("related_content_list_id").asText()) : null;
        if (related != null) {
            lists.add(related);
            for (JsonNode item : related.get("content_item_ids")) {
                contents.put(item.asLong(), mStore.contents.get(item.asLong()));
            }
        }
        reply.set("content_items", contentsJson(contents.values(), user));
        addLookups(reply, contents.values());
        ArrayNode blocks = reply.putArray("content_blocks");
        for (JsonNode blockId : article.get("content_block_ids")) {
            blocks.add(blockJson(mStore.blocks.get(blockId.asLong())));
        }
        reply.set("article", contentJson(article, user));
        return reply;
    }

    private ObjectNode series(User user, ObjectNode series) {
        if (!"Series".equals(series.get("type").asText())) {
            throw new ApiException(404, "This series doesn't exist.");
        }
        ObjectNode reply = object();
        List<ObjectNode> contents = new ArrayList<>();
        for (Long id : mStore.entryIds(series)) {
            contents.add(mStore.contents.get(id));
        }
        contents.add(series);
        reply.set("content_items", contentsJson(contents, user));
        reply.putArray("content_lists");
        addLookups(reply, contents);
        reply.set("series", contentJson(series, user));
        return reply;
    }

    private ObjectNode userPayload(User user, boolean withKey) {
        ObjectNode reply = object();
        reply.set("user", userJson(user, withKey));
        ArrayNode ageGroups = reply.putArray("age_groups");
        for (Long id : user.ageGroupIds) {
            ageGroups.add(lookup("age_groups", id));
        }
        reply.set("role", lookup("roles", user.roleId));
        reply.set("position", user.positionId == null ? null : lookup("positions", user.positionId));
        ArrayNode teams = reply.putArray("teams");
        ArrayNode memberships = reply.putArray("memberships");
        for (Membership membership : mStore.membershipsOfUser(user)) {
            teams.add(teamJson(mStore.teams.get(membership.teamId)));
            memberships.add(membershipJson(membership));
        }
        return reply;
    }

    private ObjectNode teamPayload(Team team) {
        ObjectNode reply = object();
        reply.set("team", teamJson(team));
        ArrayNode users = reply.putArray("users");
        ArrayNode memberships = reply.putArray("memberships");
        for (Membership membership : mStore.membershipsOfTeam(team.id)) {
            users.add(userJson(mStore.users.get(membership.userId), false));
            memberships.add(membershipJson(membership));
        }
        reply.set("positions", mStore.seed.get("positions"));
        reply.set("roles", mStore.seed.get("roles"));
        return reply;
    }

    private ObjectNode sharePayload(Share share) {
        ObjectNode reply = object();
        ArrayNode items = reply.putArray("shared_items");
        if (share == null) {
            reply.putNull("share");
        } else {
            reply.set("share", shareJson(share));
            for (SharedItem item : mStore.itemsOf(share)) {
                items.add(sharedItemJson(item));
            }
        }
        return reply;
    }

    /** What is shared with the user: for one content, or (-1) for all of it, with the page of it. */
    private ObjectNode sharedPayload(Request request, long contentId, List<ObjectNode> contents) {
        User user = request.user;
        ObjectNode reply = pagedContents(request, contents);
        ArrayNode shares = reply.putArray("shares");
        ArrayNode items = reply.putArray("shared_items");
        Set<Long> senders = new LinkedHashSet<>();
        Set<Long> shareIds = new LinkedHashSet<>();
        for (SharedItem item : mStore.activeItemsFor(user, contentId)) {
            items.add(sharedItemJson(item));
            Share share = mStore.shares.get(item.shareId);
            if (shareIds.add(share.id)) {
                shares.add(shareJson(share));
            }
            if (share.senderId != user.id) {
                senders.add(share.senderId);
            }
        }
        ArrayNode groupShares = reply.putArray("group_shares");
        for (JsonNode groupShare : mStore.activeGroupShares(contentId)) {
            ObjectNode json = groupShares.addObject();
            json.put("id", groupShare.get("id").asLong());
            json.put("shareable_type", mStore.contents.get(groupShare.get("shareable_id").asLong()).get("type").asText());
            json.put("shareable_id", groupShare.get("shareable_id").asLong());
            json.put("expires_at", Store.iso(Store.parseDay(groupShare.get("expires_at").asText())));
        }
        ArrayNode users = reply.putArray("users");
        for (Long id : senders) {
            users.add(userJson(mStore.users.get(id), false));
        }
        return reply;
    }

    private ObjectNode subscriptionPayload(User user) {
        ObjectNode subscription = object();
        Subscription current = user.subscription;
        subscription.put("source", current == null ? null : current.source);
        subscription.put("active", mStore.activeSubscription(user) != null);
        subscription.put("auto_renew", current != null && current.autoRenew);
        subscription.put("current_period_starts_at", current == null ? null : Store.iso(current.startsAt));
        subscription.put("current_period_ends_at", current == null ? null : Store.iso(current.endsAt));
        return (ObjectNode) object().set("subscription", subscription);
    }

    // ---- wire objects

    private JsonNode lookup(String kind, long id) {
        for (JsonNode lookup : mStore.seed.get(kind)) {
            if (lookup.get("id").asLong() == id) {
                return lookup;
            }
        }
        return null;
    }

    /** The lookups that the given contents refer to. */
    private void addLookups(ObjectNode reply, Collection<ObjectNode> contents) {
        for (int i = 0; i < LOOKUPS.length; i++) {
            Set<Long> ids = new LinkedHashSet<>();
            for (ObjectNode content : contents) {
                for (JsonNode id : content.path(CONTENT_ID_KEYS[i])) {
                    ids.add(id.asLong());
                }
            }
            ArrayNode lookups = reply.putArray(LOOKUPS[i]);
            for (Long id : ids) {
                lookups.add(lookup(LOOKUPS[i], id));
            }
        }
    }

    private ArrayNode contentsJson(Collection<ObjectNode> contents, User user) {
        ArrayNode array = Store.MAPPER.createArrayNode();
        for (ObjectNode content : contents) {
            array.add(contentJson(content, user));
        }
        return array;
    }

    private ObjectNode contentJson(ObjectNode content, User user) {
        long id = content.get("id").asLong();
        ObjectNode json = object();
        json.put("id", id);
        json.put("type", content.get("type").asText());
        json.put("title", content.get("title").asText());
        json.set("subtitle", content.get("subtitle"));
        json.set("notes", content.get("notes"));
        json.put("premium", content.path("premium").asBoolean());
        json.put("user_favorite", user != null && user.favourites.contains(id));
        json.set("user_id", content.get("user_id"));
        json.putNull("admin_id");
        json.set("series_duration", content.get("duration"));
        json.put("published_at", content.path("published_at").asLong());
        json.put("updated_at", content.path("updated_at").asLong());
        boolean placeholder = content.path("feature_image_is_placeholder").asBoolean();
        json.put("feature_image_is_placeholder", placeholder);
        String[] sizes = {"sm", "md", "lg"};
        int[] widths = {640, 1280, 1920};
        for (int i = 0; i < sizes.length; i++) {
            json.put("feature_image_" + sizes[i] + "_url", placeholder ? null : mBaseUrl + "/media/images/" + id + "-" + widths[i] + ".png");
        }
        json.set("related_content_list_id", content.get("related_content_list_id"));
        for (String key : CONTENT_ID_KEYS) {
            json.set(key, content.path(key).isArray() ? content.get(key) : Store.MAPPER.createArrayNode());
        }
        if ("Article".equals(content.get("type").asText())) {
            json.set("content_block_ids", content.get("content_block_ids"));
        } else {
            ArrayNode ids = json.putArray("content_item_ids");
            ArrayNode durations = json.putArray("content_item_durations");
            for (Long entryId : mStore.entryIds(content)) {
                ids.add(entryId);
                durations.add(mStore.contents.get(entryId).path("duration").asInt());
            }
        }
        return json;
    }

    private ObjectNode blockJson(ObjectNode block) {
        long id = block.get("id").asLong();
        String type = block.get("type").asText();
        ObjectNode json = object();
        json.put("id", id);
        json.put("type", type);
        json.set("title", block.get("title"));
        json.set("content", block.get("content"));
        json.put("uuid", new java.util.UUID(0, id).toString());
        String images = "Photo".equals(type) ? mBaseUrl + "/media/images/" + id : null;
        json.put("sm_url", images == null ? null : images + "-640.png");
        json.put("md_url", images == null ? null : images + "-1280.png");
        json.put("lg_url", images == null ? null : images + "-1920.png");
        String video = "Video".equals(type) ? mBaseUrl + "/media/video/" + id : null;
        json.put("poster_url", video == null ? null : video + "/poster.png");
        json.put("stream_url", video == null ? null : video + "/index.m3u8");
        json.put("download_url", video != null ? video + "/video.mp4"
                : "Document".equals(type) ? mBaseUrl + "/media/docs/" + id + ".pdf" : null);
        json.set("original_width", block.get("original_width"));
        json.set("original_height", block.get("original_height"));
        return json;
    }

    private ObjectNode categoryJson(ObjectNode category) {
        ObjectNode json = category.deepCopy();
        long id = category.get("id").asLong();
        json.put("article_count", category.get("content_item_ids").size());
        json.put("feature_image_is_placeholder", false);
        json.put("feature_image_sm_url", mBaseUrl + "/media/images/c" + id + "-640.png");
        json.put("feature_image_md_url", mBaseUrl + "/media/images/c" + id + "-1280.png");
        json.put("feature_image_lg_url", mBaseUrl + "/media/images/c" + id + "-1920.png");
        return json;
    }

    private ObjectNode userJson(User user, boolean withKey) {
        ObjectNode json = object();
        json.put("id", user.id);
        json.put("uuid", user.uuid);
        json.put("email", user.email);
        json.put("first_name", user.firstName);
        json.put("last_name", user.lastName);
        json.put("state", user.state);
        json.put("role_id", user.roleId);
        json.put("position_id", user.positionId);
        json.put("created_at", user.createdAt);
        if (withKey) {
            json.put("api_key", user.apiKey);
        }
        return json;
    }

    private ObjectNode teamJson(Team team) {
        ObjectNode json = object();
        json.put("id", team.id);
        json.put("name", team.name);
        json.put("state", team.state);
        json.put("age_group_id", team.ageGroupId);
        json.put("invite_url", mBaseUrl + "/invites/" + team.inviteToken);
        return json;
    }

    private ObjectNode membershipJson(Membership membership) {
        ObjectNode json = object();
        json.put("id", membership.id);
        json.put("team_id", membership.teamId);
        json.put("user_id", membership.userId);
        json.put("role_id", membership.roleId);
        json.put("position_id", membership.positionId);
        json.put("admin", membership.admin);
        return json;
    }

    private ObjectNode shareJson(Share share) {
        ObjectNode json = object();
        json.put("id", share.id);
        json.put("sender_id", share.senderId);
        json.put("shareable_type", mStore.contents.get(share.contentId).get("type").asText());
        json.put("shareable_id", share.contentId);
        return json;
    }

    private ObjectNode sharedItemJson(SharedItem item) {
        Share share = mStore.shares.get(item.shareId);
        ObjectNode json = object();
        json.put("id", item.id);
        json.put("share_id", item.shareId);
        json.put("team_membership_id", item.membershipId);
        json.put("shareable_type", mStore.contents.get(share.contentId).get("type").asText());
        json.put("shareable_id", share.contentId);
        json.put("expires_at", Store.iso(item.expiresAt));
        return json;
    }
}
