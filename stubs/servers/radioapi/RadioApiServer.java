/*
 * Stand-in for the online radio backend that app/radio/api/OnlineRadiosApi calls (the real service
 * can't be had). A plain JDK HTTP server on this machine:
 *   GET  /musicplayer/radios?limitSize=&countryCode=  the stations of stations.json (beside this file)
 *                                                     plus the submitted ones, of that country (all when
 *                                                     empty), at most limitSize of them
 *   POST /musicplayer/radio/submit                    stores a station (JSON body) for the next GET
 *   GET  /musicplayer/stream/<id>                     a short WAV tone, with ICY stream titles on request
 *   GET  /musicplayer/favicon/<id>.png                a solid-colour square
 * Both API calls need the Basic credentials the app's AuthorizedGetRequest/AuthorizedPostRequest send.
 * Station URLs in stations.json that start with "/" point at this server.
 * By hand, from the project root:
 *   java -cp ~/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar stubs/servers/radioapi/RadioApiServer.java [port]
 * Tests: RadioApiServer.start(0) on a free port, getBaseUrl(), stop().
 */
package radioapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class RadioApiServer {
    public static final int DEFAULT_PORT = 8089;
    private static final String BASE_PATH = "/musicplayer";
    private static final String AUTHORIZATION =
            "Basic " + Base64.getEncoder().encodeToString("API_USERNAME:API_PASSWORD".getBytes(StandardCharsets.UTF_8));
    private static final int ICY_META_INTERVAL = 8192;

    private final HttpServer server;
    private final List<JsonObject> stations = new ArrayList<>();

    private RadioApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        String origin = "http://localhost:" + server.getAddress().getPort();
        for (JsonElement element : JsonParser.parseString(Files.readString(dataFile())).getAsJsonArray()) {
            JsonObject station = element.getAsJsonObject();
            for (String key : new String[]{"url", "favicon"}) {
                if (station.get(key).getAsString().startsWith("/")) station.addProperty(key, origin + station.get(key).getAsString());
            }
            stations.add(station);
        }
        server.createContext(BASE_PATH + "/radios", this::radios);
        server.createContext(BASE_PATH + "/radio/submit", this::submit);
        server.createContext(BASE_PATH + "/stream/", this::stream);
        server.createContext(BASE_PATH + "/favicon/", this::favicon);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "radio-api-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** Starts the server on the given port (0: a free one). */
    public static RadioApiServer start(int port) throws IOException {
        return new RadioApiServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address OnlineRadiosApi.baseUrl points at. */
    public String getBaseUrl() {
        return "http://localhost:" + getPort() + BASE_PATH;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        RadioApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Radio API stand-in at " + server.getBaseUrl());
    }

    /** stations.json beside this file, looked up from the working directory and its parents. */
    private static Path dataFile() {
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path file = dir.resolve("stubs/servers/radioapi/stations.json");
            if (Files.exists(file)) return file;
        }
        throw new IllegalStateException("stubs/servers/radioapi/stations.json not found");
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        String given = exchange.getRequestHeaders().getFirst("Authorization");
        if (given != null && given.trim().equals(AUTHORIZATION)) return true;
        exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"radio\"");
        sendJson(exchange, 401, message("Unauthorized"));
        return false;
    }

    private void radios(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) return;
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String country = query.getOrDefault("countryCode", "");
        int limit;
        try {
            limit = Integer.parseInt(query.getOrDefault("limitSize", String.valueOf(Integer.MAX_VALUE)));
        } catch (NumberFormatException e) {
            sendJson(exchange, 400, message("limitSize must be a number"));
            return;
        }
        JsonArray found = new JsonArray();
        int available = 0;
        synchronized (stations) {
            for (JsonObject station : stations) {
                if (!country.isEmpty() && !country.equalsIgnoreCase(station.get("countryCode").getAsString())) continue;
                available++;
                if (found.size() < limit) found.add(station);
            }
            JsonObject body = new JsonObject();
            body.addProperty("totalSize", stations.size());
            body.addProperty("availableSize", available);
            body.add("radioStations", found);
            sendJson(exchange, 200, body);
        }
    }

    private void submit(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            sendJson(exchange, 405, message("POST only"));
            return;
        }
        if (!authorized(exchange)) return;
        JsonObject sent;
        try {
            sent = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            sendJson(exchange, 400, message("The body is no JSON object"));
            return;
        }
        JsonObject station = new JsonObject();
        for (String key : new String[]{"name", "url", "tags", "country", "countryCode", "favicon"}) {
            JsonElement value = sent.get(key);
            String text = value == null || value.isJsonNull() ? "" : value.getAsString().trim();
            if (text.isEmpty() && !key.equals("favicon")) {
                sendJson(exchange, 400, message(key + " is required"));
                return;
            }
            station.addProperty(key, text);
        }
        station.addProperty("bitrate", sent.has("bitrate") ? sent.get("bitrate").getAsInt() : 0);
        station.addProperty("clickcount", sent.has("clickCount") ? sent.get("clickCount").getAsInt() : 0);
        station.addProperty("votes", sent.has("votes") ? sent.get("votes").getAsInt() : 0);
        station.addProperty("promoted", false);
        synchronized (stations) {
            for (JsonObject known : stations) {
                if (known.get("url").getAsString().equals(station.get("url").getAsString())) {
                    sendJson(exchange, 200, message("A station with this url already exists"));
                    return;
                }
            }
            stations.add(station);
        }
        sendJson(exchange, 200, message("Radio station submitted"));
    }

    /** A 30 s mono tone (long enough to play on as a station does) whose pitch depends on the id; with "Icy-MetaData: 1", a title every ICY_META_INTERVAL bytes. */
    private void stream(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring((BASE_PATH + "/stream/").length());
        int rate = 16000, samples = rate * 30;
        double pitch = 220 + Math.floorMod(id.hashCode(), 8) * 55;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) wav.putShort((short) (Math.sin(2 * Math.PI * pitch * i / rate) * 8000));
        byte[] audio = wav.array();

        boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().add("Content-Type", "audio/wav");
        if (icy) {
            exchange.getResponseHeaders().add("icy-metaint", String.valueOf(ICY_META_INTERVAL));
            exchange.getResponseHeaders().add("icy-name", id);
        }
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!icy) {
                out.write(audio);
                return;
            }
            byte[] title = ("StreamTitle='" + id + " tone~" + (int) pitch + " Hz';").getBytes(StandardCharsets.UTF_8);
            int blocks = (title.length + 2 + 15) / 16; // at least two zero bytes of padding
            byte[] meta = new byte[1 + blocks * 16];
            meta[0] = (byte) blocks;
            System.arraycopy(title, 0, meta, 1, title.length);
            for (int at = 0; at < audio.length; at += ICY_META_INTERVAL) {
                int length = Math.min(ICY_META_INTERVAL, audio.length - at);
                out.write(audio, at, length);
                if (length == ICY_META_INTERVAL) out.write(meta);
            }
        }
    }

    private void favicon(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring((BASE_PATH + "/favicon/").length());
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor(Math.floorMod(id.hashCode(), 360) / 360f, 0.6f, 0.8f);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().add("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    private static JsonObject message(String text) {
        JsonObject body = new JsonObject();
        body.addProperty("message", text);
        return body;
    }

    /** UTF-8 bytes under a bare application/json (the app reads them as ISO-8859-1 and re-decodes them). */
    private static void sendJson(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) values.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
        }
        return values;
    }
}
