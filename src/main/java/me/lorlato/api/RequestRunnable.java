/*
 * When run, has the given Kiip instance prepare its request and then fire it with the stored
 * listener, in that order.
 */
package me.lorlato.api;

/*
 * PACKAGE:
 */

final class RequestRunnable implements Runnable {

  /*
   * FIELDS:
   */

  final Kiip kiip;
  final Kiip.RequestListener listener;

  /*
   * CONSTRUCTOR:
   */

  /*package*/ RequestRunnable(Kiip kiip, Kiip.RequestListener listener) {
    this.kiip = kiip;
    this.listener = listener;
  }

  /*
   * METHODS:
   */

  @Override public final void run() {
    kiip.prepareRequest();
    kiip.fireRequest(listener);
  }

}
