// Stand-in for the warehouse server the app talks to: one MockWebServer on 127.0.0.1 that serves the
// REST API (the paths of net/ApiService, Basic credentials checked) and the proxy (WebSocket and HTTP
// paths, ws token checked). Requests go to the routes that the area classes listed in AREAS register.
// Run: main(port) — prints the URL and the admin QR text, then serves until killed.
package com.renvotro.tsd.stub;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class WarehouseServer {

    /** Answers one request. Throw {@link Reply#refuse} to answer with an error. */
    @FunctionalInterface
    public interface Route {
        MockResponse handle(Exchange ex);
    }

    /** The areas; each has a static register(WarehouseServer). A new area is one class and one line here. */
    private static final List<Consumer<WarehouseServer>> AREAS = List.of(
            CoreRoutes::register,
            OrderListRoutes::register,
            ProxyRoutes::register,
            LookupRoutes::register,
            PackingRoutes::register,
            LicenseRoutes::register,
            ReceiptRoutes::register,
            PickingRoutes::register,
            PlacementRoutes::register,
            TransferRoutes::register,
            InventoryRoutes::register,
            FeedbackRoutes::register,
            UpdateRoutes::register,
            TopologyRoutes::register,
            ProductionRoutes::register,
            SyncRoutes::register
    );

    private enum Kind { API, PROXY, OPEN }

    private static final class Entry {
        final Kind kind;
        final Route route;

        Entry(Kind kind, Route route) {
            this.kind = kind;
            this.route = route;
        }
    }

    private final MockWebServer web = new MockWebServer();
    private final ServerState state;
    private final ProxySockets sockets = new ProxySockets();
    private final Map<String, Entry> routes = new HashMap<>();

    private WarehouseServer(ServerState state) {
        this.state = state;
        for (Consumer<WarehouseServer> area : AREAS) area.accept(this);
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return WarehouseServer.this.dispatch(request);
            }
        });
    }

    /** Loads the data file and listens on 127.0.0.1:port (0 = any free port). */
    public static WarehouseServer start(int port) throws IOException {
        WarehouseServer server = new WarehouseServer(ServerState.load());
        server.web.start(InetAddress.getByName("127.0.0.1"), port);
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + web.getPort();
    }

    public int port() {
        return web.getPort();
    }

    public ServerState state() {
        return state;
    }

    public ProxySockets sockets() {
        return sockets;
    }

    public void shutdown() throws IOException {
        sockets.closeAll();
        web.shutdown();
    }

    /** The text of an admin QR for this server: REST and proxy on the same port. */
    public String adminQr() {
        Seed.Provisioning p = state.seed.provisioning;
        JsonObject qr = new JsonObject();
        qr.addProperty("url", url());
        qr.addProperty("login", p.login);
        qr.addProperty("pwd", p.password);
        qr.addProperty("key", p.key);
        qr.addProperty("ws_token", p.wsToken);
        qr.addProperty("proxy", url());
        qr.addProperty("base", p.base);
        return "admin:" + Reply.GSON.toJson(qr);
    }

    // ---- registration ----

    /** A REST API route, e.g. api("GET", "/users", ...). A path ending in "/*" matches one more segment. */
    public void api(String method, String path, Route route) {
        add(method, path, new Entry(Kind.API, route));
    }

    /** A proxy HTTP route (ws token required). */
    public void proxy(String method, String path, Route route) {
        add(method, path, new Entry(Kind.PROXY, route));
    }

    /** A route of the maker's services (licence, sync, updates): no credentials. */
    public void open(String method, String path, Route route) {
        add(method, path, new Entry(Kind.OPEN, route));
    }

    /** A proxy WebSocket path (ws token required); the route answers with an upgrade. */
    public void websocket(String path, Route route) {
        add("WS", path, new Entry(Kind.PROXY, route));
    }

    private void add(String method, String path, Entry entry) {
        String key = method + " " + path;
        if (routes.put(key, entry) != null) throw new IllegalStateException("route twice: " + key);
    }

    // ---- dispatch ----

    private MockResponse dispatch(RecordedRequest request) {
        drainRecorded();
        HttpUrl url = request.getRequestUrl();
        String path = url == null ? "/" : url.encodedPath();
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        boolean upgrade = "websocket".equalsIgnoreCase(request.getHeader("Upgrade"));
        String method = upgrade ? "WS" : request.getMethod();

        Entry entry = routes.get(method + " " + path);
        if (entry == null) {
            int slash = path.lastIndexOf('/');
            if (slash > 0) entry = routes.get(method + " " + path.substring(0, slash) + "/*");
        }
        if (entry == null) return Reply.error(404, "not_found");

        synchronized (state) {
            Exchange ex = new Exchange(request, state, this);
            try {
                if (entry.kind == Kind.API) checkBasic(ex);
                else if (entry.kind == Kind.PROXY) checkProxy(ex);
                return entry.route.handle(ex);
            } catch (Reply.Refused r) {
                return r.response;
            } catch (RuntimeException e) {
                return Reply.error(500, "server_error: " + e);
            }
        }
    }

    /** MockWebServer keeps every request for takeRequest(); nobody takes them here, so drop them. */
    private void drainRecorded() {
        try {
            while (web.takeRequest(0, TimeUnit.NANOSECONDS) != null) {
                // dropped
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The REST API wants the admin QR's login and password as Basic credentials (when the data sets a login). */
    private void checkBasic(Exchange ex) {
        Seed.Provisioning p = state.seed.provisioning;
        if (p.login == null || p.login.isEmpty()) return;
        String expected = "Basic " + Base64.getEncoder()
                .encodeToString((p.login + ":" + p.password).getBytes(StandardCharsets.UTF_8));
        String given = ex.header("Authorization");
        if (given == null || !given.trim().equals(expected)) throw Reply.refuse(401, "invalid_credentials");
    }

    /** The proxy wants the QR's ws token (query token= or header X-Auth-Token) and, when given, its base id. */
    private void checkProxy(Exchange ex) {
        Seed.Provisioning p = state.seed.provisioning;
        if (!ex.token().equals(p.wsToken)) throw Reply.refuse(401, "invalid_ws_token");
        String base = ex.query("base");
        if (base != null && !base.trim().isEmpty() && !base.trim().equalsIgnoreCase(p.base)) {
            throw Reply.refuse(404, "unknown_base");
        }
    }

    // ---- command line ----

    /** Usage: WarehouseServer [port]  (default 0 = any free port). Serves until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : 0;
        WarehouseServer server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                server.shutdown();
            } catch (IOException ignored) {
                // exiting anyway
            }
        }));
        System.out.println("Warehouse stand-in server: " + server.url());
        System.out.println("Admin QR: " + server.adminQr());
        System.out.flush();
        new CountDownLatch(1).await();
    }
}
