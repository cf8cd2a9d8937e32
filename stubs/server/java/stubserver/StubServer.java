/*
 * Stand-in for the app's REST API server: a small working replacement that keeps accounts,
 * sessions, guides, comments and transactions in memory (loaded from stubs/server/data.json at
 * start) and answers the app's calls from that state over https on loopback, with a certificate
 * it makes itself. It also serves the guide packages (zip of guide.json and media), covers,
 * avatars and map package files.
 *
 * Start: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubserver.StubServer
 * (port: -Dstub.port / env STUB_PORT, default 18443). In tests: StubServer.start(port) ... stop().
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StubServer {

    private static final char[] PASS = "changeit".toCharArray();
    private static final Pattern TOKEN = Pattern.compile("token=\"?([^\",\\s]+)\"?");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static volatile String baseUrl = "https://localhost:" + defaultPort();
    private static KeyStore keyStore, trustStore;
    private static File trustFile, pemFile;

    private final HttpsServer server;
    private final ExecutorService pool;
    private final Store store;
    private final int port;
    private final boolean verbose = Boolean.getBoolean("stub.log");
    /** Download tickets: ticket to package name ("<gid>" or "<gid>-sample"). */
    private final Map<String, String> tickets = new ConcurrentHashMap<String, String>();

    /** A reply: JSON envelope, raw bytes or a redirect. */
    private static final class Reply {
        int status = 200;
        String type, location;
        byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private StubServer(int port, JsonObject data, File root) throws IOException {
        SSLContext ssl;
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore(), PASS);
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
        } catch (GeneralSecurityException e) {
            throw new IOException("TLS setup failed", e);
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        this.port = server.getAddress().getPort();
        store = new Store(data, "https://localhost:" + this.port);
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

    // ------------------------------------------------------------ start and stop

    /** Starts a server on the port (0: any free port) with fresh state from data.json, and trusts it. */
    public static StubServer start(int port) throws IOException {
        File data = dataFile();
        JsonObject json;
        Reader in = new InputStreamReader(new FileInputStream(data), StandardCharsets.UTF_8);
        try {
            json = new JsonParser().parse(in).getAsJsonObject();
        } finally {
            in.close();
        }
        StubServer s = new StubServer(port, json, data.getParentFile());
        baseUrl = s.store.base;
        trustSelf();
        log("serving " + baseUrl + " with data from " + data);
        return s;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return port;
    }

    /** https://localhost:<port> of the server started last (before any start: the default port). */
    public static String baseUrl() {
        return baseUrl;
    }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("stub.log") == null) {
            System.setProperty("stub.log", "true");
        }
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
        String p = System.getProperty("stub.port");
        if (p == null || p.isEmpty()) {
            p = System.getenv("STUB_PORT");
        }
        return p == null || p.isEmpty() ? 18443 : Integer.parseInt(p.trim());
    }

    private static File dataFile() throws IOException {
        String p = System.getProperty("stub.data");
        if (p != null) {
            return new File(p).getAbsoluteFile();
        }
        for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File f = new File(dir, "stubs/server/data.json");
            if (f.isFile()) {
                return f;
            }
        }
        throw new IOException("stubs/server/data.json not found above " + new File("").getAbsolutePath() + " (set -Dstub.data)");
    }

    private static void log(String msg) {
        System.out.println("[stubserver] " + msg);
    }

    // ------------------------------------------------------------ certificate and trust

    /**
     * The server's key store (made by keytool when missing). Also writes beside it the trust
     * store holding only the certificate (-trust.p12, password changeit) and the PEM (-cert.pem).
     */
    private static synchronized KeyStore keyStore() throws IOException, GeneralSecurityException {
        if (keyStore != null) {
            return keyStore;
        }
        File ks = new File(System.getProperty("stub.keystore",
                new File(System.getProperty("java.io.tmpdir"), "stubserver.p12").getPath())).getAbsoluteFile();
        ks.getParentFile().mkdirs();
        String stem = ks.getName().endsWith(".p12") ? ks.getName().substring(0, ks.getName().length() - 4) : ks.getName();
        File trust = new File(ks.getParentFile(), stem + "-trust.p12");
        File pem = new File(ks.getParentFile(), stem + "-cert.pem");
        // other JVMs (forked test runs) may be making the same key store
        FileChannel ch = FileChannel.open(new File(ks.getPath() + ".lock").toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        try {
            FileLock lock = ch.lock();
            try {
                if (!ks.isFile()) {
                    keytool(ks);
                }
                KeyStore k = KeyStore.getInstance("PKCS12");
                InputStream in = new FileInputStream(ks);
                try {
                    k.load(in, PASS);
                } finally {
                    in.close();
                }
                Certificate cert = k.getCertificate("stub");
                if (cert == null) {
                    throw new IOException(ks + " has no entry 'stub'; delete it to make a new one");
                }
                KeyStore t = KeyStore.getInstance("PKCS12");
                t.load(null, null);
                t.setCertificateEntry("stub", cert);
                if (!trust.isFile() || trust.lastModified() < ks.lastModified() || !pem.isFile()) {
                    OutputStream out = new FileOutputStream(trust);
                    try {
                        t.store(out, PASS);
                    } finally {
                        out.close();
                    }
                    String text = "-----BEGIN CERTIFICATE-----\n"
                            + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(cert.getEncoded())
                            + "\n-----END CERTIFICATE-----\n";
                    out = new FileOutputStream(pem);
                    try {
                        out.write(text.getBytes(StandardCharsets.US_ASCII));
                    } finally {
                        out.close();
                    }
                }
                keyStore = k;
                trustStore = t;
                trustFile = trust;
                pemFile = pem;
            } finally {
                lock.release();
            }
        } finally {
            ch.close();
        }
        return keyStore;
    }

    private static void keytool(File ks) throws IOException {
        List<String> cmd = Arrays.asList(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + out);
            }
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
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Makes this JVM's https clients trust the server: the default SSLContext, HttpsURLConnection's
     * default factory, and the javax.net.ssl.trustStore properties (read by clients that build
     * their own context, such as OkHttp 2).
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
        if (verbose) {
            log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.status);
        }
        try {
            if (r.location != null) {
                ex.getResponseHeaders().set("Location", r.location);
            }
            ex.getResponseHeaders().set("Content-Type", r.type);
            boolean empty = r.body.length == 0 || "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(r.status, empty ? -1 : r.body.length);
            if (!empty) {
                OutputStream out = ex.getResponseBody();
                out.write(r.body);
                out.close();
            }
        } finally {
            ex.close();
        }
    }

    private Reply route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        List<String> seg = new ArrayList<String>();
        for (String s : ex.getRequestURI().getRawPath().split("/")) {
            if (!s.isEmpty()) {
                seg.add(URLDecoder.decode(s, "UTF-8"));
            }
        }
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Matcher m = auth == null ? null : TOKEN.matcher(auth);
        Store.Account me = m != null && m.find() ? store.user(m.group(1)) : null;
        String top = seg.isEmpty() ? "" : seg.get(0);
        boolean get = "GET".equals(method) || "HEAD".equals(method);

        if ("api".equals(top) && seg.size() > 1) {
            return api(method, seg.subList(1, seg.size()), q, body, me, ex.getRequestHeaders().getFirst("Content-Type"));
        }
        if (get && "files".equals(top) && seg.size() == 3 && seg.get(2).endsWith(".zip")) {
            String name = seg.get(2).substring(0, seg.get(2).length() - 4);
            if (!name.equals(tickets.get(seg.get(1)))) {
                throw new Store.ApiError(404, "no such package");
            }
            boolean sample = name.endsWith("-sample");
            Store.Guide g = store.anyGuide(Integer.parseInt(name.replace("-sample", "")));
            String guideJson = GSON.toJson(store.guideJson(g, sample));
            return new Reply(200, "application/zip", Media.zip(guideJson, g, store.mediaKeys(g, sample)));
        }
        if (get && "covers".equals(top) && seg.size() == 3) {
            // drafts too: their author's lists show them
            Store.Guide g = store.anyGuide(Integer.parseInt(seg.get(1)));
            if ("thumbnail.jpg".equals(seg.get(2)) || "mobile.jpg".equals(seg.get(2))) {
                return new Reply(200, "image/jpeg", Media.cover(g.color, seg.get(2).startsWith("thumbnail")));
            }
        }
        if (get && "maps".equals(top) && seg.size() == 2) {
            Matcher f = Pattern.compile("([A-Za-z0-9_-]+)\\.(skm|ngi|txg)").matcher(seg.get(1));
            if (f.matches()) {
                return new Reply(200, "application/octet-stream", Media.mapFile(f.group(1), f.group(2)));
            }
        }
        throw new Store.ApiError(404, "no route for " + method + " " + ex.getRequestURI().getPath());
    }

    private Reply api(String method, List<String> p, Map<String, String> q, byte[] body, Store.Account me,
                      String contentType) throws IOException {
        String a = p.get(0);
        int n = p.size();
        String route = method + " " + a;
        boolean multipart = contentType != null && contentType.toLowerCase().startsWith("multipart/");
        JsonObject in = ("POST".equals(method) || "PUT".equals(method)) && !multipart ? json(body) : new JsonObject();

        if (route.equals("POST sessions") && n == 1) {
            return ok(store.signIn(Store.str(in, "email"), Store.str(in, "password"), bool(in, "is_permanent")));
        }
        if (route.equals("GET sessions") && n == 2) {
            return ok(store.session(p.get(1)));
        }
        if (route.equals("DELETE sessions")) {
            return ok(new JsonPrimitive(n == 2 && store.signOut(p.get(1)) ? "signed out" : "no such session"));
        }
        if (route.equals("POST social") && n == 1) {
            return ok(store.socialSignIn(Store.str(in, "provider"), Store.str(in, "code")));
        }
        if (route.equals("POST accounts") && n == 2 && "simple".equals(p.get(1))) {
            return ok(store.signUp(Store.str(in, "email"), Store.str(in, "password")));
        }
        if (route.equals("GET accounts") && n == 2) {
            return ok(store.accountOf(me, Integer.parseInt(p.get(1))));
        }
        if (route.equals("PUT accounts") && n == 2) {
            return ok(store.updateAccount(me, Integer.parseInt(p.get(1)), in.has("displayName") ? Store.str(in, "displayName") : ""));
        }
        if (route.equals("PUT password") && n == 2) {
            return ok(new JsonPrimitive(store.changePassword(me, Integer.parseInt(p.get(1)),
                    Store.str(in, "old_password"), Store.str(in, "password"))));
        }
        if (route.equals("POST objects") && n == 2 && "avatar".equals(p.get(1))) {
            store.setAvatar(signedIn(me), part(contentType, body, "file"));
            return ok(new JsonPrimitive(store.base + "/api/objects/avatar/l/" + me.id));
        }
        if (route.equals("GET objects") && n == 4 && "avatar".equals(p.get(1))) {
            int uid = Integer.parseInt(p.get(3));
            byte[] img = store.avatar(uid);
            img = img != null ? img : Media.defaultAvatar(uid);
            return new Reply(200, Media.imageType(img), img);
        }
        if (route.equals("GET constants") && n == 2 && "langs".equals(p.get(1))) {
            JsonObject langs = new JsonObject();
            for (Map.Entry<String, String> e : store.languages().entrySet()) {
                langs.addProperty(e.getKey(), e.getValue());
            }
            JsonObject d = new JsonObject();
            d.add("languages", langs);
            return ok(d);
        }
        if (route.equals("GET drafts") && n == 1) {
            return ok(guides(page(store.drafts(signedIn(me)), q, 15)));
        }
        if (a.equals("marketplace") && n >= 2) {
            return marketplace(method, p, q, in, me);
        }
        if (a.equals("transactions") && n == 2) {
            String kind = p.get(1);
            if ("POST".equals(method) && "purchase".equals(kind)) {
                if (!in.has("gid")) {
                    throw new Store.ApiError(400, "gid is missing");
                }
                return ok(store.buy(signedIn(me), in.get("gid").getAsInt()));
            }
            if ("POST".equals(method) && "play-iap".equals(kind)) {
                return ok(store.buyCredits(signedIn(me), Store.str(in, "productId")));
            }
            if ("GET".equals(method) && Arrays.asList("deposits", "earnings", "expenses").contains(kind)) {
                JsonArray list = new JsonArray();
                for (Store.Tx t : page(store.transactions(signedIn(me), kind), q, 10)) {
                    list.add(store.txJson(t));
                }
                return ok(list);
            }
        }
        if (route.equals("GET products") && n == 2 && "play-iap".equals(p.get(1))) {
            JsonObject d = new JsonObject();
            for (Map.Entry<String, String> e : store.products().entrySet()) {
                d.addProperty(e.getKey(), e.getValue());
            }
            return ok(d);
        }
        if (route.equals("GET download") && (n == 2 || n == 3 && "sample".equals(p.get(2)))) {
            Store.Guide g = store.guide(signedIn(me), Integer.parseInt(p.get(1)));
            boolean sample = n == 3;
            if (!sample && !store.owns(me, g)) {
                throw new Store.ApiError(403, "buy the guide first");
            }
            String name = g.gid + (sample ? "-sample" : "");
            String ticket = UUID.randomUUID().toString().replace("-", "");
            tickets.put(ticket, name);
            Reply r = ok(new JsonPrimitive(store.base + "/files/" + ticket + "/" + name + ".zip"));
            r.status = 307;
            r.location = store.base + "/files/" + ticket + "/" + name + ".zip";
            return r;
        }
        throw new Store.ApiError(404, "no route for " + method + " /api/" + join(p));
    }

    private Reply marketplace(String method, List<String> p, Map<String, String> q, JsonObject in, Store.Account me) {
        String b = p.get(1);
        int n = p.size();
        if ("GET".equals(method) && n == 3 && "sorted".equals(b)) {
            return ok(guides(page(store.sorted(p.get(2), q.get("lang"), q.get("country_code")), q, 15)));
        }
        if ("POST".equals(method) && n == 2 && "search".equals(b)) {
            return ok(guides(page(store.search(Store.str(in, "q")), q, 15)));
        }
        if ("GET".equals(method) && n == 2 && "purchased".equals(b)) {
            return ok(guides(page(store.purchased(signedIn(me)), q, 15)));
        }
        if ("GET".equals(method) && n == 3 && "author".equals(b)) {
            return ok(guides(page(store.byAuthor(Integer.parseInt(p.get(2))), q, 15)));
        }
        int gid = Integer.parseInt(b);
        if ("GET".equals(method) && n == 2) {
            return ok(store.guideJson(store.guide(me, gid), false));
        }
        if ("GET".equals(method) && n == 3 && "related".equals(p.get(2))) {
            return ok(guides(page(store.related(gid), q, 15)));
        }
        if (n == 3 && "comments".equals(p.get(2))) {
            if ("GET".equals(method)) {
                JsonArray list = new JsonArray();
                for (Store.Comment c : page(store.comments(gid), q, 10)) {
                    list.add(store.commentJson(c));
                }
                return ok(list);
            }
            if ("POST".equals(method)) {
                float score = in.has("score") ? in.get("score").getAsFloat() : 0;
                return ok(store.commentJson(store.addComment(signedIn(me), gid, score, Store.str(in, "text"), now())));
            }
        }
        if ("GET".equals(method) && n == 4 && "comments".equals(p.get(2))) {
            return ok(store.commentJson(store.comment(gid, Integer.parseInt(p.get(3)))));
        }
        throw new Store.ApiError(404, "no route for " + method + " /api/" + join(p));
    }

    // ------------------------------------------------------------ helpers

    private static Store.Account signedIn(Store.Account me) {
        if (me == null) {
            throw new Store.ApiError(401, "sign in first");
        }
        return me;
    }

    private static Date now() {
        return new Date(System.currentTimeMillis() / 1000 * 1000);
    }

    private JsonArray guides(List<Store.Guide> list) {
        JsonArray a = new JsonArray();
        for (Store.Guide g : list) {
            a.add(store.guideJson(g, false));
        }
        return a;
    }

    /** One page: page from 1, per_page a number or "all"; past the end an empty list. */
    private static <T> List<T> page(List<T> all, Map<String, String> q, int perPage) {
        if ("all".equals(q.get("per_page"))) {
            return all;
        }
        int per = q.containsKey("per_page") ? Integer.parseInt(q.get("per_page")) : perPage;
        int page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1;
        if (per < 1 || page < 1) {
            throw new Store.ApiError(400, "page and per_page start at 1");
        }
        long from = (long) (page - 1) * per;
        if (from >= all.size()) {
            return Collections.emptyList();
        }
        return all.subList((int) from, (int) Math.min(all.size(), from + per));
    }

    private static Reply ok(JsonElement d) {
        JsonObject o = new JsonObject();
        o.addProperty("s", 200);
        o.add("d", d == null ? JsonNull.INSTANCE : d);
        o.add("e", new JsonArray());
        return new Reply(200, "application/json; charset=UTF-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("s", status);
        JsonObject e = new JsonObject();
        e.addProperty("m", message);
        JsonArray errors = new JsonArray();
        errors.add(e);
        o.add("e", errors);
        return new Reply(status, "application/json; charset=UTF-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject json(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        try {
            JsonElement e = new JsonParser().parse(text);
            if (e.isJsonObject()) {
                return e.getAsJsonObject();
            }
        } catch (RuntimeException ignored) {
            // answered below
        }
        throw new Store.ApiError(400, "the body is not a JSON object");
    }

    private static boolean bool(JsonObject o, String name) {
        return o.has(name) && o.get(name).isJsonPrimitive() && o.get(name).getAsBoolean();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    /** The bytes of a multipart/form-data part by name. */
    static byte[] part(String contentType, byte[] body, String name) {
        Matcher bm = contentType == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (bm == null || !bm.find()) {
            throw new Store.ApiError(400, "expected multipart/form-data");
        }
        byte[] dash = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlfDash = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern named = Pattern.compile("(?i)content-disposition:[^\r\n]*;\\s*name=\"" + Pattern.quote(name) + "\"");
        int at = indexOf(body, dash, 0);
        while (at >= 0) {
            int start = at + dash.length;
            int headEnd = indexOf(body, blank, start);
            int next = headEnd < 0 ? -1 : indexOf(body, crlfDash, headEnd + 4);
            if (next < 0) {
                break;
            }
            if (named.matcher(new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1)).find()) {
                return Arrays.copyOfRange(body, headEnd + 4, next);
            }
            at = next + 2;
        }
        throw new Store.ApiError(400, "no part '" + name + "'");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static String join(List<String> p) {
        StringBuilder b = new StringBuilder();
        for (String s : p) {
            b.append(b.length() > 0 ? "/" : "").append(s);
        }
        return b.toString();
    }
}
