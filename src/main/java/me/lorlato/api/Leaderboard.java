/*
 * Keeps a leaderboard's id from a reply entry, or the empty string when the entry has none.
 */
package me.lorlato.api;

import org.json.JSONObject;

/*
 * PACKAGE:
 */

final class Leaderboard {

  /*
   * FIELDS:
   */

  final String id;

  /*
   * CONSTRUCTOR:
   */

  /*package*/ Leaderboard(JSONObject leaderboard) {
    id = leaderboard.optString("id");
  }

}
