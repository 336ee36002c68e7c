/*
 * Unlike an Appium server, it drives no device or app: every command reads or edits the XML model
 * in memory, and all sessions share one screen state, which is whether the app is running and the
 * scroll offset.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for an Appium server with one Android or iOS device attached: a small W3C WebDriver
 * server over a UI model read from an XML file in uiautomator-dump style. Each element's tag is its
 * class; attributes resource-id, text, content-desc, name, bounds="[x1,y1][x2,y2]", enabled,
 * displayed, scrollable. The root names the app (package, activity) and the screen (width, height).
 * Children of a scrollable element move with swipes and only those inside it are on the screen;
 * finding, page source and screenshots run on what is on the screen. An iOS session also lists
 * the elements off the screen, not displayed, as XCUITest does. Before the app is launched
 * (or when a session asks for autoLaunch false) the screen is empty.
 *
 * Run: java standin.AppiumDevice SCREEN.xml [PORT]   (port 4723 by default)
 */
public class AppiumDevice {
  private static final String ELEMENT_KEY = "element-6066-11e4-a52e-4f735466cecf";
  private static final Pattern BOUNDS = Pattern.compile("\\[(-?\\d+),(-?\\d+)\\]\\[(-?\\d+),(-?\\d+)\\]");

  private final Document model;
  private final Map<Element, Integer> index = new IdentityHashMap<>();
  private final List<Element> nodes = new ArrayList<>();
  private final int width;
  private final int height;
  private final Map<String, JsonObject> sessions = new HashMap<>();
  private boolean appRunning = false;
  private boolean offScreenListed = false;
  private int scrollX = 0;
  private int scrollY = 0;

  /** What a command answers: HTTP status and the W3C value. */
  public static class Reply {
    public final int status;
    public final Object value;

    Reply(int status, Object value) {
      this.status = status;
      this.value = value;
    }

    public String json() {
      Map<String, Object> body = new HashMap<>();
      body.put("value", value);
      return new Gson().newBuilder().serializeNulls().create().toJson(body);
    }
  }

  static class W3CError extends RuntimeException {
    final int status;
    final String error;

    W3CError(int status, String error, String message) {
      super(message);
      this.status = status;
      this.error = error;
    }
  }

  public AppiumDevice(File screenXml) throws Exception {
    model = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(screenXml);
    NodeList all = model.getElementsByTagName("*");
    for (int i = 0; i < all.getLength(); i++) {
      index.put((Element) all.item(i), i);
      nodes.add((Element) all.item(i));
    }
    width = Integer.parseInt(root().getAttribute("width"));
    height = Integer.parseInt(root().getAttribute("height"));
  }

  private Element root() {
    return model.getDocumentElement();
  }

