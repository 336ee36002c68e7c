/*
 * Implements click, send-keys, swipe and scroll actions for a web or native session, timing each
 * as a page and recording page stats and HAR data. The static factory picks one of four subclasses
 * from the config's cloud or local, web or native mode. Click, send keys and swipe each run
 * startPageInternal, locate the target through parseOptsAndLocateElement (which goes through
 * waitForElement and findElement), act, wait for a hero element and hero-element assertions, and
 * finish with endPageInternal, which sets load time, status and checkpoints and saves the page's
 * HAR record; doScroll records pages only through doSwipe. The page table map and the driver field
 * are shared by all these calls, and the driver is refreshed from the session at the start of each
 * action. sendRBUStatsToCJVM and setSpeedIndex act on the HAR records saved as pages end.
 */
package com.dorrerio.rdt.service.impl;

import com.dorrerio.rdt.AssertionConstants;
import com.dorrerio.rdt.NSElement;
import com.dorrerio.rdt.NSHeroElement;
import com.dorrerio.rdt.RDTAssertion;
import com.dorrerio.rdt.RDTCheckPoint;
import com.dorrerio.rdt.RDTConstant;
import com.dorrerio.rdt.RDTMain;
import com.dorrerio.rdt.RDTProxy;
import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.dto.RDTHarData;
import com.dorrerio.rdt.dto.RDTPageTable;
import com.dorrerio.rdt.dto.RDTSession;
import com.dorrerio.rdt.service.RDTAction;
import com.dorrerio.rdt.util.RDTHar;
import com.dorrerio.rdt.util.RDTUtils;

import io.appium.java_client.AppiumBy;
import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.ios.IOSDriver;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.ElementClickInterceptedException;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.PointerInput;
import org.openqa.selenium.interactions.Sequence;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.FluentWait;

import pac1.Bean.Log;

import pacJnvmApi.NSApi;

// Generic implementation shared by the cloud/local and web/native action classes,
// which extend it and add their own specific methods.

public abstract class RDTActionImpl implements RDTAction {
  protected RDTTestConfig testConfig = null;
  protected NSApi nsApi = null;
  protected RDTSession session = null;
  /**
   * Refreshed from the session at the start of each action; findElement and waitForElement search
   * with whatever driver this field holds at the time.
   */
  protected RemoteWebDriver driver = null;

  /**
   * Page table entries keyed by page id. addPage replaces an entry with the same id, so a repeated
   * id keeps only the latest page's timings; endThinkTime and setSpeedIndex walk every entry.
   */
  protected HashMap<Integer, RDTPageTable> pageTableMap = null;
  public String URL = "";
  // keeps the empty HAR records of a session that has no proxy
  private final RDTProxy defaultProxy = new RDTProxy();

  /**
   * Starts with an empty page table; the driver field stays null until an action or
   * locateHeroElement reads it from the session.
   */
  protected RDTActionImpl(RDTTestConfig testConfig, NSApi nsApi, RDTSession session) {
    this.testConfig = testConfig;
    this.nsApi = nsApi;
    this.session = session;
    this.pageTableMap = new HashMap<Integer, RDTPageTable>();
  }

  /**
   * Checks the four modes in a fixed order, native then web on cloud, then native then web on
   * local, and builds the first match; when none of the four is set it returns null, which the
   * caller has to handle.
   */
  public static RDTActionImpl getRDTActionImplObject(RDTTestConfig testConfig, NSApi nsApi, RDTSession session) {
    if (testConfig.isNativeModeOnCloud()) {
      return new RDTCloudNativeActionImpl(testConfig, nsApi, session);
    } else if (testConfig.isWebModeOnCloud()) {
      return new RDTCloudWebActionImpl(testConfig, nsApi, session);
    } else if (testConfig.isNativeModeOnLocal()) {
      return new RDTLocalNativeActionImpl(testConfig, nsApi, session);
    } else if (testConfig.isWebModeOnLocal()) {
      return new RDTLocalWebActionImpl(testConfig, nsApi, session);
    } else {
      return null;
    }
  }

  /**
   * Sends each page's stats record of the session's HAR to the CJVM.
   */
  public void sendRBUStatsToCJVM() {
    // When the proxy is off the records come from defaultProxy instead; with no HAR yet nothing is
    // sent.
    for (RDTHarData harData : harStats())
      nsApi.messageFactory.sendMessage(harData.getMessage());
  }

  /**
   * Picks the configured proxy only when the proxy is enabled, else defaultProxy, so the same
   * loops work in both modes; a missing HAR yields an empty list instead of null, so callers just
   * loop zero times.
   */
  private java.util.Collection<RDTHarData> harStats() {
    RDTHar rdtHar = (testConfig.isProxyEnabled() ? testConfig.getRdtProxy() : defaultProxy).getRdtHar();
    return rdtHar == null ? new ArrayList<RDTHarData>() : rdtHar.getRbuStatsList().values();
  }

  /**
   * The speed index of each page clip, in the page table's order as the clips were cut, onto the
   * page's stats.
   */
  public void setSpeedIndex(List<Integer> speedIndexes) {
    // The index into speedIndexes advances once per page id, in the HashMap's key order. The walk
    // stops when the list runs out, so with three pages and two values only the first two page ids
    // get one, and values beyond the page count are ignored.
    int i = 0;
    for (int pageId : pageTableMap.keySet()) {
      if (i == speedIndexes.size())
        break;
      int speedIndex = speedIndexes.get(i++);
      // Every HAR record carrying this page id gets the value, so duplicate records of a page are
      // all updated.
      for (RDTHarData harData : harStats())
        if (harData.getPageId() == pageId)
          harData.setSpeedIndex(speedIndex);
    }
  }

  /**
   * The page's table entry, which becomes the NSApi's current page, and a new HAR when the session
   * has a proxy.
   */
  @Override
  public void startPageInternal(int pageId, String pageName) {
    // Runs before addPage so that only earlier pages still in think time are closed at this
    // moment; the new page's own think time stays 0 until the next page starts or the session
    // ends.
    endThinkTime(System.currentTimeMillis());
    // Replaces any earlier entry for this id, so a page id reused by repeated swipes keeps only
    // the latest timings.
    addPage(pageId, pageName);
    RDTPageTable page = getPageTable(pageId);
    page.setPageId(pageId);
    page.setTestRunId(nsApi.ns_get_testid());
    // This start time is the base for the load time in endPageInternal, the think-time interval,
    // and the hero element's time in locateHeroElement.
    page.setPageStartTimeInMilis(System.currentTimeMillis());
    page.setPagePartition(RDTUtils.getCurrentPartition());
    page.setPageImageClipFormat(RDTUtils.getClipFormat(nsApi, pageId, "video_clip_"));
    // locateHeroElement reads this id back through ns_get_pageId to find the page's start time, so
    // it must be set before any hero element is located.
    nsApi.setPageId(pageId);
    // The HAR is reset per page, so each saved HAR covers only this page's traffic.
    if (testConfig.isProxyEnabled())
      testConfig.getRdtProxy().resetHar(pageName);
  }

