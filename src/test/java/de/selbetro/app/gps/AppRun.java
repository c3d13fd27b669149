package de.selbetro.app.gps;

import com.getcapacitor.JSObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as Android does and runs the calls file named by -Dcalls, one
 * line at a time, as the phone and the web page would (see the README):
 * {@code mvn -q test -Dtest=AppRun -Dcalls=FILE}. Not named like a test, so the test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

  @Test
  public void run() throws Exception {
    AppHost host = new AppHost();
    // What the page called each callback: a method, or "event <name>" for a listener.
    Map<String, String> names = new HashMap<>();
    int printed = 0;
    String title = "none";

    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      String[] words = line.trim().split("\\s+");
      switch (words[0]) {
        case "":
          break;
        case "grant":
        case "deny":
          host.answerPermissions(words[0].equals("grant"));
          break;
        case "gps":
          host.gps(words[1].equals("on"));
          break;
        case "fix":
          // fix <gps|network> <lat> <lng> [<satellites used> <satellites visible>]
          if (words.length > 5) {
            host.satellites(Integer.parseInt(words[4]), Integer.parseInt(words[5]));
          }
          host.fix(words[1], Double.parseDouble(words[2]), Double.parseDouble(words[3]));
          break;
        case "tap-stop":
          host.tapStop();
          break;
        case "wait":
          host.waitSeconds(Double.parseDouble(words[1]));
          break;
        default:
          String options = line.trim().substring(words[0].length()).trim();
          options = options.isEmpty() ? "{}" : options;
          String callbackId = host.call(words[0], options);
          names.put(
              callbackId,
              words[0].equals("addListener")
                  ? "event " + new JSObject(options).getString("eventName")
                  : words[0]);
      }

      for (; printed < host.toPage.size(); printed++) {
        JSObject message = host.toPage.get(printed);
        String name = names.get(message.getString("callbackId"));
        System.out.println(
            message.getBool("success")
                ? name + ": " + message.optString("data", "ok")
                : name + ": error " + message.getJSObject("error"));
      }

      String now = Objects.toString(host.title(), "none");
      if (!Objects.equals(now, title)) {
        System.out.println("notification: " + now);
        title = now;
      }
    }
  }
}
