package localcloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stands in for the vendor's cloud, which can't be had: the note server, its S3 storage, the skin
 * server, the account server and the report servers. One local HTTP server (JDK httpserver) on the
 * loopback address answers exactly the calls the app makes, keeping what is uploaded per user.
 *
 * <p>Where it listens: the app's one base-URL setting, {@code baseUrl} in server.properties (a
 * system property of the same name overrides it). The app's ServerConfig reads the same setting,
 * so every cloud address of the app points here. The test build reserves a free loopback port and
 * passes it as that system property (pom.xml, surefire).
 *
 * <p>Adding paths: each service area is one {@link Area} class in its own file that registers its
 * routes in {@link Area#install}; list it in {@link #AREAS}. A handler gets a {@link Call} (body,
 * token, the signed-in user's {@link UserSpace}) and returns a {@link Reply}.
 */
public final class LocalCloudServer {
    /** Name of the app's base-URL setting. */
    public static final String BASE_URL_SETTING = "baseUrl";

    /** The service areas this server answers for, one class each. */
    private static Area[] areas() {
        return new Area[] {
                new AccountHandler(),
                new AccountSessionHandler(),
                new NoteHandler(),
                new StorageHandler(),
                new SkinHandler(),
                new ReportHandler(),
        };
    }

    /** A service area: registers its routes on the server. */
    public interface Area {
        void install(LocalCloudServer server);
    }

    /** One answer of an area for one path. */
    public interface Route {
        Reply handle(Call call) throws Exception;
    }

    private static final class Entry {
        final String method;
        final String path;
        final boolean prefix;
        final Route route;

        Entry(String method, String path, Route route) {
            this.method = method;
            this.prefix = path.endsWith("*");
            this.path = prefix ? path.substring(0, path.length() - 1) : path;
            this.route = route;
        }
    }

    private final List<Entry> routes = new ArrayList<>();
    private final Sessions sessions = new Sessions();
    private final Map<String, UserSpace> users = new HashMap<>();
    private final Area[] installed = areas();
    private final InetSocketAddress address;
    private HttpServer http;

    private LocalCloudServer(InetSocketAddress address) {
        this.address = address;
        for (Area area : installed) {
            area.install(this);
        }
    }

    /** The installed area of this class, e.g. to add an account to the AccountHandler. */
    public <T extends Area> T area(Class<T> type) {
        for (Area area : installed) {
            if (type.isInstance(area)) {
                return type.cast(area);
            }
        }
        throw new IllegalArgumentException(type.getName());
    }

    /**
     * Starts a server with an empty store at the address of the base-URL setting.
     */
    public static LocalCloudServer start() throws IOException {
        URI uri = URI.create(baseUrl());
        LocalCloudServer server = new LocalCloudServer(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), uri.getPort()));
        server.listen();
        return server;
    }

    /** The base-URL setting: the system property, else server.properties. */
    public static String baseUrl() throws IOException {
        String url = System.getProperty(BASE_URL_SETTING);
        if (url != null && !url.isEmpty()) {
            return url;
        }
        Properties properties = new Properties();
        try (InputStream in = LocalCloudServer.class.getClassLoader().getResourceAsStream("server.properties")) {
            if (in == null) {
                throw new IOException("server.properties missing");
            }
            properties.load(in);
        }
        return properties.getProperty(BASE_URL_SETTING);
    }

    /** Stops answering; the store is kept for {@link #restart()}. */
    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    /** Listens again on the same address with the same store (after {@link #stop()}). */
    public synchronized void restart() throws IOException {
        if (http == null) {
            listen();
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + address.getPort();
    }

    private synchronized void listen() throws IOException {
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/", this::dispatch);
        server.start();
        http = server;
    }

    /**
     * Registers a route. A path ending in {@code *} matches every path that starts with the rest;
     * method {@code *} matches every method. Exact paths win over prefixes, longer prefixes over
     * shorter ones.
     */
    public synchronized void route(String method, String path, Route route) {
        routes.add(new Entry(method, path, route));
    }

    public Sessions sessions() {
        return sessions;
    }

    /** The store of one user, made on first use. */
    public UserSpace user(String userId) {
        synchronized (users) {
            UserSpace space = users.get(userId);
            if (space == null) {
                space = new UserSpace(userId);
                users.put(userId, space);
            }
            return space;
        }
    }

    private synchronized Entry find(String method, String path) {
        Entry best = null;
        for (Entry entry : routes) {
            if (!entry.method.equals("*") && !entry.method.equals(method)) {
                continue;
            }
            if (!entry.prefix) {
                if (entry.path.equals(path)) {
                    return entry;
                }
            } else if (path.startsWith(entry.path) && (best == null || entry.path.length() > best.path.length())) {
                best = entry;
            }
        }
        return best;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(buf);
            }
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            Entry entry = find(method, path);
            if (entry == null) {
                reply = Reply.error(404, -1, "no such path: " + method + " " + path);
            } else {
                reply = entry.route.handle(new Call(this, exchange, buf.toByteArray()));
            }
        } catch (Exception e) {
            reply = Reply.error(500, -1, String.valueOf(e));
        }
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(reply.body.length));
        }
        exchange.sendResponseHeaders(reply.status, head ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(reply.body);
            }
        }
    }
}
