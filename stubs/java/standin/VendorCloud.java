/*
 * Routes /wd/hub session paths through hub(), which creates sessions in newSession() or logs each
 * command, then sends it to the device or chromedriver through forward(); every other path finds
 * its session by any path segment equal to a known id, with ".json" stripped. newSession() starts
 * a repeating capture() on the sampler every FRAME_MS, and a DELETE of the session runs
 * endSession(), which stops that capture and turns the saved frames into the video. The sessions
 * map is locked on the instance, and each session's logs and samples are locked on the session
 * itself.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.management.OperatingSystemMXBean;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the BrowserStack / Sauce Labs device cloud, a server that commands other machines.
 * It is the hub (/wd/hub): each new session's capabilities and times are recorded; native
 * sessions (an app capability) run on the stand-in device (AppiumDevice), browser sessions are
 * handed on to the local chromedriver without the vendor's own capabilities. While a session runs,
 * its screen is captured twice a second (the session video, made with ffmpeg at the end) with a
 * sample of this machine's CPU and memory (the app profile), and its commands make its logs.
 * It answers the REST paths that RDT calls, for BrowserStack (app-automate and automate session
 * JSON, app_profiling v1 and v2) and Sauce Labs (the rdc jobs list, named by sauce:options name,
 * and the real device and browser job JSON). Credentials are not checked.
 *
 * Run: java standin.VendorCloud PORT SCREEN.xml CHROMEDRIVER_URL
 */
public class VendorCloud {
  private static final long FRAME_MS = 500;

  private final AppiumDevice device;
  private final String chromedriver;
  private final HttpClient http = HttpClient.newHttpClient();
  private final ScheduledExecutorService sampler = Executors.newScheduledThreadPool(2);
  private final Map<String, Session> sessions = new LinkedHashMap<>();
  private final File workDir;
  private String base;

  static class Session {
    String id;
    String name;
    boolean nativeApp;
    long start;
    long end;
    File dir;
    int frames;
    ScheduledFuture<?> capture;
    final List<String> appiumLog = new ArrayList<>();
    final List<String> deviceLog = new ArrayList<>();
    final List<String> commandLog = new ArrayList<>();
    final JsonArray profileV1 = new JsonArray();
    final JsonArray cpu = new JsonArray();
    final JsonArray memory = new JsonArray();
  }

  public VendorCloud(AppiumDevice device, String chromedriver) throws Exception {
    this.device = device;
    this.chromedriver = chromedriver;
    this.workDir = Files.createTempDirectory("vendor-cloud").toFile();
  }

  public static HttpServer serve(VendorCloud cloud, int port) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
    cloud.base = "http://localhost:" + port;
    server.createContext("/", exchange -> {
      try {
        cloud.handle(exchange);
      } catch (Exception e) {
        reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
      }
    });
    server.setExecutor(Executors.newFixedThreadPool(4));
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception {
    serve(new VendorCloud(new AppiumDevice(new File(args[1])), args[2]), Integer.parseInt(args[0]));
    System.out.println("Vendor cloud stand-in listening on port " + args[0]);
  }

