/*
 * Stand-in for the player-stats API that CricHeroesClient reads (GET {base}/player/{id}/stats).
 * It loads a data file holding one JSON object that maps each player id to the JSON that
 * player's stats answer carries (for example a list of {"title":..,"value":..} pairs, the shape
 * parseCareerJson reads), answers 200 with exactly that JSON for a known id and 404 for any other.
 * Every request is logged on stdout as "<METHOD> <path> <status>".
 *
 * Usage: java stubs/RecordsServer.java <port> <data-file>    (port 0 picks a free one)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecordsServer {
    private static final Pattern STATS_PATH = Pattern.compile("/player/([0-9]+)/stats/?");

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/RecordsServer.java <port> <data-file>");
            System.exit(2);
        }
        Map<String, String> players = readDataFile(Files.readString(Path.of(args[1]), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> handle(ex, players));
        server.start();
        System.out.println("RecordsServer listening on http://127.0.0.1:" + server.getAddress().getPort()
                + " (" + players.size() + " players from " + args[1] + ")");
    }

    private static void handle(HttpExchange ex, Map<String, String> players) throws IOException {
        String path = ex.getRequestURI().getPath();
        Matcher m = STATS_PATH.matcher(path);
        int status;
        String body;
        if (!ex.getRequestMethod().equals("GET")) {
            status = 405;
            body = "{\"error\":\"method not allowed\"}";
        } else if (m.matches() && players.containsKey(m.group(1))) {
            status = 200;
            body = players.get(m.group(1));
        } else {
            status = 404;
            body = "{\"error\":\"no such player\"}";
        }
        System.out.println(ex.getRequestMethod() + " " + path + " " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Reads the top-level JSON object: player id -> the raw JSON text of its value. */
    static Map<String, String> readDataFile(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        int i = expect(s, ws(s, 0), '{');
        i = ws(s, i);
        if (i < s.length() && s.charAt(i) == '}') return out;
        while (true) {
            int keyEnd = skipString(s, i);
            String id = s.substring(i + 1, keyEnd - 1).trim();
            int start = ws(s, expect(s, ws(s, keyEnd), ':'));
            int end = skipValue(s, start);
            if (!id.matches("[0-9]+")) throw new IllegalArgumentException("player id is not a number: " + id);
            out.put(Long.toString(Long.parseLong(id)), s.substring(start, end));
            i = ws(s, end);
            if (i < s.length() && s.charAt(i) == ',') { i = ws(s, i + 1); continue; }
            expect(s, i, '}');
            return out;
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
