/*
 * Checks one assertion against an element on the current page of a Selenium-driven session and
 * reports the result through NSApi and the action service's page table. assertCondition is the
 * entry point. It takes a snapshot of the page's id and status, clears the previous assertion's
 * fields, and parses key=value options and locator strings in parseConditions. That method
 * validates the operator against the value type and locates the element, and applyAssertion then
 * dispatches on the operator. The checks end in assertPass or assertFail, which share
 * assertionStatus and assertMsg. A failure is sent to ns_set_assert_status, may mark the page
 * CVFAIL and may throw AssertionError to stop the session, except in hero-element mode, where the
 * result is only kept in assertionStatus for the caller to read.
 */
package com.dorrerio.rdt;

import com.dorrerio.rdt.service.impl.RDTActionImpl;
import com.dorrerio.rdt.util.RDTUtils;

import java.time.Duration;
import java.util.Arrays;

import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.FluentWait;

import pac1.Bean.Log;

import pacJnvmApi.NSApi;

/**
 * One object can run several assertions in turn: each assertCondition call clears the
 * per-assertion fields in reset, while the service, the API and the hero-element flag stay fixed.
 */
public class RDTAssertion {
  private String assertionName = "";
  private RDTActionImpl actionApiService;
  private NSApi nsApi;

  /**
   * Set by parseConditions from the locator; null after reset and when validation fails, which the
   * element checks treat as not found.
   */
  private NSElement assertElement;
  /**
   * Raw text after 'value=', not trimmed, while the element side is trimmed, so for equals 'value=
   * 10' does not match element text '10'.
   */
  private String assertValue = "";
  private String valueType = "";
  private String propertyName = "";
  private String operator = "";
  /**
   * Once set to 1 within a run, a later pass does not clear it: reset() and the hero-element wait
   * set it back to 0.
   */
  private int assertionStatus = AssertionConstants.ASSERT_SUCCESS;
  /**
   * Holds a caller's failuremessage or an internal reason until formatMsg rewrites it into the
   * final reported sentence.
   */
  private String assertMsg = "";
  private String pageName = "";
  private String debugging_AssertionName = "";
  /**
   * Not cleared by reset, so a value parsed in one assertCondition call stays for later calls on
   * this object unless it is given again.
   */
  private String actionOnFail = AssertionConstants.CONTINUE_SESSION;
  private int pageId = 0;
  /**
   * Snapshot taken in assertCondition before any check runs; assertFail compares against this
   * value, not the live page status.
   */
  private int pageStatus;
  /**
   * When true, assertPass and assertFail skip reporting, page marking and session stopping, so
   * only assertionStatus records the result.
   */
  private boolean assertionAsHeroElement = false;

  /**
   * pageId stays 0 here until assertCondition reads it from the API.
   */
  public RDTAssertion(RDTActionImpl actionApiService, NSApi nsApi) {
    this.actionApiService = actionApiService;
    this.nsApi = nsApi;
  }

  public RDTAssertion(RDTActionImpl actionApiService, NSApi nsApi, boolean assertionAsHeroElement) {
    this.actionApiService = actionApiService;
    this.nsApi = nsApi;
    this.assertionAsHeroElement = assertionAsHeroElement;
    // parsed while its action's page runs, so that page's table is read
    this.pageId = nsApi.ns_get_pageId();
  }

  public int getAssertionStatus() {
    return assertionStatus;
  }

  public void setAssertionStatus(int assertionStatus) {
    this.assertionStatus = assertionStatus;
  }

  /**
   * Returns the message formatted by the last pass or fail report; in hero-element mode formatMsg
   * never runs, so it holds the raw failure reason or stays empty.
   */
  public String getAssertMsg() {
    return assertMsg;
  }

