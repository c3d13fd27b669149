package de.selbetro.app.gps;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import de.selbetro.app.MainActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays, under Robolectric, what surrounds the app on a phone: Android (the activity, the
 * GpsService's start and stop, permissions, the GPS) and the web page that calls SelbetroGps
 * through Capacitor's bridge. The tests and AppRun share it.
 */
public class AppHost {

  private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

  public final Application app = RuntimeEnvironment.getApplication();
  public final LocationManager locations =
      (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
  public final ActivityController<MainActivity> activity;
  private final WebView webView;

  /** Every message that the bridge sent to the page, in order. */
  public final List<JSObject> toPage = new ArrayList<>();
  private String lastScript;
  private int callbacks;

  private GpsService service;
  private int starts;

  public AppHost() throws Exception {
    // GpsService's state is static and outlives the previous test in this sandbox.
    for (String name : new String[] {"listener", "running", "uploader", "watching"}) {
      Field field = GpsService.class.getDeclaredField(name);
      field.setAccessible(true);
      if (field.get(null) instanceof RideUploader) {
        ((RideUploader) field.get(null)).cancel();
      }
      field.set(null, field.getType() == boolean.class ? false : null);
    }

    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);

    // The phone's network location is on; GPS is switched with gps().
    shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    activity = Robolectric.buildActivity(MainActivity.class).setup();
    webView = activity.get().getBridge().getWebView();
    settle();
  }

  /** Posts a plugin call as the page's JavaScript does and returns its callback id. */
  public String call(String method, String options) throws Exception {
    String callbackId = String.valueOf(++callbacks);
    JSObject message = new JSObject();
    message.put("type", "message");
    message.put("callbackId", callbackId);
    message.put("pluginId", "SelbetroGps");
    message.put("methodName", method);
    message.put("options", new JSObject(options));
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
        .postMessage(message.toString());
    settle();
    return callbackId;
  }

  /** The messages that the page got for a call, in order; a listener gets one an event. */
  public List<JSObject> replies(String callbackId) {
    List<JSObject> replies = new ArrayList<>();
    for (JSObject message : toPage) {
      if (callbackId.equals(message.getString("callbackId"))) {
        replies.add(message);
      }
    }
    return replies;
  }

  /** The last message that the page got for a call, or null. */
  public JSObject reply(String callbackId) {
    List<JSObject> replies = replies(callbackId);
    return replies.isEmpty() ? null : replies.get(replies.size() - 1);
  }

  /** The location permission, granted before the app asks for it. */
  public void grantLocation() {
    shadowOf(app)
        .grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
  }

  /** The user's answer to the permission request that is waiting. */
  public void answerPermissions(boolean grant) throws Exception {
    ShadowActivity.PermissionsRequest request = shadowOf(activity.get()).getLastRequestedPermission();
    int[] results = new int[request.requestedPermissions.length];
    Arrays.fill(
        results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    if (grant) {
      shadowOf(app).grantPermissions(request.requestedPermissions);
    }
    // Delivered as Android delivers it, which also ends the pending request.
    Intent answer =
        new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
    shadowOf(activity.get())
        .internalCallDispatchActivityResult(
            "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
    settle();
  }

  public void gps(boolean on) {
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
  }

  /** The GNSS status: how many satellites are visible and how many of them the fix uses. */
  public void satellites(int used, int visible) throws Exception {
    GnssStatus.Builder status = new GnssStatus.Builder();
    for (int i = 0; i < visible; i++) {
      status.addSatellite(
          GnssStatus.CONSTELLATION_GPS, i + 1, 30, 45, 90, true, true, i < used, false, 0, false, 0);
    }
    shadowOf(locations).simulateGnssStatus(status.build());
    settle();
  }

  public void fix(String provider, double latitude, double longitude) throws Exception {
    // A second passes between fixes, as the app asks for them.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    Location location = new Location(provider);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setTime(System.currentTimeMillis());
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(locations).simulateLocation(location);
    settle();
  }

  public GpsService service() {
    return service;
  }

  public Notification notification() {
    return service == null ? null : shadowOf(service).getLastForegroundNotification();
  }

  /** The title of the foreground notification, or null when there is none. */
  public String title() {
    Notification notification = notification();
    return notification == null
        ? null
        : notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
  }

  /** The user taps the notification's action. */
  public void tapStop() throws Exception {
    notification().actions[0].actionIntent.send();
    settle();
  }

  /** Lets the page wait while the uploads run, then runs what they handed on. */
  public void waitSeconds(double seconds) throws Exception {
    for (long end = System.nanoTime() + (long) (seconds * 1e9); System.nanoTime() < end; ) {
      Thread.sleep(50);
      settle();
    }
  }

  /** Runs what the app has handed on until nothing is left: plugin calls, main looper, service. */
  public void settle() throws Exception {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    for (boolean busy = true; busy; ) {
      if (!activity.get().isDestroyed()) {
        CountDownLatch plugins = new CountDownLatch(1);
        activity.get().getBridge().execute(plugins::countDown);
        plugins.await(10, TimeUnit.SECONDS);
      }

      busy = false;
      while (!main.isIdle()) {
        main.runOneTask();
        busy = true;
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        if (script != lastScript && script != null && script.startsWith(FROM_NATIVE)) {
          toPage.add(new JSObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
        }
        lastScript = script;
      }
      busy |= playService();
    }
  }

  /** Android's part for GpsService: a start creates it and hands it the intent; a stop destroys it. */
  private boolean playService() {
    boolean busy = false;
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
      if (service == null) {
        service = Robolectric.buildService(GpsService.class).create().get();
      }
      service.onStartCommand(intent, 0, ++starts);
    }

    boolean stopped = false;
    while (shadowOf(app).getNextStoppedService() != null) {
      stopped = true;
    }
    if (service != null && (stopped || shadowOf(service).isStoppedBySelf())) {
      service.onDestroy();
      service = null;
      busy = true;
    }
    return busy;
  }
}
