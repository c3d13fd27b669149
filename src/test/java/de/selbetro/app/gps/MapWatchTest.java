/*
 * Drives the map watch end to end under Robolectric. Each test gets a fresh AppHost with GPS on,
 * posts plugin calls as the page would, and reads the replies, the foreground notification and
 * GpsService's static running flag. Permission is either granted up front with grantLocation or
 * answered later with answerPermissions, and that choice decides when start resolves. Every
 * AppHost call ends in settle, so each assertion sees the state after the bridge, the main looper
 * and the service have drained.
 */
package de.selbetro.app.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.location.LocationManager;

import com.getcapacitor.JSObject;

import de.selbetro.app.MainActivity;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2, 3, 6, 7 and 8: the map watch, status, the notification and the app's close. */
@RunWith(RobolectricTestRunner.class)
public class MapWatchTest {

  /**
   * Built anew before each test. Its constructor resets GpsService's static fields, so no test
   * sees the previous test's service.
   */
  private AppHost host;

  @Before
  public void startApp() throws Exception {
    host = new AppHost();
    // Turns the GPS provider on so start is not rejected with GPS_DISABLED. The network provider
    // is already on from AppHost.
    host.gps(true);
  }

  @Test
  public void startRunsInTheForegroundAndSendsPositions() throws Exception {
    host.grantLocation();
    // The listener is registered before start so that the fix's position event reaches it. reply()
    // returns the latest event sent for this callback id.
    String positions = host.call("addListener", "{\"eventName\":\"position\"}");

    // Permission is already granted, so start resolves inside call(). call's settle also plays the
    // service start, so isRunning and the notification can be checked straight away.
    assertTrue(host.reply(host.call("start", "{}")).getBool("success"));
    assertTrue(GpsService.isRunning());
    assertEquals("Selbetro verwendet deinen Standort", host.title());
    assertEquals("Beenden", host.notification().actions[0].title.toString());

    // The satellite counts are set before the fix so that the position carries 7 used and 12
    // visible.
    host.satellites(7, 12);
    host.fix(LocationManager.GPS_PROVIDER, 52.52, 13.405);

    JSObject position = host.reply(positions).getJSObject("data");
    assertEquals(52.52, position.getDouble("latitude"), 1e-9);
    assertEquals(13.405, position.getDouble("longitude"), 1e-9);
    assertEquals("gps", position.getString("provider"));
    assertEquals(7, position.getInt("satellitesUsed"));
    assertEquals(12, position.getInt("satellitesVisible"));
    // The simulated Location sets no accuracy, so the event carries accuracy as null instead of
    // leaving the key out.
    assertTrue(position.isNull("accuracy"));
    assertTrue(position.has("time"));
  }

  @Test
  public void startAsksForLocationAndNeedsGps() throws Exception {
    // Without permission, start stays pending: the page gets no reply until the request is
    // answered.
    String denied = host.call("start", "{}");
    assertTrue(host.replies(denied).isEmpty());
    assertEquals(
        Set.of(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS),
        Set.of(shadowOf(host.activity.get()).getLastRequestedPermission().requestedPermissions));
    // Denying resolves the pending call with PERMISSION_DENIED, and no service starts.
    host.answerPermissions(false);
    assertEquals("PERMISSION_DENIED", host.reply(denied).getJSObject("error").getString("code"));
    assertFalse(GpsService.isRunning());

    String granted = host.call("start", "{}");
    host.answerPermissions(true);
    assertTrue(host.reply(granted).getBool("success"));
    assertTrue(GpsService.isRunning());

    // With permission held but GPS switched off, start is answered at once with GPS_DISABLED.
    host.gps(false);
    assertEquals("GPS_DISABLED", host.reply(host.call("start", "{}")).getJSObject("error").getString("code"));
  }

  @Test
  public void stopEndsTheServiceUnlessARideRuns() throws Exception {
    host.grantLocation();
    String stopped = host.call("addListener", "{\"eventName\":\"stopped\"}");
    host.call("start", "{}");

    // With no ride running, stop destroys the service and fires the stopped event once.
    host.call("stop", "{}");
    assertNull(host.service());
    assertFalse(GpsService.isRunning());
    assertEquals(1, host.replies(stopped).size());

    host.call("start", "{}");
    host.call("startRide", "{\"url\":\"http://127.0.0.1:9\",\"token\":\"t\",\"ride\":\"r1\"}");
    // With a ride running, stop leaves the service and the running flag in place and sends no
    // second stopped event, so the count stays at 1.
    host.call("stop", "{}");
    assertNotNull(host.service());
    assertTrue(GpsService.isRunning());
    assertEquals(1, host.replies(stopped).size());
  }

  @Test
  public void statusTellsRunningRideAndQueued() throws Exception {
    // Before anything starts, status reports not running, no ride key and zero queued points.
    JSObject idle = host.reply(host.call("status", "{}")).getJSObject("data");
    assertFalse(idle.getBool("running"));
    assertFalse(idle.has("ride"));
    assertEquals(0, (int) idle.getInteger("queued"));

    host.grantLocation();
    // startRide without a prior start is enough for status to report running.
    host.call("startRide", "{\"url\":\"http://127.0.0.1:9\",\"token\":\"t\",\"ride\":\"r1\"}");
    host.fix(LocationManager.GPS_PROVIDER, 52.5, 13.4);
    host.fix(LocationManager.GPS_PROVIDER, 52.6, 13.5);

    JSObject riding = host.reply(host.call("status", "{}")).getJSObject("data");
    assertTrue(riding.getBool("running"));
    assertEquals("r1", riding.getString("ride"));
    // Two GPS fixes one second apart give two queued points at status time.
    assertEquals(2, (int) riding.getInteger("queued"));
  }

  @Test
  public void notificationShowsTheRideAndOpensTheApp() throws Exception {
    host.grantLocation();
    host.call("start", "{}");
    host.call("startRide", "{\"url\":\"http://127.0.0.1:9\",\"token\":\"t\",\"ride\":\"r1\"}");

    Notification notification = host.notification();
    // A running ride replaces the title and the action text that the map watch's notification
    // shows.
    assertEquals("Ausfahrt läuft", host.title());
    assertEquals("Ausfahrt beenden", notification.actions[0].title.toString());

    // Sending the content intent starts MainActivity, which Robolectric records as the next
    // started activity.
    notification.contentIntent.send();
    assertEquals(
        MainActivity.class.getName(),
        shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void closingTheAppEndsTheMapWatch() throws Exception {
    host.grantLocation();
    host.call("start", "{}");

    // Pause, stop and destroy play the app's close. After the destroy, settle skips the bridge
    // queue but still drains the looper and plays the service stop.
    host.activity.pause().stop().destroy();
    host.settle();

    assertNull(host.service());
    assertFalse(GpsService.isRunning());
  }
}