  /**
   * Ends the think time of the pages still in it at the given time (the next page started, or the
   * session ended): their clip runs from the page's start to then.
   */
  public void endThinkTime(long timeInMillis) {
    // A think time of 0 marks a page that has not been closed yet; once set it is no longer 0, so
    // each page is closed only once.
    for (RDTPageTable page : pageTableMap.values())
      if (page.getPageThinkTimeInMillis() == 0) {
        page.setPageThinkTimeInMillis(timeInMillis);
        // Interval in seconds from the page's start: a page started at 10000 ms and closed at
        // 13500 ms gets 3.5.
        page.setTotalPageInterValTime((timeInMillis - page.getPageStartTimeInMilis()) / 1000.0);
      }
  }

  /**
   * Load time in seconds, from the hero element when one was located; the status, with a web
   * page's checkpoints applied; and the page's HAR record.
   */
  @Override
  public void endPageInternal(NSElement ele, int pageId, String pageName, int status) {
    // Needs the entry created by startPageInternal for this id; without it the next line fails on
    // a null table.
    RDTPageTable page = getPageTable(pageId);
    page.setPageEndTimeInMilis(System.currentTimeMillis());
    // Without a hero element the load time is the whole action span in milliseconds, from the page
    // start to now.
    long loadTime = page.getPageEndTimeInMilis() - page.getPageStartTimeInMilis();
    // When a hero element was actually found, its time since page start replaces the span: a page
    // started at 1000 ms whose hero appeared at 3400 ms gets 2400 ms, 2.4 seconds after the
    // division below.
    if (ele != null && ele.getHeroElement() != null && ele.getHeroElement().getElement() != null)
      loadTime = ele.getHeroElement().getTimeTakenToLocateHeroElement();
    page.setPageLoadTime(loadTime / 1000.0);
    // The status is given to nsApi first and read back below after the web checkpoints, so the
    // value stored on the page is what nsApi holds at that point, not necessarily the argument.
    nsApi.setPageStatus(status);
    // Checkpoints run only for web sessions, against the live page source; a true result marks the
    // page so that the session is stopped on assertion failure.
    if (testConfig.isWeb() && RDTCheckPoint.applyCheckPointOnPage(pageName, session.get_nativeDriver().getPageSource()))
      page.setStopSessionOnAssertionFail(true);
    page.setPageStatus(nsApi.getPageStatus());
    // With a proxy, the HAR is saved under the browser parameter suffixed with -browser; without
    // one, defaultProxy saves its default record, which is what harStats reads in that mode.
    if (testConfig.isProxyEnabled())
      testConfig.getRdtProxy().saveHar(testConfig.getDeviceInfo(), pageId, pageName,
          testConfig.getParameters().get("browser") + "-browser", page.getPagePartition(), nsApi);
    else
      defaultProxy.saveHarWithDefault(testConfig.getDeviceInfo(), pageId, pageName, page.getPagePartition(), nsApi);
  }

  protected void addPage(int pageId, String pageName) {
    // A fresh entry holds only the name; startPageInternal fills in the rest.
    RDTPageTable pageTableObj = new RDTPageTable(pageName);
    pageTableMap.put(pageId, pageTableObj);
  }

  public RDTPageTable getPageTable(int pageId) {
    // Returns null for an id that no page was started with.
    return pageTableMap.get(pageId);
  }

  public HashMap<Integer, RDTPageTable> getPageTableMap() {
    // Returns the live map rather than a copy, so changes made by a caller affect this object's
    // pages.
    return pageTableMap;
  }

  // this method will check if there are Hero Elements in Selector or not, if present , then add them in RDTAssertion
  public List<RDTAssertion> parseHeroElementsAsAssertions(String... fields) {

    Log.debugLogAlways(RDTActionImpl.class.getName(), "parseHeroElementsAsAssertions", null, null, "Method called ");
    // Scans the tokens as a small state machine: HERO_ELEMENT_BEGIN opens a block with a new
    // assertion and cleared args, tokens up to HERO_ELEMENT_END are collected, and tokens outside
    // any block are skipped. For id=a, HERO_ELEMENT_BEGIN, x, y, HERO_ELEMENT_END the result is
    // one assertion parsed from x and y.
    boolean inHeroElementConfig = false;
    List<RDTAssertion> assertions = new ArrayList<RDTAssertion>();
    RDTAssertion currentAssertion = null;
    List<String> args = new ArrayList<String>();

    for (String field : fields) {
      // A BEGIN inside an open block starts over with a new assertion, dropping the tokens
      // gathered so far; a block that never reaches END yields nothing.
      if (field.equals("HERO_ELEMENT_BEGIN")) {
        inHeroElementConfig = true;
        // Each block gets its own assertion, built with this action object and its nsApi.
        currentAssertion = new RDTAssertion(this, this.nsApi, true);
        args.clear();
      } else if (inHeroElementConfig) {
        if (field.equals("HERO_ELEMENT_END")) {
          inHeroElementConfig = false;
          if (currentAssertion != null) {
            try {
              String[] argsArray = new String[args.size()];
              currentAssertion.parseConditions(this, args.toArray(argsArray));
              Log.debugLog(RDTActionImpl.class.getName(), "parseHeroElementsAsAssertions", null, null,
                  "successfully parsed assertions as hero element, configuration - " + currentAssertion);
            } catch (Exception e) {
              Log.stackTraceLog(RDTActionImpl.class.getName(), "parseHeroElementsAsAssertions", "", "",
                  "Failed to parse assertions as hero element, error " + e.getMessage(), e);
            }

            // The assertion is added even when parseConditions threw, so the list has one entry
            // per completed block.
            assertions.add(currentAssertion);
          }
        } else {
          args.add(field);
        }
      }
    }

    Log.debugLogAlways(RDTActionImpl.class.getName(), "parseHeroElementsAsAssertions", null, null,
        "Method Exiting, total assertions -  " + assertions.size());

    // Never null: with no blocks the list is empty.
    return assertions;
  }

