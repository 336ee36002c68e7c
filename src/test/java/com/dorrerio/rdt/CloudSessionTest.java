/*
 * Runs RDTMain cloud sessions against the VendorCloud HTTP server on a free local port, built
 * around an AppiumDevice loaded from demoapp.xml. useVendor rewrites RDTConfig.dat so the bs and
 * sl hub and API URLs both point at that server and sets the vendor name. useVendor has to run
 * before a session is initialised. Each test clears the cjvm messages and RBU_LOGS first.
 * Assertions then look at the files left after exit_rdt_session and at the pipe-separated page
 * messages.
 */
package com.dorrerio.rdt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.service.impl.RDTNSApiImpl;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.net.PortProber;

import standin.AppiumDevice;
import standin.VendorCloud;

/**
 * Cloud sessions on the stand-in vendor, named by RDTConfig.dat's cloud hubUrl and apiUrl, with
 * the session-end pipeline: video, logs, app profile, page clips and speed index.
 */
public class CloudSessionTest {
  /**
   * Started once and shared by every test in the class.
   */
  static HttpServer vendor;
  static int vendorPort;
  /**
   * The ids part of every session and page file name that the assertions below expect.
   */
  static final String FILE_ID = "0_0_0_0_0";

  @BeforeAll
  static void startVendor() throws Exception {
    vendorPort = PortProber.findFreePort();
    vendor = VendorCloud.serve(new VendorCloud(new AppiumDevice(new File("stubs/device/demoapp.xml")), "http://localhost:9515"), vendorPort);
    // The OpenCV library is linked from the first libopencv_java<digits>.so in /usr/lib/jni into
    // NS_WDIR's thirdparty/lib. The link is only made when missing, so reruns keep the existing
    // one; with no match in /usr/lib/jni, setup fails on jni[0].
    Path opencv = Path.of(RDTConstant.NS_WDIR, "thirdparty/lib/libopencv_java.so");
    Files.createDirectories(opencv.getParent());
    File[] jni = new File("/usr/lib/jni").listFiles((dir, name) -> name.matches("libopencv_java\\d+\\.so"));
    if (!Files.exists(opencv))
      Files.createSymbolicLink(opencv, jni[0].toPath());
  }

  @AfterAll
  static void stopVendor() throws Exception {
    vendor.stop(0);
    // Reinstalls the config without this class's edits, so the vendor URLs don't carry over into
    // other test classes.
    RDTTestHost.installConfig(conf -> {});
  }

  @BeforeEach
  void clear() throws Exception {
    // Tests count messages and check files, so output left by an earlier test must be gone first.
    RDTTestHost.clearCjvmMessages();
    org.apache.commons.io.FileUtils.deleteDirectory(RDTTestHost.RBU_LOGS);
  }

  private static void useVendor(String vendorName) throws Exception {
    RDTTestHost.installConfig(conf -> {
      JsonObject cloud = conf.getAsJsonObject("cloud");
      cloud.addProperty("vendor", vendorName);
      // Both vendors share one server, so only the vendor name chooses which cloud path RDT takes.
      for (String v : List.of("bs", "sl")) {
        cloud.getAsJsonObject(v).addProperty("hubUrl", "http://localhost:" + vendorPort + "/wd/hub");
        cloud.getAsJsonObject(v).addProperty("apiUrl", "http://localhost:" + vendorPort);
      }
    });
  }

  private static RDTMain nativeSession() throws Exception {
    RDTTestConfig testConfig = RDTTestConfig.builder().mode(RDTConstant.NATIVE).deviceType(RDTConstant.MOBILE)
        .testApp("bs://demoapp").pageLoadIdleTime(2000).build();
    // env=cloud with native mode makes isNativeModeOnCloud true, and a numeric proxy_port makes
    // isProxyPortProvidedInUserDeviceData true.
    testConfig.getParameters().putAll(Map.of("env", "cloud", "platform", "android", "platform_version", "13",
        "device", "Pixel 7", "network", "4G", "proxy_port", "" + PortProber.findFreePort()));
    RDTMain main = new RDTMain();
    main.init_rdt_session(testConfig, new RDTNSApiImpl(RDTTestHost.newNSApi()));
    return main;
  }

  private static File rbu(String path) {
    return new File(RDTTestHost.RBU_LOGS, path);
  }

