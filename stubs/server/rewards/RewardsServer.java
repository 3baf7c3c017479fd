package rewards;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.*;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the rewards server, computing each reply from what it was sent: a key's session
 * token, rewards (a promo on its first session, an achievement's first unlock, a leaderboard's best
 * score) as pages under /page/. Run: java stubs/server/rewards/RewardsServer.java PORT
 */
public final class RewardsServer {

  /** What the server keeps for one app key. */
  private static final class App {
    String token;
    String location;
    boolean promoted;
    final Set<String> achievements = new LinkedHashSet<>();
    final Map<String, Integer> leaderboards = new LinkedHashMap<>();
  }

  public final HttpServer http;
  public final List<String> requests = new Vector<>();
  private final Map<String, App> apps = new HashMap<>();
  private int tokens;

  public RewardsServer(int port) throws IOException {
    http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    http.createContext("/", this::handle);
    http.start();
  }

  public static void main(String[] args) throws IOException {
    new RewardsServer(Integer.parseInt(args[0]));
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String request = path + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8);
    System.out.println("server: " + request);
    requests.add(request);
    int status = 200;
    String reply = "<html><body><h1>Reward: " + path.substring(6) + "</h1></body></html>";
    if (!path.startsWith("/page/")) {
      try {
        reply = answer(path, request.substring(path.length() + 1), exchange.getRequestHeaders().getFirst("Host"));
      } catch (IllegalStateException refusal) { // "STATUS error"
        status = Integer.parseInt(refusal.getMessage().substring(0, 3));
        reply = "{\"error\": " + quote(refusal.getMessage().substring(4)) + "}";
      }
    }
    byte[] bytes = reply.getBytes(UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  private String answer(String path, String form, String host) {
    Map<String, String> params = new HashMap<>();
    for (String pair : form.split("&")) {
      String[] nameValue = pair.split("=", 2);
      params.put(nameValue[0], URLDecoder.decode(nameValue[nameValue.length - 1], UTF_8));
    }
    String key = params.getOrDefault("app_key", "");
    if (key.isEmpty() || params.getOrDefault("app_secret", "").isEmpty()) {
      throw new IllegalStateException("401 Missing app key or secret");
    }
    App app = apps.computeIfAbsent(key, k -> new App());
    String id = params.getOrDefault("id", "");
    String reward = null;
    if (path.equals("/session/start")) {
      app.token = "token" + (++tokens);
      reward = app.promoted ? null : "promo/";
      app.promoted = true;
    } else if (app.token == null || !app.token.equals(params.get("session_token"))) {
      throw new IllegalStateException("401 No session for this token");
    } else if (path.equals("/session/end")) {
      app.token = null;
    } else if (path.equals("/location")) {
      app.location = params.get("lat") + "," + params.get("lng");
    } else if (id.isEmpty()) {
      throw new IllegalStateException("400 Missing id");
    } else if (path.equals("/achievement/unlock")) {
      reward = app.achievements.add(id) ? "achievement/" : null;
    } else {
      int score = Integer.parseInt(params.get("score"));
      Integer best = app.leaderboards.put(id, Math.max(score, app.leaderboards.getOrDefault(id, score)));
      reward = best == null || score > best ? "leaderboard/" : null;
    }

    String json = "{\"session_token\": " + (app.token == null ? "null" : quote(app.token))
        + ", \"achievements\": " + ids(app.achievements) + ", \"leaderboards\": " + ids(app.leaderboards.keySet());
    if (reward != null) {
      reward += URLEncoder.encode(id, UTF_8);
      json += ", \"web_cache_url\": " + quote("http://" + host + "/page/" + reward)
          + ", \"message\": " + quote("You earned a reward: " + reward);
    }
    return json + "}";
  }

  private static String ids(Collection<String> ids) {
    return ids.stream().map(id -> "{\"id\": " + quote(id) + "}").collect(Collectors.joining(", ", "[", "]"));
  }

  private static String quote(String text) {
    return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }
}
