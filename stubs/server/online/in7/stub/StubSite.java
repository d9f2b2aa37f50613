/*
 * Stub site server: a small stand-in for the forum site, which cannot be reached here. JDK only.
 * It serves the site's pages and videos from stubs/site (with HTTP range requests), the remote
 * config signed for real at serve time with the private key in stubs/site, the paywall's
 * endpoints on an in-memory catalogue and accounts (stubs/site/accounts.json), and the update
 * package, over http and over https with a self-signed certificate that it makes at start.
 *
 * Start: java stubs/server/online/in7/stub/StubSite.java PORT CONFIG_FILE [HTTPS_PORT]
 * (https on PORT + 1 unless given; keystore in target/stub-site.p12, password "changeit").
 */
package online.in7.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubSite {
    private static final String KEYSTORE_PASSWORD = "changeit";
    private static final String UPDATE_FILE = "upgrade/app-update.apk";

    private final Path site;
    private volatile Path configFile;
    private final PrivateKey signingKey;
    private final HttpServer http;
    private final HttpsServer https;
    private final Map<String, Object> videos;
    private final Map<String, Object> users;
    private final AtomicLong orders = new AtomicLong();

    public StubSite(Path site, Path configFile, int httpPort, int httpsPort, Path keyStore) throws Exception {
        this.site = site;
        this.configFile = configFile;
        byte[] pkcs8 = Base64.getMimeDecoder().decode(Files.readString(site.resolve("config-signing-key.pk8.b64")));
        signingKey = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        @SuppressWarnings("unchecked")
        Map<String, Object> accounts = (Map<String, Object>) Json.parse(Files.readString(site.resolve("accounts.json")));
        videos = map(accounts.get("videos"));
        users = map(accounts.get("users"));

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStore)));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newFixedThreadPool(4));
            server.start();
        }
    }

    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String httpsBase() {
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    public void setConfigFile(Path configFile) {
        this.configFile = configFile;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        int httpsPort = args.length > 2 ? Integer.parseInt(args[2]) : port + 1;
        StubSite stub = new StubSite(Paths.get("stubs/site"), Paths.get(args[1]), port, httpsPort,
            Paths.get("target/stub-site.p12"));
        System.out.println("stub site on " + stub.base() + " and " + stub.httpsBase());
    }

    /** Makes a self-signed certificate for 127.0.0.1 with the JDK's keytool, unless the store exists. */
    private static SSLContext sslContext(Path keyStore) throws Exception {
        if (!Files.exists(keyStore)) {
            Files.createDirectories(keyStore.toAbsolutePath().getParent());
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", KEYSTORE_PASSWORD,
                "-keypass", KEYSTORE_PASSWORD).inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            switch (path) {
                case "/api/app/config": send(ex, 200, "application/json", config()); break;
                case "/api/pay/alipay/apppay": send(ex, 200, "application/json", alipayOrder(query.get("key"))); break;
                case "/api/v2/pay/point/play": send(ex, 200, "application/json", pointPlay(ex, query.get("key"))); break;
                case "/api/v2/traffic/confirm": send(ex, 200, "application/json", trafficConfirm(ex, query.get("key"))); break;
                case "/api/v2/nav": send(ex, 200, "application/json", "{\"login\":\"/EmailLogOn\",\"buyCard\":\"/CardBag\"}"); break;
                default: serveFile(ex, path);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // ── remote config ──

    /** The config file with its placeholders filled, signed over its canonical JSON. */
    String config() throws Exception {
        String text = Files.readString(configFile).replace("{{base}}", base()).replace("{{https_base}}", httpsBase());
        if (text.contains("{{apk_")) {
            byte[] apk = Files.readAllBytes(site.resolve(UPDATE_FILE));
            text = text.replace("{{apk_size}}", String.valueOf(apk.length)).replace("{{apk_sha256}}", sha256(apk));
        }
        Object parsed;
        try {
            parsed = Json.parse(text);
        } catch (IllegalArgumentException e) {
            return text; // not JSON: served as it is, unsigned
        }
        if (!(parsed instanceof Map)) return text;
        @SuppressWarnings("unchecked")
        Map<String, Object> obj = (Map<String, Object>) parsed;
        if (obj.containsKey("signature")) return text; // already signed elsewhere: served as it is
        String canonical;
        try {
            canonical = Json.canonical(obj);
        } catch (IllegalArgumentException e) {
            return text; // a non-integer number cannot be signed
        }
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(signingKey);
        signer.update(canonical.getBytes(StandardCharsets.UTF_8));
        obj.put("signature", Base64.getEncoder().encodeToString(signer.sign()));
        return Json.canonical(obj);
    }

    // ── paywall ──

    private String alipayOrder(String key) {
        Map<String, Object> video = videos.containsKey(key) ? map(videos.get(key)) : null;
        if (video == null) return "{\"error\":\"视频不存在\"}";
        long fen = number(video.get("priceFen")).longValue();
        String order = "out_trade_no=" + orders.incrementAndGet() + "&subject=" + key
            + "&total_amount=" + String.format(Locale.US, "%.2f", fen / 100.0);
        return "{\"orderString\":" + Json.quote(order) + "}";
    }

    private synchronized String pointPlay(HttpExchange ex, String key) {
        Map<String, Object> user = user(ex);
        if (user == null) return "{\"allowed\":false,\"error\":\"请先登录\"}";
        if (!videos.containsKey(key)) return "{\"allowed\":false,\"error\":\"视频不存在\"}";
        long fen = number(map(videos.get(key)).get("priceFen")).longValue();
        double points = number(user.get("points")).doubleValue();
        if (points * 100 < fen) {
            return "{\"allowed\":false,\"error\":\"积分不足\",\"requiredFen\":" + fen + ",\"pointBalance\":" + points + "}";
        }
        user.put("points", points - fen / 100.0);
        return "{\"allowed\":true}";
    }

    private synchronized String trafficConfirm(HttpExchange ex, String key) {
        Map<String, Object> user = user(ex);
        if (user == null || !videos.containsKey(key)) return "{\"allowed\":false}";
        long size = number(map(videos.get(key)).get("sizeMb")).longValue();
        long left = number(user.get("trafficMb")).longValue();
        if (left < size) return "{\"allowed\":false,\"remainingMb\":" + left + "}";
        user.put("trafficMb", left - size);
        return "{\"allowed\":true,\"remainingMb\":" + (left - size) + "}";
    }

    /** The account named by the request's uid cookie. */
    private Map<String, Object> user(HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies == null) return null;
        for (String part : cookies.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("uid") && users.containsKey(kv[1])) return map(users.get(kv[1]));
        }
        return null;
    }

    /** Current state of an account, for checks: points and traffic left. */
    public synchronized Map<String, Object> account(String uid) {
        return new LinkedHashMap<>(map(users.get(uid)));
    }

    // ── files ──

    private void serveFile(HttpExchange ex, String path) throws IOException {
        if (path.contains("..")) { send(ex, 404, "text/plain", "not found"); return; }
        Path file = site.resolve(path.equals("/") ? "index.html" : path.substring(1));
        if (!Files.isRegularFile(file)) file = Paths.get(file + ".html");
        if (!Files.isRegularFile(file) || file.getFileName().toString().endsWith(".b64")) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        long length = Files.size(file);
        long start = 0;
        long end = length - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", 2);
            start = se[0].isEmpty() ? Math.max(0, length - Long.parseLong(se[1])) : Long.parseLong(se[0]);
            if (!se[0].isEmpty() && se.length > 1 && !se[1].isEmpty()) end = Math.min(end, Long.parseLong(se[1]));
            if (start >= length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(ex, 416, "text/plain", "");
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        ex.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = end - start + 1;
        ex.sendResponseHeaders(status, count);
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buf = new byte[64 * 1024];
            while (count > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, count));
                if (n < 0) break;
                out.write(buf, 0, n);
                count -= n;
            }
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (name.endsWith(".ts")) return "video/mp2t";
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String part : raw.split("&")) {
            String[] kv = part.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    private static Number number(Object o) {
        return (Number) o;
    }

    /** A small JSON reader and the canonical writer that the app's verifier expects. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != p.s.length()) throw p.error();
            return v;
        }

        /** Sorted keys, no white space, integers only, the same escapes as the app's canonical(). */
        static String canonical(Object node) {
            if (node == null) return "null";
            if (node instanceof Boolean) return node.toString();
            if (node instanceof Long) return node.toString();
            if (node instanceof Double) {
                double d = (Double) node;
                if (Double.isNaN(d) || Double.isInfinite(d) || d != Math.floor(d)) {
                    throw new IllegalArgumentException("only integers: " + d);
                }
                return Long.toString((long) d);
            }
            if (node instanceof String) return quote((String) node);
            if (node instanceof Map) {
                StringBuilder sb = new StringBuilder("{");
                for (Map.Entry<String, Object> e : new TreeMap<>(map(node)).entrySet()) {
                    if (sb.length() > 1) sb.append(',');
                    sb.append(quote(e.getKey())).append(':').append(canonical(e.getValue()));
                }
                return sb.append('}').toString();
            }
            StringBuilder sb = new StringBuilder("[");
            for (Object item : (List<?>) node) {
                if (sb.length() > 1) sb.append(',');
                sb.append(canonical(item));
            }
            return sb.append(']').toString();
        }

        static String quote(String value) {
            StringBuilder sb = new StringBuilder("\"");
            for (char ch : value.toCharArray()) {
                switch (ch) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    case '\b': sb.append("\\b"); break;
                    case '\f': sb.append("\\f"); break;
                    default:
                        if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch)); else sb.append(ch);
                }
            }
            return sb.append('"').toString();
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw error();
            char c = s.charAt(i);
            switch (c) {
                case '{': {
                    Map<String, Object> obj = new LinkedHashMap<>();
                    i++;
                    ws();
                    if (peek('}')) return obj;
                    do {
                        ws();
                        if (i >= s.length() || s.charAt(i) != '"') throw error();
                        String key = string();
                        ws();
                        expect(':');
                        obj.put(key, value());
                        ws();
                    } while (peek(','));
                    expect('}');
                    return obj;
                }
                case '[': {
                    List<Object> arr = new ArrayList<>();
                    i++;
                    ws();
                    if (peek(']')) return arr;
                    do {
                        arr.add(value());
                        ws();
                    } while (peek(','));
                    expect(']');
                    return arr;
                }
                case '"': return string();
                default:
                    if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
                    if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
                    if (s.startsWith("null", i)) { i += 4; return null; }
                    int start = i;
                    while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
                    String num = s.substring(start, i);
                    if (num.isEmpty()) throw error();
                    try {
                        return num.matches("-?\\d+") ? (Object) Long.parseLong(num) : (Object) Double.parseDouble(num);
                    } catch (NumberFormatException e) {
                        throw error();
                    }
            }
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            i++;
            while (i < s.length()) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                if (i >= s.length()) break;
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw error();
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: sb.append(e);
                }
            }
            throw error();
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private boolean peek(char c) {
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) throw error();
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("bad JSON at " + i);
        }
    }
}
