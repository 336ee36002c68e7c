/*
 * End-to-end tests of RDTMain web sessions: each test starts a local chrome session with platform
 * linux, runs ns_ commands against one served page, and checks what getPageInfoForEndPage answers
 * per page id and the messages written at exit. A command that starts no page leaves its id
 * without info, which is null. Because check points are static, they are cleared after every test
 * along with the session.
 */
package com.dorrerio.rdt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.dto.RDTCheckPointDTO;
import com.dorrerio.rdt.service.impl.RDTNSApiImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.net.PortProber;

import pacJnvmApi.NSApi;

/**
 * Web sessions on Chromium through the chromedriver named by RDTConfig.dat's local hubUrl.
 */
public class WebSessionTest {
  /**
   * Each part serves one test: go sets status to done 700 ms after a click, an absolute 300x50 div
   * lies over covered, the 3000px spacer pushes bottom off the screen, and data-count 12.5 feeds
   * the numeric property assertions.
   */
  static final String PAGE = "<html><head><title>RDT test</title></head><body>"
      + "<h1 id='title'>Welcome &amp; hello</h1>"
      + "<input id='name' name='username'>"
      + "<button id='go' onclick=\"setTimeout(function(){document.getElementById('status').textContent='done'},700)\">Go</button>"
      + "<div id='status' data-count='12.5'>waiting</div>"
      + "<div style='position:relative'><button id='covered' onclick=\"document.getElementById('status').textContent='covered'\">Covered</button>"
      + "<div style='position:absolute;top:0;left:0;width:300px;height:50px'></div></div>"
      + "<div style='height:3000px'></div><p id='bottom'>Bottom</p></body></html>";

  /**
   * Set once in servePages and shared by every test.
   */
  static String baseUrl;
  /**
   * Tests that exit the session themselves set this to null, so endSession does not exit it again.
   */
  RDTMain main;
  NSApi nsApi;

  @BeforeAll
  static void servePages() throws Exception {
    RDTTestHost.installConfig(conf -> {});
    baseUrl = RDTTestHost.servePages(Map.of("index.html", PAGE));
  }

  @BeforeEach
  void clearMessages() {
    RDTTestHost.clearCjvmMessages();
  }

  @AfterEach
  void endSession() throws Exception {
    // checkPointMap is static, so it is cleared to keep check points added in one test from
    // applying to the next.
    RDTCheckPoint.checkPointMap.clear();
    if (main != null)
      main.exit_rdt_session();
  }

  private void startSession(String... parameters) throws Exception {
    // This is a HashMap because Map.of is immutable; the extra pairs are put into it and override
    // any default with the same name.
    Map<String, String> params = new java.util.HashMap<>(Map.of("platform", "linux", "platform_version", "12", "browser", "chrome"));
    // parameters is read as name, value pairs, so an odd count throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < parameters.length; i += 2)
      params.put(parameters[i], parameters[i + 1]);
    RDTTestConfig testConfig = RDTTestHost.config(RDTConstant.WEB, "local", params);
    nsApi = RDTTestHost.newNSApi();
    main = new RDTMain();
    main.init_rdt_session(testConfig, new RDTNSApiImpl(nsApi));
    // The device name joins the Desktop device type and the browser parameter.
    assertEquals("Desktop:chrome", nsApi.getRDTDeviceName());
  }

  @Test
  void openUrlReportsThePageAndSendsItsStatsAtExit() throws Exception {
    startSession();
    main.ns_open_url(3, "Home", "url=" + baseUrl + "index.html");
    assertEquals("RDT test", main.ns_get_driver().getTitle());

    // As these tests read it: [0] page status, [1] load time in seconds, [2] partition, [3]
    // whether an assertion ran on the page, [4] whether a stop was asked.
    Object[] info = main.getPageInfoForEndPage(3);
    assertEquals(0, info[0]);
    assertEquals(RDTTestHost.PARTITION, info[2]);
    assertEquals(false, info[3]);

    // Exiting sends the page message; main is then nulled so endSession skips the exit.
    main.exit_rdt_session();
    main = null;
    List<String> messages = RDTTestHost.cjvmMessages();
    assertEquals(1, messages.size());
    // split takes a regex, so the bar is escaped; field 28 holds the page id and field 21 the HAR
    // file path.
    String[] fields = messages.get(0).split("\\|");
    assertEquals("3", fields[28]);
    // without a proxy the page still has its (empty) HAR record
    assertEquals("{}", Files.readString(new File(fields[21]).toPath()));
  }

  @Test
  void openUrlWithABadUrlFailsThePage() throws Exception {
    startSession();
    // notaurl cannot be opened, so page 1 gets status 1; page 2 was never started and has no info.
    main.ns_open_url(1, "Bad", "url=notaurl");
    assertEquals(1, main.getPageInfoForEndPage(1)[0]);
    assertEquals(null, main.getPageInfoForEndPage(2));
  }