  @Test
  void browserStackNativeSessionEndsWithVideoLogsProfileAndPageClips() throws Exception {
    // The full name is accepted here because getVendor maps it to the short constant.
    useVendor("browserstack");
    RDTMain main = nativeSession();
    main.ns_launch_app(1, "Launch");
    // Element 0 of the end-page info is the page status; 0 is expected for a page that passed.
    assertEquals(0, main.getPageInfoForEndPage(1)[0]);
    main.ns_launch_app(2, "Activity", "appPackage=com.example.demoapp", "appActivity=.MainActivity", "HeroElementId=buy");
    assertEquals(0, main.getPageInfoForEndPage(2)[0]);
    main.ns_click(3, "Buy", "id=buy");
    main.exit_rdt_session();

    assertTrue(rbu("sessionVideos/session_video_" + FILE_ID + ".mp4").length() > 0);
    assertTrue(Files.readString(rbu("logs/appium_" + FILE_ID + ".log").toPath()).contains("newSessionRequested"));
    assertTrue(rbu("logs/device_" + FILE_ID + ".log").length() > 0);
    List<String> csv = Files.readAllLines(rbu("appProfile/profileV2_" + FILE_ID + ".csv").toPath());
    // Profile CSV rows are matched by metric name followed by its scope, device or app.
    assertTrue(csv.stream().anyMatch(l -> l.contains(",cpuUsagePercentage,device,")), csv.toString());
    assertTrue(csv.stream().anyMatch(l -> l.contains(",memoryMB,app,")), csv.toString());
    for (int page = 1; page <= 3; page++)
      assertTrue(rbu("videos/V_" + FILE_ID + "_" + page + ".mp4").length() > 0, "clip of page " + page);
    // Frames of page 1's clip carry the page id after the ids, as video_clip_0_0_0_1_.
    assertTrue(rbu("snap_shots").list((dir, name) -> name.startsWith("video_clip_0_0_0_1_")).length > 0);

    List<String> messages = RDTTestHost.cjvmMessages();
    // One message per page: three pages give three messages.
    assertEquals(3, messages.size());
    for (String message : messages) {
      // Field 25 is the device info, 27 the speed index and 28 the page id.
      String[] fields = message.split("\\|");
      // the launch page shows the app appearing on an empty screen
      if (fields[28].equals("1"))
        assertTrue(Integer.parseInt(fields[27]) > 0, message);
      // getDeviceInfo gives "Mobile:" for a mobile device, plus the device parameter because the
      // mode is native rather than web.
      assertEquals("Mobile:Pixel 7", fields[25]);
    }
  }

  @Test
  void pageClipsSpanTheirPagesAndGiveASpeedIndexWhereTheScreenChanged() throws Exception {
    useVendor("bs");
    RDTMain main = nativeSession();
    main.ns_launch_app(1, "Launch");
    Thread.sleep(1500);
    // the click changes nothing on the screen
    main.ns_click(2, "Click", "id=buy");
    Thread.sleep(1500);
    main.ns_send_keys(3, "Type", "id=search", "value=shoes");
    Thread.sleep(1500);
    main.ns_swipe(4, "Swipe", "startX=540", "startY=1500", "endX=540", "endY=900");
    Thread.sleep(1500);
    main.exit_rdt_session();

    Map<String, String> speedIndex = new java.util.HashMap<>();
    for (String message : RDTTestHost.cjvmMessages()) {
      String[] fields = message.split("\\|");
      // Keyed by page id, so a second message for the same page would overwrite the first.
      speedIndex.put(fields[28], fields[27]);
    }
    for (int page = 1; page <= 4; page++) {
      // Each page is followed by a 1500 ms sleep; 1.5 s at 10 frames a second gives the 15 frames
      // asserted as the lower bound.
      String clip = "video_clip_0_0_0_" + page + "_";
      // 10 frames a second: the clip runs on through the think time, to the next page or the exit
      assertTrue(rbu("snap_shots").list((dir, name) -> name.startsWith(clip)).length >= 15, "clip of page " + page);
    }
    for (String page : List.of("1", "3", "4"))
      assertTrue(Integer.parseInt(speedIndex.get(page)) > 0, "speed index of page " + page + ": " + speedIndex);
    // The message carries -1 for the unchanged page, whereas createSpeedIndex below returns 0 for
    // unchanged frames.
    assertEquals("-1", speedIndex.get("2"));

    // frames apart only by the video's noise are visually complete: a screen that changes at the
    // fifth of ten frames gives about 400 ms, one that does not change gives none
    java.util.Random noise = new java.util.Random(1);
    // 11 is past the last frame, so in that pass the screen never changes.
    for (int changeAt : new int[] {5, 11}) {
      Path frames = Files.createTempDirectory("frames");
      for (int i = 1; i <= 10; i++) {
        java.awt.image.BufferedImage frame = new java.awt.image.BufferedImage(200, 100, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 100; y++)
          for (int x = 0; x < 200; x++)
            frame.setRGB(x, y, ((i >= changeAt && x < 100 ? 40 : 220) + noise.nextInt(5) - 2) * 0x010101);
        javax.imageio.ImageIO.write(frame, "png", frames.resolve(i + ".png").toFile());
      }
      int index = main.rdtCloudApiInstance.createSpeedIndex(frames.toString());
      // With the change at frame 5 the index must fall in (350, 400]; the noise may pull it a
      // little below 400.
      assertTrue(changeAt == 5 ? index > 350 && index <= 400 : index == 0, changeAt + ": " + index);
    }
  }

