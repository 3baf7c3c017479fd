/*
 * Applies a JSON response from a Kiip request to the shared Kiip state. It sets the session token,
 * replaces the achievement and leaderboard maps when the response carries them, and reconciles the
 * cached notification with notification_id. It then either hands the response to the factory or
 * reports a null resource straight to the listener. Both onSuccess and onFailure end with
 * notifyRequestFinished.
 */
package me.lorlato.api;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * PACKAGE:
 */

final class ResponseCallback extends me.kiip.g.a.JsonResponseHandler {

  /*
   * FIELDS:
   */

  final Kiip kiip;
  final Kiip.RequestListener listener;

  /*
   * CONSTRUCTOR:
   */

  /*package*/ ResponseCallback(Kiip kiip, Kiip.RequestListener listener) {
    this.kiip = kiip;
    this.listener = listener;
  }

  /*
   * METHODS:
   */

  @Override public final void onSuccess(JSONObject response) {
    // isNull is true for a missing key as well as for JSON null, so in both cases the token is
    // cleared.
    kiip.token.value = response.isNull("session_token") ? null : response.optString("session_token");

    JSONArray achievements = response.optJSONArray("achievements");
    // An absent array leaves the existing map untouched, while an empty array clears it.
    if (achievements != null) {
      kiip.achievements.clear();
      for (int i = 0; i < achievements.length(); i++) {
        Achievement achievement = new Achievement(achievements.optJSONObject(i));
        // Entries are keyed by id, so a later entry with the same id replaces an earlier one.
        kiip.achievements.put(achievement.id, achievement);
      }
    }

    JSONArray leaderboards = response.optJSONArray("leaderboards");
    if (leaderboards != null) {
      kiip.leaderboards.clear();
      for (int i = 0; i < leaderboards.length(); i++) {
        Leaderboard leaderboard = new Leaderboard(leaderboards.optJSONObject(i));
        kiip.leaderboards.put(leaderboard.id, leaderboard);
      }
    }

    String notificationId = response.optString("notification_id");
    // A missing or null notification_id deletes the cached layout and background files, and
    // reloads the views if a layout is currently held.
    if (response.isNull("notification_id")) {
      me.kiip.c.Cache cache = me.kiip.c.Cache.get();
      cache.delete("notification_layout.json");
      cache.delete("notification_bg.png");
      if (kiip.views.layout().value != null) {
        kiip.views.reload(kiip.context, kiip.handler);
      }
    } else if (notificationId != null) {
      String layout = me.kiip.c.Cache.get().read("notification_layout.json");
      // If no layout is cached, or the cached layout's id differs from notificationId, the cached
      // notification is cleared. If the cached JSON does not parse, the cache stays as it is.
      if (layout == null) {
        kiip.clearCachedNotification();
      } else {
        try {
          JSONObject notification = new JSONObject(layout);
          if (!notificationId.equals(notification.optString("id"))) {
            kiip.clearCachedNotification();
          }
        } catch (JSONException ex) {
          // Silent Fail
        }
      }
    }

    String fullscreenUrl = response.optString("web_cache_url");
    // When no view shows, the response and listener go to the factory. Otherwise the listener gets
    // a null resource at once and the fullscreen URL is cached.
    if (!kiip.views.isShowing()) {
      Map<String, Object> resource = new HashMap<String, Object>();
      resource.put("listener", listener);
      resource.put("web_cache_url", fullscreenUrl);
      kiip.factory.deliver(response, resource, kiip.viewListener);
    } else {
      if (listener != null) {
        // The listener, when present, gets a null resource, just like a request that returned no
        // promo.
        listener.onFinished(kiip, null);
      }
      Kiip.cacheFullscreen(fullscreenUrl);
    }

    kiip.notifyRequestFinished();
  }

  @Override public final void onFailure(KiipException ex) {
    if (listener != null) {
      listener.onError(kiip, ex);
    }

    kiip.notifyRequestFinished();
  }

}
