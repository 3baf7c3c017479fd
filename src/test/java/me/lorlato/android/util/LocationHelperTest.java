/*
 * Checks LocationHelper against Robolectric's shadow LocationManager, using fixes set as
 * last-known locations or simulated as updates. One test checks which provider's last fix is
 * returned, and the other checks which updates reach a listener. The tests edit fixes after
 * handing them over and assert identity, so they rely on the shadow giving back the very objects.
 */
package me.lorlato.android.util;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {

  private final Context context = RuntimeEnvironment.getApplication();
  private final ShadowLocationManager manager = shadowOf(context.getSystemService(LocationManager.class));
  private final List<Location> fixes = new ArrayList<Location>();

  private static Location fix(String provider, float accuracy, long hours) {
    Location location = new Location(provider);
    location.setAccuracy(accuracy);
    // Times are whole hours since the epoch in milliseconds, so hours 20 gives 72,000,000 ms.
    location.setTime(hours * 60 * 60 * 1000);
    return location;
  }

  /** Network as the coarse provider and "fine" as the fine one: Robolectric gives gps for both. */
  private LocationHelper twoProviders() {
    manager.setProviderEnabled(GPS_PROVIDER, false);
    manager.setProviderEnabled(NETWORK_PROVIDER, true);
    Criteria fine = new Criteria();
    fine.setAccuracy(Criteria.ACCURACY_FINE);
    fine.setPowerRequirement(Criteria.POWER_HIGH);
    manager.setProviderProperties("fine", new ShadowLocationManager.ProviderProperties(fine));
    manager.setProviderEnabled("fine", true);
    return new LocationHelper(context);
  }

  @Test public void lastKnownLocationIsTheNewerOfFixesOver12HoursApartElseTheMoreAccurate() {
    LocationHelper helper = twoProviders();
    assertNull(helper.getLastKnownLocation());
    // Coarse alone is returned. Fine at hour 0 loses to coarse at hour 20, though fine is more
    // accurate, because they are 20 hours apart. Fine moved to hour 40 then wins although coarse
    // is now accuracy 1. At equal times the smaller accuracy, coarse's 1, wins, and at equal
    // accuracy 5 fine wins.
    Location coarse = fix(NETWORK_PROVIDER, 100, 20);
    manager.setLastKnownLocation(NETWORK_PROVIDER, coarse);
    assertSame(coarse, helper.getLastKnownLocation());
    Location fine = fix("fine", 5, 0);
    manager.setLastKnownLocation("fine", fine);
    assertSame(coarse, helper.getLastKnownLocation());
    fine.setTime(coarse.getTime() * 2);
    coarse.setAccuracy(1);
    assertSame(fine, helper.getLastKnownLocation());
    fine.setTime(coarse.getTime());
    assertSame(coarse, helper.getLastKnownLocation());
    coarse.setAccuracy(5);
    assertSame(fine, helper.getLastKnownLocation());
  }

  @Test public void updatesPassTheFirstFixOnIgnoreAWorseOneAndGiveNullWithoutAFix() {
    // The first fix, coarse at accuracy 10, is passed on, and the later fine fix at accuracy 50 is
    // worse and dropped.
    twoProviders().requestLocationUpdates(fixes::add);
    Location coarse = fix(NETWORK_PROVIDER, 10, 0);
    manager.simulateLocation(coarse);
    manager.simulateLocation(fix("fine", 50, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertEquals(Arrays.asList(coarse), fixes);

    LocationHelper helper = new LocationHelper(context);
    // With 1000 passed and a second idled with no fix, the list is expected to gain its first
    // null. The fix after removeUpdates adds nothing, and a helper with every provider off gives
    // the second null at once.
    helper.requestLocationUpdates(fixes::add, 1000);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    helper.requestLocationUpdates(fixes::add);
    helper.removeUpdates();
    manager.simulateLocation(fix("fine", 5, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    manager.setProviderEnabled(NETWORK_PROVIDER, false);
    manager.setProviderEnabled("fine", false);
    manager.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
    new LocationHelper(context).requestLocationUpdates(fixes::add);
    assertEquals(Arrays.asList(coarse, null, null), fixes);
  }

}
