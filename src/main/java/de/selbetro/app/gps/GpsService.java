/*
 * Runs location tracking as a foreground service shared by two users, a map watch and a ride
 * recording, whose state lives in static volatile fields. The static methods change that state,
 * then either start the service with ACTION_REFRESH or stop it once neither user is left. Each
 * start re-posts the notification, whose text depends on whether a ride exists. The first start
 * also calls begin, which subscribes to GPS, network and satellite updates. Every fix goes to the
 * ride's uploader, if there is one, and then to the listener with the latest satellite counts.
 */
package de.selbetro.app.gps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import de.selbetro.app.MainActivity;

/**
 * Foreground-Service fuer die Position.
 *
 * "watch" laeuft, solange die Karte offen ist, und liefert Standort +
 * Satelliten. "ride" laeuft, wenn eine Ausfahrt aufgezeichnet wird, und laedt
 * die Punkte hoch. Beide teilen sich dieselbe Ortung.
 */
public class GpsService extends Service {

  private static final String CHANNEL_ID = "gps";
  /**
   * One fixed id, so every startForeground call replaces the same notification instead of adding
   * another.
   */
  private static final int NOTIFICATION_ID = 4711;
  private static final long INTERVAL_MS = 1000;

  public static final String ACTION_STOP = "de.selbetro.app.gps.STOP";
  /**
   * STOP tears everything down in onStartCommand; any other action, or a null intent, only
   * refreshes the notification and starts tracking if needed.
   */
  public static final String ACTION_REFRESH = "de.selbetro.app.gps.REFRESH";

  /**
   * The plugin sets it; onRideClosed may arrive on the uploader's worker thread, the other
   * callbacks on the main thread.
   */
  public interface Listener {
    void onLocation(Location location, int satellitesUsed, int satellitesVisible);

    void onStopped();

    /** Die Ausfahrt ist beendet (lokal oder auf dem Server). */
    void onRideClosed(String ride);
  }

  /**
   * Static and volatile because the static API, the service instance and the uploader thread all
   * read these without locks.
   */
  private static volatile Listener listener;
  private static volatile boolean running;
  private static volatile RideUploader uploader;
  private static volatile boolean watching;

  public static void setListener(Listener l) {
    listener = l;
  }

  public static boolean isRunning() {
    return running;
  }

  public static String rideId() {
    RideUploader u = uploader;
    return u == null ? null : u.rideId;
  }

  public static int queued() {
    RideUploader u = uploader;
    return u == null ? 0 : u.queued();
  }

  /** Dauerhafte Ortung starten (Karte oeffnen). */
  public static void watch(Context context) {
    watching = true;
    launch(context);
  }

  /**
   * Dauerhafte Ortung beenden. Der Service lebt weiter, wenn eine Ausfahrt
   * laeuft.
   */
  public static void unwatch(Context context) {
    watching = false;
    stopIfIdle(context);
  }

  /**
   * Eine Ausfahrt aufzeichnen. Die Punkte gehen mit dem Token an den Server.
   */
  public static void startRide(Context context, String baseUrl, String token, String rideId) {
    // A ride id that is already being uploaded returns early, without relaunching the service.
    RideUploader current = uploader;
    if (current != null && current.rideId.equals(rideId)) {
      // Dieselbe Ausfahrt nochmal: nichts neu aufsetzen, das wuerde die
      // Warteschlange verwerfen.
      return;
    }

    // A different ride replaces the old one; cancel stops its executor at once, so its queued
    // points are no longer sent.
    if (current != null) {
      current.cancel();
    }

    // The closure callback runs on the uploader's worker thread when the server answers 409, 404
    // or 403.
    uploader =
        new RideUploader(
            baseUrl,
            token,
            rideId,
            () -> {
              // Die Ausfahrt ist auf dem Server zu: Weitermachen laedt ins Leere.
              RideUploader u = uploader;
              // Clears the field only if it still holds this ride, so a newer ride started in the
              // meantime is kept.
              if (u != null && u.rideId.equals(rideId)) {
                uploader = null;
              }
              Listener l = listener;
              if (l != null) {
                l.onRideClosed(rideId);
              }
              // The idle check is posted to the main looper instead of running on the worker
              // thread.
              new Handler(Looper.getMainLooper()).post(() -> stopIfIdle(context));
            });

    launch(context);
  }

  /**
   * Ausfahrt beenden. Offene Punkte gehen noch an den Server. Mit
   * endOnServer wird die Ausfahrt auch auf dem Server beendet.
   */
  public static void endRide(Context context, boolean endOnServer) {
    RideUploader u = uploader;
    // Cleared before finish so stopIfIdle below already sees no ride; finish keeps sending the
    // remaining points on the uploader's own thread, independent of the service.
    uploader = null;
    if (u != null) {
      u.finish(endOnServer);
    }

    stopIfIdle(context);
  }

  private static void launch(Context context) {
    Intent intent = new Intent(context, GpsService.class).setAction(ACTION_REFRESH);
    ContextCompat.startForegroundService(context, intent);
  }