  /**
   * Runs one assertion end to end and returns this, so the caller can read getAssertionStatus and
   * getAssertMsg. Options are matched by prefix, ignoring case (valuetype, value, propertyname,
   * operator, failuremessage, actiononfail), and every other string is a locator. An
   * AssertionError thrown by assertFail to stop the session propagates out of this method.
   */
  public RDTAssertion assertCondition(String assertName, String... args) {
    //set assert name
    this.assertionName = assertName;

    // get pageid
    pageId = nsApi.ns_get_pageId();
    // Read before reset and parsing so that assertFail can tell whether the page was already
    // failing when this assertion started.
    pageStatus = this.actionApiService.getPageTable(pageId).getPageStatus();
    // The page is flagged as having an assertion even if validation later fails.
    this.actionApiService.getPageTable(pageId).setAssertionApplied(true);

    // Log key: the assertion name joined by underscores with the values of ns_get_nvmid,
    // ns_get_userid, ns_get_sessinst, ns_get_groupid and ns_get_sessid.
    debugging_AssertionName = assertName + "_" + nsApi.ns_get_nvmid() + "_" + nsApi.ns_get_userid() + "_"
        + nsApi.ns_get_sessinst() + "_" + nsApi.ns_get_groupid() + "_" + nsApi.ns_get_sessid();

    // Runs after the log key is built and before parsing: it clears the previous element, value,
    // operator, status and message so that the parse fills them fresh.
    reset();
    parseConditions(actionApiService, args);

    if (RDTMain.debugLevel > 0) {
      Log.debugLog(RDTAssertion.class.getName(), "assertCondition", "", debugging_AssertionName,
          "toString=" + this.toString() + ", pageId=" + this.pageId + ", pageStatus=" + this.pageStatus);
    }
    // an assertion that failed its validation has already been reported as failed
    if (assertionStatus == AssertionConstants.ASSERT_SUCCESS)
      this.applyAssertion();
    return this;
  }

  /* ------ All supported assertion methods. ------ */

  public void applyAssertion() {
    String str = "";
    // Matching ignores case but not spelling or spaces, so 'exists' alone falls to default. Each
    // value operator first confirms the element is present, so no text is read from a missing
    // element.
    switch (operator.toLowerCase()) {
    case "exist":
      elementExists();
      break;
    case "not exist":
      elementNotExists();
      break;
    case "visible":
      elementIsVisible();
      break;
    case "exists and visible":
      elementExistAndVisible();
      break;
    case "exists and clickable":
      elementExistAndClickable();
      break;
    case "exists, visible and clickable":
      elementExistVisibleAndClickable();
      break;
    case "equals":
      if (checkIfElementNotPresent())
        break;
      str = getPropertyValOrInnerText();
      // Expected is the raw value and actual is the trimmed element text or property;
      // String.equals makes this case-sensitive.
      assertEquals(assertValue, str, true);
      break;
    case "not equals":
      if (checkIfElementNotPresent())
        break;
      str = getPropertyValOrInnerText();
      assertNotEquals(assertValue, str);
      break;
    case "contains":
      if (checkIfElementNotPresent())
        break;
      str = getPropertyValOrInnerText();
      assertContain(str, assertValue);
      break;
    case "not contains":
      if (checkIfElementNotPresent())
        break;
      str = getPropertyValOrInnerText();
      assertNotContain(str, assertValue);
      break;
    case "in":
      if (checkIfElementNotPresent())
        break;
      str = getPropertyValOrInnerText();
      // The element's value is looked up in the comma-separated list held in assertValue.
      assertIn(str, assertValue);
      break;
    case "greater than":
      if (checkIfElementNotPresent())
        break;
      str = getPropertyValOrInnerText();
      // The element's value is the left side: with text '12.5' and value '10', 'greater than'
      // passes and 'less than' fails.
      assertGreaterOrLesserThan(str, assertValue, true);
      break;
    case "less than":
      if (checkIfElementNotPresent())
        break;
      str = getPropertyValOrInnerText();
      assertGreaterOrLesserThan(str, assertValue, false);
      break;
    // Reached when the operator is none of the cases above, which validation does not catch for a
    // valueType of none of the three known kinds, since validateAssertion then returns true.
    default:
      assertMsg = "operator not found.";
      assertFail();
      break;
    }
  }

