/*
 * Stand-in for the Firestore REST documents API as FreeMatchLedger uses it, keeping documents of
 * the freeMatchLedger collection in memory:
 *   GET   /v1/projects/{p}/databases/(default)/documents/freeMatchLedger/{hash}  -> 200 with the
 *         stored document, or 404 when none is stored under that hash
 *   PATCH the same path with {"fields":{...}} -> stores those fields under the hash (replacing any
 *         earlier ones) and answers 200 with the stored document
 * A request without "Authorization: Bearer <token>" gets 401; another path or method gets 400/405.
 * The ?key= query is accepted and not checked. Every request is logged on stdout as
 * "<METHOD> <path> <status>".
 *
 * Usage: java stubs/FirestoreServer.java <port>    (port 0 picks a free one)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FirestoreServer {
    private static final Pattern DOC_PATH = Pattern.compile(
            "/v1/(projects/[^/]+/databases/\\(default\\)/documents/freeMatchLedger/([^/]+))");
    /** hash -> raw JSON text of the document's fields object */
    private static final Map<String, String> FIELDS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java stubs/FirestoreServer.java <port>");
            System.exit(2);
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", FirestoreServer::handle);
        server.start();
        System.out.println("FirestoreServer listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        byte[] in;
        try (InputStream is = ex.getRequestBody()) {
            in = is.readAllBytes();
        }
        Matcher m = DOC_PATH.matcher(path);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        int status;
        String body;
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
            status = 401;
            body = error(401, "Missing or invalid bearer token.", "UNAUTHENTICATED");
        } else if (!m.matches()) {
            status = 400;
            body = error(400, "Not a freeMatchLedger document path: " + path, "INVALID_ARGUMENT");
        } else if (method.equals("GET")) {
            String fields = FIELDS.get(m.group(2));
            status = fields == null ? 404 : 200;
            body = fields == null ? error(404, "Document \"" + m.group(1) + "\" not found.", "NOT_FOUND")
                    : document(m.group(1), fields);
        } else if (method.equals("PATCH")) {
            String fields = fieldsOf(new String(in, StandardCharsets.UTF_8));
            if (fields == null) {
                status = 400;
                body = error(400, "Body must be a JSON object with a \"fields\" object.", "INVALID_ARGUMENT");
            } else {
                FIELDS.put(m.group(2), fields);
                status = 200;
                body = document(m.group(1), fields);
            }
        } else {
            status = 405;
            body = error(405, "Method not allowed: " + method, "INVALID_ARGUMENT");
        }
        System.out.println(method + " " + path + " " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String document(String name, String fields) {
        return "{\"name\":\"" + name + "\",\"fields\":" + fields + "}";
    }

    private static String error(int code, String message, String status) {
        return "{\"error\":{\"code\":" + code + ",\"message\":\"" + message.replace("\"", "\\\"")
                + "\",\"status\":\"" + status + "\"}}";
    }

    /** Raw text of the top-level "fields" object of a JSON body; null when absent or malformed. */
    static String fieldsOf(String s) {
        try {
            int i = expect(s, ws(s, 0), '{');
            i = ws(s, i);
            String found = null;
            if (i < s.length() && s.charAt(i) == '}') return null;
            while (true) {
                int keyEnd = skipString(s, i);
                String key = s.substring(i + 1, keyEnd - 1);
                int start = ws(s, expect(s, ws(s, keyEnd), ':'));
                int end = skipValue(s, start);
                if (key.equals("fields") && s.charAt(start) == '{') found = s.substring(start, end);
                i = ws(s, end);
                if (i < s.length() && s.charAt(i) == ',') { i = ws(s, i + 1); continue; }
                expect(s, i, '}');
                return found;
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Index just past the JSON value that starts at i; throws on malformed text. */
    static int skipValue(String s, int i) {
        if (i >= s.length()) throw new IllegalArgumentException("value expected at end of text");
        char c = s.charAt(i);
        if (c == '"') return skipString(s, i);
        if (c == '{' || c == '[') {
            char close = c == '{' ? '}' : ']';
            i = ws(s, i + 1);
            if (i < s.length() && s.charAt(i) == close) return i + 1;
            while (true) {
                if (c == '{') i = ws(s, expect(s, ws(s, skipString(s, i)), ':'));
                i = ws(s, skipValue(s, i));
                if (i < s.length() && s.charAt(i) == ',') { i = ws(s, i + 1); continue; }
                return expect(s, i, close);
            }
        }
        int j = i;
        while (j < s.length() && "+-.0123456789eEtrufalsn".indexOf(s.charAt(j)) >= 0) j++;
        if (j == i) throw new IllegalArgumentException("bad JSON at offset " + i);
        return j;
    }

    static int skipString(String s, int i) {
        i = expect(s, i, '"');
        while (i < s.length() && s.charAt(i) != '"') i += s.charAt(i) == '\\' ? 2 : 1;
        return expect(s, i, '"');
    }

    static int expect(String s, int i, char c) {
        if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("'" + c + "' expected at offset " + i);
        return i + 1;
    }

    static int ws(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }
}
