/*
 * Holds the server's state in memory and applies the rules of its calls. The constructor reads
 * products, accounts and guides from the parsed data and checks each guide's author, POIs, dates
 * and media keys. It then replays deposits, then purchases, then comments through the same code as
 * live calls. The order matters because addComment accepts only owners, and purchases need the
 * deposited credits. Sessions map a random id to an account, expiring after 1 or 30 days; user
 * drops an expired one when it is read. Ratings, covers and route summaries in the JSON are
 * recomputed on every call.
 */
package stubserver;

import com.google.gson.*;

import java.text.*;
import java.util.*;

/**
 * The stub server's state: accounts, sessions, guides, comments and transactions, loaded from
 * data.json and changed by the calls. Methods that touch state are synchronized.
 */
class Store {

    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Read from data.json by Gson: field names are the data file's keys. */
    static final class Account {
        int id;
        String email, password, displayName, fullName;
        double balance;
        transient byte[] avatar;
    }

    static final class Guide {
        int gid, author;
        String name, desc, status, lang, country, color, created, updated, published;
        float price;
        JsonArray locations, route;
        JsonObject pois, media;

        boolean isPublished() {
            return !"DRAFT".equals(status);
        }
    }

    static final class Comment {
        int id, gid, uid;
        Date created;
        float score;
        String text;
    }

    /** A deposit (credits bought; buyerId is the depositor) or a guide purchase. */
    static final class Tx {
        int id, amount, buyerId, sellerId, gid;
        float commission;
        Date on;
        boolean deposit;
        String guideName;
    }

    private static final long DAY = 24L * 3600 * 1000;

    final String base;
    private final float commissionRate;
    private final Map<String, String> products = new LinkedHashMap<>();
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<Integer, Guide> guides = new LinkedHashMap<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<Tx> txs = new ArrayList<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, Date> expiries = new HashMap<>();
    private final Map<String, Integer> socialCodes = new HashMap<>();
    private int nextUid = 1, nextCid = 1, nextTid = 1;

