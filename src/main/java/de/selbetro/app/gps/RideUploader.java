package de.selbetro.app.gps;

import android.location.Location;
import android.location.LocationManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Laedt die Punkte der laufenden Ausfahrt hoch.
 *
 * Punkte werden gesammelt und alle 10 Sekunden paketweise gesendet. Schlaegt
 * das Senden fehl, bleiben sie in der Warteschlange fuer den naechsten Versuch.
 */
class RideUploader {

  /**
   * At most 1500 points go into one request.
   */
  private static final int BATCH = 1500;

  // Netzwerk-Fixes werden verworfen, solange der letzte GPS-Fix juenger ist.
  private static final long GPS_PREFERRED_MS = 30_000;

  /**
   * At one fix per second, 86,400 points cover 24 hours.
   */
  private static final int MAX_QUEUE = 86_400;
  private static final long FLUSH_SECONDS = 10;

  interface Callback {
    /** Der Server nimmt keine Punkte mehr fuer die Ausfahrt an. */
    void onRideClosed();
  }

  final String rideId;
  private final String endpoint;
  private final String token;
  private final Callback callback;

  private final List<JSONObject> queue = new ArrayList<>();
  /**
   * A single thread runs flush, finish and postEnd one after another, never at the same time.
   */
  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

  private volatile long lastGpsAt = 0;
  private volatile boolean closed;

  RideUploader(String baseUrl, String token, String rideId, Callback callback) {
    // One trailing slash is removed, so "base/" and "base" give the same endpoint.
    String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;

    this.endpoint = base + "/api/rides/" + rideId + "/points";
    this.token = token;
    this.rideId = rideId;
    this.callback = callback;

    // Fixed delay: the first flush runs after 10 s, and each later one 10 s after the previous
    // flush ends.
    executor.scheduleWithFixedDelay(this::flush, FLUSH_SECONDS, FLUSH_SECONDS, TimeUnit.SECONDS);
  }

  void add(Location location) {
    if (closed) {
      return;
    }

    boolean isGps = LocationManager.GPS_PROVIDER.equals(location.getProvider());
    long now = System.currentTimeMillis();

    // lastGpsAt starts at 0, so network fixes are kept until the first GPS fix. After that, each
    // GPS fix blocks network fixes for 30 s of wall-clock time.
    if (isGps) {
      lastGpsAt = now;
    } else if (now - lastGpsAt < GPS_PREFERRED_MS) {
      // GPS ist da (oder war es eben erst): den Netzwerk-Fix verwerfen.
      return;
    }

    try {
      JSONObject point = new JSONObject();
      point.put("lat", location.getLatitude());
      point.put("lng", location.getLongitude());
      point.put("t", location.getTime());

      if (location.hasAltitude()) {
        point.put("ele", location.getAltitude());
      }

      if (location.hasAccuracy()) {
        point.put("acc", location.getAccuracy());
      }

      if (location.hasSpeed()) {
        point.put("speed", location.getSpeed());
      }

      synchronized (queue) {
        queue.add(point);

        // Nicht ewig wachsen: aelteste Punkte verwerfen.
        if (queue.size() > MAX_QUEUE) {
          // The oldest points are dropped first. For example, 86,401 queued drops 1.
          queue.subList(0, queue.size() - MAX_QUEUE).clear();
        }
      }
    } catch (Exception ignored) {
      // Ein fehlerhafter Punkt darf die Aufzeichnung nicht abbrechen.
    }
  }

  int queued() {
    synchronized (queue) {
      return queue.size();
    }
  }

  /**
   * Die Ausfahrt beenden: was noch in der Warteschlange liegt, geht raus,
   * danach wird - sofern `end` - die Ausfahrt auf dem Server geschlossen.
   */
  void finish(boolean end) {
    // Queued behind any flush already running. shutdown still lets this task run but stops the
    // periodic flushes.
    executor.execute(() -> {
      flush();

      // A failed send keeps the points: they are sent again every 10 s until they are out or the
      // server closes the ride.
      while (!closed && queued() > 0) {
        try {
          TimeUnit.SECONDS.sleep(FLUSH_SECONDS);
        } catch (InterruptedException e) {
          return;
        }
        flush();
      }

      // Vom Server schon geschlossen: nicht nochmal beenden.
      if (end && !closed) {
        postEnd();
      }

      closed = true;
    });
    executor.shutdown();
  }

  /** Die Ausfahrt ist hier beendet, auf dem Server soll sie das auch sein. */
  private void postEnd() {
    HttpURLConnection connection = null;

    try {
      // Der Endpoint endet auf /points, /end ist die Schwesterroute.
      String url = endpoint.replace("/points", "/end");

      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setRequestMethod("POST");
      connection.setConnectTimeout(15_000);
      connection.setReadTimeout(30_000);
      // The token is sent unchanged as the Authorization value, with no scheme added.
      connection.setRequestProperty("Authorization", token);

      // Kein Body noetig.
      connection.getResponseCode();
    } catch (Exception ignored) {
      // Fehler werden ignoriert.
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  void cancel() {
    // Drops the queue unsent. shutdownNow interrupts a post that is in flight.
    closed = true;
    executor.shutdownNow();
  }

  private void flush() {
    if (closed) {
      return;
    }

    while (true) {
      List<JSONObject> batch;

      synchronized (queue) {
        if (queue.isEmpty()) {
          return;
        }

        // The batch is copied under the lock, so the post runs without blocking add().
        batch = new ArrayList<>(queue.subList(0, Math.min(BATCH, queue.size())));
      }

      int status = post(batch);

      if (status >= 200 && status < 300) {
        synchronized (queue) {
          // Sent points are removed from the front. Math.min keeps the range valid if the queue
          // became shorter meanwhile.
          queue.subList(0, Math.min(batch.size(), queue.size())).clear();
        }

        // Sends until the queue is empty. For example, 4000 points go out as 1500, 1500 and 1000.
        continue;
      }

      // 409 = schon vorbei, 404 = nie angelegt, 403 = Fremdes Token:
      // hilft nur noch, aufzuhoeren.
      if (status == 409 || status == 404 || status == 403) {
        closed = true;

        synchronized (queue) {
          queue.clear();
        }

        // Called on the executor thread.
        callback.onRideClosed();
      }

      // Any other status, including 0 for no response, leaves the queue for the next flush.
      return;
    }
  }

  private int post(List<JSONObject> batch) {
    HttpURLConnection connection = null;

    try {
      JSONObject body = new JSONObject();
      body.put("points", new JSONArray(batch));

      byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);

      connection = (HttpURLConnection) new URL(endpoint).openConnection();
      connection.setRequestMethod("POST");
      connection.setConnectTimeout(15_000);
      connection.setReadTimeout(30_000);
      connection.setDoOutput(true);

      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Authorization", token);
      // The length is counted in UTF-8 bytes, not characters.
      connection.setFixedLengthStreamingMode(payload.length);

      try (OutputStream out = connection.getOutputStream()) {
        out.write(payload);
      }

      return connection.getResponseCode();
    } catch (Exception e) {
      // 0 means no HTTP response. flush treats it as a failure to retry.
      return 0;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
