/*
 * Stand-in for the app's API server (the streak widget's /api/streak and the push token calls),
 * for running the app here. Plain JDK, no build:
 *
 *     java stubs/ApiServer.java 8089 stubs/users.txt
 *
 * The data file has one user a line: the value of the `session` cookie, then that user's study
 * dates (yyyy-MM-dd), separated by spaces. Days are counted in Asia/Tehran time, as the app does.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves JSON streak data and records push tokens for the users read from the data file at start,
 * on a loopback HttpServer with one handler per path. Both handlers first map the session cookie
 * to a known user and answer 401 without one. The streak handler counts the current run back from
 * today, or from yesterday when today has no date, plus the longest run of consecutive dates and a
 * Saturday-first week. A valid push call adds or removes a token in that user's insertion-ordered
 * set and answers 204.
 */
public class ApiServer {
    private static final ZoneId TEHRAN = ZoneId.of("Asia/Tehran");
    private static final String[] LABELS = {"ش", "ی", "د", "س", "چ", "پ", "ج"};
    private static final Pattern TOKEN = Pattern.compile("\"token\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final Map<String, TreeSet<LocalDate>> users = new HashMap<>();
    private final Map<String, Set<String>> tokens = new HashMap<>();

    public static void main(String[] args) throws IOException {
        ApiServer api = new ApiServer();
        for (String line : Files.readAllLines(Path.of(args[1]))) {
            String[] parts = line.trim().split("\\s+");
            if (parts[0].isEmpty() || parts[0].startsWith("#")) continue;
            TreeSet<LocalDate> dates = new TreeSet<>();
            for (int i = 1; i < parts.length; i++) dates.add(LocalDate.parse(parts[i]));
            api.users.put(parts[0], dates);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/streak", api::streak);
        server.createContext("/api/push/register", exchange -> api.push(exchange, true));
        server.createContext("/api/push/unregister", exchange -> api.push(exchange, false));
        server.start();
        System.out.println("API stand-in on http://127.0.0.1:" + args[0] + " with " + api.users.size() + " users");
    }

    /** The session cookie's user, or null when the cookie is missing or unknown. */
    private String user(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("session") && users.containsKey(pair[1])) return pair[1];
            }
        }
        return null;
    }

    private void streak(HttpExchange exchange) throws IOException {
        String user = user(exchange);
        if (user == null || !exchange.getRequestMethod().equals("GET")) {
            reply(exchange, user == null ? 401 : 405, null);
            return;
        }
        TreeSet<LocalDate> dates = users.get(user);
        LocalDate today = LocalDate.now(TEHRAN);
        LocalDate end = dates.contains(today) ? today : today.minusDays(1);
        int current = 0;
        for (LocalDate day = end; dates.contains(day); day = day.minusDays(1)) current++;
        int max = 0;
        int run = 0;
        LocalDate previous = null;
        for (LocalDate date : dates) {
            run = previous != null && previous.plusDays(1).equals(date) ? run + 1 : 1;
            max = Math.max(max, run);
            previous = date;
        }
        LocalDate saturday = today.minusDays((today.getDayOfWeek().getValue() + 1) % 7);
        List<String> week = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            LocalDate day = saturday.plusDays(i);
            week.add(String.format("{\"date\":\"%s\",\"label\":\"%s\",\"done\":%b,\"is_today\":%b}",
                day, LABELS[i], dates.contains(day), day.equals(today)));
        }
        String last = dates.isEmpty() ? "" : ",\"last_activity_date\":\"" + dates.last() + "\"";
        reply(exchange, 200, String.format(
            "{\"current_streak\":%d,\"max_streak\":%d%s,\"studied_today\":%b,\"week\":[%s]}",
            current, max, last, dates.contains(today), String.join(",", week)));
    }

    private void push(HttpExchange exchange, boolean register) throws IOException {
        String user = user(exchange);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher token = TOKEN.matcher(body);
        if (user == null || !exchange.getRequestMethod().equals("POST") || !token.find()) {
            reply(exchange, user == null ? 401 : 400, null);
            return;
        }
        Set<String> userTokens = tokens.computeIfAbsent(user, key -> new LinkedHashSet<>());
        boolean changed = register ? userTokens.add(token.group(1)) : userTokens.remove(token.group(1));
        if (changed) System.out.println((register ? "registered " : "unregistered ") + token.group(1) + " for " + user);
        reply(exchange, 204, null);
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        if (json != null) exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
        exchange.close();
    }
}
