/*
 * Sends one POST per call on a new thread and hands the outcome back through the given Handler, so
 * onSuccess or onFailure runs on that handler's thread. fetch returns either the parsed reply or a
 * KiipException, and post picks the callback by the result's type.
 */
package me.kiip.g.a;

import android.os.Handler;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import me.lorlato.api.KiipException;

import org.json.JSONObject;

/*
 * PUBLIC:
 */

/** POSTs a form off the main thread; the handler gets onSuccess for 200, else onFailure. */
public abstract class JsonResponseHandler {

  /*
   * METHODS:
   */

  public abstract void onSuccess(JSONObject response);

  public abstract void onFailure(KiipException ex);

  public final void post(Handler handler, String url, String body) {
    new Thread(() -> {
      Object reply = fetch(url, body);
      handler.post(() -> {
        if (reply instanceof JSONObject) {
          onSuccess((JSONObject) reply);
        } else {
          onFailure((KiipException) reply);
        }
      });
    }).start();
  }

  /** The JSON, or a KiipException of the status (-1: none) and the server's error. */
  private static Object fetch(String url, String body) {
    // The status stays -1 when the failure comes before a status is read, as with a refused
    // connection.
    int status = -1;
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setDoOutput(true);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
      status = connection.getResponseCode();
      if (status == 200) {
        // Any other status, 201 included, is a failure, and a 200 whose body isn't JSON also ends
        // in the catch.
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
      }
      InputStream error = connection.getErrorStream();
      String message = connection.getResponseMessage();
      // An error body that isn't JSON throws into the catch, which keeps the status but uses the
      // exception's text.
      return new KiipException(status, error == null ? message
          : new JSONObject(new String(error.readAllBytes(), StandardCharsets.UTF_8)).optString("error", message));
    } catch (Exception ex) {
      return new KiipException(status, ex.toString());
    }
  }

}