  // check if the assertion is correct or not
  private boolean validateAssertion() {
    // get the current step/page name
    pageName = this.actionApiService.getPageTable(pageId).getPageName();

    if (RDTMain.debugLevel > 0) {
      Log.debugLog(RDTAssertion.class.getName(), "validateAssertion", "", debugging_AssertionName,
          "method called. pageName=" + pageName);
    }

    // Each known value type logs what is being applied and rejects an operator not allowed for it.
    // A rejection calls assertFail, and its ASSERT_FAIL status makes assertCondition skip
    // applyAssertion. An unknown valueType falls through all branches and is accepted.
    if (AssertionConstants.isElementType(valueType)) {
      RDTUtils.debugTraceLog.debugLog(nsApi, "Applying Assertion '" + assertionName + "' with Element" + " =(" + operator + ") on step " + pageName);

      if (!AssertionConstants.isOperatorValidForElementType(operator)) {
        RDTUtils.debugTraceLog.debugLog(nsApi, AssertionConstants.INVALID_MSG);
        assertMsg = AssertionConstants.INVALID_MSG;
        assertFail();
        return false;
      }
    } else if (AssertionConstants.isTextType(valueType)) {
      RDTUtils.debugTraceLog.debugLog(nsApi, "Applying Assertion '" + assertionName + "' with " + valueType + " =(" + assertValue + ") on step " + pageName);

      if (!AssertionConstants.isOperatorValidForTextOrPropertyType(operator)) {
        RDTUtils.debugTraceLog.debugLog(nsApi, AssertionConstants.INVALID_MSG);
        assertMsg = AssertionConstants.INVALID_MSG;
        assertFail();
        return false;
      }
    } else if (AssertionConstants.isPropertyType(valueType)) {
      RDTUtils.debugTraceLog.debugLog(nsApi, "Applying Assertion '" + assertionName + "' with " + valueType + " =(" + propertyName + ") on step " + pageName);

      if (!AssertionConstants.isOperatorValidForTextOrPropertyType(operator)) {
        RDTUtils.debugTraceLog.debugLog(nsApi, AssertionConstants.INVALID_MSG);
        assertMsg = AssertionConstants.INVALID_MSG;
        assertFail();
        return false;
      }
    }

    if (RDTMain.debugLevel > 0) {
      Log.debugLog(RDTAssertion.class.getName(), "validateAssertion", "", debugging_AssertionName,
          "assertion criteria validated.");
    }
    return true;
  }

  // Checks whether an element exists, returning pass if it does not exist
  private void elementNotExists() {
    if (RDTMain.debugLevel > 0) {
      Log.debugLog(RDTAssertion.class.getName(), "elementNotExists", "", debugging_AssertionName, "method called.");
    }
    // A located NSElement holding no WebElement counts the same as no element.
    if (assertElement == null || assertElement.getElement() == null) {
      assertPass();
    } else {
      assertFail();
    }
  }

  // Checks whether an element exists
  private void elementExists() {
    if (RDTMain.debugLevel > 0) {
      Log.debugLog(RDTAssertion.class.getName(), "elementExists", "", debugging_AssertionName, "method called.");
    }
    if (assertElement == null || assertElement.getElement() == null) {
      assertFail();
    } else {
      assertPass();
    }
  }

  // Checks whether the element is Visible
  private void elementIsVisible() {
    if (RDTMain.debugLevel > 0) {
      Log.debugLog(RDTAssertion.class.getName(), "elementIsVisible", "", debugging_AssertionName, "method called.");
    }
    // check if element is located
    WebElement visibleElement = assertElement != null ? assertElement.getElement() : null;
    // No wait is started for an element that was never located.
    if (visibleElement == null) {
      assertFail();
    } else {
      // The FluentWait re-evaluates visibilityOf every DEFAULT_POLLTIME milliseconds for up to
      // DEFAULT_WAIT_TIMEOUT seconds; if the element never shows, until throws a TimeoutException,
      // which the catch turns into a failure.
      try {
        @SuppressWarnings("unchecked")
        FluentWait<RemoteWebDriver> fWait = new FluentWait(actionApiService.getDriver())
            .pollingEvery(Duration.ofMillis(RDTConstant.DEFAULT_POLLTIME)).withTimeout(Duration.ofSeconds(RDTConstant.DEFAULT_WAIT_TIMEOUT))
            .ignoring(NoSuchElementException.class).ignoring(NullPointerException.class);

        // check whether element is visible or not
        visibleElement = fWait.until(ExpectedConditions.visibilityOf(visibleElement));
        if (visibleElement == null) {
          assertFail();
        } else {
          assertPass();
        }
      } catch (Exception e) {
        // catch Exception does not catch the AssertionError that assertFail may throw inside the
        // try, because it is an Error, so a stop-session request still leaves this method.
        Log.errorLog(RDTAssertion.class.getName(), "elementIsVisible", "", "", e.getMessage());
        assertFail();
      }
    }
  }

