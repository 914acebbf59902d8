// RelayServer: a stand-in for the maker's relay server, which cannot be had; written for this
// project's tests and local runs. 厂商中继服务器的替身（原服务器无法获得），仅供本项目测试与本地运行。
// TCP, UTF-8 JSON lines ('\n'). The first line decides the connection kind: JOIN / ROOM_QUERY / AUDIO.
// Run: java stubs/server/relay/RelayServer.java [port]   (default 7788, binds 127.0.0.1)
package relay;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class RelayServer {
    private final ServerSocket server;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private final Map<Integer, Map<String, Conn>> signal = new HashMap<>(); // room -> cid -> member
    private final Map<Integer, Map<String, Conn>> audio = new HashMap<>();  // room -> cid -> voice stream
    private final Object lock = new Object();                              // guards both room maps
    private int anon;
    private Thread acceptor;

    /** One client connection; all writes to it go through its own lock. */
    static final class Conn {
        final Socket sock; final OutputStream out; int room; String role = "", cid = "";
        Conn(Socket s) throws IOException { sock = s; out = s.getOutputStream(); }
        void send(String line) { byte[] b = (line + "\n").getBytes(StandardCharsets.UTF_8); write(b, b.length); }
        synchronized void write(byte[] b, int n) { try { out.write(b, 0, n); out.flush(); } catch (IOException e) { close(); } }
        void close() { try { sock.close(); } catch (IOException ignored) { } }
    }

    private RelayServer(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        acceptor = daemon(this::acceptLoop, "relay-accept");
    }

    /** Binds 127.0.0.1:port and serves on daemon threads. */
    public static RelayServer start(int port) {
        try { return new RelayServer(port); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** The bound port (handy when started with port 0). */
    public int port() { return server.getLocalPort(); }
    /** Closes the listening socket and every client socket. */
    public void stop() {
        try { server.close(); } catch (IOException ignored) { }
        // The socket is really closed only once the blocked accept() has returned.
        try { acceptor.join(2000); } catch (InterruptedException ignored) { }
        for (Socket s : clients) try { s.close(); } catch (IOException ignored) { }
    }

    public static void main(String[] a) throws Exception {
        RelayServer r = start(a.length > 0 ? Integer.parseInt(a[0]) : 7788);
        System.out.println("relay listening on 127.0.0.1:" + r.port());
        Thread.currentThread().join();
    }

    private static Thread daemon(Runnable r, String name) { Thread t = new Thread(r, name); t.setDaemon(true); t.start(); return t; }
    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                if (server.isClosed()) { s.close(); break; }
                s.setTcpNoDelay(true); clients.add(s); daemon(() -> serve(s), "relay-conn");
            }
            catch (IOException e) { /* closed, or a transient accept error */ }
        }
    }

    private void serve(Socket s) {
        Map<Integer, Map<String, Conn>> joined = null;
        Conn c = null;
        try {
            c = new Conn(s);
            InputStream in = s.getInputStream();
            String head = readLine(in); // byte by byte: binary audio after the header is not swallowed
            if (head == null) return;
            Map<String, String> h = parse(head);
            String type = h == null ? "" : h.getOrDefault("type", "");
            if (h != null) { c.room = toInt(h.get("room")); c.role = h.getOrDefault("role", ""); c.cid = h.getOrDefault("cid", ""); }
            if (c.cid.isEmpty()) synchronized (lock) { c.cid = "anon-" + (++anon); }
            if (type.equals("ROOM_QUERY")) c.send(query(c.room));
            else if (!(type.equals("JOIN") || type.equals("AUDIO")) || c.room <= 0) c.send("{\"type\":\"ERROR\",\"msg\":\"bad request\"}");
            else if (type.equals("JOIN") && join(signal, c, true)) {
                joined = signal;
                BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                for (String line; (line = r.readLine()) != null; ) { // forwarded unchanged; dropped when alone
                    Conn p = peerOf(signal, c); if (p != null) p.send(line);
                }
            } else if (type.equals("AUDIO") && join(audio, c, false)) {
                joined = audio;
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) >= 0; ) { // raw bytes; dropped while there is no partner
                    Conn p = peerOf(audio, c); if (p != null && n > 0) p.write(buf, n);
                }
            }
        } catch (IOException e) { /* connection ended */ }
        finally {
            if (joined != null) leave(joined, c, joined == signal);
            try { s.close(); } catch (IOException ignored) { }
            clients.remove(s);
        }
    }

    /** Adds c to its room (same cid replaces the old connection). False if the room is full. */
    private boolean join(Map<Integer, Map<String, Conn>> rooms, Conn c, boolean sig) {
        Conn old, peer = null;
        int count = 0;
        synchronized (c) { // hold c's write lock so forwarded lines cannot overtake JOINED / PEER_JOIN
            synchronized (lock) {
                Map<String, Conn> m = rooms.computeIfAbsent(c.room, k -> new LinkedHashMap<>());
                old = m.get(c.cid);
                if (old != null || m.size() < 2) {
                    m.put(c.cid, c);
                    count = m.size();
                    for (Conn o : m.values()) if (o != c) peer = o;
                }
            }
            if (count == 0) { if (sig) c.send("{\"type\":\"ERROR\",\"msg\":\"room full\"}"); return false; }
            if (sig) c.send("{\"type\":\"JOINED\",\"room\":" + c.room + ",\"count\":" + count + "}");
            if (sig && peer != null) c.send(peerMsg("PEER_JOIN", peer));
        }
        if (old != null) old.close(); // a reconnect: drop the old connection
        if (sig && peer != null) peer.send(peerMsg("PEER_JOIN", c));
        return true;
    }

    /** Removes c if it is still the current member for its cid; tells the remaining peer. */
    private void leave(Map<Integer, Map<String, Conn>> rooms, Conn c, boolean sig) {
        Conn peer = null;
        synchronized (lock) {
            Map<String, Conn> m = rooms.get(c.room);
            if (m == null || m.get(c.cid) != c) return; // replaced: leave the replacement alone
            m.remove(c.cid);
            if (m.isEmpty()) rooms.remove(c.room); else peer = m.values().iterator().next();
        }
        if (sig && peer != null) peer.send(peerMsg("PEER_LEAVE", c));
    }

    private Conn peerOf(Map<Integer, Map<String, Conn>> rooms, Conn c) {
        synchronized (lock) {
            Map<String, Conn> m = rooms.get(c.room);
            if (m != null && m.get(c.cid) == c) for (Conn o : m.values()) if (o != c) return o;
            return null;
        }
    }

    private String query(int room) {
        if (room <= 0) return "{\"ok\":false,\"count\":0,\"full\":false,\"roles\":[],\"msg\":\"bad room\"}";
        List<String> roles = new ArrayList<>();
        synchronized (lock) {
            Map<String, Conn> m = signal.get(room);
            if (m != null) for (Conn o : m.values()) if (!o.sock.isClosed()) roles.add(q(o.role));
        }
        return "{\"ok\":true,\"count\":" + roles.size() + ",\"full\":" + (roles.size() >= 2)
                + ",\"roles\":[" + String.join(",", roles) + "],\"msg\":\"\"}";
    }

    private static String peerMsg(String type, Conn c) { return "{\"type\":\"" + type + "\",\"role\":" + q(c.role) + ",\"cid\":" + q(c.cid) + "}"; }
    /** Reads one '\n'-terminated UTF-8 line from the raw stream, one byte at a time. Null at EOF. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int ch; (ch = in.read()) != '\n'; ) {
            if (ch < 0) { if (b.size() == 0) return null; break; }
            if (b.size() > 65536) throw new IOException("header too long");
            b.write(ch);
        }
        String s = b.toString(StandardCharsets.UTF_8);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    static int toInt(String v) { try { return Integer.parseInt(v.trim()); } catch (RuntimeException e) { return 0; } }
    /** Tiny parser for a flat JSON object: strings unescaped, other values kept as raw text. Null if malformed. */
    static Map<String, String> parse(String s) {
        try {
            Map<String, String> m = new HashMap<>();
            int[] p = {skip(s, 0)};
            if (s.charAt(p[0]) != '{') return null;
            p[0] = skip(s, p[0] + 1);
            if (s.charAt(p[0]) == '}') return m;
            while (true) {
                String k = str(s, p);
                p[0] = skip(s, p[0]);
                if (k == null || s.charAt(p[0]) != ':') return null;
                p[0] = skip(s, p[0] + 1);
                String v = s.charAt(p[0]) == '"' ? str(s, p) : raw(s, p);
                if (v == null) return null;
                m.put(k, v);
                p[0] = skip(s, p[0]);
                char ch = s.charAt(p[0]);
                if (ch == '}') return m;
                if (ch != ',') return null;
                p[0] = skip(s, p[0] + 1);
            }
        } catch (RuntimeException e) { return null; } // ran off the end, bad \\u escape, ...
    }

    private static int skip(String s, int i) { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; return i; }
    private static String str(String s, int[] p) { // p[0] at the opening quote; leaves p[0] after the closing one
        if (s.charAt(p[0]) != '"') return null;
        StringBuilder b = new StringBuilder();
        for (int i = p[0] + 1; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '"') { p[0] = i + 1; return b.toString(); }
            if (ch != '\\') { b.append(ch); continue; }
            char e = s.charAt(++i);
            int k = "btnfr".indexOf(e);
            if (k >= 0) b.append("\b\t\n\f\r".charAt(k));
            else if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
            else b.append(e);
        }
        return null;
    }

    /** A non-string value (number, boolean, null, nested object/array) passed through as raw text. */
    private static String raw(String s, int[] p) {
        int i = p[0], depth = 0;
        for (; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '"') { int[] q = {i}; if (str(s, q) == null) return null; i = q[0] - 1; }
            else if (ch == '{' || ch == '[') depth++;
            else if ((ch == '}' || ch == ']') && depth-- == 0) break;
            else if (ch == ',' && depth == 0) break;
        }
        String v = s.substring(p[0], i).trim();
        p[0] = i;
        return v.isEmpty() ? null : v;
    }

    /** JSON string literal with escaping. */
    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray())
            b.append(ch == '"' || ch == '\\' ? "\\" + ch : ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
        return b.append('"').toString();
    }
}
