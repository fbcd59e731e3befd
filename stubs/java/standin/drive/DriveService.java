// Stand-in for the Google Drive API v3 endpoints that the app reaches through
// google-api-services-drive (cloud/drive/DriveConnector), which can't be reached here: files.list
// with a query of name and mimeType terms, files.create of metadata (files and folders),
// files.update with a resumable media upload, and files.get of the metadata or, with alt=media
// (also under download/), of the content (gzip-encoded when the client accepts it). A loopback HTTP server that keeps the
// files in memory and answers in Drive's JSON shapes. Any bearer token is taken; signing in is not
// part of it. Start it with DriveService.start() and point the app's setting "drive_api_host"
// (SharedPreference file "de.dortabex.") at getBaseUrl().
package standin.drive;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class DriveService {

    private static final Pattern TERM = Pattern.compile("\\s*(name|mimeType)\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'\\s*");
    private static final Pattern AND = Pattern.compile("and\\s");
    private static final Pattern RANGE = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)");

    private static class DriveFile {
        String id;
        String name;
        String mimeType;
        String parent;
        Date created;
        Date modified;
        byte[] content = new byte[0];
    }

    private final HttpServer server;
    /**
     * Files are kept in memory only. Unlike Drive, there is no trash, no revisions and no
     * permissions, and no request removes a file.
     */
    private final Map<String, DriveFile> files = new LinkedHashMap<>();
    /** Resumable uploads in progress: the file id and the bytes received so far, by upload id. */
    private final Map<String, String> uploadFileIds = new HashMap<>();
    private final Map<String, ByteArrayOutputStream> uploads = new HashMap<>();
    private int counter = 0;

    private DriveService(HttpServer server) {
        this.server = server;
    }

    /** Starts the service on a free loopback port, with an empty Drive. */
    public static DriveService start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        DriveService service = new DriveService(server);
        server.createContext("/drive/v3/files", service::files);
        server.createContext("/upload/drive/v3/files", service::upload);
        // the client asks for content (alt=media) under this path
        server.createContext("/download/drive/v3/files", service::files);
        server.start();
        return service;
    }

    /** The root URL of the API, ending in "/". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Puts a file of that name and content into the root folder, changed now. */
    public synchronized void put(String name, byte[] content) {
        DriveFile file = new DriveFile();
        file.id = "standin" + (++counter);
        file.name = name;
        file.mimeType = "application/octet-stream";
        // The literal "root" is stored here and later listed in parents. Drive takes "root" as an
        // alias but reports the root folder's real id.
        file.parent = "root";
        file.created = new Date();
        file.modified = file.created;
        file.content = content;
        files.put(file.id, file);
    }

    /** The content of the first file of that name, or null. */
    public synchronized byte[] content(String name) {
        DriveFile file = byName(name);
        return file == null ? null : file.content;
    }

    /** The folders and the name of the first file of that name, e.g. "/Apps/Dortabex/Site.bb2", or null. */
    public synchronized String path(String name) {
        DriveFile file = byName(name);
        if (file == null) {
            return null;
        }
        String path = "/" + file.name;
        for (DriveFile parent = files.get(file.parent); parent != null; parent = files.get(parent.parent)) {
            path = "/" + parent.name + path;
        }
        return path;
    }

    private DriveFile byName(String name) {
        for (DriveFile file : files.values()) {
            if (file.name.equals(name)) {
                return file;
            }
        }
        return null;
    }

    private void files(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        Map<String, String> query = query(exchange);
        String id = exchange.getRequestURI().getPath().replaceFirst("^(/download)?/drive/v3/files/?", "");
        String method = method(exchange);
        if (id.isEmpty() && method.equals("GET")) {
            list(exchange, query.get("q"));
        } else if (id.isEmpty() && method.equals("POST")) {
            JsonObject metadata = body(exchange);
            DriveFile file = new DriveFile();
            synchronized (this) {
                file.id = "standin" + (++counter);
                file.name = metadata.has("name") ? metadata.get("name").getAsString() : "Untitled";
                file.mimeType = metadata.has("mimeType") ? metadata.get("mimeType").getAsString() : "application/octet-stream";
                JsonElement parents = metadata.get("parents");
                file.parent = parents != null && parents.getAsJsonArray().size() > 0 ? parents.getAsJsonArray().get(0).getAsString() : "root";
                file.created = new Date();
                file.modified = file.created;
                files.put(file.id, file);
            }
            sendJson(exchange, 200, json(file));
        } else if (method.equals("GET")) {
            DriveFile file;
            synchronized (this) {
                file = files.get(id);
            }
            if (file == null) {
                notFound(exchange, id);
            } else if ("media".equals(query.get("alt"))) {
                sendContent(exchange, file.content);
            } else {
                sendJson(exchange, 200, json(file));
            }
        } else {
            // Drive also serves metadata-only files.update, files.delete and files.copy. Here each
            // of them gets 405.
            error(exchange, 405, "Method not allowed: " + method);
        }
    }

    /** files.update with uploadType=resumable: the first request opens a session, PUTs bring the bytes. */
    private void upload(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        Map<String, String> query = query(exchange);
        String id = exchange.getRequestURI().getPath().substring("/upload/drive/v3/files".length()).replaceFirst("^/", "");
        String method = method(exchange);
        if (!"resumable".equals(query.get("uploadType"))) {
            error(exchange, 400, "Only resumable uploads are served here");
        } else if (method.equals("PATCH") && query.get("upload_id") == null) {
            JsonObject metadata = body(exchange);
            String uploadId;
            synchronized (this) {
                DriveFile file = files.get(id);
                if (file == null) {
                    notFound(exchange, id);
                    return;
                }
                // Of the session's metadata, only name is applied, and it takes effect at once.
                // Drive applies every writable field, such as mimeType or description.
                if (metadata.has("name")) {
                    file.name = metadata.get("name").getAsString();
                }
                uploadId = "u" + (++counter);
                uploadFileIds.put(uploadId, id);
                uploads.put(uploadId, new ByteArrayOutputStream());
            }
            exchange.getResponseHeaders().set("Location", getBaseUrl() + "upload/drive/v3/files/" + id
                    + "?uploadType=resumable&upload_id=" + uploadId);
            sendJson(exchange, 200, new JsonObject());
        } else if (method.equals("PUT") && query.get("upload_id") != null) {
            receiveChunk(exchange, query.get("upload_id"));
        } else {
            error(exchange, 400, "Unexpected upload request");
        }
    }

    private void receiveChunk(HttpExchange exchange, String uploadId) throws IOException {
        byte[] chunk = read(exchange);
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        DriveFile file = null;
        long received;
        synchronized (this) {
            ByteArrayOutputStream bytes = uploads.get(uploadId);
            if (bytes == null || matcher == null || !matcher.matches()) {
                error(exchange, 400, "Unknown upload or bad Content-Range");
                return;
            }
            if (matcher.group(1) != null && Long.parseLong(matcher.group(1)) != bytes.size()) {
                error(exchange, 400, "Chunk does not continue the upload");
                return;
            }
            // Any chunk size is accepted. Drive requires every chunk but the last to be a multiple
            // of 256 KiB.
            bytes.write(chunk);
            received = bytes.size();
            if (!matcher.group(3).equals("*") && Long.parseLong(matcher.group(3)) == received) {
                file = files.get(uploadFileIds.remove(uploadId));
                uploads.remove(uploadId);
                file.content = bytes.toByteArray();
                file.modified = new Date();
            }
        }
        if (file != null) {
            sendJson(exchange, 200, json(file));
        } else {
            // 308 "Resume Incomplete" tells the client how much has arrived
            if (received > 0) {
                exchange.getResponseHeaders().set("Range", "bytes=0-" + (received - 1));
            }
            exchange.sendResponseHeaders(308, -1);
            exchange.close();
        }
    }

    private void list(HttpExchange exchange, String q) throws IOException {
        JsonArray found = new JsonArray();
        try {
            synchronized (this) {
                for (DriveFile file : files.values()) {
                    if (q == null || matches(q, file)) {
                        found.add(json(file));
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            error(exchange, 400, "Invalid Value: q");
            return;
        }
        // All matches come back in one response, in insertion order, with no nextPageToken. Drive
        // pages its results and honours pageSize, pageToken and orderBy, all of which are ignored
        // here.
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        result.addProperty("incompleteSearch", false);
        result.add("files", found);
        sendJson(exchange, 200, result);
    }

    /** Evaluates a query of name='..' and mimeType='..' terms joined by "and"; other queries are invalid. */
    private static boolean matches(String q, DriveFile file) {
        Matcher term = TERM.matcher(q);
        Matcher and = AND.matcher(q);
        boolean all = true;
        int at = 0;
        while (true) {
            // Common Drive terms such as trashed = false or 'id' in parents, and the contains, or
            // and not operators, make this throw. list turns that into 400, but only when at least
            // one file is stored.
            if (!term.region(at, q.length()).lookingAt()) {
                throw new IllegalArgumentException(q);
            }
            String value = term.group(2).replaceAll("\\\\(.)", "$1");
            all &= value.equals(term.group(1).equals("name") ? file.name : file.mimeType);
            at = term.end();
            if (at == q.length()) {
                return all;
            }
            if (!and.region(at, q.length()).lookingAt()) {
                throw new IllegalArgumentException(q);
            }
            at = and.end();
        }
    }

    /**
     * Every field is sent, whatever the fields parameter asks for. By default Drive sends only
     * kind, id, name and mimeType.
     */
    private static JsonObject json(DriveFile file) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject json = new JsonObject();
        json.addProperty("kind", "drive#file");
        json.addProperty("id", file.id);
        json.addProperty("name", file.name);
        json.addProperty("mimeType", file.mimeType);
        JsonArray parents = new JsonArray();
        parents.add(file.parent);
        json.add("parents", parents);
        json.addProperty("createdTime", format.format(file.created));
        json.addProperty("modifiedTime", format.format(file.modified));
        if (!file.mimeType.equals("application/vnd.google-apps.folder")) {
            json.addProperty("size", String.valueOf(file.content.length));
        }
        return json;
    }

    /** The method asked for, also when it comes as POST with X-HTTP-Method-Override (e.g. PATCH). */
    private static String method(HttpExchange exchange) {
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        return override != null && exchange.getRequestMethod().equals("POST") ? override : exchange.getRequestMethod();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    /** The request's bytes; the client gzips its JSON bodies. */
    private static byte[] read(HttpExchange exchange) throws IOException {
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        InputStream in = exchange.getRequestBody();
        return (encoding != null && encoding.contains("gzip") ? new GZIPInputStream(in) : in).readAllBytes();
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        String body = new String(read(exchange), StandardCharsets.UTF_8);
        return body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    private static boolean authorized(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ") && authorization.length() > 7) {
            return true;
        }
        error(exchange, 401, "Request is missing required authentication credential.");
        return false;
    }

    private static void notFound(HttpExchange exchange, String id) throws IOException {
        error(exchange, 404, "File not found: " + id + ".");
    }

    /**
     * Drive's error object also carries an errors array of domain, reason and message. Only code
     * and message are sent here.
     */
    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject result = new JsonObject();
        result.add("error", error);
        sendJson(exchange, code, result);
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A Range header is ignored, and the whole content is sent with 200. Drive answers a range
     * request with 206 and just those bytes.
     */
    private static void sendContent(HttpExchange exchange, byte[] content) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accepted != null && accepted.contains("gzip")) {
            ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(gzipped)) {
                gzip.write(content);
            }
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            content = gzipped.toByteArray();
        }
        send(exchange, 200, content);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
