/*
 * Exposes the location service to the web layer as a Capacitor plugin. The web side calls start
 * and stop for the map watch and startRide and endRide for recording. Both start paths first
 * request location and notification permission and check that GPS is on before calling GpsService.
 * In the other direction, load installs a listener that turns service callbacks into position,
 * stopped and rideClosed events.
 */
package de.selbetro.app.gps;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * The aliases group the Android permissions; only the location alias decides whether a start may
 * go ahead.
 */
@CapacitorPlugin(
    name = "SelbetroGps",
    permissions = {
      @Permission(
          alias = "location",
          strings = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}),
      @Permission(
          alias = "notifications",
          strings = {Manifest.permission.POST_NOTIFICATIONS})
    })
public class SelbetroGpsPlugin extends Plugin {

  @Override
  public void load() {
    // GpsService keeps one static listener, so this replaces any earlier one.
    GpsService.setListener(
        new GpsService.Listener() {
          @Override
          public void onLocation(Location location, int satellitesUsed, int satellitesVisible) {
            notifyListeners("position", toJson(location, satellitesUsed, satellitesVisible));
          }

          @Override
          public void onStopped() {
            notifyListeners("stopped", new JSObject());
          }

          @Override
          public void onRideClosed(String ride) {
            JSObject event = new JSObject();
            event.put("ride", ride);
            notifyListeners("rideClosed", event);
          }
        });
  }

  /** Dauerhafte Ortung (Karte offen). */
  @PluginMethod
  public void start(PluginCall call) {
    if (getPermissionState("location") != PermissionState.GRANTED) {
      // Notifications are requested together with location but never checked; the last argument
      // names the callback method to run afterwards.
      requestPermissionForAliases(new String[] {"location", "notifications"}, call, "afterPermission");
      return;
    }

    begin(call);
  }

  /**
   * Ausfahrt aufzeichnen (mit Token und Ziel). Braucht dieselben Rechte wie
   * die dauerhafte Ortung.
   */
  @PluginMethod
  public void startRide(PluginCall call) {
    if (getPermissionState("location") != PermissionState.GRANTED) {
      requestPermissionForAliases(new String[] {"location", "notifications"}, call, "afterRidePermission");
      return;
    }

    beginRide(call);
  }

  // Runs after the permission dialog with the same call, so beginRide still reads its parameters
  // from it.
  @PermissionCallback
  private void afterRidePermission(PluginCall call) {
    if (getPermissionState("location") != PermissionState.GRANTED) {
      call.reject("Standort nicht freigegeben", "PERMISSION_DENIED");
      return;
    }

    beginRide(call);
  }

  private void beginRide(PluginCall call) {
    String baseUrl = call.getString("url");
    String token = call.getString("token");
    String ride = call.getString("ride");

    // All three values are required; if any is missing, the call is rejected without touching the
    // service.
    if (baseUrl == null || token == null || ride == null) {
      call.reject("url, token und ride fehlen");
      return;
    }

    if (!gpsEnabled()) {
      call.reject("GPS ist am Telefon ausgeschaltet", "GPS_DISABLED");
      return;
    }

    // Resolves right away; uploads happen later, and a server-side closure is reported through the
    // rideClosed event.
    GpsService.startRide(getContext(), baseUrl, token, ride);
    call.resolve();
  }

  /** Aufzeichnung beenden. `endOnServer` schliesst die Ausfahrt auf dem Server. */
  @PluginMethod
  public void endRide(PluginCall call) {
    // Without endOnServer the ride stays open on the server, but the queued points are still sent.
    boolean endOnServer = call.getBoolean("endOnServer", false);
    GpsService.endRide(getContext(), endOnServer);
    call.resolve();
  }

  @PermissionCallback
  private void afterPermission(PluginCall call) {
    if (getPermissionState("location") != PermissionState.GRANTED) {
      call.reject("Standort nicht freigegeben", "PERMISSION_DENIED");
      return;
    }

    begin(call);
  }

  // Only the GPS provider is checked, so network location alone does not allow a start.
  private boolean gpsEnabled() {
    LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
    return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
  }

  private void begin(PluginCall call) {
    if (!gpsEnabled()) {
      call.reject("GPS ist am Telefon ausgeschaltet", "GPS_DISABLED");
      return;
    }

    GpsService.watch(getContext());
    call.resolve();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    // Ends only the map watch; a running ride keeps the service alive.
    GpsService.unwatch(getContext());
    call.resolve();
  }

  @PluginMethod
  public void status(PluginCall call) {
    JSObject result = new JSObject();
    // running is set in begin and cleared in onDestroy; without a ride, ride is null and queued is
    // 0.
    result.put("running", GpsService.isRunning());
    result.put("ride", GpsService.rideId());
    result.put("queued", GpsService.queued());
    call.resolve(result);
  }

  @Override
  protected void handleOnDestroy() {
    // When the plugin goes away, the watch ends and the listener is dropped, but a ride keeps
    // recording.
    GpsService.unwatch(getContext());
    GpsService.setListener(null);
  }

  // Builds the position event; values the fix lacks are null, except altitudeAccuracy, which is
  // left out instead.
  private static JSObject toJson(Location location, int satellitesUsed, int satellitesVisible) {
    JSObject result = new JSObject();
    result.put("latitude", location.getLatitude());
    result.put("longitude", location.getLongitude());

    // Fehlende Werte stehen auf null.
    result.put("accuracy", location.hasAccuracy() ? location.getAccuracy() : null);
    result.put("altitude", location.hasAltitude() ? location.getAltitude() : null);

    // Vertical accuracy is only available from Android O on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) {
      result.put("altitudeAccuracy", location.getVerticalAccuracyMeters());
    }
    result.put("speed", location.hasSpeed() ? location.getSpeed() : null);
    result.put("heading", location.hasBearing() ? location.getBearing() : null);
    result.put("time", location.getTime());
    result.put("provider", location.getProvider());
    result.put("satellitesUsed", satellitesUsed);
    result.put("satellitesVisible", satellitesVisible);

    return result;
  }
}
