/*
 * Stand-in for the Dailymotion API (api.dailymotion.com), which can't be had here. A small HTTP
 * server on this machine's loopback answers GET /videos?search=...&fields=...&page=... from the
 * made-up catalogue videos.tsv beside this file, and serves thumbnail.png as every video's
 * thumbnail. The apps reach it through HttpUtil when the system property dailymotion.api holds the
 * base URL that start() returns.
 */
package dailymotion;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ApiStub {

    public static final int PER_PAGE = 10;
    private static final Path DIR = Paths.get("stubs", "dailymotion");

    /** The query string of every /videos request, in the order they came. */
    public static final List<String> queries = Collections.synchronizedList(new ArrayList<String>());
    private static volatile boolean failing;
    private static String base;
    private static List<String[]> catalogue;

    /** Starts the server once, on a free loopback port, and returns its base URL. */
    public static synchronized String start() throws IOException {
        if (base == null) {
            catalogue = new ArrayList<>();
            for (String line : Files.readAllLines(DIR.resolve("videos.tsv"), StandardCharsets.UTF_8)) {
                if (!line.startsWith("#") && !line.isEmpty()) {
                    catalogue.add(line.split("\t"));
                }
            }
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            base = "http://127.0.0.1:" + server.getAddress().getPort();
            server.createContext("/videos", ApiStub::videos);
            server.createContext("/thumbnail.png", exchange ->
                    send(exchange, 200, "image/png", Files.readAllBytes(DIR.resolve("thumbnail.png"))));
            server.start();
        }
        return base;
    }

    /** While set, every /videos request is answered with an error. */
    public static void setFailing(boolean fail) {
        failing = fail;
    }

    /**
     * The videos (id, title, channel, duration) whose title holds any word of the search, in
     * catalogue order. An empty search matches all.
     */
    public static List<String[]> find(String search) {
        List<String> words = words(search);
        List<String[]> found = new ArrayList<>();
        for (String[] video : catalogue) {
            if (words.isEmpty() || !Collections.disjoint(words, words(video[1]))) {
                found.add(video);
            }
        }
        return found;
    }

    /** The words of a text: split on anything but letters and digits, case ignored. */
    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    private static void videos(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        queries.add(query);
        Map<String, String> params = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        int page;
        try {
            page = Integer.parseInt(params.getOrDefault("page", "1"));
        } catch (NumberFormatException e) {
            page = 0;
        }
        if (failing || page < 1) {
            int code = failing ? 500 : 400;
            send(exchange, code, "application/json", ("{\"error\":{\"code\":" + code + "}}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<String> fields = Arrays.asList(params.getOrDefault("fields", "id").split(","));
        List<String[]> found = find(params.getOrDefault("search", ""));
        List<Map<String, Object>> list = new ArrayList<>();
        // Every page holds PER_PAGE videos: a limit parameter is ignored in this stub, while the
        // real API reads limit to set the page size.
        for (int i = (page - 1) * PER_PAGE; i < Math.min(found.size(), page * PER_PAGE); i++) {
            String[] video = found.get(i);
            Map<String, Object> all = new HashMap<>();
            all.put("id", video[0]);
            all.put("title", video[1]);
            all.put("channel", video[2]);
            all.put("duration", Integer.parseInt(video[3]));
            all.put("thumbnail_120_url", base + "/thumbnail.png");
            Map<String, Object> item = new LinkedHashMap<>();
            for (String field : fields) {
                if (all.containsKey(field)) {
                    item.put(field, all.get(field));
                }
            }
            list.add(item);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("page", page);
        reply.put("has_more", page * PER_PAGE < found.size());
        reply.put("list", list);
        send(exchange, 200, "application/json", new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
