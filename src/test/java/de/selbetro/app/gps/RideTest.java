/*
 * Checks ride uploads against an HttpServer on a free local port. The server records each
 * request's path, Authorization header and body in a queue and answers with the status held in
 * answer. Each test starts the server, then a fresh AppHost with GPS on and location granted, and
 * drives rides through plugin calls and simulated fixes. request() blocks up to 15 s for the next
 * recorded request, because uploads run off the main thread on a 10 s period. Changing answer
 * between requests steers the app through refusals, retries and a closed ride.
 */
package de.selbetro.app.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.LocationManager;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 4, 5 and 7: a ride's points reach the ride server, and the ways a ride ends. */
@RunWith(RobolectricTestRunner.class)
public class RideTest {

  private AppHost host;
  private HttpServer server;
  /** Each request as path, Authorization and body. */
  private final BlockingQueue<String[]> requests = new LinkedBlockingQueue<>();
  /**
   * Volatile because the server's handler thread reads it while the test thread changes it between
   * requests.
   */
  private volatile int answer = 200;

  @Before
  public void startAppAndServer() throws Exception {
    // Port 0 lets the system pick a free port, and startRide reads it back from getAddress.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext(
        "/",
        exchange -> {
          // The status is read before the request is queued. A test that waits on request() and
          // then changes answer therefore affects only later requests.
          int status = answer;
          requests.add(
              new String[] {
                exchange.getRequestURI().getPath(),
                exchange.getRequestHeaders().getFirst("Authorization"),
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
              });
          // A length of -1 sends the status with no response body.
          exchange.sendResponseHeaders(status, -1);
          exchange.close();
        });
    server.start();

