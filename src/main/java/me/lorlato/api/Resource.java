/*
 * Holds a reply's message and page URL, each empty when missing, plus the listener told as its
 * views show and close.
 */
package me.lorlato.api;

import org.json.JSONObject;

/*
 * PUBLIC:
 */

public final class Resource {

  /*
   * FIELDS:
   */

  final String text;
  final String url;
  final Kiip.ViewListener listener;

  /*
   * CONSTRUCTOR:
   */

  /*package*/ Resource(JSONObject response, Kiip.ViewListener listener) {
    text = response.optString("message");
    url = response.optString("web_cache_url");
    this.listener = listener;
  }

}
