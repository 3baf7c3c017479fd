package me.lorlato.api;

import org.json.JSONObject;

/*
 * PACKAGE:
 */

final class a {

  /*
   * FIELDS:
   */

  final String a; // the achievement's id

  /*
   * CONSTRUCTOR:
   */

  /*package*/ a(JSONObject achievement) {
    a = achievement.optString("id");
  }

}