  // Checks whether the element is Exists and Visible
  private void elementExistAndVisible() {
    if (RDTMain.debugLevel > 0) {
      Log.debugLog(RDTAssertion.class.getName(), "elementExistAndVisible", "", debugging_AssertionName,
          "method called.");
    }
    // check if element is located
    WebElement targetElement = assertElement != null ? assertElement.getElement() : null;
    if (targetElement == null) {
      assertFail();
      return;
    }
    // Uses the same wait and the same catch rules as elementIsVisible.
    try {
      @SuppressWarnings("unchecked")
      FluentWait<RemoteWebDriver> fWait = new FluentWait(actionApiService.getDriver())
          .pollingEvery(Duration.ofMillis(RDTConstant.DEFAULT_POLLTIME)).withTimeout(Duration.ofSeconds(RDTConstant.DEFAULT_WAIT_TIMEOUT))
          .ignoring(NoSuchElementException.class).ignoring(NullPointerException.class);
      // check whether element is visible or not
      WebElement visibleEle = fWait.until(ExpectedConditions.visibilityOf(targetElement));
      if (visibleEle != null) {
        assertPass();
      } else {
        assertFail();
      }
    } catch (Exception e) {
      Log.errorLog(RDTAssertion.class.getName(), "elementExistAndVisible", "", "", e.getMessage());
      assertFail();
    }
  }

  // Checks whether the element is Exists and Clickable
  private void elementExistAndClickable() {
    if (RDTMain.debugLevel > 0) {
      Log.debugLog(RDTAssertion.class.getName(), "elementExistAndClickable", "", debugging_AssertionName,
          "method called.");
    }
    // check if element is located
    WebElement targetElement = assertElement != null ? assertElement.getElement() : null;
    if (targetElement == null) {
      assertFail();
      return;
    }
    // elementToBeClickable waits until the element is displayed and enabled. isDisplayed and
    // isEnabled are read again after the wait, and an exception from them, such as a stale
    // element, ends in the catch as a failure.
    try {
      @SuppressWarnings("unchecked")
      FluentWait<RemoteWebDriver> fWait = new FluentWait(actionApiService.getDriver())
          .pollingEvery(Duration.ofMillis(RDTConstant.DEFAULT_POLLTIME)).withTimeout(Duration.ofSeconds(RDTConstant.DEFAULT_WAIT_TIMEOUT))
          .ignoring(NoSuchElementException.class).ignoring(NullPointerException.class);
      // check whether element is clickable or not
      WebElement clickableEle = fWait.until(ExpectedConditions.elementToBeClickable(targetElement));
      // Traverse Clickable Element and check if visible on webpage and Enabled.
      if (clickableEle != null && clickableEle.isDisplayed() && clickableEle.isEnabled()) {
        assertPass();
      } else {
        assertFail();
      }
    } catch (Exception e) {
      Log.errorLog(RDTAssertion.class.getName(), "elementExistAndClickable", "", "", e.getMessage());
      assertFail();
    }
  }

