// Stands in for the app's own backend at config.ApiConfig.baseUrl (the app/v2/... endpoints of ApiClient,
// ServerListViewModel, ChooseActivity, VpnConnector, FeedBackActivity, SubActivity and SubBaseActivity).
// A JDK HttpServer on 127.0.0.1 whose answers are computed from the JSON files of a data directory
// (stubs/server/data) and from each request; it keeps every request it received in memory for tests.
// Start: new BackendServer(dataDir).start(0), then point the app at getBaseUrl() with the system property
// "app.baseUrl" (read where ApiConfig.baseUrl is set) before ApiConfig is loaded.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zenvoria.netutilstec.config.ProductConfig;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer {
    /** The system property that config.ApiConfig reads for its baseUrl. */
    public static final String BASE_URL_PROPERTY = "app.baseUrl";
    /** Status for a request that lacks a field or names an unknown node: the app's request classes treat it as an error. */
    public static final int BAD_REQUEST = 40019;
    /** Status for an unknown route, an empty node list or an address without a location. */
    public static final int NOT_FOUND = 404;
    private static final String EMAIL = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}";
    private static final String IP_GET = "app/v2/ip/get";

    private final File dataDir;
    private final Map<String, List<JSONObject>> received = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private HttpServer http;

    public BackendServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Binds 127.0.0.1:port (0 = any free port) and starts answering. */
    public BackendServer start(int port) {
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The value for BASE_URL_PROPERTY, with the trailing slash the app's paths need. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /**
     * The requests received on a route such as "app/v2/user/connect" (or "app/v2/ip/get"), oldest first:
     * query and JSON body fields, plus "Authorization" and "tokenValid" when the header was sent.
     */
    public synchronized List<JSONObject> getReceived(String route) {
        return new ArrayList<>(received.getOrDefault(route, new ArrayList<>()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            // The raw target, not getRawPath(): a path starting with "//" would be parsed as a host.
            String target = exchange.getRequestURI().toString();
            int q = target.indexOf('?');
            String path = (q < 0 ? target : target.substring(0, q)).replaceAll("/{2,}", "/").replaceFirst("^/", "");
            JSONObject request = readRequest(exchange, q < 0 ? "" : target.substring(q + 1));
            String route = path.equals(IP_GET) || path.startsWith(IP_GET + "/") ? IP_GET : path;
            int count = record(route, request);
            answer = answer(route, path, request, count, exchange);
        } catch (Exception e) {
            answer = envelope(500, e.toString(), null);
        }
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String route, String path, JSONObject req, int count, HttpExchange exchange) throws Exception {
        switch (route) {
            case "app/v2/accessToken/get":
                return token(req);
            case "app/v2/ad/list":
                return ads(req);
            case "app/v2/appProduct/cfg":
                return appConfig(req);
            case "app/v2/vpsNode/list":
                return nodeList(req);
            case "app/v2/vpn/clientInfo":
                return clientInfo(req);
            case "app/v2/user/connect":
                return report(req, count, "appId", "deviceId", "nodeId", "status");
            case "app/v2/user/install":
            case "app/v2/user/unsub":
                return report(req, count, "appId", "deviceId");
            case "app/v2/user/sub":
                return report(req, count, "appId", "deviceId", "subscribeId");
            case "app/v2/feedback/add":
                if (missing(req, "appId", "email", "title", "content", "deviceId") == null
                        && !req.getString("email").matches(EMAIL)) {
                    return envelope(BAD_REQUEST, "bad email", null);
                }
                return report(req, count, "appId", "email", "title", "content", "deviceId");
            case IP_GET:
                return ipInfo(path.substring(IP_GET.length()).replaceFirst("^/", ""), exchange);
            default:
                return envelope(NOT_FOUND, "no such endpoint: " + path, null);
        }
    }

    /** A random token valid for settings.json tokenTtlSeconds; serverTime lets the app learn the clock offset. */
    private JSONObject token(JSONObject req) throws IOException {
        long now = System.currentTimeMillis();
        long expireTime = now + ((JSONObject) data("settings.json")).getLongValue("tokenTtlSeconds") * 1000;
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, expireTime);
        req.put("issuedToken", token);
        JSONObject answer = envelope(200, "ok", token);
        answer.put("expireTime", expireTime);
        answer.put("serverTime", now);
        return answer;
    }

    /** The ad positions of ads.json (dao.AdsInfo rows) for the asking app. */
    private JSONObject ads(JSONObject req) throws IOException {
        String field = missing(req, "appId", "deviceId");
        if (field != null) {
            return envelope(BAD_REQUEST, "missing " + field, null);
        }
        JSONArray ads = (JSONArray) data("ads.json");
        for (Object ad : ads) {
            ((JSONObject) ad).put("appId", req.getString("appId"));
        }
        JSONObject data = new JSONObject(true);
        data.put("ads", ads);
        return envelope(200, "ok", data);
    }

    /** The settings of settings.json; a device on deviceWhiteList gets no blocked countries. */
    private JSONObject appConfig(JSONObject req) throws IOException {
        String field = missing(req, "appId", "deviceId");
        if (field != null) {
            return envelope(BAD_REQUEST, "missing " + field, null);
        }
        JSONObject config = ((JSONObject) data("settings.json")).getJSONObject("config");
        List<String> whiteList = config.getJSONArray("deviceWhiteList").toJavaList(String.class);
        config.put("deviceWhiteList", String.join(",", whiteList));
        if (whiteList.contains(req.getString("deviceId"))) {
            config.put("disableCountries", "");
        }
        return envelope(200, "ok", config);
    }

    /** The node groups of nodes.json in the dao.ServerInfo shape, with the defaults the app needs filled in. */
    private JSONObject nodeList(JSONObject req) throws IOException {
        String field = missing(req, "appId", "deviceId");
        if (field != null) {
            return envelope(BAD_REQUEST, "missing " + field, null);
        }
        JSONArray groups = (JSONArray) data("nodes.json");
        if (groups.isEmpty()) {
            return envelope(NOT_FOUND, "no nodes", null);
        }
        for (Object o : groups) {
            JSONObject group = (JSONObject) o;
            JSONObject names = group.getJSONObject("nodeNames");
            group.putIfAbsent("enNodeName", names.getString("en"));
            group.putIfAbsent("cnNodeName", names.getString("cn"));
            group.putIfAbsent("childrenNode", new JSONArray());
            List<Object> nodes = new ArrayList<>(group.getJSONArray("childrenNode"));
            nodes.add(group);
            for (Object node : nodes) {
                ((JSONObject) node).putIfAbsent("isVip", 0);
                ((JSONObject) node).putIfAbsent("delay", 10001);
            }
        }
        return envelope(200, "ok", groups);
    }

    /**
     * The client profile of a node (a group without children, or a child) for a protocol of protocols.json
     * (0 = its "auto" entry), encrypted as AppUtils.decryptString undoes it. A node listed in busy.json
     * answers the busy status VpnConnector compares (ProductConfig.port).
     */
    private JSONObject clientInfo(JSONObject req) throws Exception {
        String field = missing(req, "appId", "deviceId", "nodeId", "protocol");
        if (field != null) {
            return envelope(BAD_REQUEST, "missing " + field, null);
        }
        String nodeId = req.getString("nodeId");
        JSONObject node = null;
        for (Object o : (JSONArray) data("nodes.json")) {
            JSONArray children = ((JSONObject) o).getJSONArray("childrenNode");
            for (Object leaf : children == null || children.isEmpty() ? List.of(o) : children) {
                if (nodeId.equals(((JSONObject) leaf).getString("id"))) {
                    node = (JSONObject) leaf;
                }
            }
        }
        if (node == null) {
            return envelope(BAD_REQUEST, "unknown node " + nodeId, null);
        }
        if (((JSONArray) data("busy.json")).contains(nodeId)) {
            return envelope(Integer.parseInt(ProductConfig.port), "server busy", null);
        }
        JSONObject protocols = (JSONObject) data("protocols.json");
        int protocol = req.getIntValue("protocol") == 0 ? protocols.getIntValue("auto") : req.getIntValue("protocol");
        JSONObject spec = protocols.getJSONObject(String.valueOf(protocol));
        if (spec == null) {
            return envelope(BAD_REQUEST, "unknown protocol " + protocol, null);
        }
        String profile = String.join("\n", spec.getJSONArray("profile").toJavaList(String.class))
                .replace("${ip}", node.getString("nodeIp"))
                .replace("${port}", spec.getString("port"))
                .replace("${nodeId}", nodeId) + "\n";
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ProductConfig.encodedValueA.getBytes(StandardCharsets.UTF_8), "AES"));
        JSONObject data = new JSONObject(true);
        data.put("protocol", protocol);
        data.put("clientInfo", Base64.getEncoder().encodeToString(cipher.doFinal(profile.getBytes(StandardCharsets.UTF_8))));
        return envelope(200, "ok", data);
    }

    /** A report kept in getReceived: checks the fields; data.count is the reports of this device on the route. */
    private JSONObject report(JSONObject req, int count, String... fields) {
        String field = missing(req, fields);
        if (field != null) {
            return envelope(BAD_REQUEST, "missing " + field, null);
        }
        JSONObject data = new JSONObject(true);
        data.put("count", count);
        return envelope(200, "ok", data);
    }

    /** The location of ip-locations.json for the address (the caller's when empty); proxy = 1 for a node address. */
    private JSONObject ipInfo(String ip, HttpExchange exchange) throws IOException {
        if (ip.isEmpty()) {
            ip = exchange.getRemoteAddress().getAddress().getHostAddress();
        }
        ip = URLDecoder.decode(ip, "UTF-8");
        JSONObject location = ((JSONObject) data("ip-locations.json")).getJSONObject(ip);
        if (location == null) {
            return envelope(NOT_FOUND, "no location for " + ip, null);
        }
        location.put("ip", ip);
        location.put("proxy", JSON.toJSONString(data("nodes.json")).contains("\"nodeIp\":\"" + ip + "\"") ? 1 : 0);
        return envelope(200, "ok", location);
    }

    private JSONObject readRequest(HttpExchange exchange, String query) throws IOException {
        JSONObject request = new JSONObject(true);
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                request.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            request.putAll(JSON.parseObject(body, Feature.OrderedField));
        }
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        if (token != null) {
            request.put("Authorization", token);
            request.put("tokenValid", tokens.getOrDefault(token, 0L) > System.currentTimeMillis());
        }
        return request;
    }

    /** Keeps the request and answers how many requests this device made on the route so far. */
    private synchronized int record(String route, JSONObject request) {
        List<JSONObject> list = received.computeIfAbsent(route, k -> new ArrayList<>());
        list.add(request);
        int count = 0;
        for (JSONObject r : list) {
            if (String.valueOf(r.getString("deviceId")).equals(String.valueOf(request.getString("deviceId")))) {
                count++;
            }
        }
        return count;
    }

    private static String missing(JSONObject request, String... fields) {
        for (String field : fields) {
            if (request.getString(field) == null || request.getString(field).isEmpty()) {
                return field;
            }
        }
        return null;
    }

    private static JSONObject envelope(int status, String msg, Object data) {
        JSONObject answer = new JSONObject(true);
        answer.put("status", status);
        answer.put("msg", msg);
        answer.put("data", data);
        return answer;
    }

    /** A data file, read on every request so an edit shows at once. */
    private Object data(String name) throws IOException {
        return JSON.parse(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    /** Usage: BackendServer [dataDir (default stubs/server/data)] [port (default 0 = any free port)]. */
    public static void main(String[] args) {
        BackendServer server = new BackendServer(new File(args.length > 0 ? args[0] : "stubs/server/data"))
                .start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(server.getBaseUrl());
        System.out.println("point the app at it with -D" + BASE_URL_PROPERTY + "=" + server.getBaseUrl());
    }
}
