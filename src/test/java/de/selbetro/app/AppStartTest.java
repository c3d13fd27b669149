/*
 * Starts the app's activity under Robolectric through AppHost and checks that Capacitor's bridge
 * holds a SelbetroGps plugin backed by a SelbetroGpsPlugin instance.
 */
package de.selbetro.app;

import static org.junit.Assert.assertTrue;

import de.selbetro.app.gps.AppHost;
import de.selbetro.app.gps.SelbetroGpsPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  @Test
  public void bridgeStartsWithThePluginLoaded() throws Exception {
    AppHost host = new AppHost();

    assertTrue(
        host.activity.get().getBridge().getPlugin("SelbetroGps").getInstance()
            instanceof SelbetroGpsPlugin);
  }
}
