package me.lorlato.api;

import org.json.JSONObject;

/*
 * PACKAGE:
 */

final class o {

  /*
   * FIELDS:
   */

  final String a; // the leaderboard's id

  /*
   * CONSTRUCTOR:
   */

  /*package*/ o(JSONObject leaderboard) {
    a = leaderboard.optString("id");
  }

}
