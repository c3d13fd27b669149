// Stand-in for the ride server, which this project can't have: a small working replacement that
// listens on 127.0.0.1 and has only the two routes that the app calls. The rides and their tokens
// are given when it starts:
//   java stubs/RideServer.java <port> <ride>:<token> ...
// POST /api/rides/{ride}/points keeps the points of the body {"points":[...]} for the ride;
// POST /api/rides/{ride}/end ends the ride. An unknown ride answers 404, a wrong Authorization
// 403, an ended ride 409.

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RideServer {

  /** One point of the body: an object with no object inside. */
  private static final Pattern POINT = Pattern.compile("\\{[^{}]*\\}");

  public static void main(String[] args) throws IOException {
    Map<String, String> tokens = new HashMap<>();
    Map<String, List<String>> points = new HashMap<>();
    Set<String> ended = new HashSet<>();
    for (int i = 1; i < args.length; i++) {
      String[] rideAndToken = args[i].split(":", 2);
      tokens.put(rideAndToken[0], rideAndToken[1]);
      points.put(rideAndToken[0], new ArrayList<>());
    }

    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext(
        "/api/rides/",
        exchange -> {
          // "", "api", "rides", ride, route
          String[] path = exchange.getRequestURI().getPath().split("/");
          String ride = path.length == 5 ? path[3] : "";
          String route = path.length == 5 ? path[4] : "";
          String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
          int status;
          String said;
          synchronized (points) {
            if (!"POST".equals(exchange.getRequestMethod())
                || !(route.equals("points") || route.equals("end"))
                || !tokens.containsKey(ride)) {
              status = 404;
              said = exchange.getRequestURI() + ": unknown";
            } else if (!tokens.get(ride).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
              status = 403;
              said = "ride " + ride + ": wrong token";
            } else if (ended.contains(ride)) {
              status = 409;
              said = "ride " + ride + ": already ended";
            } else if (route.equals("end")) {
              ended.add(ride);
              status = 200;
              said = "ride " + ride + " ended with " + points.get(ride).size() + " points";
            } else {
              int came = 0;
              for (Matcher point = POINT.matcher(body.substring(body.indexOf('[') + 1)); point.find(); came++) {
                points.get(ride).add(point.group());
              }
              status = 200;
              said = "ride " + ride + ": " + came + " points came, " + points.get(ride).size() + " held";
            }
          }
          System.out.println(status + " " + said);
          exchange.sendResponseHeaders(status, -1);
          exchange.close();
        });
    server.start();
    System.out.println("ride server on http://127.0.0.1:" + args[0] + " for " + tokens.keySet());
  }
}