  /**
   * All assertions share one deadline of getWaitTimeOut() seconds, counted from this call, not one
   * timeout each. A slow first assertion leaves less time for the rest. Once the deadline passes,
   * the remaining assertions are never applied and are only logged as not passed. Returns true
   * when every assertion passed; the status of the calling action is not changed.
   */
  public boolean waitForAssertionUsedAsHeroElement(List<RDTAssertion> assertions) {
    // Null counts as failure; an empty list passes at once, since zero passed equals zero
    // assertions.
    if (assertions == null) {
      return false;
    }

    // Example: with a timeout of 10 seconds and a first assertion that passes after 8, the second
    // has about 2 seconds left.
    Instant end = Instant.now().plus(Duration.ofSeconds(testConfig.getWaitTimeOut()));
    boolean curAssertionPass = false;
    int numAssertionsPassed = 0;

    for (RDTAssertion assertion : assertions) {
      curAssertionPass = false;

      while (Instant.now().isBefore(end)) {
        // each poll starts from a pass, so one that holds only after a while passes
        assertion.setAssertionStatus(AssertionConstants.ASSERT_SUCCESS);
        assertion.applyAssertion();

        // A failed poll sleeps DEFAULT_POLLTIME and retries until the deadline; an interrupt
        // during the sleep is swallowed and the loop simply polls again.
        if (assertion.getAssertionStatus() != AssertionConstants.ASSERT_SUCCESS) {
          try {
            Thread.sleep(RDTConstant.DEFAULT_POLLTIME);
          } catch (InterruptedException ex) {
          }
        } else {
          // The break moves on to the next assertion without waiting out the deadline.
          curAssertionPass = true;
          numAssertionsPassed++;
          Log.debugLogAlways(RDTActionImpl.class.getName(), "doClick", "", "",
              "Assertion used as hero Element has been passed, configuration - " + assertion);
          break;
        }
      }

      if (!curAssertionPass) {
        Log.debugLogAlways(RDTActionImpl.class.getName(), "doClick", "", "",
            "Assertion used as hero Element is not passed within timeout" + testConfig.getWaitTimeOut()
                + ", configuration - " + assertion);
      }
    }

    Log.debugLogAlways(RDTActionImpl.class.getName(), "doClick", "", "",
        "Total " + numAssertionsPassed + " assertions passed out of " + assertions.size());
    return numAssertionsPassed == assertions.size();
  }

  @Override
  public void doClick(int pageId, String pageName, String... selectors) {
    // The driver is taken from the session on each action, so later finds and the JavaScript
    // fallback use the session's current driver.
    driver = session.get_nativeDriver();
    NSElement ele = null;

    if (RDTMain.debugLevel > 0)
      Log.debugLog(RDTActionImpl.class.getName(), "doClick", "", "",
          "method called. with args = pageId = " + pageId + ", pageName = " + pageName  + ", selectors = " + Arrays.toString(selectors));

    // Status begins as success and is lowered by each failure below; endPageInternal records
    // whatever it ends as.
    int status = RDTConstant.STATUS_SUCCESS;
    List<RDTAssertion> assertions = null;

    // ── Timing instrumentation ──
    long overallStart = System.currentTimeMillis();
    // Durations stay 0 for steps that are skipped, so the timing line shows 0ms for them.
    long startPageDur = 0, clickDur = 0, parseOptsDur = 0, locateHeroDur = 0, waitAssertDur = 0, endPageDur = 0;

    try {
      // ns_start_page
      long t = System.currentTimeMillis();
      startPageInternal(pageId, pageName);
      startPageDur = System.currentTimeMillis() - t;

      ele = new NSElement();
      ele.setActionType("click");

      t = System.currentTimeMillis();
      // Waits up to the configured timeout, polling at the configured interval, for an element
      // that is visible and clickable, and also collects the hero element and any sendKeys value
      // from the selectors.
      ele = parseOptsAndLocateElement(ele, true, true, selectors);
      parseOptsDur = System.currentTimeMillis() - t;

      // Null means no locator produced a usable element before its timeout.
      if (ele.getElement() != null) {
        try {
          long tClick = System.currentTimeMillis();
          ele.getElement().click();
          clickDur = System.currentTimeMillis() - tClick;
          RDTUtils.debugTraceLog.debugLog(this.nsApi, "Click action performed pageName - " + pageName);
        } catch (ElementClickInterceptedException e) {
          Log.errorLog(RDTActionImpl.class.getName(), "doClick", "", "", e.getMessage());
          status = RDTConstant.MISC_ERROR;
          // on web, fall back to a JavaScript click
          if (this.testConfig.isWeb()) {
            RDTUtils.executeJavascript(this.driver, "arguments[0].click();", false, ele.getElement());
            status = RDTConstant.STATUS_SUCCESS;
          }
        }
        // The hero element is located after the click, and its time is counted from the page
        // start, so it includes the element wait and the click.
        if (ele.getHeroElement() != null) {
          long tHero = System.currentTimeMillis();
          WebElement nsHeroEle = locateHeroElement(ele.getHeroElement());
          locateHeroDur = System.currentTimeMillis() - tHero;
          ele.getHeroElement().setElement(nsHeroEle);
          if (RDTMain.debugLevel > 0)
            Log.debugLog(RDTActionImpl.class.getName(), "doClick", "", "",
                "heroElement Object=" + ele.getHeroElement().toString());
        }
        // checking if there are any Hero Elements in selector or not
        assertions = parseHeroElementsAsAssertions(selectors);

        // Runs for every located element; with no hero blocks the list is empty and the wait
        // returns at once.
        if (assertions != null) {
          long tWait = System.currentTimeMillis();
          waitForAssertionUsedAsHeroElement(assertions);
          waitAssertDur = System.currentTimeMillis() - tWait;
        }
      } else {
        // A missing element is reported as ELEMENT_NOT_FOUND; the page is still ended below with
        // that status.
        status = RDTConstant.ELEMENT_NOT_FOUND;
        Log.errorLog(RDTActionImpl.class.getName(), "doClick", "", "",
            "Element is null for pageid = " + pageId + ", pageName = " + pageName + selectors);
      }
    } catch (Exception e) {
      // Any other failure, including one in startPageInternal, becomes MISC_ERROR; ele may then
      // still be null, which endPageInternal accepts by skipping the hero time.
      status = RDTConstant.MISC_ERROR; // error code for failed to doClick
      Log.stackTraceLog(RDTActionImpl.class.getName(), "doClick", "", "", e.getMessage(), e);
    }

    // ns_end_page
    try {
      long tEndPage = System.currentTimeMillis();
      // Kept in its own try so that a failure while ending the page is only logged and the timing
      // line below is still written.
      endPageInternal(ele, pageId, pageName, status);
      endPageDur = System.currentTimeMillis() - tEndPage;
    } catch (Exception e) {
      Log.stackTraceLog(RDTActionImpl.class.getName(), "doClick", "", "", e.getMessage(), e);
    }

    long overallDur = System.currentTimeMillis() - overallStart;
    if (RDTMain.debugLevel > 0)
      Log.debugLog(RDTActionImpl.class.getName(), "doClick", "", "",
          "Timing page='" + pageName + "' overall=" + overallDur + "ms" + " startPage=" + startPageDur + "ms"
              + " parseOpts=" + parseOptsDur + "ms" + " click=" + clickDur + "ms" + " locateHero=" + locateHeroDur
              + "ms" + " waitAssert=" + waitAssertDur + "ms" + " endPage=" + endPageDur + "ms");
  }

