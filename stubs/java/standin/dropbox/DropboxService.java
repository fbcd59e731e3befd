// Stand-in for the Dropbox API v2 endpoints that the app reaches through dropbox-core-sdk
// (DbxClientV2): files/upload, files/list_folder and files/download, which can't be reached here.
// A loopback HTTP server that keeps the files of one app folder in memory, every revision of them,
// and answers in Dropbox's shapes: JSON FileMetadata (".tag", rev, server_modified, ...), the
// Dropbox-API-Arg and Dropbox-API-Result headers, and 409 route errors such as path/not_found.
// Any bearer token is taken; signing in is not part of it. Start it with DropboxService.start()
// and point the app's setting "dropbox_api_host" (SharedPreference file "de.dortabex.") at
// getBaseUrl().
package standin.dropbox;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DropboxService {

    /** One revision of a file; the newest of each path is in files. */
    private static class Revision {
        String pathDisplay;
        String id;
        String rev;
        Date modified;
        byte[] content;
    }

    private final HttpServer server;
    /** The current revision of each file, by its lower-case path. */
    private final Map<String, Revision> files = new LinkedHashMap<>();
    private final Map<String, Revision> revisions = new HashMap<>();
    private int counter = 0;

    private DropboxService(HttpServer server) {
        this.server = server;
    }

    /** Starts the service on a free loopback port, with an empty app folder. */
    public static DropboxService start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        DropboxService service = new DropboxService(server);
        server.createContext("/2/files/upload", service::upload);
        server.createContext("/2/files/list_folder", service::listFolder);
        server.createContext("/2/files/download", service::download);
        server.start();
        return service;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Stores a file as another Dropbox client would upload it, e.g. put("/Site.mdd", bytes). */
    public synchronized void put(String path, byte[] content) {
        String key = normalize(path).toLowerCase(Locale.ROOT);
        Revision old = files.get(key);
        Revision revision = new Revision();
        revision.pathDisplay = normalize(path);
        revision.id = old != null ? old.id : "id:standin" + (++counter);
        revision.rev = String.format(Locale.ROOT, "%09x", ++counter);
        revision.modified = new Date(System.currentTimeMillis() / 1000 * 1000);
        revision.content = content;
        files.put(key, revision);
        revisions.put(revision.rev, revision);
    }

    /** The current content of the file, or null when there is none. */
    public synchronized byte[] get(String path) {
        Revision revision = files.get(normalize(path).toLowerCase(Locale.ROOT));
        return revision == null ? null : revision.content;
    }

    private void upload(HttpExchange exchange) throws IOException {
        JsonObject arg = argument(exchange);
        if (arg == null) {
            return;
        }
        byte[] content = exchange.getRequestBody().readAllBytes();
        String path = arg.get("path").getAsString();
        JsonObject metadata;
        synchronized (this) {
            put(path, content);
            metadata = metadata(files.get(normalize(path).toLowerCase(Locale.ROOT)), false);
        }
        send(exchange, 200, "application/json", metadata.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void listFolder(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        JsonObject arg = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // "" is the app folder itself; there are no folders below it but those that hold files
        String folder = normalize(arg.get("path").getAsString()).toLowerCase(Locale.ROOT);
        JsonArray entries = new JsonArray();
        synchronized (this) {
            for (Map.Entry<String, Revision> file : files.entrySet()) {
                if (file.getKey().substring(0, file.getKey().lastIndexOf('/')).equals(folder)) {
                    entries.add(metadata(file.getValue(), true));
                }
            }
        }
        if (entries.size() == 0 && !folder.isEmpty()) {
            routeError(exchange, "path/not_found/", "{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}");
            return;
        }
        JsonObject result = new JsonObject();
        result.add("entries", entries);
        result.addProperty("cursor", "standin-" + entries.size());
        result.addProperty("has_more", false);
        send(exchange, 200, "application/json", result.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        JsonObject arg = argument(exchange);
        if (arg == null) {
            return;
        }
        String key = normalize(arg.get("path").getAsString()).toLowerCase(Locale.ROOT);
        JsonElement rev = arg.get("rev");
        Revision revision;
        synchronized (this) {
            revision = rev == null || rev.isJsonNull() ? files.get(key) : revisions.get(rev.getAsString());
        }
        if (revision == null || !revision.pathDisplay.toLowerCase(Locale.ROOT).equals(key)) {
            routeError(exchange, "path/not_found/", "{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}");
            return;
        }
        exchange.getResponseHeaders().set("Dropbox-API-Result", asciiJson(metadata(revision, false)));
        send(exchange, 200, "application/octet-stream", revision.content);
    }

    /** The argument of a content request, from its Dropbox-API-Arg header; null after an error answer. */
    private JsonObject argument(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return null;
        }
        String header = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        if (header == null) {
            send(exchange, 400, "text/plain", "Error in call: missing Dropbox-API-Arg header".getBytes(StandardCharsets.UTF_8));
            return null;
        }
        return JsonParser.parseString(header).getAsJsonObject();
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ") && authorization.length() > 7) {
            return true;
        }
        send(exchange, 401, "application/json", "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}"
                .getBytes(StandardCharsets.UTF_8));
        return false;
    }

    private static JsonObject metadata(Revision revision, boolean tagged) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject metadata = new JsonObject();
        if (tagged) {
            metadata.addProperty(".tag", "file");
        }
        metadata.addProperty("name", revision.pathDisplay.substring(revision.pathDisplay.lastIndexOf('/') + 1));
        metadata.addProperty("path_lower", revision.pathDisplay.toLowerCase(Locale.ROOT));
        metadata.addProperty("path_display", revision.pathDisplay);
        metadata.addProperty("id", revision.id);
        metadata.addProperty("client_modified", format.format(revision.modified));
        metadata.addProperty("server_modified", format.format(revision.modified));
        metadata.addProperty("rev", revision.rev);
        metadata.addProperty("size", revision.content.length);
        metadata.addProperty("is_downloadable", true);
        return metadata;
    }

    /** "/" and "" are the app folder. */
    private static String normalize(String path) {
        return path.equals("/") ? "" : path;
    }

    /** JSON in a header is ASCII, with \\u escapes for the other characters. */
    private static String asciiJson(JsonObject json) {
        StringBuilder ascii = new StringBuilder();
        for (char c : json.toString().toCharArray()) {
            ascii.append(c < 0x80 ? String.valueOf(c) : String.format(Locale.ROOT, "\\u%04x", (int) c));
        }
        return ascii.toString();
    }

    private static void routeError(HttpExchange exchange, String summary, String error) throws IOException {
        send(exchange, 409, "application/json", ("{\"error_summary\":\"" + summary + "\",\"error\":" + error + "}")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