  // Checks whether the element is Exists, Visible and Clickable
  private void elementExistVisibleAndClickable() {
    if (RDTMain.debugLevel > 0) {
      Log.debugLog(RDTAssertion.class.getName(), "elementExistVisibleAndClickable", "", debugging_AssertionName,
          "method called.");
    }
    // check if element is located
    WebElement targetElement = assertElement != null ? assertElement.getElement() : null;
    if (targetElement == null) {
      assertFail();
      return;
    }
    try {
      @SuppressWarnings("unchecked")
      FluentWait<RemoteWebDriver> fWait = new FluentWait(actionApiService.getDriver())
          .pollingEvery(Duration.ofMillis(RDTConstant.DEFAULT_POLLTIME)).withTimeout(Duration.ofSeconds(RDTConstant.DEFAULT_WAIT_TIMEOUT))
          .ignoring(NoSuchElementException.class).ignoring(NullPointerException.class);
      // check whether element is visible or not
      WebElement visibleEle = fWait.until(ExpectedConditions.visibilityOf(targetElement));
      // The same fWait runs twice, for visibility and then for clickability, each with its own
      // full timeout, so a slow element can take up to twice DEFAULT_WAIT_TIMEOUT before failing.
      if (visibleEle == null) {
        assertFail();
      } else {
        // check whether element is clickable or not
        WebElement clickableEle = fWait.until(ExpectedConditions.elementToBeClickable(visibleEle));
        // Traverse Clickable Element and check if visible on webpage and Enabled.
        if (clickableEle != null && clickableEle.isDisplayed() && clickableEle.isEnabled()) {
          assertPass();
        } else {
          assertFail();
        }
      }
    } catch (Exception e) {
      Log.errorLog(RDTAssertion.class.getName(), "elementExistVisibleAndClickable", "", "", e.getMessage());
      assertFail();
    }
  }

  // Checks if provided double values are equal based on specified options.
  private void assertEquals(double expectedResult, double actualResult, boolean failFlag) {
    if (RDTMain.debugLevel > 0) {
      Log.debugLog(RDTAssertion.class.getName(), "assertEquals", "double", debugging_AssertionName,
          "method called. expectedResult=" + expectedResult + ", actualResult=" + actualResult);
    }
    if (expectedResult == actualResult) {
      assertPass();
    } else if (failFlag) {
      assertFail();
    }
  }

  // Checks if provided string values are equal based on specified options.
  private boolean assertEquals(String expectedResult, String actualResult, boolean failFlag) {
    if (RDTMain.debugLevel > 0) {
      Log.debugLog(RDTAssertion.class.getName(), "assertEquals", "String", debugging_AssertionName,
          "method called. expectedResult=" + expectedResult + ", actualResult=" + actualResult);
    }

    // With failFlag false a mismatch neither passes nor fails and only returns false, which lets
    // assertIn try further entries; a match calls assertPass in either mode.
    if (expectedResult.equals(actualResult)) {
      assertPass();
      return true;
    } else if (failFlag) {
      assertFail();
    }
    return false;
  }

  // assertNotEqual // assert not Equals
  private void assertNotEquals(String expectedResult, String actualResult) {
    if (RDTMain.debugLevel > 0) {
      Log.debugLog(RDTAssertion.class.getName(), "assertNotEquals", "String", debugging_AssertionName,
          "method called. expectedResult=" + expectedResult + ", actualResult=" + actualResult);
    }
    // Case-sensitive, so expected 'Abc' and actual 'abc' count as not equal and pass.
    if (expectedResult.equals(actualResult)) {
      assertFail();
    } else {
      assertPass();
    }
  }

  private void assertNotEquals(double expectedResult, double actualResult) {
    if (RDTMain.debugLevel > 0) {
      Log.debugLog(RDTAssertion.class.getName(), "assertNotEquals", "double", debugging_AssertionName,
          "method called. expectedResult=" + expectedResult + ", actualResult=" + actualResult);
    }
    if (expectedResult == actualResult) {
      assertFail();
    } else {
      assertPass();
    }
  }

  // Checks if the provided string contains the specified substring.
  private void assertContain(String containerStr, String str) {
    if (RDTMain.debugLevel > 0) {
      Log.debugLog(RDTAssertion.class.getName(), "assertContain", "", debugging_AssertionName,
          "method called. containerStr=" + containerStr + ", matching str=" + str);
    }
    // An empty expected value always passes here, since every string contains the empty string.
    if (containerStr.contains(str)) {
      assertPass();
    } else {
      assertFail();
    }
  }

  // Checks if the provided string does not contain the specified substring.
  private void assertNotContain(String containerStr, String str) {
    if (RDTMain.debugLevel > 0) {
      Log.debugLog(RDTAssertion.class.getName(), "assertNotContain", "", debugging_AssertionName,
          "method called. containerStr=" + containerStr + ", matching str=" + str);
    }
    // An empty expected value always fails here, for the same reason.
    if (containerStr.contains(str)) {
      assertFail();
    } else {
      assertPass();
    }
  }