  @Override
  public void doSendKeys(int pageId, String pageName, String... selectors) {
    // Mirrors doClick, with sendKeys of the parsed value in place of the click and no fallback
    // when typing fails.
    long overallStart = System.currentTimeMillis();
    this.driver = session.get_nativeDriver();
    int status = RDTConstant.STATUS_SUCCESS;
    NSElement ele = null;

    List<RDTAssertion> assertions = null;

    // ── Timing instrumentation ──
    long startPageDur = 0, sendKeysDur = 0, parseOptsDur = 0, locateHeroDur = 0, waitAssertDur = 0, endPageDur = 0;

    try {
      if (RDTMain.debugLevel > 0)
        Log.debugLog(RDTActionImpl.class.getName(), "doSendKeys", "", "", "method called.");

      // ns_start_page
      long t = System.currentTimeMillis();
      startPageInternal(pageId, pageName);
      startPageDur = System.currentTimeMillis() - t;

      ele = new NSElement();
      ele.setActionType("sendKeys");

      t = System.currentTimeMillis();
      ele = parseOptsAndLocateElement(ele, true, true, selectors);
      parseOptsDur = System.currentTimeMillis() - t;

      if (ele.getElement() != null) {
        long tSendKeys = System.currentTimeMillis();
        // Types the value taken from the selector whose key starts with value; if there were
        // several, the last one parsed is typed.
        ele.getElement().sendKeys(ele.getInputValue());
        sendKeysDur = System.currentTimeMillis() - tSendKeys;

        // As in doClick, the hero element is located only after the keys are sent.
        if (ele.getHeroElement() != null) {
          long tHero = System.currentTimeMillis();
          WebElement nsHeroEle = locateHeroElement(ele.getHeroElement());
          locateHeroDur = System.currentTimeMillis() - tHero;
          ele.getHeroElement().setElement(nsHeroEle);

          if (RDTMain.debugLevel > 0)
            Log.debugLog(RDTActionImpl.class.getName(), "sendKeys", "", "",
                "heroElement Object=" + ele.getHeroElement().toString());
        }

        // It will contain assertions related to Hero Element of SendKeys action
        assertions = parseHeroElementsAsAssertions(selectors);

        if (assertions != null) {
          long tWait = System.currentTimeMillis();
          waitForAssertionUsedAsHeroElement(assertions);
          waitAssertDur = System.currentTimeMillis() - tWait;
        }

      } else {
        status = RDTConstant.ELEMENT_NOT_FOUND;
        Log.errorLog(RDTActionImpl.class.getName(), "doClick", "", "", "Element is null for pageid = " + pageId
            + ", pageName = " + pageName + ", selectors = " + selectors);
      }
    } catch (Exception e) {
      // Failures while typing land here as MISC_ERROR, since there is no fallback.
      status = RDTConstant.MISC_ERROR; // error code for failed to doSendKeys
      Log.stackTraceLog(RDTActionImpl.class.getName(), "doSendKeys", "", "", e.getMessage(), e);
    }

    // ns_end_page
    try {
      long tEndPage = System.currentTimeMillis();
      endPageInternal(ele, pageId, pageName, status);
      endPageDur = System.currentTimeMillis() - tEndPage;
    } catch (Exception e) {
      Log.stackTraceLog(RDTActionImpl.class.getName(), "doSendKeys", "", "", e.getMessage(), e);
    }

    long overallDur = System.currentTimeMillis() - overallStart;
    if (RDTMain.debugLevel > 0)
      Log.debugLog(RDTActionImpl.class.getName(), "doSendKeys", "", "",
          "Timing page='" + pageName + "' overall=" + overallDur + "ms" + " startPage=" + startPageDur + "ms"
              + " parseOpts=" + parseOptsDur + "ms" + " sendKeys=" + sendKeysDur + "ms" + " locateHero=" + locateHeroDur
              + "ms" + " waitAssert=" + waitAssertDur + "ms" + " endPage=" + endPageDur + "ms");
  }

