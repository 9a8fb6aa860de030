/*
 * Stand-in for the app's backend, which can't be had: a small HTTP server on this machine that
 * keeps spaces, members, posts, comments, events, polls, topics, bundles and purchases in memory,
 * seeded from stubs/server/backend-data.json, and answers the calls NetworkPresenter, AppConfig
 * and AppSession make. Billing stays unpaid: a purchase exists only when a test calls
 * grantPurchase. Run it: see README.md; tests start and stop it in-process with start()/stop().
 */
package com.syrino.android.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendStub
{
    public static final int DEFAULT_PORT = 8390;
    public static final String DEFAULT_DATA = "stubs/server/backend-data.json";

    private final HttpServer server;
    private final JsonObject db;
    private final List<Route> routes = new ArrayList<>();
    private final Gson gson = new Gson();
    private long nextId = 10000;
    private boolean maintenance;

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", DEFAULT_PORT);
        String data = args.length > 1 ? args[1] : DEFAULT_DATA;
        start(port, data);
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + port);
    }

    public static BackendStub start(int port, String dataFile) throws IOException
    {
        return new BackendStub(port, dataFile);
    }

    public static BackendStub start() throws IOException
    {
        return start(DEFAULT_PORT, DEFAULT_DATA);
    }

    private BackendStub(int port, String dataFile) throws IOException
    {
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8))
        {
            db = JsonParser.parseReader(reader).getAsJsonObject();
        }
        defineRoutes();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    //region Test hooks (the only ways to change what the data file seeds)

    /** Billing stays unpaid unless a test grants a member a bundle here. */
    public synchronized void grantPurchase(long memberId, long bundleId)
    {
        JsonObject purchase = new JsonObject();
        purchase.addProperty("id", nextId++);
        purchase.addProperty("memberId", memberId);
        purchase.addProperty("bundleId", bundleId);
        purchase.addProperty("name", find("bundles", bundleId).get("name").getAsString());
        purchase.addProperty("status", "active");
        purchase.addProperty("kind", "subscription");
        db.getAsJsonArray("purchases").add(purchase);
    }

    public synchronized void expireSessions()
    {
        db.getAsJsonObject("sessions").entrySet().clear();
    }

    public synchronized void setMaintenance(boolean on)
    {
        maintenance = on;
    }

    public synchronized JsonObject record(String collection, long id)
    {
        return find(collection, id).deepCopy();
    }

    //endregion

    //region Routes

    private void defineRoutes()
    {
        // Boot: config, maintenance text, app token, sessions
        get("/api/config", false, r -> config(r));
        get("/api/maintenance", false, r -> new JsonPrimitive(db.get("maintenanceMessage").getAsString()));
        post("/api/logs", false, r -> { db.getAsJsonArray("logs").add(r.body); return ok(); });
        post("/api/networks/(\\d+)/sessions", false, r -> signIn(r));
        get("/api/networks/(\\d+)", false, r -> find("spaces", r.id(1)));
        get("/api/networks/(\\d+)/invites/([\\w-]+)", false, r -> invite(r));
        get("/api/session", true, r -> sessionOf(r.me));
        delete("/api/session", true, r -> { db.getAsJsonObject("sessions").remove(r.userToken); return ok(); });
        delete("/api/me", true, r -> leaveNetwork(r));
        get("/api/me", true, r -> member(r.me, r.me));
        get("/api/me/access-token", true, r -> obj("token", "web-" + r.userToken));

        // Spaces, topics, membership
        get("/api/spaces/(\\d+)", true, r -> space(r.me, r.id(1)));
        post("/api/spaces/(\\d+)/join", true, r -> join(r.me, r.id(1)));
        post("/api/spaces/(\\d+)/invite-requests", true, r -> requestInvite(r));
        get("/api/spaces/(\\d+)/referral", true, r -> obj("referralLink", db.get("webUrl").getAsString() + "/join/" + r.id(1) + "?ref=" + r.me.get("id")));
        post("/api/spaces/(\\d+)/seen", true, r -> { r.me.add("lastSeenFeed_" + r.id(1), r.body.get("ids")); return ok(); });
        post("/api/spaces/(\\d+)/events/seen", true, r -> { r.me.addProperty("eventsSeen_" + r.id(1), System.currentTimeMillis()); return ok(); });
        post("/api/spaces/(\\d+)/contents/seen", true, r -> { r.me.addProperty("contentsSeen_" + r.id(1), System.currentTimeMillis()); return ok(); });
        post("/api/topics/follow", true, r -> followTopics(r.me, r.body.getAsJsonArray("ids"), true));
        delete("/api/topics/(\\d+)/follow", true, r -> followTopics(r.me, ids(r.id(1)), false));
        post("/api/topics/(\\d+)/block", true, r -> toggle(r.me, "blockedTopicIds", r.id(1), true));
        delete("/api/topics/(\\d+)/block", true, r -> toggle(r.me, "blockedTopicIds", r.id(1), false));

        // Feeds and posts
        get("/api/feed", true, r -> page(r, feedOf(r.me, null)));
        get("/api/spaces/(\\d+)/feed", true, r -> page(r, feedOf(r.me, space(r.me, r.id(1)))));
        get("/api/spaces/(\\d+)/pinned", true, r -> page(r, filter("posts", p -> isIn(p, "spaceId", r.id(1)) && p.has("pinned")
                && (r.query("type") == null || r.query("type").equals(p.get("pinned").getAsString())))));
        get("/api/posts/(\\d+)", true, r -> post(r.me, find("posts", r.id(1))));
        get("/api/posts/(\\d+)/more", true, r -> morePosts(r.me, r.id(1)));
        delete("/api/posts/(\\d+)", true, r -> { remove("posts", ownedBy(r.me, find("posts", r.id(1)))); return ok(); });
        post("/api/posts/(\\d+)/cheers", true, r -> cheer(r.me, r.id(1), true));
        delete("/api/posts/(\\d+)/cheers", true, r -> cheer(r.me, r.id(1), false));
        get("/api/saved", true, r -> page(r, savedPosts(r.me)));
        post("/api/posts/(\\d+)/save", true, r -> toggle(r.me, "savedPostIds", find("posts", r.id(1)).get("id").getAsLong(), true));
        delete("/api/posts/(\\d+)/save", true, r -> toggle(r.me, "savedPostIds", r.id(1), false));
        get("/api/posts/(\\d+)/comments", true, r -> page(r, filter("comments", c -> isIn(c, "postId", r.id(1)))));
        post("/api/posts/(\\d+)/comments", true, r -> addComment(r.me, r.id(1), r.body));
        put("/api/comments/(\\d+)", true, r -> editComment(r.me, r.id(1), r.body));
        delete("/api/comments/(\\d+)", true, r -> deleteComment(r.me, r.id(1)));
        post("/api/polls/(\\d+)/votes", true, r -> vote(r.me, r.id(1), r.body));
        get("/api/links/resolve", true, r -> resolveLink(r.query("url")));
        get("/api/announcements/(\\d+)", true, r -> find("announcements", r.id(1)));

        // Events
        get("/api/spaces/(\\d+)/events", true, r -> page(r, eventInstances(r, e -> isIn(e, "spaceId", r.id(1)))));
        get("/api/members/(\\d+)/events", true, r -> page(r, eventInstances(r, e -> rsvpOf(e, r.id(1), -1) != null
                && (r.query("space") == null || isIn(e, "spaceId", Long.parseLong(r.query("space")))))));
        get("/api/spaces/(\\d+)/events/top", true, r -> page(r, topEvent(r.id(1))));
        get("/api/events/(\\d+)/members", true, r -> page(r, rsvpMembers(r)));
        post("/api/events/(\\d+)/rsvps", true, r -> rsvp(r.me, r.id(1), r.body));
        delete("/api/events/(\\d+)", true, r -> { remove("events", ownedBy(r.me, find("events", r.id(1)))); return ok(); });

        // Members, conversations, notifications
        get("/api/members/(\\d+)", true, r -> member(r.me, find("members", r.id(1))));
        post("/api/members/(\\d+)/follow", true, r -> toggle(r.me, "followingIds", find("members", r.id(1)).get("id").getAsLong(), true));
        delete("/api/members/(\\d+)/follow", true, r -> toggle(r.me, "followingIds", r.id(1), false));
        post("/api/members/(\\d+)/block", true, r -> toggle(r.me, "blockedMemberIds", find("members", r.id(1)).get("id").getAsLong(), true));
        delete("/api/members/(\\d+)/block", true, r -> toggle(r.me, "blockedMemberIds", r.id(1), false));
        get("/api/conversations", true, r -> page(r, filter("conversations", c -> contains(c.getAsJsonArray("memberIds"), r.me.get("id"))
                && !contains(r.me.getAsJsonArray("archivedConversationIds"), c.get("id")))));
        post("/api/conversations/(\\d+)/archive", true, r -> toggle(r.me, "archivedConversationIds", find("conversations", r.id(1)).get("id").getAsLong(), true));
        get("/api/notifications/(\\d+)/members", true, r -> page(r, membersOf(find("notifications", r.id(1)).getAsJsonArray("memberIds"))));

        // Bundles, purchases and billing (never granted here)
        get("/api/networks/(\\d+)/bundles/(\\d+)", true, r -> find("bundles", r.id(2)));
        get("/api/purchases/(\\d+)", true, r -> purchase(r.me, r.id(1)));
        delete("/api/purchases/(\\d+)", true, r -> { purchase(r.me, r.id(1)).addProperty("status", "canceled"); return ok(); });
        get("/api/billing/countries", true, r -> page(r, db.getAsJsonArray("countries")));
        get("/api/payments/summary", true, r -> paymentsSummary(r.me));
        get("/api/payments/(subscriptions|purchases|free|upcoming)", true, r -> page(r, purchasesOf(r.me, r.group(1))));
        post("/api/payments", true, r -> { throw new HttpError(402, "Payment declined by the billing stand-in"); });
    }

    //endregion

    //region Boot and sessions

    private JsonElement config(Req r)
    {
        JsonObject config = db.getAsJsonObject("config").deepCopy();
        String version = r.query("version");
        if (version != null && Integer.parseInt(version) < config.get("minVersion").getAsInt())
        {
            throw new HttpError(426, config.get("bootMessage").getAsString());
        }
        config.add("primaryNetwork", find("spaces", config.get("primaryNetworkId").getAsLong()));
        JsonArray networks = new JsonArray();
        for (JsonElement space : db.getAsJsonArray("spaces"))
        {
            if (space.getAsJsonObject().get("type").getAsInt() == 1) networks.add(space);
        }
        config.add("networks", networks);
        // Only an app that signs with the known secret gets the token that other calls need.
        if (db.get("appSecret").getAsString().equals(r.header("Authorization"))) config.add("appToken", db.get("appToken"));
        return config;
    }

    private JsonElement signIn(Req r)
    {
        String email = string(r.body, "email");
        JsonObject member = first("members", m -> email.equalsIgnoreCase(string(m, "email")));
        if (member == null) throw new HttpError(403, "No account for " + email);
        if (isIn(member, "invitePendingNetworkIds", r.id(1))) throw new HttpError(432, "Invite pending");
        // The email step of sign-in sends no password: it only learns that the account exists.
        if (!r.body.has("password")) return obj("email", string(member, "email"));
        if (!string(member, "password").equals(string(r.body, "password"))) throw new HttpError(403, "Wrong password");
        String token = UUID.randomUUID().toString();
        db.getAsJsonObject("sessions").addProperty(token, member.get("id").getAsLong());
        JsonObject session = sessionOf(member);
        session.addProperty("token", token);
        return session;
    }

    private JsonObject sessionOf(JsonObject member)
    {
        JsonObject session = new JsonObject();
        session.add("user", member(member, member));
        session.add("network", find("spaces", member.get("networkId").getAsLong()));
        return session;
    }

    private JsonElement leaveNetwork(Req r)
    {
        r.me.addProperty("isRemoved", true);
        r.me.add("memberOfIds", new JsonArray());
        db.getAsJsonObject("sessions").remove(r.userToken);
        return ok();
    }

    private JsonElement invite(Req r)
    {
        JsonObject invite = first("invites", i -> r.group(2).equals(string(i, "token")) && isIn(i, "networkId", r.id(1)));
        if (invite == null) throw new HttpError(404, "Invite not found");
        return invite;
    }

    //endregion

    //region Spaces and members

    private JsonObject space(JsonObject me, long id)
    {
        JsonObject space = find("spaces", id).deepCopy();
        boolean member = isIn(me, "memberOfIds", id);
        space.addProperty("isMember", member);
        space.addProperty("memberCount", filter("members", m -> isIn(m, "memberOfIds", id)).size());
        space.addProperty("isFollowing", isIn(me, "followedTopicIds", id));
        return space;
    }

    private JsonElement join(JsonObject me, long spaceId)
    {
        JsonObject space = find("spaces", spaceId);
        if (space.has("bundleId") && !hasPurchase(me, space.get("bundleId").getAsLong()))
        {
            throw new HttpError(402, String.valueOf(spaceId));
        }
        if (space.has("privacy") && !"public".equals(string(space, "privacy")))
        {
            throw new HttpError(403, "Space is " + string(space, "privacy") + ": request an invite");
        }
        toggle(me, "memberOfIds", spaceId, true);
        return member(me, me);
    }

    private JsonElement requestInvite(Req r)
    {
        JsonObject request = new JsonObject();
        request.addProperty("id", nextId++);
        request.addProperty("spaceId", find("spaces", r.id(1)).get("id").getAsLong());
        request.addProperty("memberId", r.me.get("id").getAsLong());
        request.addProperty("status", "pending");
        db.getAsJsonArray("inviteRequests").add(request);
        return request;
    }

    private JsonElement followTopics(JsonObject me, JsonArray ids, boolean follow)
    {
        for (JsonElement id : ids) toggle(me, "followedTopicIds", find("spaces", id.getAsLong()).get("id").getAsLong(), follow);
        return member(me, me);
    }

    private JsonObject member(JsonObject me, JsonObject member)
    {
        JsonObject copy = member.deepCopy();
        copy.remove("password");
        copy.remove("invitePendingNetworkIds");
        long id = member.get("id").getAsLong();
        copy.addProperty("isFollowing", isIn(me, "followingIds", id));
        copy.addProperty("isBlocked", isIn(me, "blockedMemberIds", id));
        copy.addProperty("followerCount", filter("members", m -> isIn(m, "followingIds", id)).size());
        // A member of a paid network owes until a purchase of its bundle exists.
        JsonObject network = find("spaces", member.get("networkId").getAsLong());
        copy.addProperty("needsToPay", network.has("bundleId") && !hasPurchase(member, network.get("bundleId").getAsLong()));
        copy.addProperty("isMember", isIn(member, "memberOfIds", network.get("id").getAsLong()));
        return copy;
    }

    private JsonArray membersOf(JsonArray ids)
    {
        JsonArray members = new JsonArray();
        for (JsonElement id : ids) members.add(member(find("members", id.getAsLong()), find("members", id.getAsLong())));
        return members;
    }

    //endregion

    //region Posts, comments, polls

    /** The feed of one space, or of every space the member belongs to; unpaid spaces answer 402. */
    private JsonArray feedOf(JsonObject me, JsonObject space)
    {
        if (space != null && space.has("bundleId") && !hasPurchase(me, space.get("bundleId").getAsLong()))
        {
            throw new HttpError(402, space.get("id").getAsString());
        }
        JsonArray feed = new JsonArray();
        for (JsonElement element : db.getAsJsonArray("posts"))
        {
            JsonObject post = element.getAsJsonObject();
            long spaceId = post.get("spaceId").getAsLong();
            boolean visible = space != null ? spaceId == space.get("id").getAsLong()
                    : isIn(me, "memberOfIds", spaceId) && !isIn(me, "blockedTopicIds", spaceId);
            if (visible && !isIn(me, "blockedMemberIds", post.get("authorId").getAsLong())) feed.add(post(me, post));
        }
        return feed;
    }

    private JsonObject post(JsonObject me, JsonObject post)
    {
        JsonObject copy = post.deepCopy();
        long id = post.get("id").getAsLong();
        copy.addProperty("cheerCount", post.getAsJsonArray("cheerMemberIds").size());
        copy.addProperty("hasCheered", contains(post.getAsJsonArray("cheerMemberIds"), me.get("id")));
        copy.addProperty("isSaved", isIn(me, "savedPostIds", id));
        copy.addProperty("commentCount", filter("comments", c -> isIn(c, "postId", id)).size());
        copy.add("author", member(me, find("members", post.get("authorId").getAsLong())));
        if (post.has("pollId")) copy.add("poll", poll(me, find("polls", post.get("pollId").getAsLong())));
        return copy;
    }

    private JsonArray savedPosts(JsonObject me)
    {
        JsonArray posts = new JsonArray();
        for (JsonElement id : array(me, "savedPostIds")) posts.add(post(me, find("posts", id.getAsLong())));
        return posts;
    }

    private JsonElement morePosts(JsonObject me, long postId)
    {
        JsonObject post = find("posts", postId);
        JsonArray siblings = filter("posts", p -> isIn(p, "spaceId", post.get("spaceId").getAsLong()));
        JsonObject more = new JsonObject();
        for (int i = 0; i < siblings.size() - 1; i++)
        {
            if (siblings.get(i).getAsJsonObject().get("id").getAsLong() == postId)
            {
                more.add("next", post(me, siblings.get(i + 1).getAsJsonObject()));
            }
        }
        return more;
    }

    private JsonElement cheer(JsonObject me, long postId, boolean on)
    {
        JsonArray cheers = find("posts", postId).getAsJsonArray("cheerMemberIds");
        cheers.remove(me.get("id"));
        if (!on) return ok();
        cheers.add(me.get("id"));
        JsonObject cheer = new JsonObject();
        cheer.addProperty("postId", postId);
        cheer.add("member", member(me, me));
        cheer.addProperty("createdAt", System.currentTimeMillis());
        return cheer;
    }

    private JsonElement addComment(JsonObject me, long postId, JsonObject body)
    {
        JsonObject comment = new JsonObject();
        comment.addProperty("id", nextId++);
        comment.addProperty("postId", find("posts", postId).get("id").getAsLong());
        comment.addProperty("authorId", me.get("id").getAsLong());
        comment.addProperty("body", string(body, "body"));
        if (body.has("parentId")) comment.add("parentId", body.get("parentId"));
        comment.addProperty("createdAt", System.currentTimeMillis());
        db.getAsJsonArray("comments").add(comment);
        return comment;
    }

    private JsonElement editComment(JsonObject me, long id, JsonObject body)
    {
        JsonObject comment = ownedBy(me, find("comments", id));
        comment.addProperty("body", string(body, "body"));
        return comment;
    }

    private JsonElement deleteComment(JsonObject me, long id)
    {
        remove("comments", ownedBy(me, find("comments", id)));
        db.getAsJsonArray("comments").asList().removeIf(c -> isIn(c.getAsJsonObject(), "parentId", id));
        return ok();
    }

    /** A vote replaces the member's earlier one: {"optionIds": [..]} or {"value": n} for percentage and hot/cold. */
    private JsonElement vote(JsonObject me, long pollId, JsonObject body)
    {
        JsonObject poll = find("polls", pollId);
        JsonObject votes = poll.getAsJsonObject("votes");
        votes.add(me.get("id").getAsString(), body.has("optionIds") ? body.get("optionIds") : body.get("value"));
        return poll(me, poll);
    }

    private JsonObject poll(JsonObject me, JsonObject poll)
    {
        JsonObject copy = poll.deepCopy();
        JsonObject votes = poll.getAsJsonObject("votes");
        copy.remove("votes");
        copy.addProperty("voteCount", votes.size());
        copy.add("myVote", votes.get(me.get("id").getAsString()));
        double sum = 0;
        for (JsonElement option : copy.getAsJsonArray("options"))
        {
            int count = 0;
            for (Map.Entry<String, JsonElement> vote : votes.entrySet())
            {
                if (vote.getValue().isJsonArray() && contains(vote.getValue().getAsJsonArray(), option.getAsJsonObject().get("id"))) count++;
            }
            option.getAsJsonObject().addProperty("voteCount", count);
        }
        for (Map.Entry<String, JsonElement> vote : votes.entrySet())
        {
            if (vote.getValue().isJsonPrimitive()) sum += vote.getValue().getAsDouble();
        }
        copy.addProperty("average", votes.size() == 0 ? 0 : sum / votes.size());
        return copy;
    }

    private JsonElement resolveLink(String url)
    {
        if (url == null || !url.matches("https?://\\S+")) throw new HttpError(422, "Not a link: " + url);
        JsonObject link = new JsonObject();
        link.addProperty("url", url);
        link.addProperty("title", url.replaceFirst("https?://", "").replaceFirst("/.*", ""));
        link.addProperty("type", url.matches(".*\\.(png|jpe?g|gif)$") ? "image" : "link");
        return link;
    }

    //endregion

    //region Events

    /** One row per instance; "type" upcoming (default), past or yours. */
    private JsonArray eventInstances(Req r, Predicate<JsonObject> which)
    {
        String type = r.query("type") == null ? "upcoming" : r.query("type");
        long now = System.currentTimeMillis();
        JsonArray rows = new JsonArray();
        for (JsonElement element : db.getAsJsonArray("events"))
        {
            JsonObject event = element.getAsJsonObject();
            if (!which.test(event)) continue;
            JsonArray instances = event.getAsJsonArray("instances");
            for (int i = 0; i < instances.size(); i++)
            {
                long end = instances.get(i).getAsJsonObject().get("endsAt").getAsLong();
                boolean keep = "past".equals(type) ? end < now
                        : "yours".equals(type) ? rsvpOf(event, r.me.get("id").getAsLong(), i) != null
                        : end >= now;
                if (keep) rows.add(eventRow(r.me, event, i));
            }
        }
        // Each row's index is its place in the whole list: the app pages on from the last one it has.
        for (int i = 0; i < rows.size(); i++) rows.get(i).getAsJsonObject().addProperty("index", i);
        return rows;
    }

    private JsonObject eventRow(JsonObject me, JsonObject event, int index)
    {
        JsonObject row = event.deepCopy();
        row.remove("rsvps");
        JsonObject instance = event.getAsJsonArray("instances").get(index).getAsJsonObject().deepCopy();
        instance.addProperty("index", index);
        row.add("currentInstance", instance);
        row.addProperty("isRecurring", event.getAsJsonArray("instances").size() > 1);
        JsonObject mine = rsvpOf(event, me.get("id").getAsLong(), index);
        row.addProperty("myRsvp", mine == null ? null : string(mine, "response"));
        for (String response : new String[] { "yes", "maybe", "no" })
        {
            int count = 0;
            for (JsonElement rsvp : event.getAsJsonArray("rsvps"))
            {
                if (isIn(rsvp.getAsJsonObject(), "index", index) && response.equals(string(rsvp.getAsJsonObject(), "response"))) count++;
            }
            row.addProperty(response + "Count", count);
        }
        return row;
    }

    private JsonArray topEvent(long spaceId)
    {
        long now = System.currentTimeMillis();
        JsonObject best = null;
        int bestIndex = 0;
        for (JsonObject event : iterate(filter("events", e -> isIn(e, "spaceId", spaceId))))
        {
            JsonArray instances = event.getAsJsonArray("instances");
            for (int i = 0; i < instances.size(); i++)
            {
                JsonObject instance = instances.get(i).getAsJsonObject();
                if (instance.get("endsAt").getAsLong() < now) continue;
                if (best == null || instance.get("startsAt").getAsLong()
                        < best.getAsJsonArray("instances").get(bestIndex).getAsJsonObject().get("startsAt").getAsLong())
                {
                    best = event;
                    bestIndex = i;
                }
            }
        }
        JsonArray top = new JsonArray();
        if (best != null) top.add(best.getAsJsonArray("instances").get(bestIndex).getAsJsonObject().deepCopy());
        if (best != null) top.get(0).getAsJsonObject().addProperty("eventId", best.get("id").getAsLong());
        return top;
    }

    private JsonArray rsvpMembers(Req r)
    {
        JsonObject event = find("events", r.id(1));
        String response = r.query("rsvp") == null ? "yes" : r.query("rsvp");
        int index = r.query("instance") == null ? 0 : Integer.parseInt(r.query("instance"));
        JsonArray ids = new JsonArray();
        for (JsonElement rsvp : event.getAsJsonArray("rsvps"))
        {
            JsonObject entry = rsvp.getAsJsonObject();
            if (isIn(entry, "index", index) && response.equals(string(entry, "response"))) ids.add(entry.get("memberId"));
        }
        return membersOf(ids);
    }

    private JsonElement rsvp(JsonObject me, long eventId, JsonObject body)
    {
        JsonObject event = find("events", eventId);
        int index = body.has("index") ? body.get("index").getAsInt() : 0;
        JsonObject old = rsvpOf(event, me.get("id").getAsLong(), index);
        if (old != null) event.getAsJsonArray("rsvps").remove(old);
        JsonObject rsvp = new JsonObject();
        rsvp.add("memberId", me.get("id"));
        rsvp.addProperty("index", index);
        rsvp.addProperty("response", string(body, "response"));
        event.getAsJsonArray("rsvps").add(rsvp);
        return eventRow(me, event, index);
    }

    private JsonObject rsvpOf(JsonObject event, long memberId, int index)
    {
        for (JsonElement rsvp : event.getAsJsonArray("rsvps"))
        {
            JsonObject entry = rsvp.getAsJsonObject();
            if (isIn(entry, "memberId", memberId) && (index < 0 || isIn(entry, "index", index))) return entry;
        }
        return null;
    }

    //endregion

    //region Purchases

    private boolean hasPurchase(JsonObject member, long bundleId)
    {
        return first("purchases", p -> isIn(p, "memberId", member.get("id").getAsLong())
                && isIn(p, "bundleId", bundleId) && "active".equals(string(p, "status"))) != null;
    }

    private JsonObject purchase(JsonObject me, long id)
    {
        JsonObject purchase = find("purchases", id);
        if (!isIn(purchase, "memberId", me.get("id").getAsLong())) throw new HttpError(404, "purchases " + id + " not found");
        return purchase;
    }

    private JsonArray purchasesOf(JsonObject me, String kind)
    {
        if ("upcoming".equals(kind))
        {
            return filter("purchases", p -> isIn(p, "memberId", me.get("id").getAsLong()) && "active".equals(string(p, "status"))
                    && "subscription".equals(string(p, "kind")));
        }
        String wanted = "subscriptions".equals(kind) ? "subscription" : "purchases".equals(kind) ? "one_time" : "free";
        return filter("purchases", p -> isIn(p, "memberId", me.get("id").getAsLong()) && wanted.equals(string(p, "kind")));
    }

    private JsonElement paymentsSummary(JsonObject me)
    {
        JsonObject summary = new JsonObject();
        for (String kind : new String[] { "subscriptions", "purchases", "free", "upcoming" })
        {
            summary.addProperty(kind + "Count", purchasesOf(me, kind).size());
        }
        return summary;
    }

    //endregion

    //region Plumbing

    private void handle(HttpExchange exchange) throws IOException
    {
        int status = 200;
        JsonElement result;
        try
        {
            synchronized (this)
            {
                result = dispatch(exchange);
            }
        }
        catch (HttpError e)
        {
            status = e.status;
            result = error(e.status, e.getMessage());
        }
        catch (RuntimeException e)
        {
            status = 400;
            result = error(400, "Bad request: " + e);
        }
        byte[] bytes = gson.toJson(result).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private JsonElement dispatch(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        if (maintenance && !path.equals("/api/maintenance")) throw new HttpError(503, "Down for maintenance");
        for (Route route : routes)
        {
            Matcher matcher = route.pattern.matcher(path);
            if (!route.method.equals(exchange.getRequestMethod()) || !matcher.matches()) continue;
            Req r = new Req(exchange, matcher);
            if (route.signedIn)
            {
                if (!db.get("appToken").getAsString().equals(r.header("X-App-Token"))) throw new HttpError(403, "Application not authorized");
                JsonElement memberId = r.userToken == null ? null : db.getAsJsonObject("sessions").get(r.userToken);
                if (memberId == null) throw new HttpError(401, "Session expired");
                r.me = find("members", memberId.getAsLong());
            }
            return route.action.apply(r);
        }
        throw new HttpError(404, "No route for " + exchange.getRequestMethod() + " " + path);
    }

    /** One page of a list: page (from 1) and limit, or offset and limit. */
    private JsonElement page(Req r, JsonArray all)
    {
        int limit = r.query("limit") == null ? 20 : Integer.parseInt(r.query("limit"));
        int page = r.query("page") == null ? 1 : Integer.parseInt(r.query("page"));
        int from = r.query("offset") != null ? Integer.parseInt(r.query("offset")) : (page - 1) * limit;
        JsonArray items = new JsonArray();
        for (int i = Math.max(from, 0); i < Math.min(from + limit, all.size()); i++) items.add(all.get(i));
        JsonObject list = new JsonObject();
        list.add("items", items);
        list.addProperty("total", all.size());
        list.addProperty("page", page);
        list.addProperty("hasMore", from + limit < all.size());
        return list;
    }

    private JsonObject find(String collection, long id)
    {
        JsonObject found = first(collection, o -> isIn(o, "id", id));
        if (found == null) throw new HttpError(404, collection + " " + id + " not found");
        return found;
    }

    private JsonObject first(String collection, Predicate<JsonObject> test)
    {
        for (JsonObject o : iterate(db.getAsJsonArray(collection))) if (test.test(o)) return o;
        return null;
    }

    private JsonArray filter(String collection, Predicate<JsonObject> test)
    {
        JsonArray found = new JsonArray();
        for (JsonObject o : iterate(db.getAsJsonArray(collection))) if (test.test(o)) found.add(o);
        return found;
    }

    private static List<JsonObject> iterate(JsonArray array)
    {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : array) list.add(e.getAsJsonObject());
        return list;
    }

    private void remove(String collection, JsonObject o)
    {
        db.getAsJsonArray(collection).remove(o);
    }

    private static JsonObject ownedBy(JsonObject me, JsonObject o)
    {
        if (!isIn(o, "authorId", me.get("id").getAsLong()) && !me.has("isAdmin")) throw new HttpError(403, "Not yours");
        return o;
    }

    private static JsonElement toggle(JsonObject owner, String listName, long id, boolean on)
    {
        JsonArray list = array(owner, listName);
        list.remove(new JsonPrimitive(id));
        if (on) list.add(id);
        return ok();
    }

    private static JsonArray array(JsonObject owner, String name)
    {
        if (!owner.has(name)) owner.add(name, new JsonArray());
        return owner.getAsJsonArray(name);
    }

    private static boolean isIn(JsonObject o, String name, long value)
    {
        JsonElement e = o.get(name);
        return e != null && (e.isJsonArray() ? contains(e.getAsJsonArray(), new JsonPrimitive(value))
                : e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() && e.getAsLong() == value);
    }

    private static boolean contains(JsonArray array, JsonElement value)
    {
        if (array == null) return false;
        for (JsonElement e : array) if (e.getAsString().equals(value.getAsString())) return true;
        return false;
    }

    private static JsonArray ids(long id)
    {
        JsonArray ids = new JsonArray();
        ids.add(id);
        return ids;
    }

    private static String string(JsonObject o, String name)
    {
        return o != null && o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    private static JsonObject obj(String name, String value)
    {
        JsonObject o = new JsonObject();
        o.addProperty(name, value);
        return o;
    }

    private static JsonObject ok()
    {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    private static JsonObject error(int status, String message)
    {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        return o;
    }

    private void get(String pattern, boolean signedIn, Action action) { routes.add(new Route("GET", pattern, signedIn, action)); }
    private void post(String pattern, boolean signedIn, Action action) { routes.add(new Route("POST", pattern, signedIn, action)); }
    private void put(String pattern, boolean signedIn, Action action) { routes.add(new Route("PUT", pattern, signedIn, action)); }
    private void delete(String pattern, boolean signedIn, Action action) { routes.add(new Route("DELETE", pattern, signedIn, action)); }

    private interface Action
    {
        JsonElement apply(Req r);
    }

    private static final class Route
    {
        final String method;
        final Pattern pattern;
        final boolean signedIn;
        final Action action;

        Route(String method, String pattern, boolean signedIn, Action action)
        {
            this.method = method;
            this.pattern = Pattern.compile(pattern);
            this.signedIn = signedIn;
            this.action = action;
        }
    }

    private static final class Req
    {
        final HttpExchange exchange;
        final Matcher matcher;
        final Map<String, String> query = new HashMap<>();
        final JsonObject body;
        final String userToken;
        JsonObject me;

        Req(HttpExchange exchange, Matcher matcher) throws IOException
        {
            this.exchange = exchange;
            this.matcher = matcher;
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null)
            {
                for (String pair : raw.split("&"))
                {
                    String[] kv = pair.split("=", 2);
                    query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                              kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            userToken = header("X-User-Token");
        }

        String header(String name) { return exchange.getRequestHeaders().getFirst(name); }
        String query(String name) { return query.get(name); }
        String group(int i) { return matcher.group(i); }
        long id(int i) { return Long.parseLong(matcher.group(i)); }
    }

    private static final class HttpError extends RuntimeException
    {
        final int status;

        HttpError(int status, String message)
        {
            super(message);
            this.status = status;
        }
    }

    //endregion
}