  //Checks whether a value exists within a list of provided values.
  private void assertIn(String strToBeMatched, String listOfStrs) {
    // split drops trailing empty entries, so 'a,b,' gives two entries.
    String[] matchingStrsArr = listOfStrs.split(",");

    if (RDTMain.debugLevel > 0) {
      Log.debugLog(RDTAssertion.class.getName(), "assertIn", "", debugging_AssertionName,
          "matchingStrsArr=" + Arrays.toString(matchingStrsArr));
    }

    for (String str : matchingStrsArr) {
      // failFlag is false so that a non-matching entry does not fail the assertion. The first
      // match passes and returns. Only exhausting the list fails. Example: value "a, b,c" and text
      // "b" pass on the second entry, because each entry is trimmed.
      if (assertEquals(strToBeMatched, str.trim(), false)) {
        return;
      }
    }
    // Reached only when no entry equalled the element's value.
    assertFail();
  }

  // Compare two string values after converting them to a numeric value.
  private void assertGreaterOrLesserThan(String str1, String str2, boolean greaterThanOp) {
    if (RDTMain.debugLevel > 0) {
      Log.debugLog(RDTAssertion.class.getName(), "assertGreaterOrLesserThan", "", debugging_AssertionName,
          "method called. greaterThanOp=" + greaterThanOp);
    }
    // Double.parseDouble accepts surrounding whitespace and exponent forms such as '1e3', but
    // '1,000' does not parse and yields the numeric-value failure message, which replaces any
    // failuremessage.
    if (isDouble(str1) && isDouble(str2)) {
      double num1 = Double.parseDouble(str1);
      double num2 = Double.parseDouble(str2);

      if (greaterThanOp) {
        if (num1 > num2) {
          assertPass();
        } else {
          assertFail();
        }
      } else {
        if (num1 < num2) {
          assertPass();
        } else {
          assertFail();
        }
      }
    } else {
      assertMsg = "Expected a numeric value, but received an invalid string.";
      assertFail();
    }
  }

  public void parseConditions(RDTActionImpl actionApiService, String... arguments) {
    // Collects every argument that is not a known option, in order, as one comma-joined string.
    String locators = "";

    for (String arg : arguments) {
      // valuetype is tested before value because 'valuetype=...' also starts with 'value';
      // swapping the two would store the type as the assertion value.
      if (arg.toLowerCase().startsWith("valuetype")) {
        // The option value is everything after the first '=', so 'value=a=b' stores 'a=b'.
        valueType = arg.split("=", 2)[1];

      } else if (arg.toLowerCase().startsWith("value")) {
        assertValue = arg.split("=", 2)[1];

      } else if (arg.toLowerCase().startsWith("propertyname")) {
        propertyName = arg.split("=", 2)[1];

      } else if (arg.toLowerCase().startsWith("operator")) {
        operator = arg.split("=", 2)[1];

      } else if (arg.toLowerCase().startsWith("failuremessage")) {
        // Stored after reset cleared assertMsg, so it becomes the failure reason unless a later
        // step overwrites it.
        assertMsg = arg.split("=", 2)[1];

      } else if (arg.toLowerCase().startsWith("actiononfail")) {
        actionOnFail = arg.split("=", 2)[1];

      } else {
        locators = locators + arg + ",";
      }
    }

    // Removes the separator added after the last locator, so 'id=x' collected as 'id=x,' becomes
    // 'id=x'; with no locators, split below yields one empty string.
    if(locators.endsWith(",")){
      locators = locators.substring(0, locators.length() - 1);
    }

    // On an invalid operator the element is never located. assertElement stays null from reset,
    // and assertCondition does not apply the assertion.
    if (!validateAssertion()) {
      return;
    }

    // locate element based on locator type first and desired properties if any
    if (AssertionConstants.isElementType(this.valueType)) {
      // The two calls differ only in the third flag passed to parseOptsAndLocateElement: false for
      // an element-type check, true for any other valueType, including an unrecognized one.
      assertElement = actionApiService.parseOptsAndLocateElement(new NSElement(), true, false,
          locators.split(","));
    } else {
      assertElement = actionApiService.parseOptsAndLocateElement(new NSElement(), true, true,
          locators.split(","));
    }
  }

