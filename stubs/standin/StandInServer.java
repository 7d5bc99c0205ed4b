/* Stand-in for the routing segments server, the radar server and the map tile server: one HTTPS server on 127.0.0.1:443 (see README). */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    private static final Pattern SEGMENT = Pattern.compile("/brouter/segments4/([EW]\\d{1,3}_[NS]\\d{1,2})\\.rd5");
    private static final Pattern CITY = Pattern.compile("/radar/cities/([a-z][a-z0-9_-]{1,45})\\.json");
    private static final Pattern TILE = Pattern.compile("/(\\d{1,2})/(\\d{1,7})/(\\d{1,7})\\.png");

    private StandInServer() {}

    /**
     * Starts the server once per JVM; later calls do nothing. The flag and the counts live in
     * System properties because each Robolectric sandbox loads its own copy of this class.
     */
    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperty("standin.started") != null) return;
            try {
                char[] password = "standin".toCharArray();
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) { keys.load(in, password); }
                KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                factory.init(keys, password);
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(factory.getKeyManagers(), null, null);
                HttpsServer server = HttpsServer.create();
                // Builds running side by side on one machine share the port: wait up to ten minutes for it.
                for (int attempt = 0; ; attempt++) {
                    try { server.bind(new InetSocketAddress("127.0.0.1", 443), 0); break; }
                    catch (java.net.BindException busy) { if (attempt == 600) throw busy; Thread.sleep(1000); }
                }
                server.setHttpsConfigurator(new HttpsConfigurator(tls));
                server.setExecutor(Executors.newCachedThreadPool(task -> { Thread t = new Thread(task, "standin"); t.setDaemon(true); return t; }));
                server.createContext("/", StandInServer::handle);
                server.start();
            } catch (IOException | InterruptedException | java.security.GeneralSecurityException e) {
                throw new IllegalStateException("Stand-in server did not start", e);
            }
            System.setProperty("standin.started", "true");
        }
    }

    /** Demand reports taken for city so far. */
    public static int demandReports(String city) { return Integer.getInteger("standin.demand." + city, 0); }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Path root = Path.of(System.getProperty("standin.root"));
            boolean get = exchange.getRequestMethod().equals("GET");
            Matcher m;
            if (exchange.getRequestMethod().equals("POST") && path.equals("/radar/demand")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                Matcher city = Pattern.compile("\"city\"\\s*:\\s*\"([^\"]+)\"").matcher(body);
                boolean valid = body.startsWith("{") && body.endsWith("}") && city.find()
                        && Pattern.compile("\"session\"\\s*:\\s*\"[^\"]+\"").matcher(body).find();
                if (valid) {
                    synchronized (System.getProperties()) {
                        System.setProperty("standin.demand." + city.group(1), Integer.toString(demandReports(city.group(1)) + 1));
                    }
                }
                exchange.sendResponseHeaders(valid ? 204 : 400, -1);
            } else if (get && (m = SEGMENT.matcher(path)).matches()) {
                file(exchange, root.resolve("brouter/segments4/" + m.group(1) + ".rd5"), 404);
            } else if (get && (m = CITY.matcher(path)).matches()) {
                file(exchange, root.resolve("radar/cities/" + m.group(1) + ".json"), 503);
            } else if (get && path.equals("/radar/demo/moscow.json")) {
                file(exchange, root.resolve("radar/demo/moscow.json"), 404);
            } else if (get && path.equals("/radar.json")) {
                file(exchange, root.resolve("radar.json"), 404);
            } else if (get && (m = TILE.matcher(path)).matches() && tile(Integer.parseInt(m.group(1)), Long.parseLong(m.group(2)), Long.parseLong(m.group(3)))) {
                send(exchange, 200, "image/png", png());
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
    }

    private static boolean tile(int z, long x, long y) { return z <= 19 && x < 1L << z && y < 1L << z; }

    private static void file(HttpExchange exchange, Path file, int missing) throws IOException {
        if (!Files.isRegularFile(file)) { exchange.sendResponseHeaders(missing, -1); return; }
        send(exchange, 200, file.toString().endsWith(".json") ? "application/json" : "application/octet-stream", Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    /** A plain light tile with a faint border. */
    private static byte[] png() throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF2EFE9));
        g.fillRect(0, 0, 256, 256);
        g.setColor(new Color(0xDDD8CF));
        g.drawRect(0, 0, 255, 255);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
