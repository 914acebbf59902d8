// LicenceServer: a stand-in for the maker's activation/licence server, which cannot be had; written for
// this project's tests and local runs. 授权服务器的替身（原服务器无法获得），仅供本项目测试与本地运行。
// It ALWAYS refuses: /activate and /verify both answer ok:false and never issue a token. Nothing changes that.
// Run: java stubs/server/licence/LicenceServer.java [port]   (default 8080, binds 127.0.0.1)
package licence;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServer {
    static final String ACTIVATE = "{\"ok\":false,\"msg\":\"卡密无效或已被使用（授权服务器替身：一律拒绝）\"}";
    static final String VERIFY = "{\"ok\":false,\"msg\":\"授权已失效（授权服务器替身：一律拒绝）\"}";
    private final HttpServer http;

    private LicenceServer(HttpServer http) { this.http = http; }

    /** Binds 127.0.0.1:port and starts serving. */
    public static LicenceServer start(int port) {
        try {
            HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            h.createContext("/", LicenceServer::handle);
            h.start();
            return new LicenceServer(h);
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** The bound port (handy when started with port 0). */
    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] a) throws Exception {
        LicenceServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 8080);
        System.out.println("licence stand-in listening on 127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            ex.getRequestBody().readAllBytes(); // read and discard
            String path = ex.getRequestURI().getPath();
            String body = path.equals("/activate") ? ACTIVATE : path.equals("/verify") ? VERIFY : null;
            if (body == null) { ex.sendResponseHeaders(404, -1); return; }
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(b); }
        } finally { ex.close(); }
    }
}