  @Test
  void clickAndSendKeysWithHeroElementAndInterceptedClick() throws Exception {
    startSession();
    main.ns_open_url(1, "Home", "url=" + baseUrl + "index.html");

    // Page 2 ends when the hero xpath matches, that is, when the status text turns to done.
    main.ns_click(2, "Go", "id=go", "HeroElementXpath=//div[@id='status' and text()='done']");
    assertEquals(0, main.getPageInfoForEndPage(2)[0]);
    // the load time is the hero element's, which shows after 700 ms
    assertTrue((double) main.getPageInfoForEndPage(2)[1] >= 0.7);

    // The overlay lies over the button, yet the click is expected to reach it: status 0, and its
    // onclick writes covered.
    main.ns_click(3, "Covered", "id=covered");
    assertEquals(0, main.getPageInfoForEndPage(3)[0]);
    assertEquals("covered", main.ns_find_element("id=status").getElement().getText());

    nsApi.parameterTable.put("user", "alice");
    // {user} in the value is evaluated from the parameter table when the keys are sent, so alice
    // is typed.
    main.ns_send_keys(4, "Type", "id=name", "value={user}");
    assertEquals("alice", main.ns_find_element("id=name").getElement().getAttribute("value"));

    // No element has id nothing, so the page is expected to end with ELEMENT_NOT_FOUND rather than
    // throw.
    main.ns_click(5, "Missing", "id=nothing");
    assertEquals(RDTConstant.ELEMENT_NOT_FOUND, main.getPageInfoForEndPage(5)[0]);
  }

  @Test
  void heroAssertionsAreWaitedOnForTheirOwnPage() throws Exception {
    startSession();
    main.ns_open_url(1, "Home", "url=" + baseUrl + "index.html");
    // Page 7 is the page that the hero assertions below are waited on for.
    main.ns_click(7, "Go", "id=go");

    // the text turns to done only after a while
    assertTrue(main.ns_waitfor_app_load(new NSElement(), "HERO_ELEMENT_BEGIN", "id=status", "valueType=text",
        "operator=equals", "value=done", "HERO_ELEMENT_END"));
    // never does not appear within the session's wait time out, so the wait answers false.
    assertFalse(main.ns_waitfor_app_load(new NSElement(), "HERO_ELEMENT_BEGIN", "id=status", "valueType=text",
        "operator=equals", "value=never", "HERO_ELEMENT_END"));
    // a failed hero assertion is not the page's assertion
    assertEquals(0, main.getPageInfoForEndPage(7)[0]);
    assertEquals(false, main.getPageInfoForEndPage(7)[3]);
  }

  @Test
  void scrollWaitAndFind() throws Exception {
    startSession();
    main.ns_open_url(1, "Home", "url=" + baseUrl + "index.html");
    // a web element off the screen is found at once, so no swipe (and no page) is needed
    main.ns_scroll(2, "Scroll", "direction=down", "id=bottom");
    assertEquals(null, main.getPageInfoForEndPage(2));
    // A scroll without a locator is itself a page, so page 3 gets status 0.
    main.ns_scroll(3, "ScrollOnce", "direction=down");
    assertEquals(0, main.getPageInfoForEndPage(3)[0]);

    assertTrue(main.ns_waitfor_element("id=bottom"));
    assertFalse(main.ns_waitfor_element("id=nothing"));
    assertEquals("Welcome & hello", main.ns_find_element("xpath=//h1").getElement().getText());
    // A locator that matches nothing gives an NSElement whose element is null, not an exception.
    assertEquals(null, main.ns_find_element("csspath=#nothing").getElement());
  }

  @Test
  void assertionsOnElementsTextAndProperties() throws Exception {
    startSession();
    main.ns_open_url(1, "Home", "url=" + baseUrl + "index.html");

    assertEquals("Assertion 'a1' passed successfully.", main.ns_assert("a1", "id=title", "valueType=element", "operator=exist"));
    assertTrue(main.ns_assert("a2", "id=nothing", "valueType=element", "operator=not exist").contains("passed"));
    assertTrue(main.ns_assert("a3", "id=title", "valueType=text", "operator=contains", "value=Welcome").contains("passed"));
    // in takes a comma-separated list; go is not clicked in this test, so status is still waiting
    // and the assertion passes.
    assertTrue(main.ns_assert("a4", "id=status", "valueType=text", "operator=in", "value=done, waiting").contains("passed"));
    // data-count is compared as a number: 12.5 > 10 passes here, and 12.5 < 10 fails for a6 below.
    assertTrue(main.ns_assert("a5", "id=status", "valueType=property", "propertyName=data-count", "operator=greater than", "value=10").contains("passed"));
    assertEquals(true, main.getPageInfoForEndPage(1)[3]);
    assertEquals(0, main.getPageInfoForEndPage(1)[0]);

    String failed = main.ns_assert("a6", "id=status", "valueType=property", "propertyName=data-count", "operator=less than",
        "value=10", "failureMessage=count too high");
    assertTrue(failed.startsWith("Assertion 'a6' failed") && failed.endsWith("Failure message: count too high"), failed);
    // A failed assertion sets the page status to CVFAIL.
    assertEquals(RDTConstant.CVFAIL, main.getPageInfoForEndPage(1)[0]);
    // An unknown operator is reported as a failure with the invalid-criteria message, not thrown.
    assertTrue(main.ns_assert("a7", "id=title", "valueType=text", "operator=bogus").endsWith("Failure message: Error: Invalid assertion criteria provided for checking."));

    // actionOnFail=stop session turns the failure into an AssertionError and sets the page's stop
    // flag, info[4].
    assertThrows(AssertionError.class,
        () -> main.ns_assert("a8", "id=title", "valueType=text", "operator=equals", "value=Bye", "actionOnFail=stop session"));
    assertEquals(true, main.getPageInfoForEndPage(1)[4]);
  }

