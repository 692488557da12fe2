/*
 * Stand-in for Google's Drive API v3 (not Google's code), for runs and tests on this machine. It
 * does what the app's Drive client sends: files.list with a query (name, mimeType, trashed,
 * parents) and fields, files.create of a folder (metadata only) or of a file (resumable upload),
 * download (alt=media) and delete. Each file is kept in the folder as <id>.json (its metadata)
 * beside <id> (its bytes). Requests need a bearer token, as the real API does.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

final class DriveApi implements HttpHandler {

    private static final String FILES = "/drive/v3/files";
    private static final String UPLOAD = "/upload/drive/v3/files";
    private static final String DOWNLOAD = "/download/drive/v3/files";
    private static final List<String> DEFAULT_FIELDS = Arrays.asList("kind", "id", "name", "mimeType");
    private static final Pattern EQUALS = Pattern.compile("(\\w+)\\s*=\\s*(?:'((?:[^'\\\\]|\\\\.)*)'|(\\w+))");
    private static final Pattern IN_PARENTS = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents");

    private final File folder;
    private final Gson gson = new Gson();
    /** Resumable uploads begun and not finished: metadata and the bytes received so far. */
    private final Map<String, JsonObject> pendingMetadata = new HashMap<>();
    private final Map<String, ByteArrayOutputStream> pendingBytes = new HashMap<>();

    DriveApi(File folder) {
        this.folder = folder;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (!hasDriveGrant(authorization)) {
                error(exchange, 401, "Request had invalid authentication credentials.");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            folder.mkdirs();
            synchronized (this) {
                if (path.equals(FILES) && method.equals("GET")) {
                    list(exchange, query);
                } else if (path.equals(FILES) && method.equals("POST")) {
                    JsonObject metadata = gson.fromJson(new String(readBody(exchange), StandardCharsets.UTF_8), JsonObject.class);
                    send(exchange, 200, select(store(metadata, null), query.get("fields")));
                } else if (path.equals(UPLOAD) && "resumable".equals(query.get("uploadType"))) {
                    upload(exchange, query, method);
                } else if (path.startsWith(DOWNLOAD + "/") && method.equals("GET") && "media".equals(query.get("alt"))) {
                    File bytes = new File(folder, idOf(path));
                    if (!bytes.isFile()) {
                        error(exchange, 404, "File not found: " + idOf(path) + ".");
                        return;
                    }
                    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    send(exchange, 200, Files.readAllBytes(bytes.toPath()));
                } else if (path.startsWith(FILES + "/") && method.equals("DELETE")) {
                    File metadata = new File(folder, idOf(path) + ".json");
                    if (!metadata.isFile()) {
                        error(exchange, 404, "File not found: " + idOf(path) + ".");
                        return;
                    }
                    metadata.delete();
                    new File(folder, idOf(path)).delete();
                    exchange.sendResponseHeaders(204, -1);
                } else {
                    error(exchange, 400, "Not handled by the stand-in: " + method + " " + path);
                }
            }
        } catch (IllegalArgumentException e) {
            error(exchange, 400, e.getMessage());
        } finally {
            exchange.close();
        }
    }

    /** The stand-in token is "standin." and the base64 of the account name and the granted scope. */
    private static boolean hasDriveGrant(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer standin.")) {
            return false;
        }
        try {
            String grant = new String(Base64.getUrlDecoder().decode(authorization.substring("Bearer standin.".length())), StandardCharsets.UTF_8);
            String[] parts = grant.split("\n", 2);
            return parts.length == 2 && !parts[0].isEmpty() && parts[1].contains("https://www.googleapis.com/auth/drive");
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private void list(HttpExchange exchange, Map<String, String> query) throws IOException {
        List<JsonObject> matches = new ArrayList<>();
        File[] entries = folder.listFiles((dir, name) -> name.endsWith(".json"));
        for (File entry : entries == null ? new File[0] : entries) {
            JsonObject file = gson.fromJson(new String(Files.readAllBytes(entry.toPath()), StandardCharsets.UTF_8), JsonObject.class);
            if (matches(file, query.get("q"))) {
                matches.add(file);
            }
        }
        matches.sort(Comparator.comparing((JsonObject file) -> file.get("createdTime").getAsString())
                .thenComparing(file -> file.get("id").getAsString()));
        String fields = query.get("fields");
        String fileFields = null;
        if (fields != null) {
            Matcher m = Pattern.compile("files\\(([^)]*)\\)").matcher(fields);
            fileFields = m.find() ? m.group(1) : "";
        }
        JsonArray files = new JsonArray();
        for (JsonObject file : matches) {
            files.add(select(file, fileFields));
        }
        JsonObject result = new JsonObject();
        if (fields == null) {
            result.addProperty("kind", "drive#fileList");
            result.addProperty("incompleteSearch", false);
        }
        result.add("files", files);
        send(exchange, 200, result);
    }

    /** The clauses of a Drive query joined by "and": name, mimeType or trashed equal to a value, or 'id' in parents. */
    private static boolean matches(JsonObject file, String q) {
        if (q == null || q.trim().isEmpty()) {
            return true;
        }
        for (String clause : q.trim().split("(?i)\\s+and\\s+")) {
            Matcher in = IN_PARENTS.matcher(clause.trim());
            Matcher eq = EQUALS.matcher(clause.trim());
            if (in.matches()) {
                JsonArray parents = file.getAsJsonArray("parents");
                if (parents == null || !parents.contains(new JsonPrimitive(unescape(in.group(1))))) {
                    return false;
                }
            } else if (eq.matches() && Arrays.asList("name", "mimeType", "trashed").contains(eq.group(1))) {
                String value = eq.group(2) != null ? unescape(eq.group(2)) : eq.group(3);
                JsonElement actual = file.get(eq.group(1));
                if (actual == null || !actual.getAsString().equals(value)) {
                    return false;
                }
            } else {
                throw new IllegalArgumentException("Invalid Value: " + clause);
            }
        }
        return true;
    }

    private void upload(HttpExchange exchange, Map<String, String> query, String method) throws IOException {
        String uploadId = query.get("upload_id");
        if (method.equals("POST") && uploadId == null) {
            // The session starts with the metadata; the bytes follow to the Location given here.
            uploadId = UUID.randomUUID().toString();
            pendingMetadata.put(uploadId, gson.fromJson(new String(readBody(exchange), StandardCharsets.UTF_8), JsonObject.class));
            pendingBytes.put(uploadId, new ByteArrayOutputStream());
            exchange.getResponseHeaders().set("Location", "http://" + exchange.getRequestHeaders().getFirst("Host")
                    + UPLOAD + "?uploadType=resumable&upload_id=" + uploadId);
            send(exchange, 200, new byte[0]);
            return;
        }
        ByteArrayOutputStream received = pendingBytes.get(uploadId);
        if (received == null || !method.equals("PUT")) {
            error(exchange, 404, "No upload session " + uploadId);
            return;
        }
        received.write(readBody(exchange));
        // Content-Range: "bytes 0-99/100", "bytes 0-99/*" (length not known yet) or "bytes */100".
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        String total = range == null ? String.valueOf(received.size()) : range.substring(range.lastIndexOf('/') + 1);
        if (total.equals("*") || Long.parseLong(total) > received.size()) {
            if (received.size() > 0) {
                exchange.getResponseHeaders().set("Range", "bytes=0-" + (received.size() - 1));
            }
            exchange.sendResponseHeaders(308, -1);
            return;
        }
        JsonObject metadata = pendingMetadata.remove(uploadId);
        pendingBytes.remove(uploadId);
        send(exchange, 200, select(store(metadata, received.toByteArray()), query.get("fields")));
    }

    /** Keeps a new file: its metadata, with id, time and size added, and its bytes when it has any. */
    private JsonObject store(JsonObject metadata, byte[] bytes) throws IOException {
        JsonObject file = metadata == null ? new JsonObject() : metadata.deepCopy();
        String id = UUID.randomUUID().toString().replace("-", "");
        file.addProperty("kind", "drive#file");
        file.addProperty("id", id);
        if (!file.has("mimeType")) {
            file.addProperty("mimeType", "application/octet-stream");
        }
        file.addProperty("trashed", false);
        file.addProperty("createdTime", Instant.now().toString());
        if (bytes != null) {
            file.addProperty("size", String.valueOf(bytes.length));
            Files.write(new File(folder, id).toPath(), bytes);
        }
        Files.write(new File(folder, id + ".json").toPath(), gson.toJson(file).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The file's fields named in a "a,b" list; the default ones when no list is given. */
    private static JsonObject select(JsonObject file, String fields) {
        List<String> names = fields == null ? DEFAULT_FIELDS : Arrays.asList(fields.split("\\s*,\\s*"));
        JsonObject selected = new JsonObject();
        for (String name : names) {
            if (file.has(name.trim())) {
                selected.add(name.trim(), file.get(name.trim()));
            }
        }
        return selected;
    }

    private static String idOf(String path) {
        String id = path.substring(path.lastIndexOf('/') + 1);
        if (!id.matches("[0-9a-f]+")) {
            throw new IllegalArgumentException("Invalid file id: " + id);
        }
        return id;
    }

    private static String unescape(String value) {
        return value.replaceAll("\\\\(.)", "$1");
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** The request body, unzipped when the client sent it gzip-encoded (as google-api-client does). */
    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    private void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(exchange, status, gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        send(exchange, status, body);
    }
}
