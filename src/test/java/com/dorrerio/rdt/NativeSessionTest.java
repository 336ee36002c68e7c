/*
 * Runs RDTMain local native sessions against an AppiumDevice HTTP server loaded from demoapp.xml;
 * the config's local hubUrl points at it. startSession turns off autoLaunch, so the app only opens
 * at ns_launch_app. @AfterEach exits whatever session main still holds. Tests check page status
 * through getPageInfoForEndPage, together with element lookups, gestures and assertion results.
 */
package com.dorrerio.rdt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.service.impl.RDTNSApiImpl;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.net.PortProber;

import com.sun.net.httpserver.HttpServer;

import standin.AppiumDevice;

/**
 * Native sessions on the stand-in Appium device, named by RDTConfig.dat's local hubUrl.
 */
public class NativeSessionTest {
  /**
   * The server is shared by the class, while main belongs to each test instance.
   */
  static HttpServer device;
  RDTMain main;

  @BeforeAll
  static void startDevice() throws Exception {
    int port = PortProber.findFreePort();
    device = AppiumDevice.serve(new AppiumDevice(new File("stubs/device/demoapp.xml")), port);
    RDTTestHost.installConfig(conf -> conf.getAsJsonObject("local").addProperty("hubUrl", "http://localhost:" + port));
  }

  @AfterAll
  static void stopDevice() throws Exception {
    device.stop(0);
    RDTTestHost.installConfig(conf -> {});
  }

  @AfterEach
  void endSession() throws Exception {
    // A test that exits on its own sets main to null, so the session is not exited twice.
    if (main != null)
      main.exit_rdt_session();
  }

  /** A session whose app is not started until ns_launch_app. */
  private void startSession(String platform, String appPackage) throws Exception {
    // Copied into a HashMap because the builder takes a HashMap and Map.of is immutable.
    HashMap<String, Object> userCaps = new HashMap<>(Map.of("appium:autoLaunch", false));
    // The 2 s wait and hero timeouts and 300 ms idle time keep waits that are meant to fail short.
    RDTTestConfig testConfig = RDTTestConfig.builder().mode(RDTConstant.NATIVE).deviceType(RDTConstant.MOBILE)
        .testApp("/apps/demoapp.apk").appPackage(appPackage).userDefinedCapsList(userCaps).waitTimeOut(2)
        .heroEleWaitTimeout(2).pageLoadIdleTime(300).build();
    // No env=cloud and no proxy_port, so the session runs locally without a proxy.
    testConfig.getParameters().putAll(Map.of("env", "local", "platform", platform, "platform_version", "13", "device", "Pixel 7"));
    main = new RDTMain();
    main.init_rdt_session(testConfig, new RDTNSApiImpl(RDTTestHost.newNSApi()));
  }

  @Test
  void androidLaunchByLaunchAppAndStartActivityWithScreenshots() throws Exception {
    startSession("android", null);
    // Before ns_launch_app the app is not open, so the element is not found.
    assertFalse(main.ns_waitfor_element("id=buy"));

    main.ns_launch_app(1, "Launch", "HeroElementId=buy");
    assertEquals(0, main.getPageInfoForEndPage(1)[0]);
    main.ns_launch_app(2, "Activity", "appPackage=com.example.demoapp", "appActivity=.MainActivity");
    assertEquals(0, main.getPageInfoForEndPage(2)[0]);
    // An activity in a package the device lacks gives page status 1.
    main.ns_launch_app(3, "NoSuchApp", "appPackage=com.example.other", "appActivity=.MainActivity");
    assertEquals(1, main.getPageInfoForEndPage(3)[0]);

    File screenShots = new File(RDTTestHost.RBU_LOGS, "screen_shot");
    // Gives the screenshot a moment to be written before the folder is listed.
    Thread.sleep(500);
    String[] taken = screenShots.list((dir, name) -> name.startsWith("page_screenshot_0_0_0_"));
    assertTrue(taken != null && taken.length > 0);
    main.exit_rdt_session();
    main = null;
    // After exit no page screenshot of this user is left in the folder.
    assertEquals(0, screenShots.list((dir, name) -> name.startsWith("page_screenshot_0_0_0_")).length);
  }

  @Test
  void iosLaunchActivatesTheApp() throws Exception {
    startSession("iOS", "com.example.demoapp");
    main.ns_launch_app(1, "Launch");
    assertEquals(0, main.getPageInfoForEndPage(1)[0]);
    assertTrue(main.ns_waitfor_element("accessibilityid=Buy now"));
    // Activating a bundle other than the one installed fails the page with status 1.
    main.ns_launch_app(2, "Other", "appPackage=com.example.other");
    assertEquals(1, main.getPageInfoForEndPage(2)[0]);

    // XCUITest lists the items off the screen too: scrolling to one swipes until it is displayed
    main.ns_scroll(3, "ScrollTo", "direction=down", "xpath=//*[@text='Item 19']");
    assertTrue(main.ns_waitfor_element("xpath=//*[@text='Item 19']"));
  }

