/*
 * A checked exception for a failed request, which keeps a numeric code beside the message for
 * getCode.
 */
package me.lorlato.api;

/*
 * PUBLIC:
 */

public class KiipException extends Exception {

  /*
   * FIELDS:
   */

  private final int code;

  /*
   * CONSTRUCTOR:
   */

  /** The code: the reply's HTTP status, negative for no reply. */
  public KiipException(int code, String message) {
    super(message);
    this.code = code;
  }

  /*
   * METHODS:
   */

  public int getCode() {
    return code;
  }

}
