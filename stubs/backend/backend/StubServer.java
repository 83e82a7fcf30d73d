/*
 * Stand-in for the app's backend, which can't be had: a small HTTP server on this machine's
 * loopback that serves what API calls, and the pictures uploaded to it. Its drivers and jobs come
 * from the JSON data file named on its command line; every answer is computed from that state, and
 * each request is logged.
 *
 *   java backend.StubServer <data.json> [port]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer implements HttpHandler {
    public final JSONObject data;
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final Map<String, Long> jobChanged = new HashMap<>();
    /** Uploaded files by the path that the server answers, and serves them under. */
    public final Map<String, byte[]> files = new HashMap<>();
    private HttpServer server;

    public StubServer(String dataJson) throws JSONException {
        data = new JSONObject(dataJson);
        for (JSONObject job : each(data.getJSONArray("jobs"))) {
            jobChanged.put(job.getString("_id"), 0L);
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = new StubServer(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        int port = stub.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Stub backend on http://127.0.0.1:" + port);
    }

    /** Starts on the loopback; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The current state of a driver or a job, by _id. */
    public synchronized JSONObject find(String list, String id) throws JSONException {
        for (JSONObject item : each(data.getJSONArray(list))) {
            if (item.getString("_id").equals(id)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("GET") && path.startsWith("/uploads/")) {
            byte[] file;
            synchronized (this) {
                file = files.get(path);
            }
            send(exchange, file == null ? 404 : 200, "image/png", file == null ? new byte[0] : file);
            return;
        }
        int status = 200;
        String answer;
        try {
            synchronized (this) {
                answer = answer(exchange).toString();
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = "{\"message\":" + JSONObject.quote(refusal.getMessage()) + "}";
        } catch (Exception e) {
            status = 500;
            answer = "{\"message\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        send(exchange, status, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        System.out.println("stub backend: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        byte[] body = read(exchange.getRequestBody());

        if (path.equals("/currentVersion/driver")) {
            return new JSONObject().put("versionCode", data.getInt("versionCode"))
                    .put("revenueSharingRate", data.getJSONObject("revenueSharingRate"));
        }
        if (path.equals("/driver/login")) {
            Map<String, String> params = form(new String(body, StandardCharsets.UTF_8));
            for (JSONObject driver : each(data.getJSONArray("drivers"))) {
                if (driver.getString("username").equals(params.get("username"))
                        && driver.getString("password").equals(params.get("password"))) {
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, driver);
                    if (params.containsKey("fcmToken")) {
                        driver.put("fcmToken", params.get("fcmToken"));
                    }
                    return new JSONObject().put("token", token).put("_id", driver.getString("_id"));
                }
            }
            throw new Refusal(401, "wrong username or password");
        }

        JSONObject driver = tokens.get(exchange.getRequestHeaders().getFirst("x-access-token"));
        if (driver == null) {
            throw new Refusal(401, "no valid token");
        }
        if (path.equals("/driver/profile")) {
            JSONObject profile = new JSONObject();
            for (String key : new String[] { "_id", "driverClass", "isPhoto", "isSign", "isQuestion", "driverImgPath", "creditHistories" }) {
                profile.put(key, driver.opt(key));
            }
            return profile;
        }
        if (path.equals("/driver/jobs")) {
            long since = query.containsKey("timestamp") ? Long.parseLong(query.get("timestamp")) : Long.MIN_VALUE;
            JSONArray jobs = new JSONArray();
            for (JSONObject job : each(data.getJSONArray("jobs"))) {
                if (job.getJSONObject("driver").getString("acct").equals(driver.getString("_id"))
                        && jobChanged.get(job.getString("_id")) >= since) {
                    jobs.put(job);
                }
            }
            return new JSONObject().put("jobs", jobs).put("timestamp", String.valueOf(System.currentTimeMillis()));
        }
        if (path.equals("/driver/profileImage")) {
            String stored = store(body, "profile.png");
            driver.put("driverImgPath", stored);
            return new JSONObject().put("path", stored);
        }
        if (path.equals("/upload")) {
            return new JSONObject().put("path", store(body, query.get("fileName")));
        }
        if (path.startsWith("/driver/event/")) {
            event(driver, path.substring("/driver/event/".length()), form(new String(body, StandardCharsets.UTF_8)));
            return new JSONObject().put("ok", true);
        }
        throw new Refusal(404, "no such call: " + path);
    }

    /** Records an event of the app's service on the driver and on the driver's job. */
    private void event(JSONObject driver, String event, Map<String, String> params) throws Exception {
        System.out.println("stub backend: " + driver.getString("_id") + " " + event + " " + params);
        if (event.equals("LOCATION")) {
            driver.put("location", new JSONObject(params));
            return;
        }
        if (event.equals("SUBMIT_NOW")) {
            String arg = params.get("arg");
            driver.put("status", arg.equals("3") ? "available" : arg.equals("2") ? "busy" : "offline");
            return;
        }
        JSONObject job = find("jobs", params.get("jobId"));
        if (job == null || !job.getJSONObject("driver").getString("acct").equals(driver.getString("_id"))) {
            throw new Refusal(403, "not this driver's job");
        }
        if (event.equals("JOB_DONE")) {
            job.put("status", "Delivered");
        } else {
            JSONObject route = job.getJSONArray("routes").getJSONObject(Integer.parseInt(params.get("routeIndex")));
            if (event.equals("STARTWAITING")) {
                route.put("isArrived", true);
                job.put("status", "Delivering");
            } else if (event.equals("STOPWAITING")) {
                route.put("isDone", true);
            } else {
                String key = event.equals("SET_PACKAGEIMG") ? "packageImgPath" : "signatureImgPath";
                JSONObject proof = route.optJSONObject("proofOfDelivery");
                route.put("proofOfDelivery", (proof == null ? new JSONObject() : proof).put(key, params.get(key)));
            }
        }
        jobChanged.put(job.getString("_id"), System.currentTimeMillis());
    }

    private String store(byte[] file, String fileName) {
        String path = "/uploads/" + UUID.randomUUID() + "-" + fileName;
        files.put(path, file);
        return path;
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static JSONObject[] each(JSONArray array) throws JSONException {
        JSONObject[] items = new JSONObject[array.length()];
        for (int i = 0; i < items.length; i++) {
            items[i] = array.getJSONObject(i);
        }
        return items;
    }

    private static class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
