// Small in-process stand-in for golib, the project's Go transfer engine, which is not built here.
// It shares files by code, copies them on receive, reports this device on discovery and serves the web API.
package golib;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Golib {
    private static final String VERSION = "golib-local 1.0";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, List<File>> shares = new ConcurrentHashMap<>();
    private static final ConcurrentLinkedQueue<String> webActions = new ConcurrentLinkedQueue<>();

    private static volatile String home = "";
    private static volatile String deviceName = "";
    private static volatile String relay = "";
    private static volatile int extraSubnets;
    private static volatile int scans;
    private static volatile boolean cancelled;
    private static volatile ProgressCallback progressCallback;
    private static volatile StatusCallback statusCallback;
    private static volatile LogCallback logCallback;
    private static volatile EventCallback eventCallback;
    private static volatile DiscoveryCallback discoveryCallback;
    private static HttpServer webServer;

    private Golib() {
    }

    public static void setHome(String dir) { home = dir; }
    public static void setDeviceName(String name) { deviceName = name; }
    public static void newEngine(String relayAddr) { relay = relayAddr; }
    public static void setRelay(String relayAddr) { relay = relayAddr; }
    public static void setProgressCallback(ProgressCallback cb) { progressCallback = cb; }
    public static void setStatusCallback(StatusCallback cb) { statusCallback = cb; }
    public static void setLogCallback(LogCallback cb) { logCallback = cb; }
    public static void setEventCallback(EventCallback cb) { eventCallback = cb; }
    public static void setDiscoveryCallback(DiscoveryCallback cb) { discoveryCallback = cb; }
    public static String version() { return VERSION; }

    /** Keeps the subnets, a JSON array string; only their count is used. */
    public static void setExtraSubnets(String subnetsJson) throws Exception {
        extraSubnets = new JSONArray(subnetsJson).length();
    }

    /** Shares the files in the JSON array of paths under a new 6-digit code and returns it. */
    public static synchronized String send(String pathsJson) throws Exception {
        JSONArray paths = new JSONArray(pathsJson);
        List<File> files = new ArrayList<>();
        for (int i = 0; i < paths.length(); i++) {
            File file = new File(paths.getString(i));
            if (!file.isFile() || !file.canRead()) throw new IOException("not a readable file: " + file);
            files.add(file);
        }
        String code;
        do {
            code = String.format("%06d", RANDOM.nextInt(1000000));
        } while (shares.containsKey(code));
        shares.put(code, files);
        log("sharing " + files.size() + " file(s) under code " + code);
        return code;
    }

    public static void receive(String code, String saveDir) throws Exception {
        copyShare(code, saveDir, null);
    }

    public static void receiveDirect(String code, String saveDir, String directAddr) throws Exception {
        copyShare(code, saveDir, directAddr);
    }

    /** Stops the copy under way; the receive then throws. */
    public static void cancel() { cancelled = true; }

    private static void copyShare(String code, String saveDir, String directAddr) throws Exception {
        List<File> files = shares.get(code);
        if (files == null) throw new IOException("unknown code: " + code);
        cancelled = false;
        File dir = new File(saveDir);
        dir.mkdirs();
        long totalSize = 0;
        for (File f : files) totalSize += f.length();
        long copied = 0;
        byte[] buf = new byte[65536];
        for (int i = 0; i < files.size(); i++) {
            File src = files.get(i);
            try (InputStream in = new FileInputStream(src);
                 OutputStream out = new FileOutputStream(new File(dir, src.getName()))) {
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (cancelled) throw new IOException("transfer cancelled");
                    out.write(buf, 0, n);
                    copied += n;
                }
            }
            ProgressCallback cb = progressCallback;
            if (cb != null) {
                cb.onProgress(json("fileIndex", i + 1, "totalFiles", files.size(), "totalBytes", copied, "totalSize", totalSize));
            }
        }
        log("received " + files.size() + " file(s) for code " + code + " into " + saveDir);
        StatusCallback cb = statusCallback;
        if (cb != null) {
            cb.onStatus(json("state", "done", "code", code, "files", files.size(), "bytes", copied,
                    "saveDir", saveDir, "direct", directAddr != null ? directAddr : ""));
        }
    }

    public static void startDiscovery() throws Exception { discover(); }
    public static void rescanDiscovery() throws Exception { discover(); }
    public static void onNetworkChange() throws Exception { discover(); }

    private static synchronized void discover() throws Exception {
        scans++;
        DiscoveryCallback cb = discoveryCallback;
        if (cb == null) return;
        for (String device : knownDevices().values()) cb.onDeviceFound(device);
    }

    /** The devices this engine knows, by fingerprint: only itself. */
    private static Map<String, String> knownDevices() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((home + "\n" + deviceName).getBytes(StandardCharsets.UTF_8));
        StringBuilder fp = new StringBuilder();
        for (int i = 0; i < 8; i++) fp.append(String.format("%02x", digest[i]));
        Map<String, String> devices = new LinkedHashMap<>();
        devices.put(fp.toString(), json("name", deviceName, "fingerprint", fp.toString()));
        return devices;
    }

    public static String probeDevice(String fingerprint) throws Exception {
        String device = knownDevices().get(fingerprint);
        if (device == null) throw new IOException("unknown device: " + fingerprint);
        return device;
    }

    public static void sendInvite(String fingerprint) throws Exception {
        String device = probeDevice(fingerprint);
        EventCallback cb = eventCallback;
        if (cb != null) cb.onEvent("invite", device);
    }

    public static String udpStatsJSON() throws Exception {
        return json("scans", scans, "devices", knownDevices().size(), "extraSubnets", extraSubnets, "relay", relay);
    }

    /** Connects to the relay at host:port with a 3 s timeout; returns the address and the time taken. */
    public static String testRelay(String addr) throws Exception {
        int colon = addr.lastIndexOf(':');
        if (colon < 0) throw new IllegalArgumentException("relay address without port: " + addr);
        String host = addr.substring(0, colon).replace("[", "").replace("]", "");
        int port = Integer.parseInt(addr.substring(colon + 1));
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 3000);
        }
        return json("addr", addr, "ms", (System.nanoTime() - start) / 1000000);
    }

    public static void retryRelay(String addr) throws Exception {
        String result = testRelay(addr);
        relay = addr;
        StatusCallback cb = statusCallback;
        if (cb != null) cb.onStatus(json("state", "relay_connected", "relay", new JSONObject(result)));
    }

    /** Serves the web API on the loopback address; a port in use throws. */
    public static synchronized void startWebServer(long port, String uploadDir, String browseDir) throws Exception {
        stopWebServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), (int) port), 0);
        server.createContext("/api/files", ex -> {
            List<Object> entries = new ArrayList<>();
            File[] list = new File(browseDir).listFiles();
            if (list != null) {
                Arrays.sort(list);
                for (File f : list) {
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("name", f.getName());
                    entry.put("size", f.length());
                    entry.put("isDir", f.isDirectory());
                    entries.add(new JSONObject(entry));
                }
            }
            respond(ex, 200, new JSONArray(entries).toString());
        });
        server.createContext("/api/upload", ex -> {
            String query = ex.getRequestURI().getRawQuery();
            String name = null;
            for (String param : query == null ? new String[0] : query.split("&")) {
                if (param.startsWith("name=")) name = URLDecoder.decode(param.substring(5), StandardCharsets.UTF_8);
            }
            if (name == null || name.isEmpty()) {
                respond(ex, 400, json("error", "missing name"));
                return;
            }
            File dir = new File(uploadDir);
            dir.mkdirs();
            File target = new File(dir, name);
            try (InputStream in = ex.getRequestBody(); OutputStream out = new FileOutputStream(target)) {
                in.transferTo(out);
            }
            respond(ex, 200, json("name", target.getName(), "size", target.length()));
        });
        server.createContext("/api/action", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            webActions.add(body);
            respond(ex, 200, json("queued", webActions.size()));
        });
        server.start();
        webServer = server;
    }

    public static synchronized void stopWebServer() {
        if (webServer != null) {
            webServer.stop(0);
            webServer = null;
        }
    }

    /** The oldest action queued by the web API, or "" when none. */
    public static String pollWebAction() {
        String action = webActions.poll();
        return action != null ? action : "";
    }

    private static void respond(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String json(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return new JSONObject(map).toString();
    }

    private static void log(String message) {
        LogCallback cb = logCallback;
        if (cb != null) cb.onLog(message);
    }
}