  // true when the element is missing: the assertion has failed, and no value is read
  private boolean checkIfElementNotPresent() {
    if (RDTMain.debugLevel > 0) {
      Log.debugLog(RDTAssertion.class.getName(), "checkIfElementNotPresent", "", debugging_AssertionName,
          "method called.");
    }
    // check if element is located
    if (assertElement == null || assertElement.getElement() == null) {
      // Overwrites any failuremessage the caller supplied.
      assertMsg = "Element Not Found.";
      assertFail();
      return true;
    }
    return false;
  }

  private String getPropertyValOrInnerText() {
    if (RDTMain.debugLevel > 0) {
      Log.debugLog(RDTAssertion.class.getName(), "getPropertyValOrInnerText", "", debugging_AssertionName,
          "method called. ");
    }
    // Stays empty for a valueType that is neither a text nor a property kind.
    String str = "";
    // For text, the first non-empty of getText, the 'text' attribute and the 'content-desc'
    // attribute is used; an element with empty getText and a 'text' attribute of 'OK' yields 'OK'.
    if (AssertionConstants.isTextType(valueType)) {
      String innerText = assertElement.getElement().getText();
      if (innerText == null || innerText.equals("")) {
        innerText = assertElement.getElement().getAttribute("text");
        if (innerText == null || innerText.equals("")) {
          innerText = assertElement.getElement().getAttribute("content-desc");
          if (innerText == null || innerText.equals("")) {
            // A caller's failuremessage takes precedence over this default reason.
            if (assertMsg.equals("")) {
              assertMsg = "Inner text is empty. Expected content not found.";
            }
            // After this failure the method still returns an empty string, and applyAssertion goes
            // on to compare it.
            assertFail();
          } else {
            str = innerText;
          }
        } else {
          str = innerText;
        }
      } else {
        str = innerText;
      }
    } else if (AssertionConstants.isPropertyType(valueType)) {
      String propValue = assertElement.getElement().getAttribute(this.propertyName);
      // Only a null attribute fails; an empty attribute value is accepted and compared as an empty
      // string.
      if (propValue == null) {
        if (assertMsg.equals("")) {
          assertMsg = "property '" + this.propertyName + "' is null or empty. Expected value not found.";
        }
        assertFail();
      } else {
        str = propValue;
      }
    }

    // trim the extra space present in the start or end of extracted text/property value
    str = str.trim();

    if (RDTMain.debugLevel > 0) {
      Log.debugLog(RDTAssertion.class.getName(), "getPropertyValOrInnerText", "", debugging_AssertionName, "str=" + str);
    }
    return str;
  }

  //Function to handle assertion failure and set assertion status accordingly.
  private void assertFail() {
    // Status is set before the hero-element return, so that mode still records the failure.
    assertionStatus = AssertionConstants.ASSERT_FAIL;

    if (assertionAsHeroElement) {
      return;
    }

    // Reports the failure under the assertion name; the returned code decides below whether the
    // session is stopped.
    int res = nsApi.ns_set_assert_status(assertionName, assertionStatus);

    if (RDTMain.debugLevel > 0) {
      Log.debugLog(RDTAssertion.class.getName(), "assertFail", "", debugging_AssertionName,
          "response from ns_set_assert_status api=" + res);
    }

    // formatMsg rewrites assertMsg here, so the AssertionError below carries the formatted
    // sentence.
    logAssertionMsg();

    // pageStatus is captured once in assertCondition. Only a page whose status was 0 at that
    // moment is marked CVFAIL, so an earlier page status is never overwritten.
    if (pageStatus == RDTConstant.STATUS_SUCCESS) {
      // mark fail on page
      this.actionApiService.getPageTable(pageId).setPageStatus(RDTConstant.CVFAIL);

      if (RDTMain.debugLevel > 0) {
        Log.debugLog(RDTAssertion.class.getName(), "assertFail", "", debugging_AssertionName, "Marking page as CVFail");
      }
    }

    // Both conditions are needed: the API must return ABORT_SESSION_ON_FAILURE and actionOnFail
    // must equal STOP_SESSION, ignoring case. The page is flagged before the throw, because the
    // AssertionError then unwinds through the calling check methods.
    if (res == RDTConstant.ABORT_SESSION_ON_FAILURE && actionOnFail.equalsIgnoreCase(AssertionConstants.STOP_SESSION)) {
      this.actionApiService.getPageTable(pageId).setStopSessionOnAssertionFail(true);
      throw new AssertionError(assertMsg);
    }

  }

