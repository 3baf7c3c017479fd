/*
 * Keeps an achievement's id from a reply entry, or the empty string when the entry has none.
 */
package me.lorlato.api;

import org.json.JSONObject;

/*
 * PACKAGE:
 */

final class Achievement {

  /*
   * FIELDS:
   */

  final String id;

  /*
   * CONSTRUCTOR:
   */

  /*package*/ Achievement(JSONObject achievement) {
    id = achievement.optString("id");
  }

}