  @Test
  void sauceLabsNativeSessionEndsTheSameWay() throws Exception {
    useVendor("sl");
    RDTMain main = nativeSession();
    main.ns_launch_app(1, "Launch");
    assertEquals(0, main.getPageInfoForEndPage(1)[0]);
    // another virtual user's session in the same test run is still running: each user ends its own job
    RDTMain other = nativeSession();
    other.ns_launch_app(1, "Launch");
    // Runs the exit on another thread and aborts it after 60 s, so a session end that waits on the
    // other user's job fails the test instead of hanging.
    assertTimeoutPreemptively(Duration.ofSeconds(60), main::exit_rdt_session);

    assertTrue(rbu("sessionVideos/session_video_" + FILE_ID + ".mp4").length() > 0);
    assertTrue(Files.readString(rbu("logs/appium_" + FILE_ID + ".log").toPath()).contains("LAUNCHER"));
    // Sauce Labs gives the app profile as JSON, where BrowserStack gave CSV.
    assertTrue(Files.readString(rbu("appProfile/profileV2_" + FILE_ID + ".json").toPath()).contains("\"CPU\""));
    assertTrue(rbu("videos/V_" + FILE_ID + "_1.mp4").length() > 0);
    // Only main's single page is reported; the other session has not exited yet.
    assertEquals(1, RDTTestHost.cjvmMessages().size());
    // Ends the second session so it does not outlive the test.
    other.exit_rdt_session();
  }

  @Test
  void sessionApiErrorsAreRetriedOnceASecond() throws Exception {
    AtomicInteger calls = new AtomicInteger();
    // Port 0 lets the OS choose a free port.
    HttpServer api = HttpServer.create(new InetSocketAddress(0), 0);
    api.createContext("/", exchange -> {
      calls.incrementAndGet();
      // Every call fails with 404 and an empty body, so the download keeps retrying.
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
    });
    api.start();
    RDTTestHost.installConfig(conf -> conf.getAsJsonObject("cloud").getAsJsonObject("bs").addProperty("apiUrl", "http://localhost:" + api.getAddress().getPort()));
    RDTTestConfig testConfig = RDTTestConfig.builder().mode(RDTConstant.NATIVE).build();
    // An unknown session id on a native config with no parameters, so no call can succeed.
    Thread download = new Thread(() -> new RDTCloudApi(testConfig, RDTTestHost.newNSApi(), null)
        .downloadVideoForSession("unknown", testConfig, 0, RDTTestHost.PARTITION));
    download.start();
    // One call at the start plus about one a second over 3 s gives the bound of 4.
    Thread.sleep(3000);
    api.stop(0);
    // Interrupting is what ends the retry loop; the thread is not joined.
    download.interrupt();
    assertTrue(calls.get() <= 4, calls + " calls in 3 s");
  }

  @Test
  void localDebugRunOfMain() throws Exception {
    useVendor("bs");
    RDTMain.main(new String[0]);
    assertEquals(3, RDTTestHost.cjvmMessages().size());
    assertTrue(rbu("videos/V_" + FILE_ID + "_1.mp4").length() > 0);
    assertTrue(rbu("sessionVideos/session_video_" + FILE_ID + ".mp4").length() > 0);
  }

  @Test
  void webCloudSessionWithProxyGivesHarAndVideo() throws Exception {
    // Both vendors browse the same local page.
    String baseUrl = RDTTestHost.servePages(Map.of("index.html", WebSessionTest.PAGE));
    // a Sauce Labs browser job is named by its session id
    for (String vendorName : List.of("bs", "sl")) {
      // @BeforeEach runs once per test, so the loop clears the output itself before each vendor.
      clear();
      useVendor(vendorName);
      RDTTestConfig testConfig = RDTTestConfig.builder().mode(RDTConstant.WEB).deviceType(RDTConstant.DESKTOP).build();
      testConfig.getParameters().putAll(Map.of("env", "cloud", "platform", "Windows", "platform_version", "11",
          "browser", "chrome", "proxy_port", "" + PortProber.findFreePort()));
      RDTMain main = new RDTMain();
      main.init_rdt_session(testConfig, new RDTNSApiImpl(RDTTestHost.newNSApi()));
      main.ns_open_url(1, "Home", "url=" + baseUrl + "index.html");
      assertEquals(0, main.getPageInfoForEndPage(1)[0]);
      main.exit_rdt_session();

      assertTrue(rbu("sessionVideos/session_video_" + FILE_ID + ".mp4").length() > 0, vendorName);
      String[] fields = RDTTestHost.cjvmMessages().get(0).split("\\|");
      // Field 21 is a file path; that file has to contain the URL that was opened.
      assertTrue(Files.readString(Path.of(fields[21])).contains(baseUrl + "index.html"));
    }
  }
}