  public static HttpServer serve(AppiumDevice device, int port) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
    server.createContext("/", exchange -> {
      String body;
      try (InputStream in = exchange.getRequestBody()) {
        body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      Reply reply = device.handle(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), body);
      byte[] out = reply.json().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      exchange.sendResponseHeaders(reply.status, out.length);
      try (OutputStream os = exchange.getResponseBody()) {
        os.write(out);
      }
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 4723;
    serve(new AppiumDevice(new File(args[0])), port);
    System.out.println("Appium device stand-in listening on port " + port);
  }

  /** Answers one W3C command; path is the request path, anything before /session is ignored. */
  public synchronized Reply handle(String method, String path, String body) {
    try {
      int at = path.indexOf("/session");
      if (at < 0)
        throw new W3CError(404, "unknown command", method + " " + path);
      String[] parts = path.substring(at + "/session".length()).split("/", 3);
      JsonObject args = body == null || body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
      if (parts.length == 1 && method.equals("POST"))
        return newSession(args);
      if (parts.length < 2 || !sessions.containsKey(parts[1]))
        throw new W3CError(404, "invalid session id", "No session " + (parts.length > 1 ? parts[1] : ""));
      if (parts.length == 2 && method.equals("DELETE")) {
        sessions.remove(parts[1]);
        return new Reply(200, null);
      }
      return new Reply(200, command(method, parts.length > 2 ? parts[2] : "", args));
    } catch (W3CError e) {
      Map<String, Object> error = new HashMap<>();
      error.put("error", e.error);
      error.put("message", e.getMessage());
      error.put("stacktrace", "");
      return new Reply(e.status, error);
    } catch (Exception e) {
      Map<String, Object> error = new HashMap<>();
      error.put("error", "unknown error");
      error.put("message", String.valueOf(e));
      error.put("stacktrace", "");
      return new Reply(500, error);
    }
  }

  private Reply newSession(JsonObject args) {
    JsonObject caps = new JsonObject();
    JsonObject requested = args.has("capabilities") ? args.getAsJsonObject("capabilities") : new JsonObject();
    if (requested.has("alwaysMatch"))
      requested.getAsJsonObject("alwaysMatch").entrySet().forEach(e -> caps.add(e.getKey(), e.getValue()));
    // W3C capability matching tries each firstMatch entry merged with alwaysMatch until one fits;
    // here only the first entry is taken and nothing is checked.
    if (requested.has("firstMatch") && requested.getAsJsonArray("firstMatch").size() > 0)
      requested.getAsJsonArray("firstMatch").get(0).getAsJsonObject().entrySet().forEach(e -> caps.add(e.getKey(), e.getValue()));
    String sessionId = UUID.randomUUID().toString();
    sessions.put(sessionId, caps);
    JsonElement autoLaunch = caps.has("appium:autoLaunch") ? caps.get("appium:autoLaunch") : caps.get("autoLaunch");
    appRunning = autoLaunch == null || autoLaunch.getAsBoolean();
    offScreenListed = caps.has("platformName") && caps.get("platformName").getAsString().toLowerCase().startsWith("ios");
    scrollX = 0;
    scrollY = 0;
    Map<String, Object> value = new HashMap<>();
    value.put("sessionId", sessionId);
    value.put("capabilities", caps);
    return new Reply(200, value);
  }

  private Object command(String method, String command, JsonObject args) throws Exception {
    String[] c = command.split("/");
    String key = method + " " + (c[0].equals("element") && c.length > 2 ? "element/*/" + c[2] : command);
    switch (key) {
      case "POST element":
        return elementRef(find(args, true).get(0));
      case "POST elements": {
        List<Map<String, String>> refs = new ArrayList<>();
        for (Element e : find(args, false))
          refs.add(elementRef(e));
        return refs;
      }
      case "POST element/*/click":
        // Appium taps the element, but a click here only checks that the element is on the screen
        // and changes nothing.
        onScreen(c[1]);
        return null;
      case "POST element/*/value":
        onScreen(c[1]);
        nodes.get(Integer.parseInt(c[1])).setAttribute("text", args.get("text").getAsString());
        return null;
      case "GET element/*/text":
        return onScreen(c[1]).getAttribute("text");
      case "GET element/*/attribute":
        return onScreen(c[1]).hasAttribute(c[3]) ? onScreen(c[1]).getAttribute(c[3]) : null;
      case "GET element/*/displayed":
        return !"false".equals(onScreen(c[1]).getAttribute("displayed"));
      case "GET element/*/enabled":
        return !"false".equals(onScreen(c[1]).getAttribute("enabled"));
      case "GET element/*/rect": {
        int[] b = bounds(onScreen(c[1]));
        return Map.of("x", b[0], "y", b[1], "width", b[2] - b[0], "height", b[3] - b[1]);
      }
      case "GET window/rect":
        return Map.of("x", 0, "y", 0, "width", width, "height", height);
      case "GET source":
        return source();
      case "GET screenshot":
        return screenshot();
      case "POST actions":
        perform(args.getAsJsonArray("actions"));
        return null;
      case "POST appium/app/launch":
        launch();
        return null;
      case "POST appium/device/activate_app":
        activate(args);
        return null;
      case "POST appium/device/start_activity":
        startActivity(args.get("appPackage").getAsString(), args.get("appActivity").getAsString());
        return null;
      case "POST execute/sync":
        // Of the execute scripts, only mobile: activateApp is handled; Appium's other mobile:
        // commands end in an error here.
        if (args.get("script").getAsString().equals("mobile: activateApp")) {
          activate(args.getAsJsonArray("args").get(0).getAsJsonObject());
          return null;
        }
        // W3C WebDriver sends the unknown method error with HTTP status 405, while this stub sends
        // 404.
        throw new W3CError(404, "unknown method", "Unsupported script " + args.get("script"));
      default:
        throw new W3CError(404, "unknown command", key);
    }
  }

  private void launch() {
    appRunning = true;
    scrollX = 0;
    scrollY = 0;
  }

  private void activate(JsonObject args) {
    String appId = args.has("appId") ? args.get("appId").getAsString() : args.get("bundleId").getAsString();
    if (!appId.equals(root().getAttribute("package")))
      throw new W3CError(500, "unknown error", "App '" + appId + "' is not installed");
    appRunning = true;
  }

  private void startActivity(String appPackage, String appActivity) {
    String activity = appActivity.startsWith(".") ? appPackage + appActivity : appActivity;
    String declared = root().getAttribute("activity");
    if (!appPackage.equals(root().getAttribute("package"))
        || !activity.equals(declared.startsWith(".") ? appPackage + declared : declared))
      throw new W3CError(500, "unknown error", "Activity '" + appPackage + "/" + appActivity + "' does not exist");
    launch();
  }

  private static Map<String, String> elementRef(Element screenElement) {
    String id = screenElement.getAttribute("rdt-index");
    return Map.of(ELEMENT_KEY, id, "ELEMENT", id);
  }

  /** The elements on the screen that the W3C locator matches, in document order. */
  private List<Element> find(JsonObject args, boolean one) throws XPathExpressionException {
    String using = args.get("using").getAsString();
    String value = args.get("value").getAsString();
    Document screen = screen();
    List<Element> found = new ArrayList<>();
    if (using.equals("xpath")) {
      NodeList list;
      try {
        list = (NodeList) XPathFactory.newInstance().newXPath().evaluate(value, screen, XPathConstants.NODESET);
      } catch (XPathExpressionException e) {
        throw new W3CError(400, "invalid selector", "Invalid xpath " + value);
      }
      for (int i = 0; i < list.getLength(); i++)
        if (list.item(i) instanceof Element && list.item(i) != screen.getDocumentElement())
          found.add((Element) list.item(i));
    } else {
      NodeList all = screen.getDocumentElement().getElementsByTagName("*");
      for (int i = 0; i < all.getLength(); i++) {
        Element e = (Element) all.item(i);
        boolean match;
        switch (using) {
          case "id":
            match = e.getAttribute("resource-id").equals(value) || e.getAttribute("resource-id").endsWith(":id/" + value);
            break;
          case "class name":
            match = e.getTagName().equals(value) || e.getAttribute("class").equals(value);
            break;
          case "name":
            match = e.getAttribute("name").equals(value) || e.getAttribute("text").equals(value);
            break;
          case "accessibility id":
            match = e.getAttribute("content-desc").equals(value) || e.getAttribute("name").equals(value);
            break;
          default:
            throw new W3CError(400, "invalid selector", "Locator strategy '" + using + "' is not supported");
        }
        if (match)
          found.add(e);
      }
    }
    if (one && found.isEmpty())
      throw new W3CError(404, "no such element", "No element found by " + using + " " + value);
    return found;
  }

  /** The element with this id as it is on the screen now; stale when it is not on it. */
  private Element onScreen(String id) {
    NodeList all = screen().getElementsByTagName("*");
    for (int i = 0; i < all.getLength(); i++)
      if (((Element) all.item(i)).getAttribute("rdt-index").equals(id))
        return (Element) all.item(i);
    throw new W3CError(404, "stale element reference", "Element " + id + " is not on the screen");
  }

  /** The screen now: the elements that are on it, with their bounds as shown, each with its rdt-index. */
  private Document screen() {
    try {
      Document screen = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element top = (Element) screen.importNode(root(), false);
      screen.appendChild(top);
      if (appRunning)
        copy(root(), top, false, new int[] {0, 0, width, height});
      return screen;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private void copy(Element from, Element to, boolean scrolled, int[] viewport) {
    NodeList children = from.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      if (!(children.item(i) instanceof Element))
        continue;
      Element child = (Element) children.item(i);
      int[] b = bounds(child);
      if (b != null && scrolled)
        b = new int[] {b[0] - scrollX, b[1] - scrollY, b[2] - scrollX, b[3] - scrollY};
      boolean offScreen = b != null && (b[2] <= viewport[0] || b[0] >= viewport[2] || b[3] <= viewport[1] || b[1] >= viewport[3]);
      if (offScreen && !offScreenListed)
        continue;
      Element shown = (Element) to.getOwnerDocument().importNode(child, false);
      shown.setAttribute("rdt-index", "" + index.get(child));
      if (offScreen)
        shown.setAttribute("displayed", "false");
      if (b != null)
        shown.setAttribute("bounds", "[" + b[0] + "," + b[1] + "][" + b[2] + "," + b[3] + "]");
      to.appendChild(shown);
      boolean scrollable = "true".equals(child.getAttribute("scrollable"));
      copy(child, shown, scrolled || scrollable, scrollable && b != null ? b : viewport);
    }
  }

  private static int[] bounds(Element e) {
    Matcher m = BOUNDS.matcher(e.getAttribute("bounds"));
    if (!m.matches())
      return null;
    return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4))};
  }

  /** A swipe moves the scrollable content by the finger's distance, within the content's extent. */
  private void perform(JsonArray sources) {
    for (JsonElement source : sources) {
      int x = 0, y = 0, downX = 0, downY = 0;
      for (JsonElement a : source.getAsJsonObject().getAsJsonArray("actions")) {
        JsonObject action = a.getAsJsonObject();
        switch (action.get("type").getAsString()) {
          case "pointerMove":
            // x and y are taken as absolute screen points; the W3C origin of the move, pointer or
            // element, is ignored.
            x = action.get("x").getAsInt();
            y = action.get("y").getAsInt();
            break;
          case "pointerDown":
            downX = x;
            downY = y;
            break;
          case "pointerUp":
            // A real swipe moves only what is under the finger, but here one offset is shared by
            // every scrollable element and changes only at pointerUp: a drag from y 800 up to 500
            // adds 300 to scrollY, capped by maxScroll.
            scrollX = Math.max(0, Math.min(maxScroll(0), scrollX - (x - downX)));
            scrollY = Math.max(0, Math.min(maxScroll(1), scrollY - (y - downY)));
            break;
          default:
            break;
        }
      }
    }
  }

  /** How far the content of the scrollable elements reaches past them, along x (0) or y (1). */
  private int maxScroll(int axis) {
    int max = 0;
    for (Element e : nodes) {
      int[] b = bounds(e);
      if (!"true".equals(e.getAttribute("scrollable")) || b == null)
        continue;
      for (Element child : nodes)
        if (child != e && e.compareDocumentPosition(child) == (Element.DOCUMENT_POSITION_CONTAINED_BY | Element.DOCUMENT_POSITION_FOLLOWING)
            && bounds(child) != null)
          max = Math.max(max, bounds(child)[axis + 2] - b[axis + 2]);
    }
    return max;
  }

  private String source() throws Exception {
    Document screen = screen();
    NodeList all = screen.getElementsByTagName("*");
    for (int i = 0; i < all.getLength(); i++)
      ((Element) all.item(i)).removeAttribute("rdt-index");
    StringWriter out = new StringWriter();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(screen), new StreamResult(out));
    return out.toString();
  }

  /** A PNG of the screen: each element's outline and its text or description. */
  private String screenshot() throws Exception {
    // Unlike a device screenshot, the image is drawn from the model: on white, a gray outline with
    // the text or content-desc of each displayed element.
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, width, height);
    NodeList all = screen().getDocumentElement().getElementsByTagName("*");
    for (int i = 0; i < all.getLength(); i++) {
      Element e = (Element) all.item(i);
      int[] b = bounds(e);
      if (b == null || "false".equals(e.getAttribute("displayed")))
        continue;
      g.setColor(Color.GRAY);
      g.drawRect(b[0], b[1], b[2] - b[0], b[3] - b[1]);
      g.setColor(Color.BLACK);
      String label = e.getAttribute("text").isEmpty() ? e.getAttribute("content-desc") : e.getAttribute("text");
      g.drawString(label, b[0] + 8, b[1] + 24);
    }
    g.dispose();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    return Base64.getEncoder().encodeToString(png.toByteArray());
  }
}
