/* Stand-in for the lightning server and its image and tile hosts (not reachable here): a small
   working replacement on 127.0.0.1, reached through the app's "lightning.server" setting. See README. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves the strikes and radar times of a JSON data file, read anew on every request:
 * {"strikes": [{"id", "lat", "lng", "t" or "age" (seconds before the server first read the file
 * as it is now), "loc"}], "radarTimes": [{"time" or "age", "path"}], "radarTime" (or the newest
 * radar time), "minimumVersions", "failHosts": [hosts that answer 503]}. get-current.php keeps strikes younger than showTime minutes, and
 * get-current-v2.php those after time; notifications.php records the form and answers 1 (or,
 * with "dropRegistrations": true, drops the connection in the middle of the answer);
 * get-lightning-image.php answers an image for a strike id in the file; a radar tile answers an
 * image for a radar time in the file; a hotspot tile (/map-tiles/lightning/z/x/y.png, y counted
 * from the south) answers a transparent image with a mark for each strike of the file inside it.
 */
public class LightningServer {
    private final File data;
    private final List<Map<String, String>> registrations = Collections.synchronizedList(new ArrayList<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private String lastText;
    private long readAt;

    public LightningServer(File data) {
        this.data = data;
    }

    public int start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public List<Map<String, String>> registrations() {
        return registrations;
    }

    /** Each request as "host path?query", host being the one the app named. */
    public List<String> requests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            long now = System.currentTimeMillis() / 1000;
            String text = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
            if (!text.equals(lastText)) {
                lastText = text;
                readAt = now;
            }
            JSONObject file = new JSONObject(text);
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestHeaders().getFirst("X-Original-Host") + " " + exchange.getRequestURI());
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            JSONArray failHosts = file.optJSONArray("failHosts");
            for (int i = 0; failHosts != null && i < failHosts.length(); i++) {
                if (failHosts.getString(i).equals(exchange.getRequestHeaders().getFirst("X-Original-Host"))) {
                    send(exchange, 503, "text/plain", "unavailable".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            if (path.endsWith("/get-current.php") || path.endsWith("/get-current-v2.php")) {
                boolean incremental = path.endsWith("-v2.php");
                long since = incremental ? Long.parseLong(query.get("time")) : now - 60L * Long.parseLong(query.get("showTime"));
                JSONArray strikes = new JSONArray();
                JSONArray all = file.optJSONArray("strikes");
                for (int i = 0; all != null && i < all.length(); i++) {
                    JSONObject strike = new JSONObject(all.getJSONObject(i).toString());
                    long t = strike.has("t") ? strike.getLong("t") : readAt - strike.getLong("age");
                    strike.remove("age");
                    strike.put("t", t);
                    if (incremental ? t > since : t >= since) {
                        strikes.put(strike);
                    }
                }
                JSONObject content = new JSONObject().put("lightning", strikes).put("radarTimes", radarTimes(file, readAt));
                content.put("radarTime", file.has("radarTime") ? file.getLong("radarTime") : newest(radarTimes(file, readAt)));
                if (file.has("minimumVersions")) {
                    content.put("minimumVersions", file.get("minimumVersions"));
                }
                exchange.getResponseHeaders().set("Server-Timestamp", String.valueOf(now));
                send(exchange, 200, "text/html", ("<--STARTOFCONTENT-->" + content + "<--ENDOFCONTENT-->").getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/notifications.php") && exchange.getRequestMethod().equals("POST")) {
                Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                registrations.add(fields);
                System.out.println("registration: " + fields);
                if (file.optBoolean("dropRegistrations")) {
                    // The connection is closed after the first byte of a two-byte answer.
                    exchange.sendResponseHeaders(200, 2);
                    exchange.getResponseBody().write('1');
                    exchange.getResponseBody().flush();
                    exchange.close();
                    return;
                }
                send(exchange, 200, "text/plain", "1".getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/get-lightning-image.php")) {
                JSONArray all = file.optJSONArray("strikes");
                for (int i = 0; all != null && i < all.length(); i++) {
                    if (String.valueOf(all.getJSONObject(i).optLong("id")).equals(query.get("id"))) {
                        send(exchange, 200, "image/png", image(320, 180, new Color(0x20, 0x28, 0x40), new Color(0xFF, 0xEB, 0x3B)));
                        return;
                    }
                }
                send(exchange, 404, "text/plain", "no such strike".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/v2/radar/")) {
                String time = path.split("/")[3];
                JSONArray times = radarTimes(file, readAt);
                boolean known = String.valueOf(file.has("radarTime") ? file.getLong("radarTime") : newest(times)).equals(time);
                for (int i = 0; i < times.length(); i++) {
                    known |= String.valueOf(times.getJSONObject(i).getLong("time")).equals(time);
                }
                if (known) {
                    send(exchange, 200, "image/png", image(512, 512, new Color(0, 0, 0, 0), new Color(0x4C, 0xAF, 0x50)));
                } else {
                    send(exchange, 404, "text/plain", "no such radar time".getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/map-tiles/lightning/")) {
                String[] tile = path.substring("/map-tiles/lightning/".length()).replace(".png", "").split("/");
                int count = 1 << Integer.parseInt(tile[0]);
                int x = Integer.parseInt(tile[1]);
                int row = count - 1 - Integer.parseInt(tile[2]);
                BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = image.createGraphics();
                g.setColor(new Color(0xFF, 0x57, 0x22));
                JSONArray all = file.optJSONArray("strikes");
                for (int i = 0; all != null && i < all.length(); i++) {
                    double sin = Math.sin(Math.toRadians(all.getJSONObject(i).getDouble("lat")));
                    double px = ((all.getJSONObject(i).getDouble("lng") + 180) / 360 * count - x) * 256;
                    double py = ((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * count - row) * 256;
                    if (px >= 0 && px < 256 && py >= 0 && py < 256) {
                        g.fillOval((int) px - 8, (int) py - 8, 16, 16);
                    }
                }
                g.dispose();
                send(exchange, 200, "image/png", png(image));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JSONArray radarTimes(JSONObject file, long readAt) throws Exception {
        JSONArray times = new JSONArray();
        JSONArray all = file.optJSONArray("radarTimes");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject frame = all.getJSONObject(i);
            long time = frame.has("time") ? frame.getLong("time") : readAt - frame.getLong("age");
            times.put(new JSONObject().put("time", time).put("path", frame.optString("path", "/v2/radar/" + time)));
        }
        return times;
    }

    private static long newest(JSONArray times) throws Exception {
        long newest = 0;
        for (int i = 0; i < times.length(); i++) {
            newest = Math.max(newest, times.getJSONObject(i).getLong("time"));
        }
        return newest;
    }

    private static byte[] image(int width, int height, Color background, Color shape) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, width, height);
        g.setColor(shape);
        g.fillOval(width / 4, height / 4, width / 2, height / 2);
        g.dispose();
        return png(image);
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return fields;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