  private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws java.io.IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private void handle(HttpExchange exchange) throws Exception {
    String path = exchange.getRequestURI().getPath();
    String body;
    try (InputStream in = exchange.getRequestBody()) {
      body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    if (path.startsWith("/wd/hub/session")) {
      String[] answer = hub(exchange.getRequestMethod(), path.substring("/wd/hub".length()), body);
      reply(exchange, Integer.parseInt(answer[0]), "application/json; charset=utf-8", answer[1].getBytes(StandardCharsets.UTF_8));
      return;
    }
    String[] p = path.split("/");
    Session session = null;
    synchronized (this) {
      for (String segment : p)
        if (sessions.containsKey(segment.replace(".json", "")))
          session = sessions.get(segment.replace(".json", ""));
    }
    Object json = null;
    if (path.matches("/(app-automate|automate)/sessions/[^/]+\\.json") && session != null) {
      Map<String, Object> bs = new LinkedHashMap<>();
      bs.put("status", session.end == 0 ? "running" : "done");
      bs.put("video_url", base + "/artefacts/" + session.id + "/video.mp4");
      bs.put("appium_logs_url", base + "/artefacts/" + session.id + "/appium.log");
      bs.put("device_logs_url", base + "/artefacts/" + session.id + "/device.log");
      bs.put("logs", base + "/artefacts/" + session.id + "/text.log");
      json = Map.of("automation_session", bs);
    } else if (path.matches("/api/v[12]/sessions/[^/]+/app_profiling") && session != null) {
      json = p[2].equals("v1") ? session.profileV1 : profileV2(session);
    } else if (path.matches("/v1/rdc/jobs/?")) {
      List<Map<String, Object>> entities = new ArrayList<>();
      synchronized (this) {
        for (Session s : sessions.values())
          entities.add(0, Map.of("id", s.id, "name", String.valueOf(s.name), "status", status(s)));
      }
      json = Map.of("entities", entities);
    } else if (path.matches("/v1/(rdc/)?jobs/[^/]+") && session != null) {
      Map<String, Object> job = new LinkedHashMap<>();
      job.put("status", status(session));
      job.put("video_url", base + "/artefacts/" + session.id + "/video.mp4");
      job.put("framework_log_url", base + "/artefacts/" + session.id + "/appium.log");
      job.put("device_log_url", base + "/artefacts/" + session.id + "/device.log");
      job.put("requests_url", base + "/artefacts/" + session.id + "/text.log");
      job.put("network_log_url", base + "/artefacts/" + session.id + "/network.har");
      job.put("testfairy_log_url", base + "/artefacts/" + session.id + "/profile.json");
      json = job;
    } else if (path.startsWith("/artefacts/") && session != null && session.end != 0) {
      byte[] artefact = artefact(session, p[p.length - 1]);
      if (artefact != null) {
        String name = p[p.length - 1];
        reply(exchange, 200, name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".log") ? "text/plain" : "application/json", artefact);
        return;
      }
    }
    if (json == null)
      reply(exchange, 404, "application/json", "{\"message\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
    else
      reply(exchange, 200, "application/json", new Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * An ended job always reads passed here, whatever the test did; the real services can also
   * report failed or errored jobs.
   */
  private static String status(Session s) {
    return s.end == 0 ? "in progress" : "passed";
  }

  private byte[] artefact(Session session, String name) throws Exception {
    synchronized (session) {
      switch (name) {
        case "video.mp4":
          return Files.readAllBytes(new File(session.dir, "video.mp4").toPath());
        case "appium.log":
          return String.join("\n", session.appiumLog).getBytes(StandardCharsets.UTF_8);
        case "device.log":
          return String.join("\n", session.deviceLog).getBytes(StandardCharsets.UTF_8);
        case "text.log":
          return String.join("\n", session.commandLog).getBytes(StandardCharsets.UTF_8);
        case "network.har":
          // The HAR is always empty here, whereas the real network log holds the traffic recorded
          // during the session.
          return "{\"log\":{\"version\":\"1.2\",\"creator\":{\"name\":\"vendor stand-in\"},\"entries\":[]}}".getBytes(StandardCharsets.UTF_8);
        case "profile.json":
          return new Gson().toJson(profileV2(session)).getBytes(StandardCharsets.UTF_8);
        default:
          return null;
      }
    }
  }

  private static JsonObject profileV2(Session session) {
    JsonObject report = new JsonObject();
    JsonObject cpu = new JsonObject();
    cpu.add("metrics", session.cpu);
    JsonObject memory = new JsonObject();
    memory.add("metrics", session.memory);
    report.add("CPU", cpu);
    report.add("Memory", memory);
    JsonObject profile = new JsonObject();
    profile.add("report", report);
    return profile;
  }

  private static String date(long ms) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(ms));
  }

  /** One hub command; answers the HTTP status and the JSON body. */
  private String[] hub(String method, String path, String body) throws Exception {
    String[] parts = path.split("/", 4);
    if (parts.length == 2 && method.equals("POST"))
      return newSession(body);
    Session session;
    synchronized (this) {
      session = sessions.get(parts.length > 2 ? parts[2] : "");
    }
    if (session == null)
      return new String[] {"404", "{\"value\":{\"error\":\"invalid session id\",\"message\":\"no session\",\"stacktrace\":\"\"}}"};
    long now = System.currentTimeMillis();
    String command = parts.length > 3 ? parts[3] : "";
    synchronized (session) {
      session.commandLog.add(date(now) + " " + method + " " + path + " " + body);
      session.appiumLog.add(date(now) + " [HTTP] --> " + method + " " + path);
      // The launch lines are made up from the command alone, not from anything the device did;
      // real Appium and device logs record the actual server and device output.
      if (command.matches("appium/(app/launch|device/activate_app|device/start_activity)") || body.contains("mobile: activateApp")) {
        session.appiumLog.add(date(now) + " [ADB] Running 'am start -W -S -a android.intent.action.MAIN -c android.intent.category.LAUNCHER' for " + command);
        session.appiumLog.add(date(now) + " [ADB] App launched");
        session.deviceLog.add(date(now) + " I ActivityManager: START u0 {act=android.intent.action.MAIN cat=[android.intent.category.LAUNCHER]} by " + command);
        session.deviceLog.add(date(now) + " I ActivityManager: Displayed the app");
      }
    }
    if (parts.length == 3 && method.equals("DELETE"))
      endSession(session);
    return forward(session.nativeApp, method, path, body);
  }

  private String[] forward(boolean nativeApp, String method, String path, String body) throws Exception {
    if (nativeApp) {
      AppiumDevice.Reply reply = device.handle(method, path, body);
      return new String[] {"" + reply.status, reply.json()};
    }
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(chromedriver + path)).header("Content-Type", "application/json");
    request.method(method, method.equals("POST") ? HttpRequest.BodyPublishers.ofString(body) : HttpRequest.BodyPublishers.noBody());
    HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    return new String[] {"" + response.statusCode(), response.body()};
  }

