/*
 * Stand-in for Flickr's REST API, which can't be reached here: a small HTTP server that answers
 * flickr.photos.search (JSON) from the image files of a folder, each photo's url pointing back at
 * this server, and serves those files.
 *
 * Run: java stubs/flickr/FlickrServer.java [port] [folder]   (defaults: 8080, stubs/flickr/photos)
 * then start the app with -Dflickr.api.url=http://127.0.0.1:<port>/services/rest/
 */
package flickr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FlickrServer {
    public static final String REST_PATH = "/services/rest/";
    private static final String PHOTOS_PATH = "/photos/";

    private final HttpServer server;
    private final File folder;

    public FlickrServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(REST_PATH, this::rest);
        server.createContext(PHOTOS_PATH, this::photo);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void rest(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String method = query.getOrDefault("method", "");
        String body;
        // Any non-empty api_key passes in this stub, whereas Flickr rejects a key it does not know
        // with error 100.
        if (query.getOrDefault("api_key", "").isEmpty()) {
            body = fail(100, "Invalid API Key (Key not found)");
        } else if (!method.equals("flickr.photos.search")) {
            body = fail(112, "Method \"" + method + "\" not found");
        } else {
            // text and per_page are ignored here: every file of the folder comes back on a single
            // page, unlike Flickr, which filters photos by the search text and returns at most
            // per_page of them per page.
            body = search(query.getOrDefault("extras", ""));
        }
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    // Each image of the folder is a photo; an extra url_X asked for gets the url of its file.
    private String search(String extras) {
        File[] files = folder.listFiles(File::isFile);
        Arrays.sort(files);
        StringBuilder photos = new StringBuilder();
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            photos.append(i == 0 ? "" : ",").append("{\"id\":\"").append(i + 1)
                    .append("\",\"title\":\"").append(name.replaceFirst("\\.[^.]*$", "")).append('"');
            for (String extra : extras.split(",")) {
                if (extra.startsWith("url_")) {
                    photos.append(",\"").append(extra).append("\":\"")
                            .append(baseUrl()).append(PHOTOS_PATH).append(name).append('"');
                }
            }
            photos.append('}');
        }
        return "{\"photos\":{\"page\":1,\"pages\":1,\"perpage\":" + files.length + ",\"total\":\""
                + files.length + "\",\"photo\":[" + photos + "]},\"stat\":\"ok\"}";
    }

    private static String fail(int code, String message) {
        return "{\"stat\":\"fail\",\"code\":" + code + ",\"message\":\"" + message.replace("\"", "\\\"") + "\"}";
    }

    private void photo(HttpExchange exchange) throws IOException {
        File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
        if (file.isFile()) {
            send(exchange, 200, Files.probeContentType(file.toPath()), Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : "stubs/flickr/photos");
        FlickrServer server = new FlickrServer(port, folder.getAbsoluteFile());
        System.out.println("Flickr stand-in at " + server.baseUrl() + REST_PATH);
    }
}
