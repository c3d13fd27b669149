/*
 * Starts the Capacitor bridge activity, registering the GPS plugin before super.onCreate builds
 * the bridge.
 */
package de.selbetro.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import de.selbetro.app.gps.SelbetroGpsPlugin;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
      registerPlugin(SelbetroGpsPlugin.class);
      super.onCreate(savedInstanceState);
    }
}