  @Test
  void harPerPageThroughTheProxy() throws Exception {
    // A free proxy port in the parameters is expected to give each page a HAR of its requests,
    // unlike the empty HAR without a proxy.
    startSession("proxy_port", "" + PortProber.findFreePort());
    main.ns_open_url(1, "Home", "url=" + baseUrl + "index.html");
    main.ns_click(2, "Go", "id=go");
    main.exit_rdt_session();
    main = null;

    List<String> messages = RDTTestHost.cjvmMessages();
    // Two pages give two messages; page 2's click makes no request, so its HAR should hold no
    // index.html entry.
    assertEquals(2, messages.size());
    for (String message : messages) {
      String[] fields = message.split("\\|");
      String har = Files.readString(new File(fields[21]).toPath());
      if (fields[28].equals("1")) {
        assertTrue(har.contains(baseUrl + "index.html"), har);
        assertEquals("1", fields[6]);   // one request
        assertEquals("1", fields[22]);  // chrome
        assertEquals("Desktop:chrome", fields[25]);
      } else {
        assertFalse(har.contains("index.html"), har);
      }
    }
  }

  @Test
  void checkPointsMarkThePageAndAskToStop() throws Exception {
    // Check points are keyed by page name (Home here) or by All_Pages_checkPoint* for every page;
    // as asserted below, FOUND fails a page whose text is on it, and STOP asks for the session to
    // stop.
    RDTCheckPoint.addCheckPoint("Home", checkPoint("Welcome & hello", "FOUND", "STOP"));
    RDTCheckPoint.addCheckPoint("All_Pages_checkPoint*", checkPoint("Never+shown?", "FOUND", "CONTINUE"));
    startSession();
    main.ns_open_url(1, "Home", "url=" + baseUrl + "index.html");
    assertEquals(RDTConstant.CVFAIL, main.getPageInfoForEndPage(1)[0]);
    assertEquals(true, main.getPageInfoForEndPage(1)[4]);

    RDTCheckPoint.checkPointMap.clear();
    // NOTFOUND fails a page whose text is missing, and CONTINUE leaves the stop flag false.
    RDTCheckPoint.addCheckPoint("All_Pages_checkPoint*", checkPoint("Not on the page", "NOTFOUND", "CONTINUE"));
    main.ns_open_url(2, "Again", "url=" + baseUrl + "index.html");
    assertEquals(RDTConstant.CVFAIL, main.getPageInfoForEndPage(2)[0]);
    assertEquals(false, main.getPageInfoForEndPage(2)[4]);
  }

  private static RDTCheckPointDTO checkPoint(String text, String fail, String actionOnFail) {
    RDTCheckPointDTO dto = new RDTCheckPointDTO();
    dto.setCheckPointStr(text);
    dto.setFail(fail);
    dto.setActionOnFail(actionOnFail);
    return dto;
  }

  @Test
  void remoteDebugDriverAttachesToARunningChromium() throws Exception {
    // RDT is given a chromedriver under NS_WDIR/RDT by linking the system one once, so this test
    // needs chromium and chromedriver installed.
    File chromedriver = new File(RDTConstant.NS_WDIR, "RDT/chromedriver");
    if (!chromedriver.exists())
      Files.createSymbolicLink(chromedriver.toPath(), new File("/usr/bin/chromedriver").toPath());
    int port = PortProber.findFreePort();
    // A fresh profile directory keeps this Chromium from sharing state with any other.
    File profile = Files.createTempDirectory("rdt-chromium").toFile();
    Process chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--no-first-run",
        "--disable-background-networking", "--remote-debugging-port=" + port, "--user-data-dir=" + profile,
        baseUrl + "index.html").start();
    try {
      WebDriver driver = null;
      // Chromium needs time to open its debugging port, so the test tries up to 20 times 500 ms
      // apart, about 10 s, until a driver comes back instead of null.
      for (int i = 0; i < 20 && driver == null; i++) {
        Thread.sleep(500);
        driver = new RDTMain().ns_get_remote_debug_driver("localhost:" + port);
      }
      assertNotNull(driver);
      assertEquals("RDT test", driver.getTitle());
      new RDTMain().ns_quit_browser_driver(driver);
      // Quitting with no driver is expected not to throw.
      new RDTMain().ns_quit_browser_driver(null);
    } finally {
      // destroy in finally keeps Chromium from outliving a failed test.
      chromium.destroy();
    }
  }
}