  @Override
  public void doSwipe(int pageId, String pageName, String... options) {
    // Parses coordinate options, performs one touch swipe on Android or iOS, then handles the hero
    // element and assertions, all inside a page like the other actions.
    this.driver = session.get_nativeDriver();
    if (RDTMain.debugLevel > 0)
      Log.debugLog(RDTActionImpl.class.getName(), "doSwipe", "", "",
          "method called. with args = pageId = " + pageId + ", pageName = " + pageName + ", options = " + Arrays.toString(options));

    int status = RDTConstant.STATUS_SUCCESS;
    List<RDTAssertion> assertions = null;
    // Defaults when an option is missing: a swipe from (0,0) to (100,100) in absolute pixels, with
    // a reference screen of 1080 by 1920 used only when the coordinates are relative.
    double startX = 0;
    double startY = 0;
    double endX = 100; // absolute
    double endY = 100;
    double screenHeight = 1920;
    double screenWidth = 1080;
    boolean isRelative = false;

    NSElement ele = null;
    try {
      startPageInternal(pageId, pageName);
      ele = new NSElement();
      ele.setActionType("swipe");

      // Option parsing stops at the first HERO_ELEMENT_BEGIN, so tokens of an assertion block are
      // never read as coordinates.
      for (String option : options) {
        if (option.equals("HERO_ELEMENT_BEGIN")) // this is for Hero Elements Configuration
          break;

        if (RDTMain.debugLevel > 0)
          Log.debugLog(RDTActionImpl.class.getName(), "doSwipe", "", "", "parsing option = " + option);

        // Splitting at most once keeps any further = signs in the value.
        String[] keyValue = option.split("=", 2);
        if (keyValue.length == 2) {
          // Keys are matched case-insensitively by lowercasing; values keep their case.
          String key = keyValue[0].toLowerCase();
          String value = keyValue[1];

          // Resolve parameters used in the value
          if (!RDTUtils.getParameterNameFromStr(value).equals("")) {
            value = nsApi.ns_eval_string(value);
          }

          // Unknown keys are ignored; a value that is not a number throws, which the outer catch
          // turns into MISC_ERROR before any swipe is done.
          switch (key) {
            case "startx":
              startX = Double.parseDouble(value);
              break;
            case "starty":
              startY = Double.parseDouble(value);
              break;
            case "endx":
              endX = Double.parseDouble(value);
              break;
            case "endy":
              endY = Double.parseDouble(value);
              break;
            case "screenheight":
              screenHeight = Double.parseDouble(value);
              break;
            case "screenwidth":
              screenWidth = Double.parseDouble(value);
              break;
            case "isrelative":
              // Relative mode is on for 1 or for true in any case; any other value turns it off.
              isRelative = value.equals("1") || value.equalsIgnoreCase("true");
              break;
          }
        }

        // checking is it Hero Element or not
        if (isValidHeroEleLocator(keyValue[0])) {
          if (ele.getHeroElement() == null) {
            ele.setHeroElement(new NSHeroElement());
          }
          NSHeroElement nsHeroEle = ele.getHeroElement();

          // Resolve parameters in hero element values too
          if (!RDTUtils.getParameterNameFromStr(keyValue[1]).equals("")) {
            keyValue[1] = nsApi.ns_eval_string(keyValue[1]);
          }
          nsHeroEle.set(keyValue[0], keyValue[1]);
        }

      }

      // Convert relative coordinates to absolute based on actual screen size
      if (isRelative) {
        try {
          // Get actual screen dimensions from driver
          Dimension size = driver.manage().window().getSize();
          int actualScreenWidth = size.getWidth();
          int actualScreenHeight = size.getHeight();

          System.out.println("actualScreenWidth: " + actualScreenWidth + " actualScreenHeight:" + actualScreenHeight);
          if (RDTMain.debugLevel > 0)
            Log.debugLog(RDTActionImpl.class.getName(), "doSwipe", "", "",
                "Converting relative coordinates to absolute. Actual screen size from driver: " + actualScreenWidth
                    + "x" + actualScreenHeight);

          // Calculate ratio to map user's coordinate system to actual screen
          double ratioX = actualScreenWidth / screenWidth;
          double ratioY = actualScreenHeight / screenHeight;

          // Convert relative coordinates to absolute
          startX = startX * ratioX;
          startY = startY * ratioY;
          endX = endX * ratioX;
          endY = endY * ratioY;

          if (RDTMain.debugLevel > 0)
            Log.debugLog(RDTActionImpl.class.getName(), "doSwipe", "", "",
                "Converted coordinates with ratioX=" + ratioX + ", ratioY=" + ratioY + " Start: (" + startX + ","
                    + startY + "), End: (" + endX + "," + endY + ")");
        } catch (Exception e) {
          Log.errorLog(RDTActionImpl.class.getName(), "doSwipe", "", "",
              "Failed to get screen dimensions from driver, using provided values. Error: " + e.getMessage()
                  + "coordinates - from " + startX + "*" + startY + " to " + endX + "*" + endY);
        }
      }

      try {
        // Use W3C Actions API for Android and iOS
        if (driver instanceof AndroidDriver || driver instanceof IOSDriver) {
          System.out.println("doSwipe: Performing W3C Actions swipe from (" + startX + "," + startY + ") to (" + endX
              + "," + endY + ")");
          // Casting to int truncates, so 99.9 becomes 99.
          performW3CSwipe(driver, (int) startX, (int) startY, (int) endX, (int) endY);
        }

        RDTUtils.debugTraceLog.debugLog(this.nsApi, "Swipe action performed from (" + startX + "," + startY + ") to ("
            + endX + "," + endY + ") - pageName: " + pageName);

        if (RDTMain.debugLevel > 0)
          Log.debugLog(RDTActionImpl.class.getName(), "doSwipe", "", "", "Swipe performed successfully from (" + startX
              + "," + startY + ") to (" + endX + "," + endY + ")");
      } catch (Exception e) {
        Log.errorLog(RDTActionImpl.class.getName(), "doSwipe", "", "", e.getMessage());
        System.out.println("doSwipe Exception :" + e.getMessage());
        // A failed gesture sets MISC_ERROR, yet the hero element and assertions below are still
        // handled.
        status = RDTConstant.MISC_ERROR;
      }

      // getting Hero Elements if there
      if (ele.getHeroElement() != null) {
        WebElement nsHeroEle = locateHeroElement(ele.getHeroElement());
        ele.getHeroElement().setElement(nsHeroEle);

        if (RDTMain.debugLevel > 0)
          Log.debugLog(RDTActionImpl.class.getName(), "doSwipe", "", "",
              "heroElement Object=" + ele.getHeroElement().toString());
      }

      // It will contain assertions related to Hero Element of Swipe action
      assertions = parseHeroElementsAsAssertions(options);
      if (assertions != null) {
        waitForAssertionUsedAsHeroElement(assertions);
      }

    } catch (Exception e) {
      status = RDTConstant.MISC_ERROR;
      Log.stackTraceLog(RDTActionImpl.class.getName(), "doSwipe", "", "", e.getMessage(), e);
    }

    // Called outside any try, so a failure while ending the page propagates to the caller.
    endPageInternal(ele, pageId, pageName, status);
  }

