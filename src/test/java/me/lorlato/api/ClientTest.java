/*
 * Drives Binding as Unity would against a RewardsServer on a free local port, then checks the
 * kiipbinding log lines and the requests the server saw. Replies are handled on the main looper,
 * so the tests poll with await, which idles that looper between short sleeps instead of blocking.
 */
package me.lorlato.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.belratec.kiip.Binding;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import rewards.RewardsServer;

/** Each Binding call as Unity makes it, read from its log; then the client's rules. */
@RunWith(RobolectricTestRunner.class)
public class ClientTest {

  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  private final Binding binding = new Binding();
  private final RewardsServer server;

  public ClientTest() throws Exception {
    // Port 0 lets the system pick a free port, which the next line reads back to build the base
    // URL that Kiip reads at each send.
    server = new RewardsServer(0);
    System.setProperty("me.lorlato.api.url", "http://localhost:" + server.http.getAddress().getPort());
    UnityPlayer.currentActivity = activity;
  }

  @After public void stopServer() {
    server.http.stop(0);
  }

  /** Runs the main looper, where replies arrive, until done. */
  private static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; !done.getAsBoolean(); i++) {
      // await fails after 500 rounds, about five seconds of sleeps.
      assertTrue("timed out", i < 500);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  /** Waits until these "|"-joined lines end Binding's log. */
  private static void awaitLog(String last) throws InterruptedException {
    // Each entry gets a leading bar, so only whole lines match. For example, the log X, Y, Z joins
    // to "|X|Y|Z", which ends with "|Y|Z".
    await(() -> ShadowLog.getLogsForTag("kiipbinding").stream().map(item -> "|" + item.msg)
        .collect(Collectors.joining()).endsWith("|" + last));
  }

  /** Starts the key's first session and lets its promo notification go by itself. */
  private void startSession() throws InterruptedException {
    binding.kiipInit("key", "secret");
    binding.kiipStartSession();
    awaitLog("Start Session Finished w/ Promo|NotificationDidShow");
    // Five seconds is ResourceViews' NOTIFICATION_TIME, so the promo's timer fires and dismisses
    // it unclicked.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    awaitLog("NotificationDidDismiss(false)");
  }

  @Test public void startSessionShowsThePromoThenSendsTheLocation() throws Exception {
    startSession();
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(48.2);
    shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
    // The server records each request as the path, a space and the form, so the fix shows up as
    // lat=48.2 followed by the next parameter.
    await(() -> server.requests.stream().anyMatch(r -> r.matches("/location .*&lat=48.2&.*")));
  }

  @Test public void endSessionEndsTheSession() throws Exception {
    startSession();
    binding.kiipEndSession();
    awaitLog("End Session Finished");
    binding.kiipEndSession();
    // The first end cleared the server's session, so the same call now gets a 401 carrying the
    // server's error text.
    awaitLog("End Session Failed: (401) No session for this token");
  }

  @Test public void unlockAchievementRewardsButAReplyWhileAViewShowsCachesItsPageInstead() throws Exception {
    startSession();
    binding.kiipUnlockAchievement("win");
    awaitLog("Achievement Unlocked|With Reward|NotificationDidShow");
    // The first reward's notification is still up, so this reward is not shown. Its page is
    // expected in the cache under the name Kiip derives from its URL.
    binding.kiipUnlockAchievement("other");
    awaitLog("Achievement Unlocked|No Reward");
    String page = System.getProperty("me.lorlato.api.url") + "/page/achievement/other";
    await(() -> me.kiip.c.Cache.get().read(Kiip.fullscreenName(page)) != null);
  }

  @Test public void updateLeaderboardShowsTheReward() throws Exception {
    startSession();
    binding.kiipUpdateLeaderboard(120, "scores");
    awaitLog("Leaderboard Updated|NotificationDidShow");
  }

  @Test public void fullscreenShowsOnATapAndClosesWithItsDialog() throws Exception {
    binding.kiipInit("key", "secret");
    binding.kiipStartSession();
    // Once the notification shows, it is the content view's first child, as addContentView put it
    // there, and the next line taps it.
    awaitLog("NotificationDidShow");
    ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).performClick();
    awaitLog("NotificationDidDismiss(true)|FullscreenDidShow");
    ShadowDialog.getLatestDialog().dismiss();
    awaitLog("FullscreenDidDismiss");
  }

  @Test public void requestsRunOneAtATimeInCallOrderWithTheTokenOfTheReplyBefore() throws Exception {
    binding.kiipInit("key", "secret");
    binding.kiipStartSession();
    binding.kiipUnlockAchievement("a");
    binding.kiipEndSession();
    awaitLog("End Session Finished");
    // Page fetches run on their own threads in any order, so they are dropped before comparing.
    server.requests.removeIf(r -> r.startsWith("/page/"));
    String app = " app_key=key&app_secret=secret";
    // The unlock carries token1 from the start's reply, showing that its form was built only after
    // that reply arrived.
    assertEquals("[/session/start" + app + ", /achievement/unlock" + app + "&session_token=token1&id=a, "
        + "/session/end" + app + "&session_token=token1]", server.requests.toString());
    // Nothing listens on port 0, so the connection is refused before any status is read and the
    // code stays -1.
    System.setProperty("me.lorlato.api.url", "http://localhost:0");
    binding.kiipStartSession();
    awaitLog("Start Session Failed: (-1) java.net.ConnectException: Connection refused");
  }

}