    host = new AppHost();
    host.gps(true);
    host.grantLocation();
  }

  @After
  public void stopServer() {
    // A delay of 0 closes the server at once, without waiting for exchanges in progress.
    server.stop(0);
  }

  /**
   * Builds the startRide options from the server's base URL and the token secret; the tests expect
   * that token back as the Authorization header.
   */
  private String startRide(String ride) throws Exception {
    return host.call(
        "startRide",
        "{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/\",\"token\":\"secret\","
            + "\"ride\":\"" + ride + "\"}");
  }

  private String[] request() throws InterruptedException {
    // Returns null when nothing arrives within 15 s. An indexed caller then fails with a
    // NullPointerException instead of hanging.
    return requests.poll(15, TimeUnit.SECONDS);
  }

  private JSObject status() throws Exception {
    return host.reply(host.call("status", "{}")).getJSObject("data");
  }

  private List<JSObject> waitFor(String listener) throws Exception {
    // Polls up to 100 times, waiting 0.1 s each time, and returns whatever has arrived, which may
    // be an empty list.
    for (int i = 0; i < 100 && host.replies(listener).isEmpty(); i++) {
      host.waitSeconds(0.1);
    }
    return host.replies(listener);
  }

  @Test
  public void endRideSendsThePointsThenEndsTheRideOnTheServer() throws Exception {
    startRide("r1");
    host.fix(LocationManager.GPS_PROVIDER, 52.5, 13.4);
    host.fix(LocationManager.GPS_PROVIDER, 52.6, 13.5);
    // Set before endRide so that the final points upload is refused with 503.
    answer = 503;
    host.call("endRide", "{\"endOnServer\":true}");

    // The last send is refused: the points go again 10 s later, then the ride is ended.
    assertEquals("/api/rides/r1/points", request()[0]);
    // Changed only after the refused request has been recorded, so the retry gets 200.
    answer = 200;
    String[] points = request();
    assertEquals("/api/rides/r1/points", points[0]);
    assertEquals("secret", points[1]);
    JSONArray sent = new JSONObject(points[2]).getJSONArray("points");
    // Both fixes travel in the retry, so refused points are kept and sent again, not dropped.
    assertEquals(2, sent.length());
    assertEquals(52.6, sent.getJSONObject(1).getDouble("lat"), 1e-9);
    assertEquals(13.5, sent.getJSONObject(1).getDouble("lng"), 1e-9);
    assertTrue(sent.getJSONObject(1).getLong("t") > 0);

    String[] end = request();
    assertEquals("/api/rides/r1/end", end[0]);
    assertEquals("secret", end[1]);

    startRide("r2");
    host.fix(LocationManager.GPS_PROVIDER, 52.7, 13.6);
    // With endOnServer false only the points go out, and the one-second poll confirms that no end
    // request follows.
    host.call("endRide", "{\"endOnServer\":false}");
    assertEquals("/api/rides/r2/points", request()[0]);
    assertNull(requests.poll(1, TimeUnit.SECONDS));
  }

  @Test
  public void failedSendKeepsThePointsAndAClosedRideEnds() throws Exception {
    String closed = host.call("addListener", "{\"eventName\":\"rideClosed\"}");
    // Points uploads are refused from the start, so the two fixes stay queued.
    answer = 503;
    startRide("r1");
    host.fix(LocationManager.GPS_PROVIDER, 52.5, 13.4);
    host.fix(LocationManager.GPS_PROVIDER, 52.6, 13.5);

    // The periodic send, every 10 s: refused first, then the ride is closed on the server.
    assertEquals("/api/rides/r1/points", request()[0]);
    // After the refusal the queue still holds 2. The next periodic send gets 409, and the test
    // then expects the ride to close.
    answer = 409;
    assertEquals(2, (int) status().getInteger("queued"));
    String[] retry = request();
    assertEquals(2, new JSONObject(retry[2]).getJSONArray("points").length());

    // rideClosed arrives after a later upload, so waitFor polls for it. Afterwards the queue is
    // empty, the ride key is gone and the service is destroyed.
    assertEquals("r1", waitFor(closed).get(0).getJSObject("data").getString("ride"));
    JSObject status = status();
    assertEquals(0, (int) status.getInteger("queued"));
    assertFalse(status.has("ride"));
    assertNull(host.service());
  }

  @Test
  public void networkFixIsDroppedWhileGpsIsFresh() throws Exception {
    startRide("r1");
    // The fixes come network, then GPS, then network one second apart, and only 2 are queued. The
    // first network fix counts because no GPS fix exists yet; the last is dropped because the GPS
    // fix is one second old.
    host.fix(LocationManager.NETWORK_PROVIDER, 52.5, 13.4);
    host.fix(LocationManager.GPS_PROVIDER, 52.6, 13.5);
    host.fix(LocationManager.NETWORK_PROVIDER, 52.7, 13.6);

    assertEquals(2, (int) status().getInteger("queued"));
  }

  @Test
  public void startRideNeedsUrlTokenAndRide() throws Exception {
    // The options lack token, so startRide is rejected with this message and no service starts.
    String call = host.call("startRide", "{\"url\":\"http://127.0.0.1:9\",\"ride\":\"r1\"}");

    assertEquals(
        "url, token und ride fehlen", host.reply(call).getJSObject("error").getString("message"));
    assertNull(host.service());
  }

  @Test
  public void notificationStopEndsTheRide() throws Exception {
    String closed = host.call("addListener", "{\"eventName\":\"rideClosed\"}");
    host.call("start", "{}");
    startRide("r1");
    host.fix(LocationManager.GPS_PROVIDER, 52.5, 13.4);

    // The tap ends the ride: rideClosed fires and the service is destroyed within settle. Then the
    // single point is sent, followed by the end request.
    host.tapStop();

    assertEquals("r1", host.replies(closed).get(0).getJSObject("data").getString("ride"));
    assertNull(host.service());
    assertEquals(1, new JSONObject(request()[2]).getJSONArray("points").length());
    assertEquals("/api/rides/r1/end", request()[0]);
  }
}
