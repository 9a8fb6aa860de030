/*
 * Stand-in for the app's backend, which can't be had: a small HTTP server on this machine that
 * keeps spaces, members, posts, comments, events, polls, topics, notifications, course contents and
 * progress, the feed's prompt rows, bundles and purchases in memory,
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
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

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
    private Events events = (channel, event, data) -> {};

    /** Where the stand-in sends the realtime events its changes raise (the Pusher stand-in's trigger). */
    public interface Events
    {
        void trigger(String channel, String event, Object data);
    }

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
        purchase.addProperty("member_id", memberId);
        purchase.addProperty("bundle_id", find("bundles", bundleId).get("id").getAsLong());
        purchase.addProperty("status", "active");
        purchase.addProperty("current_period_end", Instant.now().plusSeconds(30L * 24 * 3600).toString());
        db.getAsJsonArray("purchases").add(purchase);
    }

    /** A saved card and billing address (a customer's JSON) for a member; the seed saves none, and it pays for nothing. */
    public synchronized void saveCustomer(long memberId, String customer)
    {
        find("members", memberId).add("customer", JsonParser.parseString(customer));
    }

    public synchronized void expireSessions()
    {
        db.getAsJsonObject("sessions").entrySet().clear();
    }

    public synchronized void setEvents(Events events)
    {
        this.events = events;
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
        post("/pusher/auth", false, r -> pusherAuth(r));
        get("/api/maintenance", false, r -> new JsonPrimitive(db.get("maintenance_message").getAsString()));
        post("/api/logs", false, r -> { db.getAsJsonArray("logs").add(r.body); return ok(); });
        post("/api/networks/(\\d+)/sessions", false, r -> signIn(r));
        post("/api/networks/(\\d+)/password-resets", false, r -> passwordReset(r));
        post("/api/networks/(\\d+)/members", false, r -> signUp(r));
        get("/api/networks/(\\d+)", false, r -> network(r.id(1)));
        get("/api/networks/(\\d+)/invites/([\\w-]+)", false, r -> invite(r));
        get("/api/session", true, r -> sessionOf(r.me));
        delete("/api/session", true, r -> { db.getAsJsonObject("sessions").remove(r.userToken); return ok(); });
        delete("/api/me", true, r -> leaveNetwork(r));
        get("/api/me", true, r -> member(r.me, r.me));
        put("/api/me", true, r -> updateMe(r.me, r.body));
        get("/api/me/access-token", true, r -> obj("token", "web-" + r.userToken));

        // Spaces, topics, membership
        get("/api/spaces/(\\d+)", true, r -> space(r.me, r.id(1)));
        post("/api/spaces/(\\d+)/join", true, r -> join(r.me, r.id(1)));
        post("/api/spaces/(\\d+)/invite-requests", true, r -> requestInvite(r));
        get("/api/spaces/(\\d+)/referral", true, r -> obj("referral_link", db.get("web_url").getAsString() + "/join/" + r.id(1) + "?ref=" + r.me.get("id")));
        post("/api/spaces/(\\d+)/seen", true, r -> { r.me.add("last_seen_feed_" + r.id(1), r.body.get("ids")); return seen(r, "feed_seen"); });
        post("/api/spaces/(\\d+)/events/seen", true, r -> { r.me.addProperty("events_seen_" + r.id(1), System.currentTimeMillis()); return seen(r, "events_seen"); });
        post("/api/spaces/(\\d+)/contents/seen", true, r -> { r.me.addProperty("contents_seen_" + r.id(1), System.currentTimeMillis()); return ok(); });
        get("/api/spaces/(\\d+)/segments", true, r -> { r.query.put("type", "segment"); return page(r, spaces(r)); });
        get("/api/spaces/(\\d+)/members", true, r -> page(r, spaceMembers(r)));
        // The app asks for a course's whole table of contents at once.
        get("/api/spaces/(\\d+)/contents", true, r -> { r.query.putIfAbsent("limit", "500"); return page(r, courseContents(r.id(1))); });
        get("/api/spaces/(\\d+)/progress", true, r -> progress(r.me, r.id(1)));
        post("/api/spaces/(\\d+)/progress", true, r -> markProgress(r.me, r.id(1), r.body));
        post("/api/topics/follow", true, r -> followTopics(r, r.body.getAsJsonArray("ids"), true));
        delete("/api/topics/(\\d+)/follow", true, r -> followTopics(r, ids(r.id(1)), false));
        post("/api/topics/(\\d+)/block", true, r -> toggle(r.me, "blacklisted_topic_ids", r.id(1), true));
        delete("/api/topics/(\\d+)/block", true, r -> toggle(r.me, "blacklisted_topic_ids", r.id(1), false));

        // Feeds and posts
        get("/api/feed", true, this::networkFeed);
        // The network's own id asks for the network's feed, as /api/feed answers it.
        get("/api/spaces/(\\d+)/feed", true, r -> isIn(r.me, "network_id", r.id(1)) ? networkFeed(r)
                : page(r, positioned(ofContentTypes(r.query("filter"), feedOf(r.me, space(r.me, r.id(1)))))));
        get("/api/spaces/(\\d+)/pinned", true, r -> page(r, postResults(r.me, filter("posts", p -> isIn(p, "space_id", r.id(1)) && p.has("pinned")
                && (r.query("type") == null || r.query("type").isEmpty() || r.query("type").equals(p.get("pinned").getAsString()))))));
        get("/api/posts/(\\d+)", true, r -> post(r.me, find("posts", r.id(1))));
        get("/api/posts/(\\d+)/more", true, r -> morePosts(r.me, r.id(1)));
        delete("/api/posts/(\\d+)", true, r -> { JsonObject post = ownedBy(r.me, find("posts", r.id(1))); remove("posts", post); publish(post, "remove_post"); return ok(); });
        post("/api/posts/(\\d+)/cheers", true, r -> cheer(r.me, r.id(1), true));
        delete("/api/posts/(\\d+)/cheers", true, r -> cheer(r.me, r.id(1), false));
        post("/api/posts/(\\d+)/blacklist", true, r -> blacklistPost(r.me, r.id(1), string(r.body, "reason"), true));
        delete("/api/posts/(\\d+)/blacklist", true, r -> blacklistPost(r.me, r.id(1), "", false));
        get("/api/saved", true, r -> page(r, savedPosts(r.me)));
        post("/api/posts/(\\d+)/save", true, r -> toggle(r.me, "saved_post_ids", find("posts", r.id(1)).get("id").getAsLong(), true));
        delete("/api/posts/(\\d+)/save", true, r -> toggle(r.me, "saved_post_ids", r.id(1), false));
        get("/api/posts/(\\d+)/comments", true, r -> page(r, comments(r)));
        post("/api/posts/(\\d+)/comments", true, r -> addComment(r.me, r.id(1), r.body));
        put("/api/comments/(\\d+)", true, r -> editComment(r.me, r.id(1), r.body));
        delete("/api/comments/(\\d+)", true, r -> deleteComment(r.me, r.id(1)));
        post("/api/comments/(\\d+)/cheers", true, r -> toggle(find("comments", r.id(1)), "cheer_member_ids", r.me.get("id").getAsLong(), true));
        delete("/api/comments/(\\d+)/cheers", true, r -> toggle(find("comments", r.id(1)), "cheer_member_ids", r.me.get("id").getAsLong(), false));
        post("/api/posts/(\\d+)/mentions", true, r -> page(r, membersWithoutAccess(find("posts", r.id(1)), string(r.body, "text"))));
        post("/api/posts/(\\d+)/votes", true, r -> vote(r.me, r.id(1), r.body));
        post("/api/posts", true, r -> savePost(r.me, new JsonObject(), r.body));
        put("/api/posts/(\\d+)", true, r -> savePost(r.me, ownedBy(r.me, find("posts", r.id(1))), r.body));
        post("/api/uploads", true, r -> upload(r));
        get("/api/networks/(\\d+)/spaces", true, r -> page(r, spaces(r)));
        get("/api/spaces/(\\d+)/search", true, r -> page(r, search(r)));
        get("/api/links/resolve", true, r -> resolveLink(r.query("url")));
        get("/api/announcements/(\\d+)", true, r -> find("announcements", r.id(1)));

        // Events
        get("/api/spaces/(\\d+)/events", true, r -> page(r, eventInstances(r, e -> isIn(e, "space_id", r.id(1)))));
        get("/api/members/(\\d+)/events", true, r -> page(r, eventInstances(r, e -> rsvpOf(e, r.id(1), -1) != null
                && (r.query("space") == null || isIn(e, "space_id", Long.parseLong(r.query("space")))))));
        get("/api/spaces/(\\d+)/events/top", true, r -> page(r, topEvent(r.me, r.id(1))));
        get("/api/events/(\\d+)/members", true, r -> page(r, membersOf(rsvpIds(find("posts", r.id(1)),
                r.query("rsvp") == null ? "yes" : r.query("rsvp"), instanceOf(r.query("instance"))))));
        get("/api/events/(\\d+)/instance", true, r -> eventAt(r.me, find("posts", r.id(1)), instanceOf(r.query("index")), r.query("direction")));
        get("/api/events/(\\d+)/pass", true, r -> eventPass(r.me, find("posts", r.id(1)), instanceOf(r.query("instance"))));
        post("/api/events/(\\d+)/rsvps", true, r -> rsvp(r.me, r.id(1), r.body));
        post("/api/events/(\\d+)/messages", true, r -> { notifyRsvps(ownedBy(r.me, find("posts", r.id(1))), string(r.body, "instance").isEmpty() ? -1
                : instanceOf(string(r.body, "instance")), array(r.body, "rsvps"), string(r.body, "message")); return ok(); });
        delete("/api/events/(\\d+)", true, r -> deleteEvent(r.me, r.id(1), r.query("instance") == null ? -1 : instanceOf(r.query("instance")), r.body));

        // Members, conversations, notifications
        get("/api/members", true, r -> page(r, membersOf(ids(filter("members", m -> (string(m, "first_name") + " " + string(m, "last_name"))
                .toLowerCase().contains(r.query("search") == null ? "" : r.query("search").toLowerCase()))))));
        get("/api/members/(\\d+)/feed", true, r -> page(r, positioned(memberFeed(r))));
        get("/api/members/(\\d+)", true, r -> member(r.me, find("members", r.id(1))));
        get("/api/members/(\\d+)/followers", true, r -> page(r, membersOf(ids(filter("members", m -> isIn(m, "followed_member_ids", r.id(1)))))));
        get("/api/members/(\\d+)/following", true, r -> page(r, membersOf(array(find("members", r.id(1)), "followed_member_ids"))));
        post("/api/members/(\\d+)/follow", true, r -> toggle(r.me, "followed_member_ids", find("members", r.id(1)).get("id").getAsLong(), true));
        delete("/api/members/(\\d+)/follow", true, r -> toggle(r.me, "followed_member_ids", r.id(1), false));
        post("/api/members/(\\d+)/block", true, r -> toggle(r.me, "blacklisted_member_ids", find("members", r.id(1)).get("id").getAsLong(), true));
        delete("/api/members/(\\d+)/block", true, r -> toggle(r.me, "blacklisted_member_ids", r.id(1), false));
        get("/api/conversations", true, r -> page(r, filter("conversations", c -> contains(c.getAsJsonArray("member_ids"), r.me.get("id"))
                && !contains(r.me.getAsJsonArray("archived_conversation_ids"), c.get("id")))));
        post("/api/conversations/(\\d+)/archive", true, r -> toggle(r.me, "archived_conversation_ids", find("conversations", r.id(1)).get("id").getAsLong(), true));
        get("/api/notifications", true, r -> page(r, filter("notifications", n -> isIn(n, "recipient_id", r.me.get("id").getAsLong()))));
        get("/api/notifications/(\\d+)/members", true, r -> page(r, membersOf(find("notifications", r.id(1)).getAsJsonArray("member_ids"))));

        // Bundles, purchases and billing (never granted here)
        get("/api/networks/(\\d+)/bundles/(\\d+)", true, r -> inNetwork(find("bundles", r.id(2)), r.id(1)));
        get("/api/bundles/(\\d+)", true, r -> find("bundles", r.id(1)));
        get("/api/purchases/(\\d+)", true, r -> purchasedBundle(r.me, r.id(1)));
        delete("/api/purchases/(\\d+)", true, r -> cancel(r.me, r.id(1)));
        get("/api/billing/tax", true, r -> new JsonPrimitive(tax(r)));
        get("/api/billing/countries", true, r -> page(r, db.getAsJsonArray("countries")));
        get("/api/payments/summary", true, r -> paymentsSummary(r));
        get("/api/payments/(subscriptions|purchases|free|upcoming)", true, r -> page(r, purchasesOf(r.me, r.group(1))));
        post("/api/payments", true, r -> { throw new HttpError(402, "Payment declined by the billing stand-in"); });
        get("/api/payments/customer", true, r -> { if (r.me.has("customer")) return r.me.get("customer"); throw new HttpError(404, "No saved card: the billing stand-in keeps none"); });
    }

    //endregion

    //region Boot and sessions

    private JsonElement config(Req r)
    {
        JsonObject config = db.getAsJsonObject("config").deepCopy();
        String version = r.query("version");
        if (version != null && Integer.parseInt(version) < config.get("min_version").getAsInt())
        {
            throw new HttpError(426, config.get("boot_message").getAsString());
        }
        config.add("primary_network", network(config.get("primary_network_id").getAsLong()));
        JsonArray networks = new JsonArray();
        for (JsonElement space : db.getAsJsonArray("spaces"))
        {
            if ("network".equals(string(space.getAsJsonObject(), "type"))) networks.add(network(space.getAsJsonObject().get("id").getAsLong()));
        }
        config.add("networks", networks);
        // Only an app that signs with the known secret gets the token that other calls need.
        if (db.get("app_secret").getAsString().equals(r.header("Authorization"))) config.add("app_token", db.get("app_token"));
        return config;
    }

    private JsonElement signIn(Req r)
    {
        String email = string(r.body, "email");
        JsonObject member = first("members", m -> email.equalsIgnoreCase(string(m, "email")));
        if (member == null || !isIn(member, "network_id", r.id(1))) throw new HttpError(403, "No account for " + email);
        if (isIn(member, "invite_pending_network_ids", r.id(1))) throw new HttpError(432, "Invite pending");
        // The email step of sign-in sends no password: it only learns that the account exists.
        if (!r.body.has("password")) return obj("email", string(member, "email"));
        if (!string(member, "password").equals(string(r.body, "password"))) throw new HttpError(403, "Wrong password");
        String token = UUID.randomUUID().toString();
        db.getAsJsonObject("sessions").addProperty(token, member.get("id").getAsLong());
        JsonObject session = sessionOf(member);
        session.addProperty("token", token);
        return session;
    }

    /** Keeps a reset for a known account (an unknown one answers as sign-in does); the email itself is not sent. */
    private JsonElement passwordReset(Req r)
    {
        String email = string(r.body, "email");
        JsonObject member = first("members", m -> email.equalsIgnoreCase(string(m, "email")));
        if (member == null || !isIn(member, "network_id", r.id(1))) throw new HttpError(403, "No account for " + email);
        JsonObject reset = new JsonObject();
        reset.add("member_id", member.get("id"));
        reset.addProperty("token", UUID.randomUUID().toString());
        reset.addProperty("created_at", Instant.now().toString());
        array(db, "password_resets").add(reset);
        return ok();
    }

    /** Sign-up on a public or paid network (a paid one's member owes until a purchase): the member, with its avatar, then signed in. */
    private JsonElement signUp(Req r)
    {
        JsonObject network = find("spaces", r.id(1));
        String email = string(r.body, "email");
        if (!string(network, "privacy").matches("public|paid")) throw new HttpError(403, "Request access to join " + string(network, "name"));
        if (!email.matches("\\S+@\\S+\\.\\S+") || string(r.body, "password").isEmpty() || string(r.body, "name").isBlank()
                || !r.body.has("accepted_privacy_policy") || !r.body.get("accepted_privacy_policy").getAsBoolean())
        {
            throw new HttpError(422, "Email, name, password and the accepted terms are needed");
        }
        if (first("members", m -> email.equalsIgnoreCase(string(m, "email"))) != null) throw new HttpError(422, "An account already exists for " + email);
        long id = nextId++;
        String[] name = string(r.body, "name").trim().split("\\s+", 2);
        JsonObject member = obj("email", email);
        member.addProperty("id", id);
        member.add("network_id", network.get("id"));
        member.add("password", r.body.get("password"));
        member.addProperty("accepted_privacy_policy", true);
        member.addProperty("first_name", name[0]);
        member.addProperty("last_name", name.length > 1 ? name[1] : "");
        member.add("member_of_ids", ids(network.get("id").getAsLong()));
        member.addProperty("channel_name", "private-user-" + id);
        db.getAsJsonArray("members").add(member);
        JsonObject avatar = new JsonObject();
        avatar.add("changes", new JsonObject());
        if (r.body.has("avatar")) avatar.add("avatar", r.body.get("avatar"));
        updateMe(member, avatar);
        return signIn(r);
    }

    private JsonObject sessionOf(JsonObject member)
    {
        JsonObject session = new JsonObject();
        session.add("user", member(member, member));
        session.add("network", network(member.get("network_id").getAsLong()));
        return session;
    }

    private JsonElement leaveNetwork(Req r)
    {
        r.me.addProperty("is_removed", true);
        r.me.add("member_of_ids", new JsonArray());
        db.getAsJsonObject("sessions").remove(r.userToken);
        return ok();
    }

    private JsonElement invite(Req r)
    {
        JsonObject invite = first("invites", i -> r.group(2).equals(string(i, "invite_code")) && isIn(i, "network_id", r.id(1)));
        if (invite == null) throw new HttpError(404, "Invite not found");
        return invite;
    }

    //endregion

    //region Spaces and members

    /**
     * A space as the member sees it: membership, member count, a pending invite request, a paid
     * space's bundle for those not in it or who owe for it, and a course's overview and the member's progress in it.
     */
    private JsonObject space(JsonObject me, long id)
    {
        JsonObject space = find("spaces", id).deepCopy();
        boolean member = isIn(me, "member_of_ids", id);
        space.addProperty("is_member", member);
        space.addProperty("member_count", filter("members", m -> isIn(m, "member_of_ids", id)).size());
        space.addProperty("is_following", isIn(me, "followed_topic_ids", id));
        space.addProperty("has_requested_invite", first("invite_requests", q -> isIn(q, "space_id", id)
                && isIn(q, "member_id", me.get("id").getAsLong()) && "pending".equals(string(q, "status"))) != null);
        if ((!member || owes(me, space)) && "paid".equals(string(space, "privacy"))) space.add("suggested_bundle", find("bundles", space.get("bundle_id").getAsLong()));
        if ("course".equals(string(space, "type")))
        {
            JsonObject overview = first("course_contents", c -> isIn(c, "course_id", id) && "overview".equals(string(c, "type")));
            if (overview != null) space.add("overview_id", overview.get("id"));
            JsonArray lessons = filter("course_contents", c -> isIn(c, "course_id", id) && "lesson".equals(string(c, "type")));
            int done = 0;
            for (JsonObject lesson : iterate(lessons)) if (isIn(me, "completed_post_ids", lesson.get("id").getAsLong())) done++;
            space.addProperty("overall_course_progress", lessons.size() == 0 ? 0 : done * 100 / lessons.size());
        }
        return space;
    }

    /** A network as the app reads it outside a session too: its fields, member count and whether it sells bundles. */
    private JsonObject network(long id)
    {
        JsonObject network = find("spaces", id).deepCopy();
        network.addProperty("member_count", filter("members", m -> isIn(m, "member_of_ids", id)).size());
        network.addProperty("has_bundles", first("bundles", b -> isIn(b, "network_id", id)) != null);
        return network;
    }

    /** A paid space (privacy "paid") is owed until the member has bought its bundle. */
    private boolean owes(JsonObject me, JsonObject space)
    {
        return "paid".equals(string(space, "privacy")) && !hasPurchase(me, space.get("bundle_id").getAsLong());
    }

    private JsonElement join(JsonObject me, long spaceId)
    {
        JsonObject space = find("spaces", spaceId);
        if (owes(me, space)) throw new HttpError(402, String.valueOf(spaceId));
        if (space.has("privacy") && !"public".equals(string(space, "privacy")) && !"paid".equals(string(space, "privacy")))
        {
            throw new HttpError(403, "Space is " + string(space, "privacy") + ": request an invite");
        }
        toggle(me, "member_of_ids", spaceId, true);
        return member(me, me);
    }

    private JsonElement requestInvite(Req r)
    {
        JsonObject request = new JsonObject();
        request.addProperty("id", nextId++);
        request.addProperty("space_id", find("spaces", r.id(1)).get("id").getAsLong());
        request.addProperty("member_id", r.me.get("id").getAsLong());
        request.addProperty("status", "pending");
        db.getAsJsonArray("invite_requests").add(request);
        return request;
    }

    /** Follows or unfollows topics; answers the topics now followed. */
    private JsonElement followTopics(Req r, JsonArray ids, boolean follow)
    {
        for (JsonElement id : ids) toggle(r.me, "followed_topic_ids", find("spaces", id.getAsLong()).get("id").getAsLong(), follow);
        JsonArray followed = new JsonArray();
        if (r.me.has("followed_topic_ids")) for (JsonElement id : r.me.getAsJsonArray("followed_topic_ids")) followed.add(space(r.me, id.getAsLong()));
        return page(r, followed);
    }

    private JsonObject member(JsonObject me, JsonObject member)
    {
        JsonObject copy = member.deepCopy();
        copy.remove("password");
        copy.remove("invite_pending_network_ids");
        long id = member.get("id").getAsLong();
        copy.addProperty("is_following", isIn(me, "followed_member_ids", id));
        copy.addProperty("is_blocked", isIn(me, "blacklisted_member_ids", id));
        copy.addProperty("followers_count", filter("members", m -> isIn(m, "followed_member_ids", id)).size());
        copy.addProperty("following_count", array(member, "followed_member_ids").size());
        // A member of a paid network owes until a purchase of its bundle exists.
        JsonObject network = find("spaces", member.get("network_id").getAsLong());
        boolean unpaid = owes(member, network);
        copy.addProperty("member_status", member.has("is_removed") ? "removed" : member.has("is_banned") ? "banned"
                : !isIn(member, "member_of_ids", network.get("id").getAsLong()) ? "pending" : unpaid ? "needs_payment" : "member");
        copy.addProperty("name", string(member, "first_name") + " " + string(member, "last_name"));
        if (member.has("segment_id")) copy.add("segment", find("spaces", member.get("segment_id").getAsLong()));
        for (String type : new String[] { "circle", "course", "topic" })
        {
            JsonArray ids = new JsonArray();
            JsonArray spaces = new JsonArray();
            for (JsonObject space : iterate(filter("spaces", sp -> type.equals(string(sp, "type")))))
            {
                long spaceId = space.get("id").getAsLong();
                if (!isIn(member, "member_of_ids", spaceId) && !isIn(member, "followed_topic_ids", spaceId)) continue;
                ids.add(spaceId);
                spaces.add(space(me, spaceId));
            }
            copy.add(type + "_ids", ids);
            copy.add(type + "s", spaces);
        }
        copy.add("poll_answers", pollAnswers(member));
        copy.add("cheered_post_ids", postIds(p -> contains(array(p, "cheer_member_ids"), member.get("id"))));
        copy.add("commented_post_ids", postIds(p -> first("comments", c -> isIn(c, "post_id", p.get("id").getAsLong())
                && isIn(c, "creator_id", id)) != null));
        copy.addProperty("has_purchases", first("purchases", p -> isIn(p, "member_id", id)) != null);
        return copy;
    }

    /** Applies the edited fields; a new avatar or cover comes as base64 PNG and is served from /api/images/. */
    private JsonElement updateMe(JsonObject me, JsonObject body)
    {
        for (Map.Entry<String, JsonElement> change : body.getAsJsonObject("changes").entrySet())
        {
            me.add(change.getKey(), change.getValue());
        }
        for (String image : new String[] { "avatar", "background" })
        {
            if (!body.has(image)) continue;
            String name = image + "-" + me.get("id").getAsLong() + "-" + (nextId++) + ".png";
            db.getAsJsonObject("images").add(name, body.get(image));
            me.addProperty(image.equals("avatar") ? "avatar_url" : "background_image_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/images/" + name);
        }
        if (body.has("canned_background")) me.add("background_image_url", body.get("canned_background"));
        return member(me, me);
    }

    /** Mutes a post for the member (reason "unfollow"), or unmutes it; any other reason files a report, which hides the post from the member. */
    private JsonElement blacklistPost(JsonObject me, long postId, String reason, boolean on)
    {
        if ("unfollow".equals(reason) || !on)
        {
            toggle(me, "muted_post_ids", find("posts", postId).get("id").getAsLong(), on);
            if (on) me.addProperty("has_muted_before", true);
        }
        else
        {
            JsonObject report = new JsonObject();
            report.addProperty("post_id", find("posts", postId).get("id").getAsLong());
            report.add("member_id", me.get("id"));
            report.addProperty("reason", reason);
            db.getAsJsonArray("reports").add(report);
        }
        return ok();
    }

    private JsonArray postIds(Predicate<JsonObject> test)
    {
        JsonArray ids = new JsonArray();
        for (JsonObject post : iterate(filter("posts", test))) ids.add(post.get("id"));
        return ids;
    }

    private JsonArray membersOf(JsonArray ids)
    {
        JsonArray members = new JsonArray();
        for (JsonElement id : ids) members.add(member(find("members", id.getAsLong()), find("members", id.getAsLong())));
        return members;
    }

    /** A space's members by "sort": "newest" (latest accounts first), "nearby" (those with a location), else all by name. */
    private JsonArray spaceMembers(Req r)
    {
        String sort = String.valueOf(r.query("sort"));
        List<JsonObject> found = iterate(filter("members", m -> isIn(m, "member_of_ids", r.id(1)) && (!"nearby".equals(sort) || m.has("location"))));
        found.sort("newest".equals(sort) ? (a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong())
                : (a, b) -> string(a, "first_name").concat(string(a, "last_name")).compareToIgnoreCase(string(b, "first_name").concat(string(b, "last_name"))));
        JsonArray ids = new JsonArray();
        found.forEach(m -> ids.add(m.get("id")));
        return membersOf(ids);
    }

    //endregion

    //region Courses (a course's table of contents: sections, and lessons that are its posts, some unlocking later)

    /** The rows of the course's contents; a lesson takes its title and types from its post. */
    private JsonArray courseContents(long courseId)
    {
        JsonArray rows = new JsonArray();
        for (JsonObject row : iterate(filter("course_contents", c -> isIn(c, "course_id", courseId))))
        {
            JsonObject copy = row.deepCopy();
            copy.remove("course_id");
            copy.remove("unlock_at");
            if (!"section".equals(string(row, "type")))
            {
                JsonObject post = first("posts", p -> isIn(p, "id", row.get("id").getAsLong()));
                if (post == null) continue;
                for (String field : new String[] { "title", "content_type", "prompt_type" }) if (post.has(field)) copy.add(field, post.get(field));
            }
            rows.add(copy);
        }
        return rows;
    }

    /** The member's completed lessons, the lessons still locked (with their dates), and the first lesson open and not done. */
    private JsonObject progress(JsonObject me, long courseId)
    {
        JsonObject progress = new JsonObject();
        JsonArray completed = new JsonArray();
        JsonArray locked = new JsonArray();
        JsonObject unlockDates = new JsonObject();
        for (JsonObject row : iterate(filter("course_contents", c -> isIn(c, "course_id", courseId) && "lesson".equals(string(c, "type")))))
        {
            long id = row.get("id").getAsLong();
            JsonObject post = first("posts", p -> isIn(p, "id", id));
            if (post == null) continue;
            boolean isLocked = row.has("unlock_at") && Instant.parse(string(row, "unlock_at")).isAfter(Instant.now());
            if (isLocked)
            {
                locked.add(id);
                unlockDates.add(String.valueOf(id), row.get("unlock_at"));
            }
            if (isIn(me, "completed_post_ids", id)) completed.add(id);
            else if (!isLocked && !progress.has("current_post")) progress.add("current_post", post(me, post));
        }
        progress.add("completed_ids", completed);
        progress.add("locked_ids", locked);
        progress.add("unlock_dates", unlockDates);
        return progress;
    }

    /** "completed" marks a lesson of the course done, any other status ("viewed") leaves it not done. */
    private JsonElement markProgress(JsonObject me, long courseId, JsonObject body)
    {
        long postId = body.get("post_id").getAsLong();
        if (first("course_contents", c -> isIn(c, "course_id", courseId) && isIn(c, "id", postId) && "lesson".equals(string(c, "type"))) == null)
        {
            throw new HttpError(404, "No lesson " + postId + " in course " + courseId);
        }
        toggle(me, "completed_post_ids", postId, "completed".equals(string(body, "status")));
        return progress(me, courseId);
    }

    //endregion

    //region Posts, comments, polls

    /** The feed of one space, or of every space the member belongs to, without the posts the member reported; unpaid spaces answer 402. */
    private JsonArray feedOf(JsonObject me, JsonObject space)
    {
        if (space != null && owes(me, space)) throw new HttpError(402, space.get("id").getAsString());
        JsonArray feed = new JsonArray();
        for (JsonObject post : iterate(db.getAsJsonArray("posts")))
        {
            long spaceId = post.get("space_id").getAsLong();
            boolean visible = space != null ? spaceId == space.get("id").getAsLong()
                    : isIn(me, "member_of_ids", spaceId) && !isIn(me, "blacklisted_topic_ids", spaceId);
            if (!visible || isIn(me, "blacklisted_member_ids", post.get("creator_id").getAsLong())
                    || first("reports", rep -> isIn(rep, "post_id", post.get("id").getAsLong()) && isIn(rep, "member_id", me.get("id").getAsLong())) != null) continue;
            JsonObject item = new JsonObject();
            item.addProperty("id", "post-" + post.get("id").getAsLong());
            item.addProperty("card_type", string(post, "post_type"));
            item.add("post", post(me, post));
            feed.add(item);
        }
        return feed;
    }

    private JsonElement networkFeed(Req r)
    {
        return page(r, positioned(ofContentTypes(r.query("filter"), withPrompts(r.me, sorted(r.query("sort"), feedOf(r.me, null))))));
    }

    /** Each item of a feed gets its index in it: the app asks for the page after the largest position it holds. */
    private static JsonArray positioned(JsonArray feed)
    {
        for (int i = 0; i < feed.size(); i++) feed.get(i).getAsJsonObject().addProperty("position", i);
        return feed;
    }

    /**
     * The network feed with its prompt rows (seeded "prompts", each at its place): a discovery row
     * of the circles and courses the member may join, an advertisement row of the paid spaces the
     * member is not in. A row with nothing to show is left out.
     */
    private JsonArray withPrompts(JsonObject me, JsonArray feed)
    {
        for (JsonObject prompt : iterate(db.getAsJsonArray("prompts")))
        {
            boolean ad = "advertisement_prompt".equals(string(prompt, "card_type"));
            JsonArray items = new JsonArray();
            for (JsonObject space : iterate(filter("spaces", sp -> isIn(sp, "network_id", me.get("network_id").getAsLong())
                    && !isIn(me, "member_of_ids", sp.get("id").getAsLong()) && "paid".equals(string(sp, "privacy")) == ad
                    && string(sp, "type").matches("circle|course") && !"secret".equals(string(sp, "privacy")))))
            {
                items.add(space(me, space.get("id").getAsLong()));
            }
            if (items.size() == 0 || feed.size() < prompt.get("at").getAsInt()) continue;
            JsonObject row = new JsonObject();
            row.add("id", prompt.get("id"));
            row.add("card_type", prompt.get("card_type"));
            JsonObject discovery = new JsonObject();
            discovery.add("label", prompt.get("label"));
            discovery.addProperty("more_link", string(prompt, "more_link"));
            discovery.add("items", items);
            row.add("discovery", discovery);
            feed.asList().add(prompt.get("at").getAsInt(), row);
        }
        return feed;
    }

    /**
     * The feed items of the content types named in a filter ("Content::Posts,Content::Articles": posts,
     * questions (polls), articles, events), or all of them without one.
     */
    private static JsonArray ofContentTypes(String filter, JsonArray feed)
    {
        if (filter == null || filter.isEmpty()) return feed;
        List<String> kinds = List.of(filter.toLowerCase().replaceAll("content::", "").split(","));
        JsonArray found = new JsonArray();
        for (JsonElement item : feed)
        {
            String type = string(item.getAsJsonObject().getAsJsonObject("post"), "post_type");
            if (item.getAsJsonObject().has("post") && kinds.contains(type.equals("poll") ? "questions" : type.equals("article") || type.equals("event") ? type + "s" : "posts")) found.add(item);
        }
        return found;
    }

    /** The feed items in the order of a sort: "newest" by created_at, latest first; any other keeps the feed's order. */
    private static JsonArray sorted(String sort, JsonArray feed)
    {
        if (!"newest".equals(sort)) return feed;
        List<JsonObject> items = iterate(feed);
        items.sort((a, b) -> Instant.parse(string(b.getAsJsonObject("post"), "created_at")).compareTo(Instant.parse(string(a.getAsJsonObject("post"), "created_at"))));
        JsonArray found = new JsonArray();
        items.forEach(found::add);
        return found;
    }

    /** The posts a member wrote, in one space or all, as the asking member may see them. */
    private JsonArray memberFeed(Req r)
    {
        JsonArray feed = new JsonArray();
        for (JsonElement item : feedOf(r.me, null))
        {
            JsonObject post = item.getAsJsonObject().getAsJsonObject("post");
            if (isIn(post, "creator_id", r.id(1)) && (r.query("space") == null || isIn(post, "space_id", Long.parseLong(r.query("space")))))
            {
                feed.add(item);
            }
        }
        return feed;
    }

    /** A post as the member sees it: counts, own cheer, saved flag, creator, poll results, event instances. */
    private JsonObject post(JsonObject me, JsonObject post)
    {
        JsonObject copy = post.deepCopy();
        long id = post.get("id").getAsLong();
        copy.remove("votes");
        copy.remove("rsvps");
        // A post never edited was last edited when it was made.
        if (!copy.has("last_edited_at") && copy.has("created_at")) copy.add("last_edited_at", copy.get("created_at"));
        copy.addProperty("cheer_count", array(post, "cheer_member_ids").size());
        copy.addProperty("has_cheered", contains(array(post, "cheer_member_ids"), me.get("id")));
        copy.addProperty("is_bookmarked", isIn(me, "saved_post_ids", id));
        copy.addProperty("comment_count", filter("comments", c -> isIn(c, "post_id", id)).size());
        copy.add("creator", member(me, find("members", post.get("creator_id").getAsLong())));
        // A poll is drawn on its space's colour (contrast style 2), other cards plain (0).
        copy.addProperty("contrast_style", "poll".equals(string(post, "post_type")) ? 2 : 0);
        // Its link (the web address the app opens as a deep link) and its owning space as a tag.
        JsonObject space = find("spaces", post.get("space_id").getAsLong());
        long networkId = space.has("network_id") ? space.get("network_id").getAsLong() : space.get("id").getAsLong();
        copy.addProperty("link", "http://127.0.0.1:" + server.getAddress().getPort() + "/spaces/" + networkId + "/posts/" + id);
        JsonArray tags = new JsonArray();
        if (space.has("network_id"))
        {
            JsonObject tag = new JsonObject();
            tag.add("id", space.get("id"));
            tag.add("name", space.get("name"));
            tag.addProperty("type", string(space, "type").substring(0, 1).toUpperCase() + string(space, "type").substring(1));
            tag.addProperty("privacy", string(space, "privacy"));
            tags.add(tag);
        }
        copy.add("tags", tags);
        if (post.has("votes"))
        {
            JsonObject votes = post.getAsJsonObject("votes");
            copy.addProperty("total_response", votes.size());
            if (!post.has("choices"))
            {
                // A value poll (percentage, hot/cold) answers one choice for each value voted.
                TreeSet<Integer> values = new TreeSet<>();
                for (Map.Entry<String, JsonElement> vote : votes.entrySet()) values.add(vote.getValue().getAsJsonObject().get("value").getAsInt());
                JsonArray choices = new JsonArray();
                for (int value : values) choices.add(gson.toJsonTree(Map.of("value", value)));
                copy.add("choices", choices);
            }
            for (JsonObject choice : iterate(copy.getAsJsonArray("choices")))
            {
                String by = choice.has("id") ? "choice_id" : "value";
                int count = 0;
                for (Map.Entry<String, JsonElement> vote : votes.entrySet())
                {
                    if (string(vote.getValue().getAsJsonObject(), by).equals(string(choice, choice.has("id") ? "id" : "value"))) count++;
                }
                choice.addProperty("tally", count);
            }
        }
        if (post.has("instances")) eventFields(me, post, copy, nextInstance(post));
        return copy;
    }

    /** An event as seen at one of its instances: that instance, the upcoming ones, and whether others lie before or after. */
    private JsonObject eventFields(JsonObject me, JsonObject event, JsonObject copy, int index)
    {
        int count = event.getAsJsonArray("instances").size();
        copy.remove("instances");
        copy.add("current_instance", instance(me, event, index, false));
        JsonArray upcoming = new JsonArray();
        for (int i = nextInstance(event); i < count; i++) if (!endOf(event, i).isBefore(Instant.now())) upcoming.add(instance(me, event, i, false));
        copy.add("upcoming_instances", upcoming);
        copy.addProperty("is_recurring", count > 1);
        copy.addProperty("has_previous_instance", index > 0);
        copy.addProperty("has_next_instance", index + 1 < count);
        return copy;
    }

    private JsonArray savedPosts(JsonObject me)
    {
        JsonArray posts = new JsonArray();
        for (JsonElement id : array(me, "saved_post_ids")) posts.add(post(me, find("posts", id.getAsLong())));
        return posts;
    }

    private JsonElement morePosts(JsonObject me, long postId)
    {
        JsonObject post = find("posts", postId);
        List<JsonObject> siblings = iterate(filter("posts", p -> isIn(p, "space_id", post.get("space_id").getAsLong())));
        JsonObject more = new JsonObject();
        int at = siblings.indexOf(post);
        if (at + 1 < siblings.size()) more.add("next", post(me, siblings.get(at + 1)));
        return more;
    }

    private JsonElement cheer(JsonObject me, long postId, boolean on)
    {
        JsonArray cheers = array(find("posts", postId), "cheer_member_ids");
        cheers.remove(me.get("id"));
        if (on) cheers.add(me.get("id"));
        publish(find("posts", postId), "update_post");
        JsonObject cheer = new JsonObject();
        cheer.addProperty("post_id", postId);
        cheer.addProperty("cheer_count", cheers.size());
        cheer.addProperty("has_cheered", on);
        return cheer;
    }

    /** A page of root comments (parent 0) or of one comment's replies; "comment" opens on the page that holds it. */
    private JsonArray comments(Req r)
    {
        long parent = r.query("parent") == null ? 0 : Long.parseLong(r.query("parent"));
        JsonArray found = new JsonArray();
        for (JsonObject c : iterate(filter("comments", c -> isIn(c, "post_id", r.id(1)) && isIn(c, "parent_id", parent)
                || !c.has("parent_id") && parent == 0 && isIn(c, "post_id", r.id(1)))))
        {
            found.add(comment(r.me, c));
        }
        if (r.query("comment") != null)
        {
            int limit = r.query("limit") == null ? 20 : Integer.parseInt(r.query("limit"));
            for (int i = 0; i < found.size(); i++)
            {
                if (isIn(found.get(i).getAsJsonObject(), "id", Long.parseLong(r.query("comment")))) r.query.put("page", String.valueOf(i / limit + 1));
            }
        }
        return found;
    }

    private JsonObject comment(JsonObject me, JsonObject comment)
    {
        JsonObject copy = comment.deepCopy();
        long id = comment.get("id").getAsLong();
        copy.remove("cheer_member_ids");
        copy.add("creator", member(me, find("members", comment.get("creator_id").getAsLong())));
        copy.addProperty("reply_count", filter("comments", c -> isIn(c, "parent_id", id)).size());
        copy.addProperty("cheer_count", array(comment, "cheer_member_ids").size());
        copy.addProperty("has_cheered", contains(array(comment, "cheer_member_ids"), me.get("id")));
        if (comment.has("asset_id")) copy.add("asset", first("uploads", u -> isIn(u, "id", comment.get("asset_id").getAsLong())));
        if (comment.has("link")) copy.add("embedded_link", resolveLink(string(comment, "link")));
        return copy;
    }

    /** A new comment or reply: text, and an uploaded asset or a link when given. */
    private JsonElement addComment(JsonObject me, long postId, JsonObject body)
    {
        JsonObject comment = new JsonObject();
        comment.addProperty("id", nextId++);
        comment.addProperty("post_id", find("posts", postId).get("id").getAsLong());
        comment.addProperty("parent_id", body.has("parent_id") ? body.get("parent_id").getAsLong() : 0);
        comment.addProperty("creator_id", me.get("id").getAsLong());
        comment.addProperty("created_at", Instant.now().toString());
        db.getAsJsonArray("comments").add(comment);
        return editComment(me, comment.get("id").getAsLong(), body);
    }

    private JsonElement editComment(JsonObject me, long id, JsonObject body)
    {
        JsonObject comment = ownedBy(me, find("comments", id));
        comment.add("text", body.get("text"));
        if (body.has("delete_attachment") && body.get("delete_attachment").getAsBoolean())
        {
            comment.remove("asset_id");
            comment.remove("link");
        }
        if (body.has("asset_id") && body.get("asset_id").getAsLong() > 0) comment.add("asset_id", body.get("asset_id"));
        if (body.has("link") && !string(body, "link").isEmpty()) comment.add("link", body.get("link"));
        return comment(me, comment);
    }

    private JsonElement deleteComment(JsonObject me, long id)
    {
        remove("comments", ownedBy(me, find("comments", id)));
        db.getAsJsonArray("comments").asList().removeIf(c -> isIn(c.getAsJsonObject(), "parent_id", id));
        return ok();
    }

    /** The @mentioned members (by "@First Last" or "@First") who are not in the post's space. */
    private JsonArray membersWithoutAccess(JsonObject post, String text)
    {
        JsonArray ids = new JsonArray();
        long spaceId = post.get("space_id").getAsLong();
        for (JsonObject m : iterate(db.getAsJsonArray("members")))
        {
            String first = string(m, "first_name");
            if ((text.contains("@" + first + " " + string(m, "last_name")) || text.matches("(?s).*@" + Pattern.quote(first) + "\\b.*"))
                    && !isIn(m, "member_of_ids", spaceId)) ids.add(m.get("id"));
        }
        return membersOf(ids);
    }

    /** A vote replaces the member's earlier one: {"choice_id": n} or {"value": n} (percentage, hot/cold). */
    private JsonElement vote(JsonObject me, long postId, JsonObject body)
    {
        JsonObject post = find("posts", postId);
        if (!post.has("votes")) throw new HttpError(422, "Post " + postId + " is no poll");
        JsonObject vote = body.deepCopy();
        vote.addProperty("post_id", postId);
        post.getAsJsonObject("votes").add(me.get("id").getAsString(), vote);
        return vote;
    }

    /** Creates a post, or edits one: its spaces are the first of space_ids (the network when none). */
    private JsonElement savePost(JsonObject me, JsonObject post, JsonObject body)
    {
        if (!post.has("id"))
        {
            post.addProperty("id", nextId++);
            post.add("creator_id", me.get("id"));
            post.addProperty("created_at", Instant.now().toString());
            post.add("last_edited_at", post.get("created_at"));
            post.add("post_type", body.get("post_type"));
            // A question is a poll of the type sent, with no votes yet.
            if (!string(body, "poll_type").isEmpty())
            {
                post.add("poll_type", body.get("poll_type"));
                post.add("votes", new JsonObject());
            }
            // A new post goes to the top of the feeds.
            JsonArray posts = new JsonArray();
            posts.add(post);
            posts.addAll(db.getAsJsonArray("posts"));
            db.add("posts", posts);
            body.addProperty("new", true);
        }
        else post.addProperty("last_edited_at", Instant.now().toString());
        post.add("title", body.get("title"));
        post.add("text", body.get("text"));
        JsonArray spaceIds = array(body, "space_ids");
        post.addProperty("space_id", spaceIds.size() > 0 ? spaceIds.get(0).getAsLong() : me.get("network_id").getAsLong());
        if (body.has("image_id") && !body.get("image_id").isJsonNull())
        {
            post.addProperty("image_url", imageUrl(first("uploads", u -> isIn(u, "id", body.get("image_id").getAsLong())), "url"));
        }
        publish(post, body.has("new") ? "new_post" : "update_post");
        if (body.has("new")) publish(post, "feed_update");
        return post(me, post);
    }

    /** Tells the post's network channel what happened to the post. */
    private void publish(JsonObject post, String event)
    {
        JsonObject space = find("spaces", post.get("space_id").getAsLong());
        JsonObject network = find("spaces", space.has("network_id") ? space.get("network_id").getAsLong() : space.get("id").getAsLong());
        JsonObject update = new JsonObject();
        update.add("post_id", post.get("id"));
        update.add("post_type", post.get("post_type"));
        update.add("creator_id", post.get("creator_id"));
        update.add("space_id", space.get("id"));
        update.add("space_type", space.get("type"));
        update.addProperty("status", "remove_post".equals(event) ? "removed" : "posted");
        events.trigger(string(network, "channel_name"), event, update);
    }

    /** Tells the member's own channel that a space's feed or events were seen (other devices clear their dots). */
    private JsonElement seen(Req r, String event)
    {
        JsonObject space = find("spaces", r.id(1));
        JsonObject update = new JsonObject();
        update.add("space_id", space.get("id"));
        update.add("space_type", space.get("type"));
        if (r.body.has("ids")) update.add("last_seen_feed_ids", r.body.get("ids"));
        events.trigger(string(r.me, "channel_name"), event, update);
        return ok();
    }

    /**
     * Signs a Pusher channel subscription as Pusher's own auth endpoint would: the installation
     * channel for the app token, the member's own channel and its network's channels for a user token.
     */
    private JsonElement pusherAuth(Req r)
    {
        String token = String.valueOf(r.header("Authorization")).replaceFirst("^Bearer ", "");
        String channel = r.query("channel_name");
        JsonElement memberId = db.getAsJsonObject("sessions").get(token);
        JsonObject member = memberId == null ? null : find("members", memberId.getAsLong());
        boolean allowed;
        if (channel.equals(string(db.getAsJsonObject("config"), "installation_channel_name")))
        {
            allowed = token.equals(string(db, "app_token"));
        }
        else
        {
            if (member == null) throw new HttpError(401, "Session expired");
            JsonObject network = find("spaces", member.get("network_id").getAsLong());
            allowed = channel.equals(string(member, "channel_name")) || isIn(member, "member_of_ids", network.get("id").getAsLong())
                    && (channel.equals(string(network, "channel_name")) || channel.equals(string(network, "presence_channel_name")));
        }
        if (!allowed) throw new HttpError(403, "Not allowed on " + channel);
        String toSign = r.query("socket_id") + ":" + channel;
        JsonObject auth = new JsonObject();
        if (channel.startsWith("presence-"))
        {
            JsonObject data = new JsonObject();
            data.addProperty("user_id", member.get("id").getAsString());
            JsonObject info = new JsonObject();
            info.addProperty("name", string(member, "first_name") + " " + string(member, "last_name"));
            data.add("user_info", info);
            auth.addProperty("channel_data", gson.toJson(data));
            toSign += ":" + gson.toJson(data);
        }
        JsonObject pusher = db.getAsJsonObject("pusher");
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(string(pusher, "secret").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            auth.addProperty("auth", string(pusher, "key") + ":" + hex);
        }
        catch (java.security.GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
        return auth;
    }

    /** Keeps an uploaded file and answers where it is served. */
    private JsonElement upload(Req r)
    {
        long id = nextId++;
        String name = id + "-" + r.query("name").replaceAll("[^\\w.-]", "_");
        db.getAsJsonObject("images").addProperty(name, Base64.getEncoder().encodeToString(r.raw));
        JsonObject asset = new JsonObject();
        asset.addProperty("id", id);
        asset.addProperty("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/images/" + name);
        asset.addProperty("file_name", r.query("name"));
        asset.addProperty("content_type", r.header("Content-Type"));
        db.getAsJsonArray("uploads").add(asset);
        return asset;
    }

    private static String imageUrl(JsonObject upload, String field)
    {
        if (upload == null) throw new HttpError(422, "No such upload");
        return string(upload, field);
    }

    /** The network's spaces of one type, on a tab: 0 all, 1 top (most members), 2 nearby (with a location), 3 yours. */
    private JsonArray spaces(Req r)
    {
        String type = r.query("type");
        int tab = r.query("tab") == null ? 0 : Integer.parseInt(r.query("tab"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject space : iterate(filter("spaces", sp -> isIn(sp, "network_id", r.id(1)) && (type == null || type.equals(string(sp, "type"))))))
        {
            long id = space.get("id").getAsLong();
            if (tab == 2 && !space.has("location")) continue;
            if (tab == 3 && !isIn(r.me, "member_of_ids", id) && !isIn(r.me, "followed_topic_ids", id)) continue;
            found.add(space(r.me, id));
        }
        if (tab == 1) found.sort((a, b) -> b.get("member_count").getAsInt() - a.get("member_count").getAsInt());
        JsonArray spaces = new JsonArray();
        found.forEach(spaces::add);
        return spaces;
    }

    /** Spaces, members and posts (posts of the space, or of the whole network) whose words hold the query. */
    private JsonArray search(Req r)
    {
        String q = r.query("q") == null ? "" : r.query("q").toLowerCase();
        JsonArray results = new JsonArray();
        for (JsonObject space : iterate(filter("spaces", sp -> string(sp, "name").toLowerCase().contains(q))))
        {
            results.add(space(r.me, space.get("id").getAsLong()));
        }
        for (JsonObject member : iterate(filter("members", m -> (string(m, "first_name") + " " + string(m, "last_name")).toLowerCase().contains(q))))
        {
            JsonObject result = new JsonObject();
            result.addProperty("id", member.get("id").getAsString());
            result.addProperty("type", "member");
            result.addProperty("name", string(member, "first_name") + " " + string(member, "last_name"));
            results.add(result);
        }
        boolean wholeNetwork = isIn(find("spaces", r.id(1)), "space_type", 0);
        for (JsonElement item : feedOf(r.me, null))
        {
            JsonObject post = item.getAsJsonObject().getAsJsonObject("post");
            if (!wholeNetwork && !isIn(post, "space_id", r.id(1))) continue;
            if (!(string(post, "title") + " " + string(post, "text")).toLowerCase().contains(q)) continue;
            results.add(postResult(post));
        }
        return results;
    }

    /** A post as a search result (type "post" with the post), as search and the pinned lists answer. */
    private static JsonObject postResult(JsonObject post)
    {
        JsonObject result = new JsonObject();
        result.addProperty("id", post.get("id").getAsString());
        result.addProperty("type", "post");
        result.add("name", post.get("title"));
        result.add("post", post);
        return result;
    }

    private JsonArray postResults(JsonObject me, JsonArray posts)
    {
        JsonArray results = new JsonArray();
        for (JsonObject post : iterate(posts)) results.add(postResult(post(me, post)));
        return results;
    }

    /** The member's own poll answers, as the user's data carries them. */
    private JsonArray pollAnswers(JsonObject member)
    {
        JsonArray answers = new JsonArray();
        for (JsonObject post : iterate(filter("posts", p -> p.has("votes"))))
        {
            JsonElement vote = post.getAsJsonObject("votes").get(member.get("id").getAsString());
            if (vote == null) continue;
            answers.add(vote);
        }
        return answers;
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

    //region Events (posts of type "event" with instances and RSVPs)

    /** One row per instance; "type" upcoming (default), nearby (upcoming, held at a place), past or yours. */
    private JsonArray eventInstances(Req r, Predicate<JsonObject> which)
    {
        String type = r.query("type") == null ? "upcoming" : r.query("type");
        Instant now = Instant.now();
        JsonArray rows = new JsonArray();
        for (JsonObject event : iterate(filter("posts", p -> p.has("instances") && which.test(p))))
        {
            JsonArray instances = event.getAsJsonArray("instances");
            for (int i = 0; i < instances.size(); i++)
            {
                boolean ended = endOf(event, i).isBefore(now);
                boolean keep = "past".equals(type) ? ended
                        : "yours".equals(type) ? rsvpOf(event, r.me.get("id").getAsLong(), i) != null
                        : "nearby".equals(type) ? !ended && event.has("location_name")
                        : !ended;
                if (keep) rows.add(instance(r.me, event, i, true));
            }
        }
        // The app pages on after the last row it has: "after" is that row's index.
        String after = r.query("after");
        for (int i = 0; after != null && i < rows.size(); i++)
        {
            if (after.equals(string(rows.get(i).getAsJsonObject(), "index")))
            {
                JsonArray rest = new JsonArray();
                for (int j = i + 1; j < rows.size(); j++) rest.add(rows.get(j));
                return rest;
            }
        }
        return rows;
    }

    private JsonObject instance(JsonObject me, JsonObject event, int index, boolean withEvent)
    {
        JsonObject row = event.getAsJsonArray("instances").get(index).getAsJsonObject().deepCopy();
        // An instance's index names its event too ("106:1"): lists page on from it.
        row.addProperty("index", event.get("id").getAsLong() + ":" + index);
        row.add("event_id", event.get("id"));
        JsonObject mine = rsvpOf(event, me.get("id").getAsLong(), index);
        row.addProperty("response", mine == null ? "none" : string(mine, "response"));
        for (String response : new String[] { "yes", "maybe", "no" })
        {
            row.addProperty(response + "_count", rsvpIds(event, response, index).size());
        }
        if (withEvent) row.add("event", post(me, event));
        return row;
    }

    private int nextInstance(JsonObject event)
    {
        JsonArray instances = event.getAsJsonArray("instances");
        for (int i = 0; i < instances.size(); i++) if (!endOf(event, i).isBefore(Instant.now())) return i;
        return instances.size() - 1;
    }

    private static Instant endOf(JsonObject event, int index)
    {
        return Instant.parse(string(event.getAsJsonArray("instances").get(index).getAsJsonObject(), "ends_at"));
    }

    /** The space's next instance still to end, as a list of at most one. */
    private JsonArray topEvent(JsonObject me, long spaceId)
    {
        JsonObject best = null;
        for (JsonObject event : iterate(filter("posts", p -> p.has("instances") && isIn(p, "space_id", spaceId))))
        {
            if (endOf(event, nextInstance(event)).isBefore(Instant.now())) continue;
            if (best == null || start(event).isBefore(start(best))) best = event;
        }
        JsonArray top = new JsonArray();
        if (best != null) top.add(instance(me, best, nextInstance(best), true));
        return top;
    }

    private Instant start(JsonObject event)
    {
        return Instant.parse(string(event.getAsJsonArray("instances").get(nextInstance(event)).getAsJsonObject(), "starts_at"));
    }

    /** The members who answered the response at an instance; "none": the space's members who have not answered. */
    private JsonArray rsvpIds(JsonObject event, String response, int index)
    {
        JsonArray ids = new JsonArray();
        if ("none".equals(response))
        {
            return ids(filter("members", m -> isIn(m, "member_of_ids", event.get("space_id").getAsLong()) && rsvpOf(event, m.get("id").getAsLong(), index) == null));
        }
        for (JsonObject rsvp : iterate(array(event, "rsvps")))
        {
            if (isIn(rsvp, "index", index) && response.equals(string(rsvp, "response"))) ids.add(rsvp.get("member_id"));
        }
        return ids;
    }

    private JsonElement rsvp(JsonObject me, long eventId, JsonObject body)
    {
        JsonObject event = find("posts", eventId);
        int index = body.has("index") ? instanceOf(body.get("index").getAsString()) : nextInstance(event);
        JsonObject old = rsvpOf(event, me.get("id").getAsLong(), index);
        if (old != null) event.getAsJsonArray("rsvps").remove(old);
        JsonObject rsvp = new JsonObject();
        rsvp.add("member_id", me.get("id"));
        rsvp.addProperty("index", index);
        rsvp.addProperty("response", string(body, "response"));
        array(event, "rsvps").add(rsvp);
        return instance(me, event, index, true);
    }

    /** Deletes one instance (its RSVPs go, later ones move up) or the whole event; RSVPs asked for get the message. */
    private JsonElement deleteEvent(JsonObject me, long eventId, int index, JsonObject body)
    {
        JsonObject event = ownedBy(me, find("posts", eventId));
        notifyRsvps(event, index, array(body, "notify"), string(body, "message"));
        if (index < 0 || event.getAsJsonArray("instances").size() == 1)
        {
            remove("posts", event);
            return ok();
        }
        event.getAsJsonArray("instances").remove(index);
        JsonArray kept = new JsonArray();
        for (JsonObject rsvp : iterate(array(event, "rsvps")))
        {
            int at = rsvp.get("index").getAsInt();
            if (at == index) continue;
            if (at > index) rsvp.addProperty("index", at - 1);
            kept.add(rsvp);
        }
        event.add("rsvps", kept);
        return ok();
    }

    /** Leaves the message for each member whose answer (at the instance, or any when -1) is one of the responses; "none" is no answer. */
    private void notifyRsvps(JsonObject event, int index, JsonArray responses, String message)
    {
        for (JsonObject member : iterate(filter("members", m -> isIn(m, "member_of_ids", event.get("space_id").getAsLong())
                || rsvpOf(event, m.get("id").getAsLong(), -1) != null)))
        {
            JsonObject rsvp = rsvpOf(event, member.get("id").getAsLong(), index);
            if (!contains(responses, new JsonPrimitive(rsvp == null ? "none" : string(rsvp, "response")))) continue;
            JsonObject notice = new JsonObject();
            notice.add("member_id", member.get("id"));
            notice.add("event_id", event.get("id"));
            notice.addProperty("message", message);
            db.getAsJsonArray("notices").add(notice);
        }
    }

    /** The event at an instance, or at the one before or after it (direction "previous" or "next"). */
    private JsonElement eventAt(JsonObject me, JsonObject event, int index, String direction)
    {
        int at = index + ("next".equals(direction) ? 1 : "previous".equals(direction) ? -1 : 0);
        if (at < 0 || at >= event.getAsJsonArray("instances").size()) throw new HttpError(404, "No such instance");
        return eventFields(me, event, post(me, event), at);
    }

    /** The join details of an instance; a restricted event gives them only to members who answered yes. */
    private JsonElement eventPass(JsonObject me, JsonObject event, int index)
    {
        JsonObject rsvp = rsvpOf(event, me.get("id").getAsLong(), index);
        if ("true".equals(string(event, "is_restricted")) && (rsvp == null || !"yes".equals(string(rsvp, "response")))) throw new HttpError(403, "RSVP yes for the event pass");
        JsonObject pass = new JsonObject();
        pass.add("event_id", event.get("id"));
        pass.addProperty("external_event_link", string(event, "external_link"));
        pass.addProperty("external_event_id", event.get("id").getAsString() + "-" + index);
        pass.addProperty("external_event_password", Integer.toHexString((event.get("id").getAsString() + index).hashCode()));
        return pass;
    }

    /** The instance named by "106:1" or "1" (0 when none is named). */
    private static int instanceOf(String index)
    {
        return index == null || index.isEmpty() ? 0 : Integer.parseInt(index.substring(index.indexOf(':') + 1));
    }

    private JsonObject rsvpOf(JsonObject event, long memberId, int index)
    {
        for (JsonObject rsvp : iterate(array(event, "rsvps")))
        {
            if (isIn(rsvp, "member_id", memberId) && (index < 0 || isIn(rsvp, "index", index))) return rsvp;
        }
        return null;
    }

    //endregion

    //region Purchases (a bundle's plan_type tells subscriptions (month, year, month_year), one-time purchases and free ones apart)

    private boolean hasPurchase(JsonObject member, long bundleId)
    {
        return first("purchases", p -> isIn(p, "member_id", member.get("id").getAsLong())
                && isIn(p, "bundle_id", bundleId) && "active".equals(string(p, "status"))) != null;
    }

    /** The member's purchase of a bundle, as a purchased bundle with its subscription. */
    private JsonObject purchasedBundle(JsonObject me, long bundleId)
    {
        JsonObject purchase = first("purchases", p -> isIn(p, "member_id", me.get("id").getAsLong()) && isIn(p, "bundle_id", bundleId));
        if (purchase == null) throw new HttpError(404, "No purchase of bundle " + bundleId);
        JsonObject bundle = find("bundles", bundleId).deepCopy();
        bundle.add("subscription", subscription(purchase));
        return bundle;
    }

    private JsonElement cancel(JsonObject me, long bundleId)
    {
        JsonObject purchase = first("purchases", p -> isIn(p, "member_id", me.get("id").getAsLong()) && isIn(p, "bundle_id", bundleId));
        if (purchase == null) throw new HttpError(404, "No purchase of bundle " + bundleId);
        purchase.addProperty("cancel_at_period_end", true);
        return ok();
    }

    private JsonObject subscription(JsonObject purchase)
    {
        JsonObject bundle = find("bundles", purchase.get("bundle_id").getAsLong());
        JsonObject subscription = purchase.deepCopy();
        subscription.remove("member_id");
        subscription.addProperty("bundle_name", string(bundle, "name"));
        subscription.add("plan", bundle.getAsJsonArray("plans").get(0));
        return subscription;
    }

    private JsonArray purchasesOf(JsonObject me, String kind)
    {
        JsonArray found = new JsonArray();
        for (JsonObject purchase : iterate(filter("purchases", p -> isIn(p, "member_id", me.get("id").getAsLong()))))
        {
            JsonObject bundle = find("bundles", purchase.get("bundle_id").getAsLong());
            String planType = string(bundle, "plan_type").matches("month|year|month_year") ? "subscription" : string(bundle, "plan_type");
            if ("upcoming".equals(kind))
            {
                if ("subscription".equals(planType) && "active".equals(string(purchase, "status"))
                        && !purchase.has("cancel_at_period_end")) found.add(subscription(purchase));
                continue;
            }
            String wanted = "subscriptions".equals(kind) ? "subscription" : "purchases".equals(kind) ? "one_time" : "free";
            if (!wanted.equals(planType)) continue;
            JsonObject tiny = new JsonObject();
            tiny.add("id", bundle.get("id"));
            tiny.add("name", bundle.get("name"));
            tiny.add("avatar_urls", new JsonArray());
            tiny.addProperty("is_external", bundle.has("is_external") && bundle.get("is_external").getAsBoolean());
            tiny.add("status", purchase.get("status"));
            found.add(tiny);
        }
        return found;
    }

    /** Tax on a plan's price by the country's rate; an exemption id takes it to 0. */
    private long tax(Req r)
    {
        JsonObject country = first("countries", c -> string(c, "country_code").equals(r.query("country")));
        if (country == null) throw new HttpError(422, "Unknown country " + r.query("country"));
        if (r.query("tax_id") != null && !r.query("tax_id").isBlank()) return 0;
        long planId = Long.parseLong(r.query("plan"));
        for (JsonObject bundle : iterate(db.getAsJsonArray("bundles")))
        {
            for (JsonObject plan : iterate(bundle.getAsJsonArray("plans")))
            {
                if (isIn(plan, "id", planId)) return Math.round(plan.get("amount_cents").getAsLong() * country.get("tax_rate").getAsDouble());
            }
        }
        throw new HttpError(404, "plans " + planId + " not found");
    }

    private JsonElement paymentsSummary(Req r)
    {
        JsonObject summary = new JsonObject();
        summary.add("upcoming_charges", page(r, purchasesOf(r.me, "upcoming")));
        for (String kind : new String[] { "subscriptions", "purchases", "free" }) summary.add(kind, page(r, purchasesOf(r.me, kind)));
        return summary;
    }

    //endregion

    //region Plumbing

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/api/images/"))
        {
            JsonElement image;
            synchronized (this)
            {
                image = db.getAsJsonObject("images").get(path.substring("/api/images/".length()));
            }
            byte[] png = image == null ? new byte[0] : Base64.getDecoder().decode(image.getAsString());
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(image == null ? 404 : 200, png.length == 0 ? -1 : png.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(png);
            }
            return;
        }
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
        // A bare string (the maintenance message) goes out as plain text, everything else as JSON.
        boolean text = result.isJsonPrimitive();
        byte[] bytes = (text ? result.getAsString() : gson.toJson(result)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (text ? "text/plain" : "application/json") + "; charset=utf-8");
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
                if (!db.get("app_token").getAsString().equals(r.header("X-App-Token"))) throw new HttpError(403, "Application not authorized");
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
        list.addProperty("total_count", all.size());
        list.addProperty("total_count_after", Math.max(0, all.size() - from - limit));
        return list;
    }

    private static JsonObject inNetwork(JsonObject o, long networkId)
    {
        if (!isIn(o, "network_id", networkId)) throw new HttpError(404, "Not in network " + networkId);
        return o;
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
        if (!isIn(o, "creator_id", me.get("id").getAsLong()) && !me.has("is_host")) throw new HttpError(403, "Not yours");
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

    private static JsonArray ids(JsonArray objects)
    {
        JsonArray ids = new JsonArray();
        for (JsonElement o : objects) ids.add(o.getAsJsonObject().get("id"));
        return ids;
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
        final byte[] raw;
        final String userToken;
        JsonObject me;

        Req(HttpExchange exchange, Matcher matcher) throws IOException
        {
            this.exchange = exchange;
            this.matcher = matcher;
            parseForm(exchange.getRequestURI().getRawQuery());
            raw = exchange.getRequestBody().readAllBytes();
            // Uploads come as raw bytes; every other body is JSON.
            String type = String.valueOf(header("Content-Type"));
            String text = exchange.getRequestURI().getPath().equals("/api/uploads") ? "" : new String(raw, StandardCharsets.UTF_8);
            if (type.startsWith("application/x-www-form-urlencoded"))
            {
                parseForm(text);
                text = "";
            }
            body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            userToken = header("X-User-Token");
        }

        private void parseForm(String form)
        {
            if (form == null || form.isEmpty()) return;
            for (String pair : form.split("&"))
            {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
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