  //Function to handle assertion pass and set assertion status accordingly.
  private void assertPass() {
    if (RDTMain.debugLevel > 0) {
      Log.debugLog(RDTAssertion.class.getName(), "assertPass", "", debugging_AssertionName, "method called.");
    }

    // A pass leaves assertionStatus untouched and sends nothing to ns_set_assert_status; outside
    // hero mode only the formatted message is logged.
    if (assertionAsHeroElement) {
      Log.debugLogAlways(RDTAssertion.class.getName(), "assertPass", "", debugging_AssertionName,
          "Assertion used as hero element is passed");
      return;
    }

    logAssertionMsg();
  }

  //Function to format a message describing the outcome of an assertion.
  private String formatMsg() {
    // For a failed text check named 'price' with value '10' and no reason, this yields "Assertion
    // 'price' failed because text/property 10 did not match the expected value. Failure message:
    // Expected result does not match actual result."
    if (assertionStatus == AssertionConstants.ASSERT_FAIL) {
      if (AssertionConstants.isElementType(valueType)) {
        assertMsg = "Assertion '" + assertionName
            + "' failed because the desired element exists/not exist/not visible. Failure message: "
            + (assertMsg.equals("") ? "Expected result does not match actual result." : assertMsg);
      } else {
        assertMsg = "Assertion '" + assertionName + "' failed because text/property " + this.assertValue
            + " did not match the expected value." + " Failure message: "
            + (this.assertMsg.equals("") ? "Expected result does not match actual result." : this.assertMsg);
      }
    } else { // passed
      // A pass replaces any failuremessage with the success sentence.
      assertMsg = "Assertion '" + assertionName + "' passed successfully.";
    }
    return assertMsg;
  }

  private void logAssertionMsg() {
    // Called for its side effect of rewriting assertMsg; the returned string is not used.
    formatMsg();

    if (RDTMain.debugLevel > 0) {
      Log.debugLog(RDTAssertion.class.getName(), "logAssertionMsg", "", debugging_AssertionName,
          "assert msg=" + assertMsg);
    }
    RDTUtils.debugTraceLog.debugLog(nsApi, assertMsg);
  }

  // Function to reset assertion-related variables to their default values.
  private void reset() {
    if (RDTMain.debugLevel > 0) {
      Log.debugLog(RDTAssertion.class.getName(), "reset", "", debugging_AssertionName, "method called.");
    }

    // Only per-assertion fields are cleared; assertCondition sets pageId and pageStatus before
    // this runs, and validateAssertion sets pageName after it.
    assertElement = null;
    assertValue = "";
    valueType = "";
    propertyName = "";
    operator = "";
    assertionStatus = AssertionConstants.ASSERT_SUCCESS;
    assertMsg = "";
  }

  // Checks if a string can be parsed as a double.
  public static boolean isDouble(String str) {
    // Only NumberFormatException is caught; a null string makes parseDouble throw
    // NullPointerException, which propagates. Each rejected string writes an error log entry.
    try {
      Double.parseDouble(str);
      return true;
    } catch (NumberFormatException e) {
      Log.errorLog(RDTAssertion.class.getName(), "isDouble", "", "", e.getMessage());
      return false;
    }
  }

  @Override
  public String toString() {
    // Written to the debug log by assertCondition after parsing, so it shows the fields as parsed
    // for the current assertion.
    return "RDTAssertion [assertionName=" + debugging_AssertionName + ", actionApiService=" + actionApiService
        + ", nsApi=" + nsApi + ", assertElement=" + assertElement + ", assertValue=" + assertValue + ", valueType="
        + valueType + ", propertyName=" + propertyName + ", operator=" + operator + ", assertionStatus="
        + assertionStatus + ", assertMsg=" + assertMsg + ", pageName=" + pageName + ", debugging_AssertionName="
        + debugging_AssertionName + ", actionOnFail=" + actionOnFail + "]";
  }

}