  private String[] newSession(String body) throws Exception {
    JsonObject request = JsonParser.parseString(body).getAsJsonObject();
    if (!request.getAsJsonObject("capabilities").has("alwaysMatch"))
      request.getAsJsonObject("capabilities").add("alwaysMatch", new JsonObject());
    JsonObject caps = request.getAsJsonObject("capabilities").getAsJsonObject("alwaysMatch");
    JsonArray firstMatch = request.getAsJsonObject("capabilities").getAsJsonArray("firstMatch");
    if (firstMatch != null && firstMatch.size() > 0)
      firstMatch.get(0).getAsJsonObject().entrySet().forEach(e -> caps.add(e.getKey(), e.getValue()));
    request.getAsJsonObject("capabilities").remove("firstMatch");
    boolean nativeApp = caps.has("app") || caps.has("appium:app");
    String name = caps.has("sauce:options") && caps.getAsJsonObject("sauce:options").has("name")
        ? caps.getAsJsonObject("sauce:options").get("name").getAsString() : null;
    if (!nativeApp)
      // the vendor picks the machine: its own options, platform and version are not chromedriver's
      for (String key : new ArrayList<>(caps.keySet()))
        if (key.equals("platformName") || key.equals("browserVersion") || (key.contains(":") && !key.startsWith("goog:")))
          caps.remove(key);
    long start = System.currentTimeMillis();
    String[] answer = forward(nativeApp, "POST", "/session", request.toString());
    if (!answer[0].equals("200"))
      return answer;
    Session session = new Session();
    session.id = JsonParser.parseString(answer[1]).getAsJsonObject().getAsJsonObject("value").get("sessionId").getAsString();
    session.name = name;
    session.nativeApp = nativeApp;
    session.start = start;
    session.dir = new File(workDir, session.id);
    session.dir.mkdirs();
    session.appiumLog.add(date(start) + " [Appium] Welcome to the vendor cloud stand-in");
    session.appiumLog.add(date(start) + " [AppiumDriver] Event 'newSessionRequested' logged at " + start + " (" + date(start) + ")");
    session.capture = sampler.scheduleAtFixedRate(() -> capture(session), 0, FRAME_MS, TimeUnit.MILLISECONDS);
    synchronized (this) {
      sessions.put(session.id, session);
    }
    return answer;
  }

  /** One frame of the session video and one sample of the profile. */
  private void capture(Session session) {
    try {
      String[] shot = forward(session.nativeApp, "GET", "/session/" + session.id + "/screenshot", "");
      long now = System.currentTimeMillis();
      OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
      double memUsed = 100.0 * (os.getTotalMemorySize() - os.getFreeMemorySize()) / os.getTotalMemorySize();
      synchronized (session) {
        if (session.end != 0 || !shot[0].equals("200"))
          return;
        String png = JsonParser.parseString(shot[1]).getAsJsonObject().get("value").getAsString();
        Files.write(new File(session.dir, String.format("frame_%05d.png", ++session.frames)).toPath(), Base64.getDecoder().decode(png));
        JsonObject v1 = new JsonObject();
        v1.addProperty("ts", now / 1000);
        v1.addProperty("cpu", (int) Math.round(100 * Math.max(0, os.getCpuLoad())));
        v1.addProperty("mem", memUsed);
        v1.addProperty("mema", 100 - memUsed);
        v1.addProperty("temp", temperature());
        session.profileV1.add(v1);
        JsonObject cpu = new JsonObject();
        cpu.addProperty("ts", now - session.start);
        cpu.addProperty("cpuThreads", Thread.activeCount());
        cpu.addProperty("cpuUsagePercentage", 100 * Math.max(0, os.getProcessCpuLoad()));
        session.cpu.add(cpu);
        JsonObject memory = new JsonObject();
        memory.addProperty("ts", now - session.start);
        memory.addProperty("memoryMB", (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1048576.0);
        session.memory.add(memory);
      }
    } catch (Exception e) {
      System.err.println("vendor stand-in: capture of " + session.id + " failed: " + e);
    }
  }

  /** The first thermal zone's temperature in degrees; 0 where the machine has none. */
  private static double temperature() {
    try {
      return Double.parseDouble(Files.readString(new File("/sys/class/thermal/thermal_zone0/temp").toPath()).trim()) / 1000;
    } catch (Exception e) {
      return 0;
    }
  }

  /** Ends the recording; the video runs at the capture rate, so it is as long as the session. */
  private void endSession(Session session) throws Exception {
    session.capture.cancel(false);
    synchronized (session) {
      session.end = System.currentTimeMillis();
      Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-framerate", "" + (1000 / FRAME_MS), "-i",
          new File(session.dir, "frame_%05d.png").getPath(), "-vf", "scale=trunc(iw/4)*2:trunc(ih/4)*2", "-pix_fmt", "yuv420p",
          new File(session.dir, "video.mp4").getPath()).redirectErrorStream(true).redirectOutput(new File(session.dir, "ffmpeg.log")).start();
      ffmpeg.waitFor(60, TimeUnit.SECONDS);
    }
  }
}