  private static void stopIfIdle(Context context) {
    // The service is stopped only when there is neither a map watch nor a ride.
    if (!watching && uploader == null) {
      context.stopService(new Intent(context, GpsService.class));
      return;
    }

    // Es laeuft noch etwas: nur die Benachrichtigung auffrischen.
    // If begin never ran, the service is not relaunched just to refresh.
    if (running) {
      // The relaunch makes onStartCommand rebuild the notification; for example, after endRide
      // with the map still open, the title switches from the ride text to the map text.
      launch(context);
    }
  }

  private final LocationListener locationListener =
      new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
          RideUploader u = uploader;
          if (u != null) {
            u.add(location);
          }

          Listener l = listener;
          if (l != null) {
            l.onLocation(location, satellitesUsed, satellitesVisible);
          }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
      };

  private LocationManager manager;
  private GnssStatus.Callback gnssCallback;
  private int satellitesUsed;
  private int satellitesVisible;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Sent by the notification action; it stops the watch and the ride together and ends the ride
    // on the server.
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      // Ueber die Benachrichtigung beendet: Ortung und Ausfahrt schliessen.
      watching = false;

      RideUploader u = uploader;
      uploader = null;
      if (u != null) {
        // finish(true) first sends the remaining points and then posts the end request, both on
        // the uploader's thread.
        u.finish(true);

        Listener l = listener;
        if (l != null) {
          l.onRideClosed(u.rideId);
        }
      }

      stopSelf();
      return START_NOT_STICKY;
    }

    int type =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            : 0;

    // Called on every start, because a service started with startForegroundService must go
    // foreground; this also updates the notification text.
    ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(), type);

    if (!running) {
      begin();
    }

    // Nicht START_STICKY: der Dienst startet nicht von selbst neu.
    return START_NOT_STICKY;
  }

  @SuppressLint("MissingPermission")
  private void begin() {
    // Without fine location the service stops right away and running stays false.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      stopSelf();
      return;
    }

    manager = (LocationManager) getSystemService(LOCATION_SERVICE);
    // Set before subscribing, so later refreshes skip begin even if the subscriptions below throw.
    running = true;

    try {
      if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        // Both providers are asked for updates every second with no minimum distance; if neither
        // is enabled, no fixes arrive but the service keeps running.
        manager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, INTERVAL_MS, 0f, locationListener, Looper.getMainLooper());
      }

      if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        manager.requestLocationUpdates(
            LocationManager.NETWORK_PROVIDER, INTERVAL_MS, 0f, locationListener, Looper.getMainLooper());
      }

      // Satelliten zaehlen: benutzte und sichtbare.
      gnssCallback =
          new GnssStatus.Callback() {
            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
              // Example: a status with 12 satellites, 8 of them used in the fix, gives used 8 and
              // visible 12.
              int used = 0;
              int total = status.getSatelliteCount();

              for (int i = 0; i < total; i++) {
                if (status.usedInFix(i)) {
                  used++;
                }
              }

              satellitesUsed = used;
              satellitesVisible = total;
            }
          };

      // The callback runs on the main looper, the same thread as the location updates, so the
      // counts need no locking.
      manager.registerGnssStatusCallback(gnssCallback, new Handler(Looper.getMainLooper()));
    } catch (SecurityException e) {
      // Rechte wurden uns zwischendurch entzogen: nichts tun, statt zu stuerzen.
      stopSelf();
    }
  }

  private Notification buildNotification() {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel =
          new NotificationChannel(CHANNEL_ID, "Standort", NotificationManager.IMPORTANCE_LOW);
      channel.setDescription("Zeigt, solange Selbetro den Standort verwendet.");
      nm.createNotificationChannel(channel);
    }

    PendingIntent open =
        PendingIntent.getActivity(
            this,
            0,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE);

    // Request code 1 keeps this intent distinct from the open intent's 0; the action ends a ride
    // as well as the watch.
    PendingIntent stop =
        PendingIntent.getService(
            this,
            1,
            new Intent(this, GpsService.class).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE);

    boolean riding = uploader != null;

    return new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setContentTitle(
            riding ? "Ausfahrt läuft" : "Selbetro verwendet deinen Standort")
        .setContentText(
            riding
                ? "Die Strecke wird aufgezeichnet, auch bei gesperrtem Bildschirm."
                : "GPS läuft, solange die Karte offen ist.")
        .setContentIntent(open)
        .addAction(0, riding ? "Ausfahrt beenden" : "Beenden", stop)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .build();
  }

  @Override
  public void onDestroy() {
    // manager is null when begin stopped at the permission check, and then nothing was registered.
    if (manager != null) {
      manager.removeUpdates(locationListener);

      if (gnssCallback != null) {
        manager.unregisterGnssStatusCallback(gnssCallback);
      }
    }

    // Cleared so the next start calls begin again.
    running = false;

    Listener l = listener;
    if (l != null) {
      l.onStopped();
    }

    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
