/*
 * Adds a resource's message as a TextView over the activity's content and removes it after five
 * seconds or on a tap. A tap also opens a fullscreen Dialog whose WebView shows the resource's
 * page, taken from the cache when it was fetched earlier. The notification and fullscreen fields
 * track what is on screen for isShowing, and each step is reported to the resource's listener.
 */
package me.lorlato.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

/*
 * PACKAGE:
 */

/**
 * Shows a resource: a notification, which a tap turns into a fullscreen dialog on its page.
 */
final class ResourceViews {

  /*
   * FIELDS:
   */

  private static final int NOTIFICATION_TIME = 1000 * 5; // 5 seconds.

  /**
   * This shares Kiip.Text with the session token, and its value is null when no layout is cached.
   */
  private final Kiip.Text layout = new Kiip.Text();
  private Handler handler;
  private View notification;
  private Dialog fullscreen;

  /*
   * METHODS:
   */

  /** Reloads the cached custom notification layout, and keeps the handler for timers. */
  void reload(Context context, Handler handler) {
    this.handler = handler;
    layout.value = me.kiip.c.Cache.get().read("notification_layout.json");
  }

  boolean isShowing() {
    return notification != null || fullscreen != null;
  }

  Kiip.Text layout() {
    return layout;
  }

  void show(Activity activity, Resource resource) {
    TextView view = new TextView(activity);
    view.setText(resource.text);
    Runnable timeout = () -> dismiss(view, resource, false);
    view.setOnClickListener(v -> {
      // The timer must be cancelled first: after the tap's dismiss the view has no parent, so the
      // timed dismiss would fail on a null parent.
      handler.removeCallbacks(timeout);
      dismiss(view, resource, true);
      showFullscreen(activity, resource);
    });
    activity.addContentView(view, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    notification = view;
    handler.postDelayed(timeout, NOTIFICATION_TIME);
    resource.listener.onNotificationDidShow(resource);
  }

  private void dismiss(View view, Resource resource, boolean clicked) {
    ((ViewGroup) view.getParent()).removeView(view);
    notification = null;
    resource.listener.onNotificationDidDismiss(resource, clicked);
  }

  private void showFullscreen(Activity activity, Resource resource) {
    WebView web = new WebView(activity);
    String page = me.kiip.c.Cache.get().read(Kiip.fullscreenName(resource.url));
    if (page == null) {
      web.loadUrl(resource.url);
    } else {
      // Using the page URL as the base lets relative links in the cached copy resolve as they do
      // on the live page.
      web.loadDataWithBaseURL(resource.url, page, "text/html", "UTF-8", null);
    }
    fullscreen = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    fullscreen.setContentView(web);
    fullscreen.setOnDismissListener(dialog -> {
      // Clearing the field here is what lets isShowing turn false again.
      fullscreen = null;
      resource.listener.onFullscreenDidDismiss(resource);
    });
    fullscreen.show();
    resource.listener.onFullscreenDidShow(resource);
  }

}
