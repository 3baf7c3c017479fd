/*
 * Queues each public call as a path with name/value pairs, together with a RequestRunnable, and
 * posts the runnables one at a time to a main-looper handler. prepareRequest builds the form from
 * the oldest queued request when it runs, and fireRequest posts it through ResponseCallback. The
 * next runnable is posted only when notifyRequestFinished is called again. Replies reach listeners
 * through Factory, and showResource hands a Resource to ResourceViews, which shares the cache
 * folder opened in the constructor.
 */
package me.lorlato.api;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

/*
 * PUBLIC:
 */

/** The rewards client: requests run one at a time in call order, on the URL me.lorlato.api.url. */
public final class Kiip {

  /*
   * TYPES:
   */

  public interface RequestListener<T> {
    void onFinished(Kiip kiip, T response);

    void onError(Kiip kiip, KiipException exception);
  }

  public interface ViewListener {
    void onNotificationDidShow(Resource resource);

    void onNotificationDidDismiss(Resource resource, boolean clicked);

    void onFullscreenDidShow(Resource resource);

    void onFullscreenDidDismiss(Resource resource);
  }

  /** The session token, and the cached notification layout in views.layout(). */
  static final class Text {
    String value;
  }

  /** Hands a reply to its listener: a Resource when it offers a page, else null. */
  final class Factory {
    void deliver(JSONObject response, Map<String, Object> resource, ViewListener viewListener) {
      RequestListener listener = (RequestListener) resource.get("listener");
      if (listener != null) {
        // The listener gets null only when the map's web_cache_url is the empty string. Any other
        // value, null included, gives a Resource built from the whole reply. A map with no
        // listener drops the reply.
        listener.onFinished(Kiip.this, "".equals(resource.get("web_cache_url")) ? null : new Resource(response, viewListener));
      }
    }
  }

  /*
   * FIELDS:
   */

  private static Kiip instance;

  /**
   * This one main-looper handler carries the queued runnables, the HTTP replies and the
   * notification timer.
   */
  final Handler handler = new Handler(Looper.getMainLooper());
  final Text token = new Text();
  final Factory factory = new Factory();
  final Context context;
  final ResourceViews views = new ResourceViews();
  final Map<String, Achievement> achievements = new HashMap<String, Achievement>();
  final Map<String, Leaderboard> leaderboards = new HashMap<String, Leaderboard>();
  ViewListener viewListener;

  private final String appKey;
  private final String appSecret;
  /** Each: its path, then parameter names and values. */
  private final LinkedList<String[]> requests = new LinkedList<String[]>();
  private final LinkedList<RequestRunnable> runnables = new LinkedList<RequestRunnable>();
  /**
   * busy is true from the moment a runnable is posted until notifyRequestFinished finds no
   * runnable left. While it is true, queue only appends.
   */
  private boolean busy;
  /** The prepared request: its path and its form. */
  private String[] request;
  private Activity activity;

  /*
   * CONSTRUCTOR:
   */

  private Kiip(Context context, String appKey, String appSecret) {
    this.context = context;
    this.appKey = appKey;
    this.appSecret = appSecret;
    // The cache must exist before views.reload, which reads the notification layout from it.
    me.kiip.c.Cache.init(context);
    views.reload(context, handler);
  }

  /*
   * METHODS:
   */

  public static void init(Context context, String appKey, String appSecret) {
    instance = new Kiip(context, appKey, appSecret);
  }

  public static Kiip getInstance() {
    return instance;
  }

  /** Needed before a resource shows. */
  public void setViewListener(ViewListener listener) {
    viewListener = listener;
  }

  public void startSession(Activity activity, RequestListener<Resource> listener) {
    // showResource shows resources in the activity of the latest startSession or endSession call.
    this.activity = activity;
    queue(listener, "/session/start");
  }

  public void endSession(Activity activity, RequestListener<Resource> listener) {
    this.activity = activity;
    queue(listener, "/session/end");
  }

  public void unlockAchievement(String id, RequestListener<Resource> listener) {
    queue(listener, "/achievement/unlock", "id", id);
  }

  public void saveLeaderboard(String id, int score, RequestListener<Resource> listener) {
    queue(listener, "/leaderboard/save", "id", id, "score", String.valueOf(score));
  }

  public void setUserLocation(Location location, RequestListener<Resource> listener) {
    // A null location queues nothing and never calls the listener.
    if (location != null) {
      queue(listener, "/location", "lat", "" + location.getLatitude(), "lng", "" + location.getLongitude(),
          "accuracy", "" + location.getAccuracy());
    }
  }

  public void showResource(Resource resource) {
    if (resource != null) {
      views.show(activity, resource);
    }
  }

  /** Fetches a fullscreen page into the cache off the main thread. */
  public static void cacheFullscreen(String url) {
    // An empty URL, which Resource holds when the reply names no page, fetches nothing.
    if (url.isEmpty()) {
      return;
    }
    new Thread(() -> {
      try (InputStream in = new URL(url).openStream()) {
        me.kiip.c.Cache.get().write(fullscreenName(url), new String(in.readAllBytes(), StandardCharsets.UTF_8));
      } catch (Exception ex) {
        // Silent Fail: the fullscreen loads the page itself.
      }
    }).start();
  }

  /**
   * The cached page is named by the URL's hash in hex, so the same URL always maps to the same
   * file. A negative hash prints as eight hex digits with no sign.
   */
  static String fullscreenName(String url) {
    return "fullscreen_" + Integer.toHexString(url.hashCode()) + ".html";
  }

  private void queue(RequestListener<Resource> listener, String... request) {
    requests.add(request);
    // Each call adds one request and one runnable, so both lists keep the same length.
    runnables.add(new RequestRunnable(this, listener));
    if (!busy) {
      notifyRequestFinished();
    }
  }

  void notifyRequestFinished() {
    RequestRunnable next = runnables.poll();
    // Until this is called again after a request completes, busy stays true and every later
    // request waits.
    busy = next != null;
    if (busy) {
      handler.post(next);
    }
  }

  /** Takes the next queued request and adds the app's key and secret and the session token. */
  void prepareRequest() {
    // The token is read now, not at queue time, so the form carries whatever token is set when the
    // request is prepared.
    String[] next = requests.poll();
    String form = "app_key=" + encode(appKey) + "&app_secret=" + encode(appSecret);
    if (token.value != null) {
      form += "&session_token=" + encode(token.value);
    }
    // Pairs start at index 1. For example, {"/achievement/unlock", "id", "a"} with token token1
    // gives app_key=key&app_secret=secret&session_token=token1&id=a.
    for (int i = 1; i < next.length; i += 2) {
      form += "&" + next[i] + "=" + encode(next[i + 1]);
    }
    request = new String[] {next[0], form};
  }

  void fireRequest(RequestListener listener) {
    // The base URL is read from the system property on every send, so changing the property
    // redirects later requests.
    new ResponseCallback(this, listener).post(handler, System.getProperty("me.lorlato.api.url") + request[0], request[1]);
  }

  void clearCachedNotification() {
    // After the deletes, the reload leaves the layout text null until a new layout is written.
    me.kiip.c.Cache.get().delete("notification_layout.json");
    me.kiip.c.Cache.get().delete("notification_bg.png");
    views.reload(context, handler);
  }

  private static String encode(String value) {
    // A null value is sent as an empty parameter, and spaces become plus signs.
    return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

}
