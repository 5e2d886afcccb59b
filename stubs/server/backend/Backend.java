// Backend stand-in (stubs/server): a stand-in for the app maker's servers, for the tests and the start.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The backend stand-in: a stand-in for the app maker's servers, for the tests and the start. A
 * plain JDK HTTPS server on 127.0.0.1:443 answers every call the app makes, under the app's host
 * names (given to the JVM by stubs/hosts, -Djdk.net.hosts.file), with the certificate in
 * stubs/keystore (trusted through -Djavax.net.ssl.trustStore). It works on the catalogue in
 * stubs/server/data/catalogue.json (Catalogue) and keeps members, folders, collected items,
 * alarms, tokens and claimed coupons in memory while it runs (Members); the web pages and images
 * come from Pages.
 *
 * Start it with Backend.start() (once per JVM; later calls, from any class loader, find it
 * running) or alone with main. System properties: backend.data, backend.keystore (file paths),
 * backend.store.version and backend.store.notes (the app-store page), backend.log=true (one line
 * per request on stderr), backend.fail=true (every call answered with HTTP 500 and a plain-text
 * page, as by a server in trouble; the tests set and clear it while the server runs).
 */
public final class Backend {
    public static final int PORT = 443;
    private static final String KEYSTORE_PASSWORD = "backend";

    private static HttpsServer server;
    private static Backend running;

    private final Catalogue cat;
    private final Members members;
    private final Pages pages;

    private Backend(Catalogue cat) {
        this.cat = cat;
        this.members = new Members(cat);
        this.pages = new Pages(cat);
    }

    /**
     * Starts the server once per JVM. Under Robolectric each SDK sandbox loads its own copy of
     * this class, so the call is passed to the copy of the system class loader, which owns the
     * one server; if the port is taken already, the server counts as running.
     */
    public static void start() {
        ClassLoader system = ClassLoader.getSystemClassLoader();
        if (Backend.class.getClassLoader() != system) {
            try {
                Class.forName(Backend.class.getName(), true, system).getMethod("start").invoke(null);
                return;
            } catch (ClassNotFoundException e) {
                // not on the system class path: this copy runs the server itself
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
            }
        }
        startHere();
    }