  @Test
  void clickTypeSwipeAndScroll() throws Exception {
    startSession("android", null);
    main.ns_launch_app(1, "Launch");

    main.ns_click(2, "Buy", "accessibilityid=Buy now", "HeroElementXpath=//*[@text='Item 0']");
    assertEquals(0, main.getPageInfoForEndPage(2)[0]);
    main.ns_send_keys(3, "Search", "id=search", "value=shoes");
    assertEquals("shoes", main.ns_find_element("id=search").getElement().getText());

    // absolute: 600 px up; relative on a 540x960 grid: the same distance on the 1080x1920 screen
    main.ns_swipe(4, "Swipe", "startX=540", "startY=1500", "endX=540", "endY=900");
    assertEquals(0, main.getPageInfoForEndPage(4)[0]);
    // The 600 px swipe moved Item 0 off the screen and brought Item 3 into view.
    assertNull(main.ns_find_element("xpath=//*[@text='Item 0']").getElement());
    assertTrue(main.ns_waitfor_element("xpath=//*[@text='Item 3']"));
    // Scaled by 2 from the 540x960 grid to the 1080x1920 screen, startY 750 becomes 1500 and endY
    // 450 becomes 900, the same swipe as page 4.
    main.ns_swipe(5, "SwipeRelative", "startX=270", "startY=750", "endX=270", "endY=450", "screenWidth=540", "screenHeight=960", "isRelative=1");
    assertNull(main.ns_find_element("xpath=//*[@text='Item 3']").getElement());
    assertTrue(main.ns_waitfor_element("xpath=//*[@text='Item 6']"));

    // The scroll without a target is checked by comparing the page source before and after.
    String before = main.ns_get_driver().getPageSource();
    main.ns_scroll(6, "ScrollOnce", "direction=down");
    assertEquals(0, main.getPageInfoForEndPage(6)[0]);
    assertNotEquals(before, main.ns_get_driver().getPageSource());

    main.ns_scroll(7, "ScrollTo", "direction=down", "xpath=//*[@text='Item 19']");
    assertTrue(main.ns_waitfor_element("xpath=//*[@text='Item 19']"));
  }

  @Test
  void waitFindAppLoadAndAssert() throws Exception {
    startSession("android", null);
    main.ns_launch_app(1, "Launch");

    assertTrue(main.ns_waitfor_app_load(new NSElement(), "HeroElementId=price"));
    // The BEGIN/END block adds a condition: text "12.50" must be greater than 12.
    assertTrue(main.ns_waitfor_app_load(new NSElement(), "HERO_ELEMENT_BEGIN", "id=price", "valueType=text",
        "operator=greater than", "value=12", "HERO_ELEMENT_END"));
    // A hero element that never appears makes the wait return false after the 2 s hero timeout.
    assertFalse(main.ns_waitfor_app_load(new NSElement(), "HeroElementId=nothing"));

    assertEquals("Demo App", main.ns_find_element("class=android.widget.TextView").getElement().getText());
    assertNull(main.ns_find_element("androiduiautomator=new UiSelector().text(\"Buy\")").getElement());
    assertFalse(main.ns_waitfor_element("id=soldout"));

    assertTrue(main.ns_assert("price", "id=price", "valueType=text", "operator=equals", "value=12.50").contains("passed"));
    assertTrue(main.ns_assert("desc", "name=Buy", "valueType=property", "propertyName=content-desc", "operator=contains", "value=now").contains("passed"));
    assertTrue(main.ns_assert("soldout", "id=soldout", "valueType=element", "operator=exists and clickable").contains("failed"));
    // One failed assertion sets the page status of page 1 to CVFAIL, even though the launch had
    // passed.
    assertEquals(RDTConstant.CVFAIL, main.getPageInfoForEndPage(1)[0]);
  }

  @Test
  void assertionsOnAMissingElementFailOnceWithoutAnException() throws Exception {
    startSession("android", null);
    main.ns_launch_app(1, "Launch");

    // A missing element gives this exact failure text instead of an exception.
    assertEquals("Assertion 'f6' failed because text/property x did not match the expected value. Failure message: Element Not Found.",
        main.ns_assert("f6", "id=nothing", "valueType=text", "operator=equals", "value=x"));
    assertEquals(RDTConstant.CVFAIL, main.getPageInfoForEndPage(1)[0]);
    // A property condition on a missing element makes the app-load wait return false.
    assertFalse(main.ns_waitfor_app_load(new NSElement(), "HERO_ELEMENT_BEGIN", "id=nothing", "valueType=property",
        "propertyName=text", "operator=contains", "value=x", "HERO_ELEMENT_END"));
  }
}