  // Scrolls by swiping in the given direction (up, down, left, right) over distancePct percent of the screen.
  // If an element locator is given, keeps scrolling until the element is found or the scroll limit is reached.
  @Override
	public void doScroll(int pageId, String pageName, String... options) {
	  // The driver is read here first because the window size and page source below use it before
	  // any doSwipe call.
	  driver = session.get_nativeDriver();
	  String direction= "down";
	  // Defaults: scroll down over 70 percent of the screen; a distancepct that is not an integer
	  // keeps the value it had.
	  int distancePct = 70;
	    NSElement ele = new NSElement();
	    ele.setActionType("scroll");
	   // Locates without waiting and counts an element that is not displayed as not found, so an
	   // element off the screen makes the loop below scroll.
	   ele=  parseOptsAndLocateElement(ele, false, true, options);
	   
	   boolean isElementLocatorGiven = false;
	   // This loop reads every token, hero blocks included; the last direction or valid
	   // distancepct given wins.
	   for (String option : options) {
       

        String[] keyValue = option.split("=", 2);
        if (keyValue.length == 2) {
          String key = keyValue[0].toLowerCase();
          String value = keyValue[1];

        
          // The direction is lowercased here, so the switch below matches it in any case.
          if(key.equals("direction")) direction = value.toLowerCase();
          if(key.equals("distancepct")) {
        	  try {
        		  distancePct = Integer.parseInt(value);
        	  }catch(Exception e) {
        		  
        	  }
          }
          
          // Any valid locator key turns on search mode, where scrolling repeats until the element
          // is found.
          if(isValidLocator(key))
        	  isElementLocatorGiven = true;

     
        }

   }
      
   	// Coordinates are computed in real window pixels, so the swipes below pass isRelative=false.
   	Dimension size = driver.manage().window().getSize();
   	int screenWidth = size.getWidth();
    int screenHeight = size.getHeight();
    int startX, endX;
    int startY, endY;
    int distance;
    // Each case starts near one edge and moves toward the other by the distance. On a 1000 by 2000
    // window at 70 percent, down goes from (500,1600) to (500,200) and up from (500,400) to
    // (500,1800); right and left do the same across the width from 80 and 20 percent.
    switch (direction) {
      case "down":
    	  distance = (int) (screenHeight * (distancePct / 100.0));
    	  startX = screenWidth / 2;
          startY = (int) (screenHeight * 0.8);
          endX = startX;
          endY = startY- distance;
          break;
      case "up":
    	  distance = (int) (screenHeight * (distancePct / 100.0));

    	  startX = screenWidth / 2;
          startY = (int) (screenHeight * 0.2);
          endX = startX;
          endY = startY + distance;
          break;
      case "right":
    	  distance = (int) (screenWidth * (distancePct / 100.0));
    	  startY = screenHeight/2 ;
          startX = (int) (screenWidth * 0.8);
          endY = startY;
          endX = startX - distance;
         
      	  
    	  break;
      case "left":
    	  distance = (int) (screenWidth * (distancePct / 100.0));
    	  startY = screenHeight/2 ;
          startX = (int) (screenWidth * 0.2);
          endY = startY;
          endX = startX + distance;
         
    	  break;
      // Any other direction is handled the same as up.
      default:
    	  distance = (int) (screenHeight * (distancePct / 100.0));

    	  startX = screenWidth / 2;
          startY = (int) (screenHeight * 0.2);  
          endX = startX;
          endY = startY + distance;
          break;
  }

   RDTUtils.debugTraceLog.debugLog(this.nsApi,
    		"Relative Scroll Coordinates - (" + startX + "," + startY + ") to ("
            + endX + "," + endY + ") - pageName: " + pageName);

   /*
    * When an element locator is given, scroll until the element is found. The number of
    * scrolls is limited so that a missing element does not scroll the page indefinitely.
    */
   int maxScrolls = 10;
   int scrollCount = 0;
   
   // The previous page source is kept only to log whether a swipe changed the screen; an unchanged
   // source does not end the loop.
   String prevPageSource = driver.getPageSource();
   
   // Runs only in search mode and only while the element is still missing; if it was found at
   // once, no swipe and no page is recorded.
   while(ele.getElement() == null && scrollCount < maxScrolls && isElementLocatorGiven) {
	   
	   // Each scroll is a full doSwipe, so each starts and ends a page with the same id and name,
	   // and addPage replaces the earlier entry each time.
	   doSwipe(pageId,pageName,"startX="+startX,"startY="+startY,"endX="+endX,"endY="+endY,"screenHeight="+screenHeight,"screenWidth="+screenWidth,"isRelative=false");
	   String newPageSource = driver.getPageSource();
	   
	   
	   if(!newPageSource.equals(prevPageSource)) {
		   prevPageSource=newPageSource;
		   RDTUtils.debugTraceLog.debugLog(this.nsApi, "Page source changed after scroll - pageName: " + pageName );

		    if (RDTMain.debugLevel > 0)
		      Log.debugLog(RDTActionImpl.class.getName(), "doSwipe", "", "", "PageSouce content changed");
	   }else {
		  
		   RDTUtils.debugTraceLog.debugLog(this.nsApi, "Page source unchanged after scroll - pageName: " + pageName );

		    if (RDTMain.debugLevel > 0)
		      Log.debugLog(RDTActionImpl.class.getName(), "doScroll", "", "", "PageSouce content unchanged");
		   
	   }
	   
	   // Searches again on the same NSElement; its element stays null until a locator matches a
	   // displayed element.
	   ele=  parseOptsAndLocateElement(ele, false, true, options);
	 
	   
	   // When ten swipes pass without a match, the loop ends and the method returns with no
	   // further status recorded.
	   scrollCount++;
   }
   
   // no element locator given: scroll once
   if(ele.getElement() == null && !isElementLocatorGiven) {
	   // Without a locator, a single swipe of the computed size is done.
	   doSwipe(pageId,pageName,"startX="+startX,"startY="+startY,"endX="+endX,"endY="+endY,"screenHeight="+screenHeight,"screenWidth="+screenWidth,"isRelative=false");
		   
   }

  }

  @Override
  public WebElement waitForElement(NSElement ele, String locatorExp, String locatorVal, int pollTime, int timeout,
      boolean checkVisibilityFlag) {

    // Logged on each call, not only at higher debug levels.
    Log.debugLog(RDTActionImpl.class.getName(), "waitForElement", "", "", "method called. polltime: " + pollTime
        + ", timeout: " + timeout + ", locatorExp :" + locatorExp + ", locatorVal :" + locatorVal
        + ", checkVisibilityFlag =" + checkVisibilityFlag);

    RDTUtils.debugTraceLog.debugLog(this.nsApi,
        "Awaiting loading of element with polltime - " + pollTime + ", timeout - " + timeout + ", locator type - "
            + locatorExp + ", value - " + locatorVal);

    try {
      // Polls every pollTime milliseconds for up to timeout seconds. The lambda returning null
      // means not yet, so polling goes on; when time runs out until throws, which the catch below
      // turns into a null result.
      FluentWait<RemoteWebDriver> fWait = new FluentWait<RemoteWebDriver>(driver).pollingEvery(Duration.ofMillis(pollTime)).
          withTimeout(Duration.ofSeconds(timeout)).
          ignoring(NoSuchElementException.class, NullPointerException.class);

      // The lambda's driver is the same object passed to FluentWait.
      return fWait.until((driver) -> {
        WebElement foundElement = findElement(ele, locatorExp, locatorVal);
        if (foundElement != null) {
          // With the flag, the element must first be visible and then clickable; a failed
          // condition gives null, which keeps the wait polling.
          if (checkVisibilityFlag) {
            foundElement = ExpectedConditions.visibilityOf(foundElement).apply(driver);
            if (foundElement != null) {
              foundElement = ExpectedConditions.elementToBeClickable(foundElement).apply(driver);
            }
          }

          if (foundElement != null) {
            RDTUtils.debugTraceLog.debugLog(this.nsApi,
                "found element by locator type - " + locatorExp + ", value - " + locatorVal);
          } else if (checkVisibilityFlag) {
            RDTUtils.debugTraceLog.debugLog(this.nsApi, "found element by locator type - " + locatorExp + ", value - "
                + locatorVal + ", but the expected condition of visibility and clickable does not match.");
          }

          return foundElement;
        }
        return null;
      });
    } catch (Exception e) {
      Log.stackTraceLog(RDTActionImpl.class.getName(), "waitForElement", "", "", e.getMessage(), e);
    }

    return null;
  }