    private static synchronized void startHere() {
        if (server != null) return;
        try {
            Backend backend = new Backend(new Catalogue(find("backend.data", "stubs/server/data/catalogue.json")));
            HttpsServer s;
            try {
                s = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 64);
            } catch (BindException e) {
                return;
            }
            s.setHttpsConfigurator(new HttpsConfigurator(sslContext(find("backend.keystore", "stubs/keystore/backend.p12"))));
            s.setExecutor(Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", backend::handle);
            // Threads take the daemon flag of the thread that makes them: started from a daemon
            // thread, the server's dispatcher does not keep the JVM alive after the tests or the
            // start command end.
            Thread starter = new Thread(s::start, "backend-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
            running = backend;
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in did not start", e);
        }
    }

    /**
     * For the tests: what the running server holds for member uid, one line each. what is
     * "tokens" (push tokens, "dto dty"), "devices" (regdev_new.php, "tk os") or "ratings" (method
     * comment, "act usc-or-uco"). Like start, the call is passed to the system class loader's
     * copy, which runs the server; the result holds JDK types only.
     */
    @SuppressWarnings("unchecked")
    public static List<String> held(String what, String uid) {
        ClassLoader system = ClassLoader.getSystemClassLoader();
        if (Backend.class.getClassLoader() != system) {
            try {
                return (List<String>) Class.forName(Backend.class.getName(), true, system)
                        .getMethod("held", String.class, String.class).invoke(null, what, uid);
            } catch (ClassNotFoundException e) {
                // not on the system class path: this copy runs the server itself
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
            }
        }
        List<String> out = new ArrayList<>();
        if (running == null) return out;
        Members m = running.members;
        synchronized (m) {
            if (what.equals("tokens")) {
                Members.User u = m.user(uid);
                if (u != null) for (String[] t : u.tokens) out.add(t[0] + " " + t[1]);
            } else if (what.equals("devices")) {
                for (Map<String, Object> d : m.devices) if (uid.equals(d.get("ue"))) out.add(d.get("tk") + " " + d.get("os"));
            } else if (what.equals("ratings")) {
                for (Map<String, Object> r : m.ratings)
                    if (uid.equals(r.get("uid"))) out.add(r.get("act") + " " + (r.containsKey("usc") ? r.get("usc") : r.get("uco")));
            }
        }
        return out;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("backend stand-in on https://127.0.0.1:" + PORT);
        new CountDownLatch(1).await();
    }

    /** A file named by a system property, else found from the working folder or above this class. */
    private static Path find(String property, String relative) throws IOException {
        String p = System.getProperty(property);
        if (p != null) return Paths.get(p);
        Path here = Paths.get(relative);
        if (Files.exists(here)) return here;
        try {
            File dir = new File(Backend.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; dir != null; dir = dir.getParentFile())
                if (new File(dir, relative).exists()) return new File(dir, relative).toPath();
        } catch (Exception e) {
            // no code source: fall through
        }
        throw new IOException("not found: " + relative);
    }

    private static SSLContext sslContext(Path keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---------------------------------------------------------------- requests

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(Map<String, Object> o) {
        return new Reply(200, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(String page) {
        if (page == null) return notFound();
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply notFound() {
        return new Reply(404, "text/html; charset=utf-8",
                "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>404</title></head><body>找不到網頁</body></html>"
                        .getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, String> form(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return into;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
        return into;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        String path = ex.getRequestURI().getRawPath();
        try {
            Map<String, String> q = form(ex.getRequestURI().getRawQuery(), new LinkedHashMap<>());
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
                String ct = ex.getRequestHeaders().getFirst("Content-Type");
                if (b.size() > 0 && (ct == null || ct.startsWith("application/x-www-form-urlencoded")))
                    form(new String(b.toByteArray(), StandardCharsets.UTF_8), q);
            }
            reply = route(host, decode(path), q);
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "application/json; charset=utf-8",
                    Json.write(Json.obj("ERR", "500", "error", String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
        }
        if ("true".equals(System.getProperty("backend.log")))
            System.err.println("backend: " + ex.getRequestMethod() + " https://" + host + ex.getRequestURI() + " -> " + reply.code);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(String host, String path, Map<String, String> q) throws IOException {
        String method = q.getOrDefault("method", "");
        if (Boolean.getBoolean("backend.fail"))
            return new Reply(500, "text/plain; charset=utf-8", "server error".getBytes(StandardCharsets.UTF_8));
        switch (host) {
            case "sp.pricecompare.example":
            case "sp.shop-compare.example":
                if (path.equals("/app/") && method.equals("search")) return json(cat.search(q));
                break;
            case "sq.pricecheck.example":
                if (path.startsWith("/app/v1/product/")) return json(cat.productList(path.substring("/app/v1/product/".length())));
                break;
            case "api.shopcompare.example":
                if (path.equals("/suggest/suggest_v2016_app.php"))
                    return json(Json.obj("ERR", "0", "RES", Json.keyed(cat.suggest(q.get("kw"), 10))));
                synchronized (members) {
                    if (path.equals("/app/app_login.php")) return json(members.login(q));
                    if (path.equals("/app/app_login_fb.php")) return json(members.loginFb(q));
                    if (path.equals("/app/app_shoplist_sync.php")) return json(members.shoplistSync(q));
                }
                break;
            case "api.pricecompare.example":
                synchronized (members) {
                    if (path.equals("/app/") && method.equals("album")) return json(members.album(q));
                    if (path.equals("/ezapp/ezapp_shoplist_send.php")) return json(members.shoplistSend(q));
                    if (path.equals("/ezapp/ezapp_shoplist_act2.php")) return json(members.shoplistAdd(q));
                }
                break;
            case "api.shop-alarm.example":
                synchronized (members) {
                    if (path.equals("/app/") && method.equals("album")) return json(members.alarm(q));
                }
                break;
            case "api.shopping-site.example":
                synchronized (members) {
                    if (path.equals("/ezapp/ezapp_email_update.php")) return json(members.emailUpdate(q));
                }
                break;
            case "reg.pricesite.example":
                synchronized (members) {
                    if (path.equals("/reset_pass.php")) return json(members.resetPassword(q));
                }
                break;
            case "shop-api.example":
            case "sp.shopcompare.example":
            case "api.price-service.example":
                synchronized (members) {
                    if (!path.equals("/app/")) break;
                    if (method.equals("comment")) return json(members.comment(q));
                    if (method.equals("admin") && "change".equals(q.get("password"))) return json(members.adminToken());
                    if (method.equals("profile")) return json(members.changePassword(q));
                }
                break;
            case "api.pricelookup.example":
            case "api.pricecheck.example":
                synchronized (members) {
                    if (path.equals("/app/app_sendcontact.php")) return json(members.contact(q));
                    if (path.equals("/app/app_filterstore.php") || path.equals("/app/filterstore.php")) return json(members.storeList());
                    if (path.equals("/app/regdev_new.php")) return json(members.registerDevice(q));
                }
                break;
            case "api.coupon-deals.example":
                synchronized (members) {
                    if (path.equals("/ezapp/ezapp_coupon_sync_2016.php")) return json(members.coupons(q));
                    if (path.equals("/ezapp/ezapp_coupon_get.php")) return json(members.claimCoupon(q));
                    if (path.equals("/ezapp/ezapp_coupon_delete.php")) return json(members.deleteCoupon(q));
                }
                break;
            case "m.pricecompare.example":
                if (path.equals("/") || path.equals("/indexApp.php")) return html(pages.home());
                if (path.startsWith("/pd/")) return html(pages.product(path.substring(4)));
                if (path.startsWith("/store/")) return html(pages.store(path.substring(7)));
                break;
            case "shopping-site.example":
                if (path.equals("/app_privacy.html")) return html(pages.privacy());
                break;
            case "img.pricecompare.example":
                if (path.endsWith(".png")) return new Reply(200, "image/png", Pages.png(path));
                break;
            case "play.google.com":
                if (path.equals("/store/apps/details")) return html(pages.appStore(q.get("id")));
                break;
            default:
                for (Catalogue.Store s : cat.stores.values())
                    if (!s.local() && s.host.equals(host)) return html(pages.storeSite(s, path));
        }
        return notFound();
    }
}
