/*
 * Stand-in for the stats server that net.milevio.StatsReportTask reports to
 * (https://stats.example/a.php), which can't be had here. A small HTTPS server on this machine
 * that answers GET /a.php with 200 and records each request's query parameters. Its certificate,
 * in keystore.p12, is made for stats.example; truststore.p12 holds it for the client, and the
 * hosts file beside it points stats.example at 127.0.0.1.
 * Run it alone (port 443, so as root) with: java -cp target/classes stats.StatsServer
 */
package stats;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StatsServer {
    public static final char[] PASSWORD = "changeit".toCharArray();

    /** The query parameters of each GET /a.php, in the order they came. */
    public final List<Map<String, String>> queries = new CopyOnWriteArrayList<>();
    public final HttpsServer server;

    public StatsServer(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/stats/keystore.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/a.php", exchange -> {
            Map<String, String> query = new LinkedHashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
            queries.add(query);
            System.out.println("stats stand-in: " + exchange.getRequestMethod() + " " + query);
            byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new StatsServer(443);
        System.out.println("stats stand-in: listening on https://stats.example:443 (127.0.0.1)");
    }
}