  @Override
  public WebElement findElement(NSElement ele, String locatorExp, String locatorVal) {
    if (RDTMain.debugLevel > 0)
      Log.debugLog(RDTActionImpl.class.getName(), "findElement", "", "",
          "method called. locatorExp: " + locatorExp + " locatorVal: " + locatorVal);

    // Locator types are matched in lowercase, so XPath and xpath behave the same.
    locatorExp = locatorExp.toLowerCase();
    boolean heroEleFlag = false;

    // A hero element is searched with the locator value stored on it earlier, and locatorVal is
    // ignored; locateHeroElement passes an empty string here.
    if (ele instanceof NSHeroElement) {
      heroEleFlag = true;
    }

    try {
      WebElement element;
      switch (locatorExp) {
        case "xpath":
          // For an ordinary element the value is also stored on it, so the NSElement records what
          // located it.
          if (!heroEleFlag) {
            ele.setXpath(locatorVal);
            return driver.findElement(By.xpath(locatorVal));
          } else {
            return driver.findElement(By.xpath(ele.getXpath()));
          }
        case "xpath1":
          if (!heroEleFlag) {
            ele.setXpath1(locatorVal);
            return driver.findElement(By.xpath(locatorVal));
          } else {
            return driver.findElement(By.xpath(ele.getXpath1()));
          }
        case "xpath2":
          if (!heroEleFlag) {
            ele.setXpath2(locatorVal);
            return driver.findElement(By.xpath(locatorVal));
          } else {
            return driver.findElement(By.xpath(ele.getXpath2()));
          }
        case "xpath3":
          if (!heroEleFlag) {
            ele.setXpath3(locatorVal);
            return driver.findElement(By.xpath(locatorVal));
          } else {
            return driver.findElement(By.xpath(ele.getXpath3()));
          }
        case "id":
          if (!heroEleFlag) {
            ele.setId(locatorVal);
            return driver.findElement(By.id(locatorVal));
          } else {
            return driver.findElement(By.id(ele.getId()));
          }
        case "name":
          if (!heroEleFlag) {
            ele.setName(locatorVal);
            return driver.findElement(By.name(locatorVal));
          } else {
            return driver.findElement(By.name(ele.getName()));
          }
        case "class":
          if (!heroEleFlag) {
            ele.setClassName(locatorVal);
            return driver.findElement(By.className(locatorVal));
          } else {
            return driver.findElement(By.className(ele.getClassName()));
          }
        case "csspath":
          if (!heroEleFlag) {
            ele.setCsspath(locatorVal);
            return driver.findElement(By.cssSelector(locatorVal));
          } else {
            return driver.findElement(By.cssSelector(ele.getCsspath()));
          }
        case "accessibilityid":
          if (!heroEleFlag) {
            ele.setAccessibilityId(locatorVal);
            return driver.findElement(AppiumBy.accessibilityId(locatorVal));
          } else {
            return driver.findElement(AppiumBy.accessibilityId(ele.getAccessibilityId()));
          }
        case "androiduiautomator":
          if (!heroEleFlag) {
            ele.setAndroidUIAutomator(locatorVal);
            return driver.findElement(AppiumBy.androidUIAutomator(locatorVal));
          } else {
            return driver.findElement(AppiumBy.androidUIAutomator(ele.getAndroidUIAutomator()));
          }
        case "androiddatamatcher":
          if (!heroEleFlag) {
            ele.setAndroidDataMatcher(locatorVal);
            return driver.findElement(AppiumBy.androidDataMatcher(locatorVal));
          } else {
            return driver.findElement(AppiumBy.androidDataMatcher(ele.getAndroidDataMatcher()));
          }
        case "androidviewtag":
          if (!heroEleFlag) {
            ele.setAndroidViewTag(locatorVal);
            return driver.findElement(AppiumBy.androidViewTag(locatorVal));
          } else {
            return driver.findElement(AppiumBy.androidViewTag(ele.getAndroidViewTag()));
          }
        case "androidviewmatcher":
          if (!heroEleFlag) {
            ele.setAndroidViewMatcher(locatorVal);
            return driver.findElement(AppiumBy.androidViewMatcher(locatorVal));
          } else {
            return driver.findElement(AppiumBy.androidViewMatcher(ele.getAndroidViewMatcher()));
          }
        case "iosclasschain":
          if (!heroEleFlag) {
            ele.setiOSClassChain(locatorVal);
            return driver.findElement(AppiumBy.iOSClassChain(locatorVal));
          } else {
            return driver.findElement(AppiumBy.iOSClassChain(ele.getiOSClassChain()));
          }
        case "iosnspredicatestring":
          if (!heroEleFlag) {
            ele.setiOSPredicateString(locatorVal);
            return driver.findElement(AppiumBy.iOSNsPredicateString(locatorVal));
          } else {
            // This case alone assigns element and breaks to the shared return below; the result is
            // the same as returning directly.
            element = driver.findElement(AppiumBy.iOSNsPredicateString(ele.getiOSPredicateString()));
          }
          break;

        default:
          // An unknown locator type gives null, not an exception.
          return null;
      }
      return element;
    } catch (Exception e) {
      // driver.findElement throws when nothing matches; that is caught here and null returned, so
      // each missed poll of a wait is logged. Only a findElement action logs the full stack trace.
      if (ele.getActionType().equals("findElement")) {
        Log.stackTraceLog(RDTActionImpl.class.getName(), "findElement", "", "", e.getMessage(), e);
      } else {
        Log.errorLog(RDTActionImpl.class.getName(), "findElement", "", "", e.getMessage());
      }
    }

    return null;
  }

  protected void setPageTableMap(int pageId, RDTPageTable pageMap) {
    // Adds or replaces the entry for this page id.
    this.pageTableMap.put(pageId, pageMap);
  }

  public RemoteWebDriver getDriver() {
    return driver;
  }

  public void setDriver(RemoteWebDriver driver) {
    this.driver = driver;
  }

  protected boolean isValidLocator(String str) {
    // Accepted keys are matched ignoring case, except that the xpath check is a case-sensitive
    // prefix, which admits xpath1, xpath2 and xpath3 as well as any other key beginning with
    // xpath.
    if (!(str.equalsIgnoreCase("id")
        || str.equalsIgnoreCase("class")
        || str.equalsIgnoreCase("name")
        || str.equalsIgnoreCase("csspath")
        || str.startsWith("xpath")
        || str.equalsIgnoreCase("accessibilityid")
        || str.equalsIgnoreCase("androiduiautomator")
        || str.equalsIgnoreCase("androiddatamatcher")
        || str.equalsIgnoreCase("androidviewtag")
        || str.equalsIgnoreCase("iosclasschain")
        || str.equalsIgnoreCase("iosnspredicatestring"))) {
      return false;
    } else {
      return true;
    }
  }

  protected boolean isValidHeroEleLocator(String str) {
    // Case-sensitive prefix: heroElementX does not match, heroelementX does.
    if (str.startsWith("heroelement"))
      return true;
    else
      return false;
  }

