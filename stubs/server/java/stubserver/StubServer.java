/*
 * Stand-in for the app's REST API server: a small working replacement that keeps accounts,
 * sessions, guides, comments and transactions in memory (loaded from stubs/server/data.json at
 * start) and answers the app's calls from that state over https on loopback, with a certificate
 * it makes itself. It also serves the guide packages (zip of guide.json and media), covers,
 * avatars and map package files.
 *
 * Start: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubserver.StubServer
 * (port: -Dstub.port or env STUB_PORT, default 18443). In tests: StubServer.start(port) ... stop().
 */
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.security.*;
import java.security.cert.Certificate;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.*;

/**
 * Runs an HTTPS server on loopback whose key store and trust files it makes once and shares in
 * static fields; start builds them before trustSelf points this JVM's clients at them. Each
 * request is routed by path: /api calls are dispatched on a "method segment[/word] count" key to
 * Store and answered in a JSON envelope {s,d,e}, while /files, /covers and /maps return zip
 * packages, covers and map files from Media. A download call stores a random ticket for the
 * package name and answers 307 to /files/<ticket>/<name>.zip, which serves only a matching ticket.
 * Store.ApiError becomes its own status, NumberFormatException 400 and any other RuntimeException
 * 500.
 */
public final class StubServer {

    private static final char[] PASS = "changeit".toCharArray();
    private static final Pattern TOKEN = Pattern.compile("token=\"?([^\",\\s]+)\"?");
    private static final Pattern MAP_FILE = Pattern.compile("([A-Za-z0-9_-]+)\\.(skm|ngi|txg)");
    private static final String JSON = "application/json; charset=UTF-8";
    /** Second path segments after /api that name a call rather than an id. */
    private static final List<String> WORDS = Arrays.asList("simple", "avatar", "langs", "sorted", "search", "purchased",
            "author", "purchase", "play-iap", "deposits", "earnings", "expenses");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static volatile String baseUrl = "https://localhost:" + defaultPort();
    private static KeyStore keyStore, trustStore;
    private static File trustFile, pemFile;

    private final HttpsServer server;
    private final ExecutorService pool;
    private final Store store;
    private final boolean verbose = Boolean.getBoolean("stub.log");
    /** Download tickets: ticket to package name ("<gid>" or "<gid>-sample"). */
    private final Map<String, String> tickets = new ConcurrentHashMap<>();

    /** An answer: status, content type, body and, for redirects, the location. */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        String location;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private StubServer(int port, JsonObject data, File root) throws IOException, GeneralSecurityException {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore(), PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        store = new Store(data, "https://localhost:" + server.getAddress().getPort());
        Media.mediaDir = new File(root, "media");
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(pool);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        server.start();
    }