    Store(JsonObject data, String base) {
        this.base = base;
        Gson gson = new Gson();
        commissionRate = data.has("commission") ? data.get("commission").getAsFloat() : 0.2f;
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("products").entrySet()) {
            products.put(e.getKey(), e.getValue().getAsString());
        }
        for (JsonElement el : data.getAsJsonArray("accounts")) {
            Account a = gson.fromJson(el, Account.class);
            accounts.put(a.id, a);
            nextUid = Math.max(nextUid, a.id + 1);
        }
        for (JsonElement el : data.getAsJsonArray("guides")) {
            Guide g = gson.fromJson(el, Guide.class);
            g.lang = g.lang.toUpperCase(Locale.US);
            g.country = g.country.toUpperCase(Locale.US);
            check(accounts.containsKey(g.author) && g.pois.entrySet().size() > 0, g, "unknown author or no POIs");
            check(g.published != null || !g.isPublished(), g, "no published date");
            date(g.created);
            date(g.updated);
            for (Map.Entry<String, JsonElement> p : g.pois.entrySet()) {
                for (JsonElement key : p.getValue().getAsJsonObject().getAsJsonArray("media")) {
                    check(g.media.has(key.getAsString()), g, "POI " + p.getKey() + " names unknown media " + key);
                }
            }
            guides.put(g.gid, g);
        }
        // The history goes through the same steps as live calls, so the balances come out of it.
        for (JsonElement el : array(data, "deposits")) {
            JsonObject o = el.getAsJsonObject();
            Account a = account(o.get("uid").getAsInt());
            Tx t = newTx(date(str(o, "on")), o.get("amount").getAsInt());
            t.deposit = true;
            t.buyerId = a.id;
            a.balance += t.amount;
        }
        for (JsonElement el : array(data, "purchases")) {
            JsonObject o = el.getAsJsonObject();
            purchase(account(o.get("uid").getAsInt()), o.get("gid").getAsInt(), date(str(o, "on")));
        }
        for (JsonElement el : array(data, "comments")) {
            JsonObject o = el.getAsJsonObject();
            addComment(account(o.get("uid").getAsInt()), o.get("gid").getAsInt(), o.get("score").getAsFloat(),
                    str(o, "text"), date(str(o, "createdOn")));
        }
    }

    private static void check(boolean ok, Guide g, String problem) {
        if (!ok) throw new IllegalArgumentException("data.json, guide " + g.gid + ": " + problem);
    }

    // ------------------------------------------------------------ accounts and sessions

    synchronized Account user(String sid) {
        Date expires = sid == null ? null : expiries.get(sid);
        if (expires == null) return null;
        if (expires.before(new Date())) {
            signOut(sid);
            return null;
        }
        return accounts.get(sessions.get(sid));
    }

    synchronized JsonObject signIn(String email, String password, boolean permanent) {
        Account a = byEmail(email);
        if (a == null || a.password == null || !a.password.equals(password)) throw new ApiError(401, "wrong email or password");
        return newSession(a, permanent);
    }

    /** code is the sign-in stand-in's token "<provider>:<id>"; each new code makes an account. */
    synchronized JsonObject socialSignIn(String provider, String code) {
        if (!"facebook".equals(provider) && !"google".equals(provider)) throw new ApiError(400, "unknown provider");
        String prefix = provider + ":";
        if (code == null || !code.startsWith(prefix) || code.length() == prefix.length()) {
            throw new ApiError(401, "the " + provider + " code is not valid");
        }
        Integer uid = socialCodes.get(code);
        if (uid == null) {
            String id = code.substring(prefix.length());
            Account a = newAccount(id + "@" + provider + ".local", null);
            a.displayName = Character.toUpperCase(provider.charAt(0)) + provider.substring(1) + " user "
                    + id.substring(0, Math.min(4, id.length()));
            a.fullName = a.displayName;
            uid = a.id;
            socialCodes.put(code, uid);
        }
        return newSession(accounts.get(uid), true);
    }

    private JsonObject newSession(Account a, boolean permanent) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, a.id);
        expiries.put(sid, new Date(StubServer.now().getTime() + (permanent ? 30 : 1) * DAY));
        return session(sid);
    }

    synchronized JsonObject session(String sid) {
        Account a = user(sid);
        if (a == null) throw new ApiError(404, "no such session");
        JsonObject o = new JsonObject();
        o.addProperty("sid", sid);
        o.add("account", accountJson(a));
        o.addProperty("expiresOn", format(expiries.get(sid)));
        return o;
    }

    synchronized boolean signOut(String sid) {
        expiries.remove(sid);
        return sessions.remove(sid) != null;
    }

    synchronized JsonObject signUp(String email, String password) {
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+")) throw new ApiError(400, "the email is not valid");
        checkPassword(password);
        if (byEmail(email) != null) throw new ApiError(409, "this email is already registered");
        Account a = newAccount(email.trim(), password);
        a.displayName = a.email.substring(0, a.email.indexOf('@'));
        return accountJson(a);
    }

    private Account newAccount(String email, String password) {
        Account a = new Account();
        a.id = nextUid++;
        a.email = email;
        a.password = password;
        accounts.put(a.id, a);
        return a;
    }

    synchronized JsonObject updateAccount(Account me, int id, String displayName) {
        Account a = self(me, id);
        if (displayName == null || displayName.trim().isEmpty()) throw new ApiError(400, "the name must not be empty");
        a.displayName = displayName.trim();
        return accountJson(a);
    }

    synchronized String changePassword(Account me, int id, String oldPassword, String password) {
        Account a = self(me, id);
        // social accounts have no password: any old one passes
        if (a.password != null && !a.password.equals(oldPassword)) throw new ApiError(409, "the old password is wrong");
        checkPassword(password);
        a.password = password;
        return "password changed";
    }

    private static void checkPassword(String password) {
        if (password == null || password.length() < 6) throw new ApiError(400, "the password must have at least 6 characters");
    }

    synchronized void setAvatar(Account me, byte[] image) {
        if (image.length == 0) throw new ApiError(400, "the image is empty");
        me.avatar = image;
    }

    /** The stored avatar, or null when the user has none. */
    synchronized byte[] avatar(int uid) {
        return account(uid).avatar;
    }

    private static Account self(Account me, int id) {
        if (me == null) throw new ApiError(401, "sign in first");
        if (me.id != id) throw new ApiError(403, "not your account");
        return me;
    }

    synchronized Account account(int id) {
        Account a = accounts.get(id);
        if (a == null) throw new ApiError(404, "no such user");
        return a;
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (email != null && email.trim().equalsIgnoreCase(a.email)) return a;
        }
        return null;
    }

    // ------------------------------------------------------------ guides

    /** A published guide, or a draft when me is its author. */
    synchronized Guide guide(Account me, int gid) {
        Guide g = guides.get(gid);
        if (g == null || !g.isPublished() && (me == null || me.id != g.author)) throw new ApiError(404, "no such guide");
        return g;
    }

    /** Any guide, drafts included: for covers and packages, whose URLs were handed out already. */
    synchronized Guide anyGuide(int gid) {
        Guide g = guides.get(gid);
        if (g == null) throw new ApiError(404, "no such guide");
        return g;
    }

    /** featured: most votes first; top: best score first; recent: latest published first. */
    synchronized List<Guide> sorted(String sorting, String langs, String country) {
        List<String> langList = new ArrayList<>();
        for (String l : (langs == null ? "" : langs).split(",")) {
            if (!l.trim().isEmpty()) langList.add(l.trim().toUpperCase(Locale.US));
        }
        final Map<Guide, Double> key = new HashMap<>();
        for (Guide g : guides.values()) {
            if (!g.isPublished() || !langList.isEmpty() && !langList.contains(g.lang)
                    || country != null && !country.isEmpty() && !country.equalsIgnoreCase(g.country)) continue;
            float[] r = rating(g.gid);
            if ("featured".equals(sorting)) key.put(g, r[1] * 10.0 + r[0]);
            else if ("top".equals(sorting)) key.put(g, r[0] * 1000.0 + r[1]);
            else if ("recent".equals(sorting)) key.put(g, (double) date(g.published).getTime());
            else throw new ApiError(404, "unknown sorting '" + sorting + "'");
        }
        List<Guide> list = new ArrayList<>(key.keySet());
        Collections.sort(list, new Comparator<Guide>() {
            public int compare(Guide a, Guide b) {
                int c = Double.compare(key.get(b), key.get(a));
                return c != 0 ? c : a.gid - b.gid;
            }
        });
        return list;
    }

    /** Published guides whose name, description or locations hold q (wildcards '*' dropped). */
    synchronized List<Guide> search(String q) {
        String text = q == null ? "" : q.replace("*", "").trim().toLowerCase(Locale.ROOT);
        List<Guide> found = new ArrayList<>();
        for (Guide g : guides.values()) {
            String hay = (g.name + "\n" + g.desc + "\n" + g.locations).toLowerCase(Locale.ROOT);
            if (g.isPublished() && hay.contains(text)) found.add(g);
        }
        return found;
    }

    /** Other published guides in the same language or country. */
    synchronized List<Guide> related(int gid) {
        Guide self = guide(null, gid);
        List<Guide> list = new ArrayList<>();
        for (Guide g : guides.values()) {
            if (g != self && g.isPublished() && (g.lang.equals(self.lang) || g.country.equals(self.country))) list.add(g);
        }
        return list;
    }

    /** An author's published guides, or drafts. */
    synchronized List<Guide> byAuthor(int uid, boolean drafts) {
        account(uid);
        List<Guide> list = new ArrayList<>();
        for (Guide g : guides.values()) {
            if (g.author == uid && g.isPublished() != drafts) list.add(g);
        }
        return list;
    }

    /** The user's purchased guides, the latest purchase first. */
    synchronized List<Guide> purchased(Account me) {
        List<Guide> list = new ArrayList<>();
        for (Tx t : transactions(me, "expenses")) list.add(guides.get(t.gid));
        return list;
    }

    synchronized boolean owns(Account me, Guide g) {
        return me != null && (g.author == me.id || purchaseOf(me, g.gid) != null);
    }

    /** Upper-case codes of the published guides' languages, with English names. */
    synchronized Map<String, String> languages() {
        Map<String, String> langs = new TreeMap<>();
        for (Guide g : guides.values()) {
            if (g.isPublished()) langs.put(g.lang, new Locale(g.lang.toLowerCase(Locale.US)).getDisplayLanguage(Locale.ENGLISH));
        }
        return langs;
    }

    // ------------------------------------------------------------ purchases and transactions

    Map<String, String> products() {
        return products;
    }

    /** Buys a guide; a guide bought before answers with its first transaction. */
    synchronized Tx purchase(Account me, int gid, Date on) {
        Guide g = guides.get(gid);
        if (g == null || !g.isPublished()) throw new ApiError(404, "no such guide");
        if (g.author == me.id) throw new ApiError(403, "you are the author of this guide");
        Tx old = purchaseOf(me, gid);
        if (old != null) return old;
        int amount = Math.round(g.price);
        if (me.balance < amount) throw new ApiError(400, "not enough credits: the guide costs " + amount + ", the balance is " + me.balance);
        Tx t = newTx(on, amount);
        t.commission = amount * commissionRate;
        t.buyerId = me.id;
        t.sellerId = g.author;
        t.gid = gid;
        t.guideName = g.name;
        me.balance -= amount;
        accounts.get(g.author).balance += amount - t.commission;
        return t;
    }

    private Tx newTx(Date on, int amount) {
        Tx t = new Tx();
        t.id = nextTid++;
        t.on = on;
        t.amount = amount;
        txs.add(t);
        return t;
    }

    private Tx purchaseOf(Account me, int gid) {
        for (Tx t : txs) {
            if (!t.deposit && t.buyerId == me.id && t.gid == gid) return t;
        }
        return null;
    }

    /** kind: deposits, earnings or expenses; the newest first. */
    synchronized List<Tx> transactions(Account me, String kind) {
        List<Tx> list = new ArrayList<>();
        for (Tx t : txs) {
            if ("deposits".equals(kind) ? t.deposit && t.buyerId == me.id
                    : "earnings".equals(kind) ? !t.deposit && t.sellerId == me.id
                    : !t.deposit && t.buyerId == me.id) list.add(t);
        }
        Collections.sort(list, new Comparator<Tx>() {
            public int compare(Tx a, Tx b) {
                int c = b.on.compareTo(a.on);
                return c != 0 ? c : b.id - a.id;
            }
        });
        return list;
    }

    /** Credits bought in the store: refused, as no store confirms a purchase here. */
    synchronized JsonObject buyCredits(Account me, String productId) {
        if (productId == null || !products.containsKey(productId)) throw new ApiError(400, "unknown product '" + productId + "'");
        throw new ApiError(402, "purchase not confirmed by the store");
    }

    // ------------------------------------------------------------ comments

    /** A guide's comments, the newest first. */
    synchronized List<Comment> comments(int gid) {
        guide(null, gid);
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments) {
            if (c.gid == gid) list.add(c);
        }
        Collections.sort(list, new Comparator<Comment>() {
            public int compare(Comment a, Comment b) {
                int c = b.created.compareTo(a.created);
                return c != 0 ? c : b.id - a.id;
            }
        });
        return list;
    }

    synchronized Comment addComment(Account me, int gid, float score, String text, Date on) {
        Guide g = guide(me, gid);
        if (!owns(me, g)) throw new ApiError(403, "only owners of the guide may comment on it");
        if (score < 0 || score > 5 || score == 0 && (text == null || text.trim().isEmpty())) {
            throw new ApiError(400, "give a score from 1 to 5 or a text");
        }
        Comment c = new Comment();
        c.id = nextCid++;
        c.gid = gid;
        c.uid = me.id;
        c.score = score;
        c.text = text == null ? "" : text.trim();
        c.created = on;
        comments.add(c);
        return c;
    }

    /** {average score, votes (comments with a score), comments} of a guide. */
    private float[] rating(int gid) {
        float sum = 0;
        int votes = 0, count = 0;
        for (Comment c : comments) {
            if (c.gid != gid) continue;
            count++;
            if (c.score > 0) {
                sum += c.score;
                votes++;
            }
        }
        return new float[]{votes == 0 ? 0 : Math.round(sum / votes * 10) / 10f, votes, count};
    }

    // ------------------------------------------------------------ JSON as the app reads it

    static JsonObject accountJson(Account a) {
        JsonObject o = userJson(a);
        o.addProperty("email", a.email);
        o.addProperty("fullName", a.fullName);
        o.addProperty("balance", a.balance);
        return o;
    }

    static JsonObject userJson(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("displayName", a.displayName);
        return o;
    }

    synchronized JsonObject commentJson(Comment c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.add("user", userJson(accounts.get(c.uid)));
        o.addProperty("createdOn", format(c.created));
        o.addProperty("score", c.score);
        o.addProperty("text", c.text);
        return o;
    }

    JsonObject txJson(Tx t) {
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("amount", t.amount);
        o.addProperty("commission", t.commission);
        o.addProperty("purchasedOn", format(t.on));
        if (!t.deposit) {
            o.addProperty("sellerId", t.sellerId);
            o.addProperty("buyerId", t.buyerId);
            o.addProperty("guideName", t.guideName);
            o.addProperty("guideThumbnailUrl", base + "/covers/" + t.gid + "/thumbnail.jpg");
        }
        return o;
    }

    /**
     * The guide as GET /api/marketplace/{gid} gives it. A sample keeps only the first POI that
     * has media, and that POI's media.
     */
    synchronized JsonObject guideJson(Guide g, boolean sample) {
        // the data file's fields, less the server's own, then the computed ones
        JsonObject o = new Gson().toJsonTree(g).getAsJsonObject();
        o.remove("country");
        o.remove("color");
        o.add("author", userJson(accounts.get(g.author)));
        JsonObject covers = new JsonObject();
        for (String kind : new String[]{"thumbnail", "mobile"}) {
            JsonObject cover = new JsonObject();
            cover.addProperty("id", g.gid + "-" + kind);
            cover.addProperty("url", base + "/covers/" + g.gid + "/" + kind + ".jpg");
            covers.add(kind, cover);
        }
        o.add("covers", covers);
        float[] r = rating(g.gid);
        JsonObject rating = new JsonObject();
        rating.addProperty("score", r[0]);
        rating.addProperty("votes", (int) r[1]);
        rating.addProperty("comments", (int) r[2]);
        o.add("rating", rating);
        o.add("summary", summary(g));
        JsonObject pois = new JsonObject();
        JsonObject media = new JsonObject();
        for (Map.Entry<String, JsonElement> p : g.pois.entrySet()) {
            JsonArray keys = p.getValue().getAsJsonObject().getAsJsonArray("media");
            if (sample && keys.size() == 0) continue;
            pois.add(p.getKey(), p.getValue());
            for (JsonElement key : keys) media.add(key.getAsString(), g.media.get(key.getAsString()));
            if (sample) break;
        }
        o.add("pois", pois);
        o.add("media", media);
        o.add("route", g.route);
        return o;
    }

    private JsonObject summary(Guide g) {
        double km = 0;
        for (JsonElement line : g.route) {
            JsonArray pts = line.getAsJsonArray();
            for (int i = 1; i < pts.size(); i++) km += distanceKm(pts.get(i - 1).getAsJsonArray(), pts.get(i).getAsJsonArray());
        }
        int photos = 0, stories = 0, videos = 0, listen = 0;
        long bytes = 0;
        for (Map.Entry<String, JsonElement> e : g.media.entrySet()) {
            String mime = str(e.getValue().getAsJsonObject(), "mime");
            int seconds = Media.duration(e.getValue().getAsJsonObject());
            if (mime.startsWith("image/")) photos++;
            if (mime.startsWith("audio/")) stories++;
            if (mime.startsWith("video/")) videos++;
            listen += seconds;
            bytes += Media.bytes(e.getKey(), mime, seconds).length;
        }
        JsonObject s = new JsonObject();
        s.addProperty("length", Math.round(km * 100) / 100f);
        // bytes: the guide page formats it with StringUtils.formatAsDataSize
        s.addProperty("size", bytes);
        s.addProperty("pois", g.pois.entrySet().size());
        s.addProperty("photos", photos);
        s.addProperty("videos", videos);
        s.addProperty("stories", stories);
        JsonObject time = new JsonObject();
        // minutes: walking at 4.5 km/h plus listening
        time.addProperty("walk", (int) Math.round(km / 4.5 * 60 + listen / 60.0));
        s.add("time", time);
        return s;
    }

    private static double distanceKm(JsonArray a, JsonArray b) {
        double lat1 = Math.toRadians(a.get(1).getAsDouble()), lat2 = Math.toRadians(b.get(1).getAsDouble());
        double dLat = lat2 - lat1, dLng = Math.toRadians(b.get(0).getAsDouble() - a.get(0).getAsDouble());
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    // ------------------------------------------------------------ helpers

    static String format(Date d) {
        return iso().format(d);
    }

    static Date date(String s) {
        try {
            return iso().parse(s);
        } catch (ParseException | NullPointerException e) {
            throw new IllegalArgumentException("bad date " + s);
        }
    }

    private static SimpleDateFormat iso() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonArray array(JsonObject o, String name) {
        return o.has(name) ? o.getAsJsonArray(name) : new JsonArray();
    }
}
