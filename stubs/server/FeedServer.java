// Stand-in for the app's own feed server (https:// + server + "/" + endpoint), which can't be had
// here. It is a local HTTPS server (127.0.0.1, a free port, the self-signed certificate that
// build-android.sh makes in target/stub-server.p12) answering the app's v=12 protocol from the data
// it holds: feed, pfeed, body, rans and the /img/<name>.png images that message bodies link to.
// Use in a test:
//   FeedServer srv = FeedServer.start();                       // data: stubs/server/feed-data.txt
//   System.setProperty("ostrzegator.server", srv.address());   // read by Downloader
//   ... run the app's downloads; srv.addMessage("pl", record) for a push; srv.reports() ...
//   srv.stop();
// The test JVM must trust target/stub-server.p12 (surefire's argLine sets javax.net.ssl.trustStore).
// Data file format: see the head of feed-data.txt.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FeedServer {

    public static final String FEED_VERSION = "12";
    public static final String DATA_FILE = "stubs/server/feed-data.txt";
    public static final String KEYSTORE = "target/stub-server.p12";
    private static final char[] PASS = "stubpass".toCharArray();

    /** A held message: its language, id, category and pushCnt, and the record in the app's format. */
    private static final class Msg {
        String lang, record, fullBody;
        int id, cat, pushCnt;
    }

    private final List<String> categories = new ArrayList<>();
    private final List<String> reportCategories = new ArrayList<>();
    private final Map<String, Msg> messages = new LinkedHashMap<>();      // key lang:id
    private final Map<String, Integer> counters = new TreeMap<>();        // key lang|cat → max pushCnt
    private final List<String> reports = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final HttpsServer http;
    private volatile String version = FEED_VERSION;

    /** Loads the data (format of feed-data.txt) and starts serving on 127.0.0.1, a free port. */
    public FeedServer(Reader data) throws IOException {
        load(data);
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(KEYSTORE)) { ks.load(in, PASS); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASS);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            http = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot set up TLS with " + KEYSTORE, e);
        }
        http.createContext("/", this::handle);
        http.start();
    }

    /** Serves stubs/server/feed-data.txt (paths are relative to the project folder). */
    public static FeedServer start() throws IOException {
        try (Reader r = new InputStreamReader(new FileInputStream(DATA_FILE), StandardCharsets.UTF_8)) {
            return new FeedServer(r);
        }
    }

    /** Serves the given data text (format of feed-data.txt). */
    public static FeedServer start(String data) throws IOException {
        return new FeedServer(new StringReader(data));
    }

    public int port() { return http.getAddress().getPort(); }

    /** "127.0.0.1:port", the value for the system property "ostrzegator.server". */
    public String address() { return "127.0.0.1:" + port(); }

    public void stop() { http.stop(0); }

    /** The reports received by rans, each as sent (everything after the leading "a="). */
    public synchronized List<String> reports() { return new ArrayList<>(reports); }

    /** Every request received, as "endpoint?raw parameters" (query string, then "&" + body). */
    public synchronized List<String> requests() { return new ArrayList<>(requests); }

    /**
     * Adds or replaces (same language and id) a message, as a push does: the (lang, category)
     * counter is incremented and stamped into the record's pushCnt, timePush becomes now.
     * The record is in the app's escaped format, placeholders (NOW-60, \n, {server}) allowed.
     * Returns the new pushCnt.
     */
    public synchronized int addMessage(String lang, String record) {
        Msg m = parseMsg(lang, resolve(record, "\u0002"));
        String key = lang + "|" + m.cat;
        int cnt = counters.getOrDefault(key, 0) + 1;
        counters.put(key, cnt);
        String[] t = m.record.split("\\|", -1);             // last token is the "" after the final '|'
        t[t.length - 2] = "" + cnt;
        t[t.length - 3] = "" + System.currentTimeMillis() / 1000;
        m.record = String.join("|", t);
        m.pushCnt = cnt;
        Msg old = messages.put(lang + ":" + m.id, m);
        if (old != null && m.fullBody == null) m.fullBody = old.fullBody;
        return cnt;
    }

    /** Makes it a server of another feed version, which answers a feed request of v=12 with its version line only. */
    public void setVersion(String version) { this.version = version; }

    /** Replaces the categories (records in the app's format), e.g. to drop one from the next feed. */
    public synchronized void setCategories(String... records) {
        categories.clear();
        for (String r : records) categories.add(resolve(r, "\u0002"));
    }

    // ---- data -------------------------------------------------------------------------------

    private static final Pattern NOW = Pattern.compile("NOW([+-]\\d+)?");

    /** Turns the data file's placeholders into the app's text: NOW±s, \n, \\uXXXX, \\\\. */
    private static String resolve(String s, String newline) {
        long now = System.currentTimeMillis() / 1000;
        String[] t = s.split("\\|", -1);
        for (int i = 0; i < t.length; i++) {
            Matcher m = NOW.matcher(t[i]);
            if (m.matches()) t[i] = "" + (now + (m.group(1) == null ? 0 : Long.parseLong(m.group(1))));
        }
        s = String.join("|", t);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) { b.append(c); continue; }
            char n = s.charAt(++i);
            if (n == 'n') b.append(newline);
            else if (n == 'u') { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
            else b.append(n);
        }
        return b.toString();
    }

    private synchronized void load(Reader data) throws IOException {
        BufferedReader in = new BufferedReader(data);
        List<String[]> bodies = new ArrayList<>();
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] kv = line.split("\\|", 2);
            switch (kv[0]) {
                case "c": categories.add(resolve(kv[1], "\u0002")); break;
                case "r": reportCategories.add(resolve(kv[1], "\u0002")); break;
                case "m": {
                    String[] lr = kv[1].split("\\|", 2);
                    Msg m = parseMsg(lr[0], resolve(lr[1], "\u0002"));
                    messages.put(m.lang + ":" + m.id, m);
                    counters.merge(m.lang + "|" + m.cat, m.pushCnt, Math::max);
                    break;
                }
                case "b": bodies.add(kv[1].split("\\|", 3)); break;
                default: throw new IOException("unknown data line: " + line);
            }
        }
        for (String[] b : bodies) {
            Msg m = messages.get(b[0] + ":" + b[1]);
            if (m == null) throw new IOException("full body for a message not held: " + b[0] + " " + b[1]);
            m.fullBody = resolve(b[2], "\n");
        }
    }

    /** Checks the record's field count against Message.parse's layout and reads id, category, pushCnt. */
    private static Msg parseMsg(String lang, String record) {
        if (!record.endsWith("|")) record += "|";
        String[] t = record.split("\\|", -1);
        int n = 16;
        try {
            for (int k = 0; k < 3; k++) n += 1 + 2 * Integer.parseInt(t[n]);   // contacts, range, event
            n += 3;                                                           // mobile, timePush, pushCnt
        } catch (RuntimeException e) { n = -1; }
        if (n != t.length - 1 || t[n - 1].isEmpty())
            throw new IllegalArgumentException("not a message record (" + (t.length - 1) + " fields): " + record);
        Msg m = new Msg();
        m.lang = lang;
        m.record = record;
        m.id = Integer.parseInt(t[0]);
        m.cat = Integer.parseInt(t[1]);
        m.pushCnt = Integer.parseInt(t[n - 1]);
        return m;
    }

    // ---- protocol ---------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String raw = query == null ? body : body.isEmpty() ? query : query + "&" + body;
            synchronized (this) { requests.add(path.substring(1) + "?" + raw); }
            if (path.startsWith("/img/") && path.endsWith(".png")) {
                String name = path.substring(5, path.length() - 4);
                if (!linked(path)) { reply(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8)); return; }
                reply(ex, 200, "image/png", png(name));
                return;
            }
            if (path.equals("/rans")) {
                String a = body.isEmpty() ? (query == null ? "" : query) : body;
                boolean ok = a.startsWith("a=");
                if (ok) synchronized (this) { reports.add(a.substring(2)); }
                reply(ex, 200, "text/plain", (ok ? "ok\n" : "error\n").getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> p = params(raw);
            String text;
            switch (path) {
                case "/feed": text = feed(p); break;
                case "/pfeed": text = pfeed(p); break;
                case "/body": text = body(p); break;
                default: text = null;
            }
            if (text == null) { reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)); return; }
            text = text.replace("{server}", address());
            byte[] out = text.getBytes(StandardCharsets.UTF_8);
            if ("1".equals(p.get("z"))) reply(ex, 200, "application/zip", zip(path.substring(1) + ".txt", out));
            else reply(ex, 200, "text/plain; charset=utf-8", out);
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Raw k=v&... pairs: split on '&' and the first '='; nothing is URL-decoded. */
    private static Map<String, String> params(String raw) {
        Map<String, String> p = new HashMap<>();
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(kv.substring(0, i), kv.substring(i + 1));
        }
        return p;
    }

    private synchronized String feed(Map<String, String> p) {
        if (!version.equals(p.get("v"))) return version + "\n";   // only the version line: refused
        String lang = p.getOrDefault("l", "");
        String c = p.getOrDefault("c", "");
        Set<Integer> cats = new HashSet<>();
        for (String s : c.split(":")) if (s.matches("\\d+")) cats.add(Integer.parseInt(s));
        StringBuilder b = new StringBuilder(version + "\n" + lang + "\n");
        appendCounters(b);
        b.append(categories.size()).append('\n');
        for (String r : categories) b.append(r).append('\n');
        b.append(reportCategories.size()).append('\n');
        for (String r : reportCategories) b.append(r).append('\n');
        List<String> out = new ArrayList<>();
        for (Msg m : messages.values())
            if (m.lang.equals(lang) && (c.equals("ALL") || cats.contains(m.cat))) out.add(m.record);
        return appendList(b, out).toString();
    }

    private synchronized String pfeed(Map<String, String> p) {
        String lang = p.getOrDefault("l", "");
        String[] t = p.getOrDefault("c", "").split("\\|");
        Map<Integer, Integer> from = new HashMap<>();
        for (int i = 0; i + 1 < t.length; i += 2)
            from.put(Integer.parseInt(t[i].trim()), Integer.parseInt(t[i + 1].trim()));
        StringBuilder b = new StringBuilder();
        appendCounters(b);
        List<String> out = new ArrayList<>();
        for (Msg m : messages.values())
            if (m.lang.equals(lang) && from.containsKey(m.cat) && m.pushCnt >= from.get(m.cat)) out.add(m.record);
        return appendList(b, out).toString();
    }

    private synchronized String body(Map<String, String> p) {
        Msg m = messages.get(p.getOrDefault("l", "") + ":" + p.getOrDefault("m", ""));
        if (m == null) return null;
        String full = m.fullBody;
        if (full == null) {   // no separate full body: the record's own, unescaped, without the crop mark
            full = m.record.split("\\|", -1)[7].replace("\u0003", "").replace('\u0001', '|').replace('\u0002', '\n');
        }
        return m.id + "|" + full + "\n";
    }

    private void appendCounters(StringBuilder b) {
        b.append(counters.size()).append('\n');
        for (Map.Entry<String, Integer> e : counters.entrySet()) b.append(e.getKey()).append('|').append(e.getValue()).append("|\n");
    }

    private static StringBuilder appendList(StringBuilder b, List<String> lines) {
        b.append(lines.size()).append('\n');
        for (String s : lines) b.append(s).append('\n');
        return b;
    }

    /** Whether some held message body links to this image path. */
    private synchronized boolean linked(String path) {
        for (Msg m : messages.values())
            if (m.record.contains(path + "]") || (m.fullBody != null && m.fullBody.contains(path + "]"))) return true;
        return false;
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static byte[] zip(String name, byte[] data) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            ZipEntry e = new ZipEntry(name);
            e.setMethod(ZipEntry.DEFLATED);
            z.putNextEntry(e);
            z.write(data);
            z.closeEntry();
        }
        return bo.toByteArray();
    }

    // ---- images -----------------------------------------------------------------------------

    /** A 32x24 RGB PNG written by hand (no AWT): a two-colour stripe pattern whose colour follows the name. */
    static byte[] png(String name) throws IOException {
        int w = 32, h = 24, rgb = name.hashCode() & 0xffffff;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);                                   // filter: none
            for (int x = 0; x < w; x++) {
                int c = ((x / 4 + y / 4) % 2 == 0) ? rgb : 0xffffff;
                raw.write(c >> 16); raw.write(c >> 8 & 255); raw.write(c & 255);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(idat, new Deflater(9))) { raw.writeTo(d); }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(int4(data.length));
        out.write(t);
        out.write(data);
        out.write(int4((int) crc.getValue()));
    }

    private static byte[] int4(int v) { return new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v}; }
}