  /*
   * parseOptsAndLocateElement(), it will parse option and return NSElement it will return element, if it is not hero
   * element if it is hero element it will just return nsElement, it will not locate the heroelement
   */
  public NSElement parseOptsAndLocateElement(NSElement nsEle, boolean isWait, boolean checkVisibilityFlag, String... selectors) {
    // Locators are tried in the order given, as fallbacks: once one yields an element, later ones
    // are not searched. Each wait gets the full timeout, so with id=a then xpath=//b and a 10
    // second timeout, a miss on both can take about 20 seconds.
    WebElement element = null;
    String[] locator = null;

    try {
      for (String selector : selectors) {
        // Tokens after HERO_ELEMENT_BEGIN belong to assertion blocks and are left to
        // parseHeroElementsAsAssertions.
        if (selector.equals("HERO_ELEMENT_BEGIN"))
          break;

        if (RDTMain.debugLevel > 0)
          Log.debugLog(RDTActionImpl.class.getName(), "parseOptsAndLocateElement", null, null,
              "selector = " + selector);
        // A token without = has no value; if its key is a locator tried while nothing is found
        // yet, a hero key or a sendKeys value key, reading locator[1] throws, and the catch below
        // ends the parse, keeping what was set so far.
        locator = selector.split("=", 2);

        // Only the key is lowercased, so key matching ignores case while values keep theirs.
        locator[0] = locator[0].toLowerCase();

        if (element == null && isValidLocator(locator[0])) {
          if (!RDTUtils.getParameterNameFromStr(locator[1]).equals("")) {
            locator[1] = nsApi.ns_eval_string(locator[1]);
          }

          // With isWait the element is awaited; without it a single find is made.
          if (isWait)
            element = waitForElement(nsEle, locator[0], locator[1], this.testConfig.getPollTime(),
                this.testConfig.getWaitTimeOut(), checkVisibilityFlag);
          else {
            element = findElement(nsEle, locator[0], locator[1]);
            // with the flag, an element that is not displayed (off the screen) counts as not found
            if (element != null && checkVisibilityFlag && !element.isDisplayed())
              element = null;
          }
        }

        /* getting HeroElements */
        if (isValidHeroEleLocator(locator[0])) {
          if (nsEle.getHeroElement() == null) {
            nsEle.setHeroElement(new NSHeroElement());
          }
          NSHeroElement nsHeroEle = nsEle.getHeroElement();

          if (!RDTUtils.getParameterNameFromStr(locator[1]).equals("")) {
            locator[1] = nsApi.ns_eval_string(locator[1]);
          }
          nsHeroEle.set(locator[0], locator[1]);
        }

        /* getting input value - for sendkeys */
        if (nsEle.getActionType().equals("sendKeys") && locator[0].startsWith("value")) {
          if (!RDTUtils.getParameterNameFromStr(locator[1]).equals("")) {
            locator[1] = nsApi.ns_eval_string(locator[1]);
          }
          nsEle.setInputValue(locator[1]);

        }

      }

      if (RDTMain.debugLevel > 0)
        Log.debugLog(RDTActionImpl.class.getName(), "parseOptsAndLocateElement", null, null,
            "is Found element null=" + (element == null));

      // When nothing is found, nsEle keeps whatever element it already held.
      if (element != null) // this part is for simple element, when not hero element
        nsEle.setElement(element);

    } catch (Exception e) {
      Log.stackTraceLog(RDTActionImpl.class.getName(), "parseOptsAndLocateElement", "", "", e.getMessage(), e);
    }

    if (RDTMain.debugLevel > 0)
      Log.debugLog(RDTActionImpl.class.getName(), "parseOptsAndLocateElement", null, null,
          "NSElement toString()=" + nsEle.toString());

    // Returns the same nsEle that was passed in, even after an exception.
    return nsEle;

  }

  public WebElement locateHeroElement(NSHeroElement heroEleObj) {
    // Reads the driver from the session if no action has set it yet.
    if (driver == null) {
      this.driver = session.get_nativeDriver();
    }

    WebElement element = null;
    ArrayList<String> locatorExps = heroEleObj.getLocatorExpList();
    // The start time of nsApi's current page, set by startPageInternal, is the base for the hero's
    // time.
    long pageStartTime = this.pageTableMap.get(nsApi.ns_get_pageId()).getPageStartTimeInMilis();

    try {
      // Locator expressions are tried in list order, each waiting up to the hero wait timeout for
      // a visible, clickable element; the first found wins.
      for (String locatorExp : locatorExps) {
        element = waitForElement(heroEleObj, locatorExp, "", this.testConfig.getPollTime(),
            this.testConfig.getHeroEleWaitTimeout(), true);

        if (element != null) {
          break;
        }
      }

      if (element != null) {
        // Stored as milliseconds since the page start, which endPageInternal then uses as the load
        // time. If no expression matches, nothing is stored and the page's whole span is used
        // instead.
        heroEleObj.setTimeTakenToLocateHeroElement(System.currentTimeMillis() - pageStartTime);
      }
    } catch (Exception e) {
      Log.stackTraceLog(RDTActionImpl.class.getName(), "locateHeroElement", "", "", e.getMessage(), e);
    }

    if (RDTMain.debugLevel > 0)
      Log.debugLog(RDTActionImpl.class.getName(), "locateHeroElement", null, null,
          "is hero element null=" + (element == null));

    return element;
  }

  public String getURL() {
    return this.URL;
  }

  public void setURL(String url) {
    this.URL = url;
  }

  /**
   * Performs a touch swipe gesture from start to end coordinates using W3C Actions API.
   * This method is used for both Android and iOS drivers when using Appium.
   * 
   * @param driver RemoteWebDriver instance
   * @param startX Start X coordinate
   * @param startY Start Y coordinate
   * @param endX End X coordinate
   * @param endY End Y coordinate
   */
  private void performW3CSwipe(RemoteWebDriver driver, int startX, int startY, int endX, int endY) {
    try {
      PointerInput finger = new PointerInput(PointerInput.Kind.TOUCH, "finger");
      // One touch pointer in a single sequence: it moves instantly to the start, presses, glides
      // to the end in 500 ms, then lifts.
      Sequence sequence = new Sequence(finger, 0);

      // Viewport origin, so the coordinates are absolute pixels of the viewport.
      sequence.addAction(finger.createPointerMove(Duration.ZERO, PointerInput.Origin.viewport(), startX, startY));

      sequence.addAction(finger.createPointerDown(PointerInput.MouseButton.LEFT.asArg()));

      // Move to end point over 500 ms
      sequence.addAction(finger.createPointerMove(Duration.ofMillis(500), PointerInput.Origin.viewport(), endX, endY));

      sequence.addAction(finger.createPointerUp(PointerInput.MouseButton.LEFT.asArg()));
      // The whole sequence is sent in one perform call.
      driver.perform(Arrays.asList(sequence));

      if (RDTMain.debugLevel > 0)
        Log.debugLog(RDTActionImpl.class.getName(), "performW3CSwipe", "", "", "Swipe performed successfully");

    } catch (Exception e) {
      Log.errorLog(RDTActionImpl.class.getName(), "performW3CSwipe", "", "",
          "Error performing W3C swipe: " + e.getMessage());
      // Rethrown wrapped, so doSwipe's catch records the failure as MISC_ERROR.
      throw new RuntimeException("W3C swipe action failed", e);
    }
  }
}