    /**
     * Starts a server on the port (0: any free port) with fresh state from data.json
     * (-Dstub.data, else stubs/server/data.json above the working directory), and trusts it.
     */
    public static StubServer start(int port) throws IOException {
        File data = dataFile();
        try (Reader in = new InputStreamReader(new FileInputStream(data), StandardCharsets.UTF_8)) {
            StubServer s = new StubServer(port, new JsonParser().parse(in).getAsJsonObject(), data.getParentFile());
            baseUrl = s.store.base;
            trustSelf();
            log("serving " + baseUrl + " with data from " + data);
            return s;
        } catch (GeneralSecurityException e) {
            throw new IOException("TLS setup failed", e);
        }
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** https://localhost:<port> of the server started last (before any start: the default port). */
    public static String baseUrl() {
        return baseUrl;
    }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("stub.log") == null) System.setProperty("stub.log", "true");
        final StubServer s = start(defaultPort());
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                s.stop();
            }
        });
        log("ready; stop with Ctrl+C");
        new CountDownLatch(1).await();
    }

    private static int defaultPort() {
        String p = System.getProperty("stub.port", System.getenv("STUB_PORT"));
        return p == null || p.trim().isEmpty() ? 18443 : Integer.parseInt(p.trim());
    }

    private static File dataFile() throws IOException {
        String p = System.getProperty("stub.data");
        if (p != null) return new File(p).getAbsoluteFile();
        for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File f = new File(dir, "stubs/server/data.json");
            if (f.isFile()) return f;
        }
        throw new IOException("stubs/server/data.json not found above " + new File("").getAbsolutePath() + " (set -Dstub.data)");
    }

    private static void log(String msg) {
        System.out.println("[stubserver] " + msg);
    }

    // ------------------------------------------------------------ certificate and trust

    /**
     * The server's key store (-Dstub.keystore, default ${java.io.tmpdir}/stubserver.p12), made by
     * keytool when missing. Beside it: the trust store holding only the certificate
     * (stubserver-trust.p12, PKCS12, password changeit) and the certificate as PEM (stubserver-cert.pem).
     */
    private static synchronized KeyStore keyStore() throws IOException, GeneralSecurityException {
        if (keyStore != null) return keyStore;
        File ks = new File(System.getProperty("stub.keystore",
                new File(System.getProperty("java.io.tmpdir"), "stubserver.p12").getPath())).getAbsoluteFile();
        ks.getParentFile().mkdirs();
        String stem = ks.getName().replaceFirst("\\.p12$", "");
        File trust = new File(ks.getParentFile(), stem + "-trust.p12");
        File pem = new File(ks.getParentFile(), stem + "-cert.pem");
        // other JVMs (forked test runs) may be making the same key store
        try (FileChannel ch = FileChannel.open(new File(ks.getPath() + ".lock").toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            ch.lock();
            if (!ks.isFile()) keytool(ks);
            KeyStore k = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(ks)) {
                k.load(in, PASS);
            }
            Certificate cert = k.getCertificate("stub");
            if (cert == null) throw new IOException(ks + " has no entry 'stub'; delete it to make a new one");
            KeyStore t = KeyStore.getInstance("PKCS12");
            t.load(null, null);
            t.setCertificateEntry("stub", cert);
            if (!trust.isFile() || !pem.isFile() || trust.lastModified() < ks.lastModified()) {
                try (OutputStream out = new FileOutputStream(trust)) {
                    t.store(out, PASS);
                }
                try (OutputStream out = new FileOutputStream(pem)) {
                    out.write(("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'})
                            .encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII));
                }
            }
            keyStore = k;
            trustStore = t;
            trustFile = trust;
            pemFile = pem;
        }
        return keyStore;
    }

    private static void keytool(File ks) throws IOException {
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
        String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        log("made key store " + ks);
    }

    /** An SSLContext that trusts only this server's certificate. */
    public static SSLContext clientContext() {
        try {
            keyStore();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            SSLContext c = SSLContext.getInstance("TLS");
            c.init(null, tmf.getTrustManagers(), null);
            return c;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Makes this JVM's https clients trust the server: the default SSLContext, HttpsURLConnection's
     * default factory, and the javax.net.ssl.trustStore properties (read by clients that make
     * their own context, such as OkHttp 2 under Retrofit and Picasso).
     */
    public static synchronized void trustSelf() {
        SSLContext c = clientContext();
        SSLContext.setDefault(c);
        HttpsURLConnection.setDefaultSSLSocketFactory(c.getSocketFactory());
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        log("trust store " + trustFile + " (PKCS12, password changeit); certificate " + pemFile);
    }

    // ------------------------------------------------------------ HTTP

    private void serve(HttpExchange ex) throws IOException {
        Reply r;
        try {
            r = route(ex);
        } catch (Store.ApiError e) {
            r = error(e.status, e.getMessage());
        } catch (NumberFormatException e) {
            r = error(400, "not a number: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = error(500, String.valueOf(e));
        }
        if (verbose) log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.status);
        try {
            if (r.location != null) ex.getResponseHeaders().set("Location", r.location);
            ex.getResponseHeaders().set("Content-Type", r.type);
            boolean empty = r.body.length == 0 || "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(r.status, empty ? -1 : r.body.length);
            if (!empty) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(r.body);
                }
            }
        } finally {
            ex.close();
        }
    }

    private Reply route(HttpExchange ex) throws IOException {
        String method = "HEAD".equals(ex.getRequestMethod()) ? "GET" : ex.getRequestMethod();
        List<String> p = new ArrayList<>();
        for (String s : ex.getRequestURI().getRawPath().split("/")) {
            if (!s.isEmpty()) p.add(URLDecoder.decode(s, "UTF-8"));
        }
        int n = p.size();
        String top = n == 0 ? "" : p.get(0);
        if ("api".equals(top) && n > 1) {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            Matcher m = auth == null ? null : TOKEN.matcher(auth);
            Store.Account me = m != null && m.find() ? store.user(m.group(1)) : null;
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/")) {
                if (!"POST".equals(method) || !p.equals(Arrays.asList("api", "objects", "avatar"))) {
                    throw new Store.ApiError(415, "multipart only for POST /api/objects/avatar");
                }
                store.setAvatar(signedIn(me), part(type, body, "file"));
                return ok(new JsonPrimitive(store.base + "/api/objects/avatar/l/" + me.id));
            }
            JsonObject in = "POST".equals(method) || "PUT".equals(method) ? json(body) : new JsonObject();
            return api(method, p.subList(1, n), q, in, me);
        }
        if ("GET".equals(method) && "files".equals(top) && n == 3 && p.get(2).endsWith(".zip")) {
            String name = p.get(2).substring(0, p.get(2).length() - 4);
            if (!name.equals(tickets.get(p.get(1)))) throw new Store.ApiError(404, "no such package");
            boolean sample = name.endsWith("-sample");
            Store.Guide g = store.anyGuide(Integer.parseInt(name.replace("-sample", "")));
            JsonObject guide = store.guideJson(g, sample);
            List<String> keys = new ArrayList<>();
            for (Map.Entry<String, JsonElement> e : guide.getAsJsonObject("media").entrySet()) keys.add(e.getKey());
            return new Reply(200, "application/zip", Media.zip(GSON.toJson(guide), g, keys));
        }
        if ("GET".equals(method) && "covers".equals(top) && n == 3 && p.get(2).matches("(thumbnail|mobile)\\.jpg")) {
            // drafts too: their author's lists show them
            Store.Guide g = store.anyGuide(Integer.parseInt(p.get(1)));
            return new Reply(200, "image/jpeg", Media.cover(g.color, p.get(2).startsWith("thumbnail")));
        }
        Matcher f = n == 2 ? MAP_FILE.matcher(p.get(1)) : null;
        if ("GET".equals(method) && "maps".equals(top) && f != null && f.matches()) {
            return new Reply(200, "application/octet-stream", Media.mapFile(f.group(1), f.group(2)));
        }
        // outside /api, like a web server: a plain-text 404, not the API's JSON
        return new Reply(404, "text/plain; charset=UTF-8",
                ("no route for " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8));
    }

    /** The /api/ calls; p is the path after /api. */
    private Reply api(String method, List<String> p, Map<String, String> q, JsonObject in, Store.Account me) {
        int n = p.size();
        // e.g. "GET marketplace/sorted 3", "GET marketplace 2" (second segment an id)
        String call = method + " " + p.get(0) + (n > 1 && WORDS.contains(p.get(1)) ? "/" + p.get(1) : "") + " " + n;
        switch (call) {
            case "POST sessions 1":
                return ok(store.signIn(Store.str(in, "email"), Store.str(in, "password"), bool(in, "is_permanent")));
            case "DELETE sessions 1":
            case "DELETE sessions 2":
                return ok(new JsonPrimitive(n == 2 && store.signOut(p.get(1)) ? "signed out" : "no such session"));
            case "POST social 1":
                return ok(store.socialSignIn(Store.str(in, "provider"), Store.str(in, "code")));
            case "POST accounts/simple 2":
                return ok(store.signUp(Store.str(in, "email"), Store.str(in, "password")));
            case "PUT accounts 2":
                return ok(store.updateAccount(me, Integer.parseInt(p.get(1)), Store.str(in, "displayName")));
            case "PUT password 2":
                return ok(new JsonPrimitive(store.changePassword(me, Integer.parseInt(p.get(1)),
                        Store.str(in, "old_password"), Store.str(in, "password"))));
            case "GET objects/avatar 4": {
                int uid = Integer.parseInt(p.get(3));
                byte[] img = store.avatar(uid);
                img = img != null ? img : Media.defaultAvatar(uid);
                return new Reply(200, Media.imageType(img), img);
            }
            case "GET constants/langs 2": {
                JsonObject d = new JsonObject();
                d.add("languages", GSON.toJsonTree(store.languages()));
                return ok(d);
            }
            case "GET drafts 1":
                return ok(guides(page(store.byAuthor(signedIn(me).id, true), q, 15)));
            case "GET marketplace/sorted 3":
                return ok(guides(page(store.sorted(p.get(2), q.get("lang"), q.get("country_code")), q, 15)));
            case "POST marketplace/search 2":
                return ok(guides(page(store.search(Store.str(in, "q")), q, 15)));
            case "GET marketplace/purchased 2":
                return ok(guides(page(store.purchased(signedIn(me)), q, 15)));
            case "GET marketplace/author 3":
                return ok(guides(page(store.byAuthor(Integer.parseInt(p.get(2)), false), q, 15)));
            case "GET marketplace 2":
                return ok(store.guideJson(store.guide(me, Integer.parseInt(p.get(1))), false));
            case "GET marketplace 3":
                if ("related".equals(p.get(2))) return ok(guides(page(store.related(Integer.parseInt(p.get(1))), q, 15)));
                if (!"comments".equals(p.get(2))) break;
                JsonArray list = new JsonArray();
                for (Store.Comment c : page(store.comments(Integer.parseInt(p.get(1))), q, 10)) list.add(store.commentJson(c));
                return ok(list);
            case "POST marketplace 3":
                if (!"comments".equals(p.get(2))) break;
                float score = in.has("score") ? in.get("score").getAsFloat() : 0;
                return ok(store.commentJson(store.addComment(signedIn(me), Integer.parseInt(p.get(1)), score, Store.str(in, "text"), now())));
            case "POST transactions/purchase 2":
                if (!in.has("gid")) throw new Store.ApiError(400, "gid is missing");
                return ok(store.txJson(store.purchase(signedIn(me), in.get("gid").getAsInt(), now())));
            case "POST transactions/play-iap 2":
                return ok(store.buyCredits(signedIn(me), Store.str(in, "productId")));
            case "GET transactions/deposits 2":
            case "GET transactions/earnings 2":
            case "GET transactions/expenses 2": {
                JsonArray txs = new JsonArray();
                for (Store.Tx t : page(store.transactions(signedIn(me), p.get(1)), q, 10)) txs.add(store.txJson(t));
                return ok(txs);
            }
            case "GET products/play-iap 2":
                return ok(GSON.toJsonTree(store.products()));
            case "GET download 2":
                return download(signedIn(me), Integer.parseInt(p.get(1)), false);
            case "GET download 3":
                if ("sample".equals(p.get(2))) return download(signedIn(me), Integer.parseInt(p.get(1)), true);
                break;
            default:
        }
        throw new Store.ApiError(404, "no route for " + method + " /api/" + String.join("/", p));
    }

    /** 307 to the package's URL under a ticket of its own: full for owners, samples for anyone signed in. */
    private Reply download(Store.Account me, int gid, boolean sample) {
        Store.Guide g = store.guide(me, gid);
        if (!sample && !store.owns(me, g)) throw new Store.ApiError(403, "buy the guide first");
        String name = g.gid + (sample ? "-sample" : "");
        String ticket = UUID.randomUUID().toString().replace("-", "");
        tickets.put(ticket, name);
        String url = store.base + "/files/" + ticket + "/" + name + ".zip";
        Reply r = new Reply(307, JSON, envelope(307, new JsonPrimitive(url), null));
        r.location = url;
        return r;
    }

    // ------------------------------------------------------------ helpers

    private static Store.Account signedIn(Store.Account me) {
        if (me == null) throw new Store.ApiError(401, "sign in first");
        return me;
    }

    /**
     * Now, in whole seconds (the date text has no fraction). Read through Date, as Robolectric
     * rewrites direct System.currentTimeMillis() calls in sandboxed classes to its own clock.
     */
    static Date now() {
        return new Date(new Date().getTime() / 1000 * 1000);
    }

    private JsonArray guides(List<Store.Guide> list) {
        JsonArray a = new JsonArray();
        for (Store.Guide g : list) a.add(store.guideJson(g, false));
        return a;
    }

    /** One page: page from 1, per_page a number or "all"; past the end an empty list. */
    private static <T> List<T> page(List<T> all, Map<String, String> q, int perPage) {
        if ("all".equals(q.get("per_page"))) return all;
        int per = q.containsKey("per_page") ? Integer.parseInt(q.get("per_page")) : perPage;
        int page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1;
        if (per < 1 || page < 1) throw new Store.ApiError(400, "page and per_page start at 1");
        long from = (long) (page - 1) * per;
        if (from >= all.size()) return Collections.emptyList();
        return all.subList((int) from, (int) Math.min(all.size(), from + per));
    }

    /** {"s":status,"d":data,"e":[{"m":message}]} */
    private static byte[] envelope(int status, JsonElement d, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("s", status);
        o.add("d", d == null ? JsonNull.INSTANCE : d);
        JsonArray errors = new JsonArray();
        if (message != null) {
            JsonObject e = new JsonObject();
            e.addProperty("m", message);
            errors.add(e);
        }
        o.add("e", errors);
        return GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    private static Reply ok(JsonElement d) {
        return new Reply(200, JSON, envelope(200, d, null));
    }

    private static Reply error(int status, String message) {
        return new Reply(status, JSON, envelope(status, null, message));
    }

    private static JsonObject json(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JsonObject();
        try {
            JsonElement e = new JsonParser().parse(text);
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException ignored) {
            // answered below
        }
        throw new Store.ApiError(400, "the body is not a JSON object");
    }

    private static boolean bool(JsonObject o, String name) {
        return o.has(name) && o.get(name).isJsonPrimitive() && o.get(name).getAsBoolean();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    /** The bytes of a multipart/form-data part by name. */
    private static byte[] part(String contentType, byte[] body, String name) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) throw new Store.ApiError(400, "no multipart boundary");
        byte[] dash = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlfDash = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern named = Pattern.compile("(?i)content-disposition:[^\r\n]*;\\s*name=\"" + Pattern.quote(name) + "\"");
        for (int at = indexOf(body, dash, 0); at >= 0; ) {
            int start = at + dash.length;
            int headEnd = indexOf(body, blank, start);
            int next = headEnd < 0 ? -1 : indexOf(body, crlfDash, headEnd + 4);
            if (next < 0) break;
            if (named.matcher(new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1)).find()) {
                return Arrays.copyOfRange(body, headEnd + 4, next);
            }
            at = next + 2;
        }
        throw new Store.ApiError(400, "no part '" + name + "'");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }
}
