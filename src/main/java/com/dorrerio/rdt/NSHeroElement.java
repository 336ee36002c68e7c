/*
 * Collects the locator values for one hero element, along with mark and measure labels and the
 * time taken to locate it. Each key/value pair goes to set(), which normalizes the key and stores
 * the value in one of the locator fields inherited from NSElement. set() also records the
 * normalized key in locatorExpList, so that list keeps the order in which the locators were
 * supplied. toString() renders the inherited fields and this class's own fields as one line.
 */
package com.dorrerio.rdt;

import java.util.ArrayList;

import pac1.Bean.Log;

public class NSHeroElement extends NSElement
{
  private String mark = "";
  private String measure = "";
  /**
   * Stays null until the first set() call. It then holds the normalized key names in call order.
   * Setting the same key twice appends it twice.
   */
  private ArrayList<String> locatorExpList = null;
  /**
   * Rendered by toString() with a "milliSec" suffix.
   */
  private long timeTakenToLocateHeroElement = 0;

  public String getMark()
  {
    return mark;
  }

  public void setMark(String mark)
  {
    this.mark = mark;
  }

  public String getMeasure()
  {
    return measure;
  }

  public void setMeasure(String measure)
  {
    this.measure = measure;
  }

  public ArrayList<String> getLocatorExpList()
  {
    return locatorExpList;
  }

  public void setLocatorExpList(ArrayList<String> locatorExpList)
  {
    this.locatorExpList = locatorExpList;
  }

  public long getTimeTakenToLocateHeroElement()
  {
    return timeTakenToLocateHeroElement;
  }

  public void setTimeTakenToLocateHeroElement(long timeTakenToLocateHeroElement)
  {
    this.timeTakenToLocateHeroElement = timeTakenToLocateHeroElement;
  }

  /**
   * Matching is case-insensitive on the key only; the value is stored as given. A null exp throws
   * at toLowerCase().
   */
  public void set(String exp, String val)
  {
    if(RDTMain.debugLevel > 0)Log.debugLog(NSHeroElement.class.getName(), "set", null, null,"hero element expression=" + exp + ", value=" + val);

    exp = exp.toLowerCase();

    // Strip everything up to and including the "heroelement" prefix
    if (exp.contains("heroelement"))
    {
      // Drops everything up to and including the first "heroelement", so "Page.HeroElementXPath1"
      // becomes "xpath1".
      exp = exp.substring(exp.indexOf("heroelement") + "heroelement".length());
    }

    // Created lazily here, so the list exists after any set() call, even one whose key matches no
    // case.
    if (locatorExpList == null)
    {
      locatorExpList = new ArrayList<String>();
    }

    // The case labels are lowercase because exp was lowercased above. There is no default branch,
    // so an unknown key changes neither the fields nor the list.
    switch (exp)
    {
      case "xpath":
        xpath = val;
        locatorExpList.add(exp);
        break;

      case "xpath1":
        xpath1 = val;
        locatorExpList.add(exp);
        break;
        
      case "xpath2":
        xpath2 = val;
        locatorExpList.add(exp);
        break;

      case "xpath3":
        xpath3 = val;
        locatorExpList.add(exp);
        break;

      case "id":
        id = val;
        locatorExpList.add(exp);
        break;

      case "name":
        name = val;
        locatorExpList.add(exp);
        break;

      // The "class" key fills className.
      case "class":
        className = val;
        locatorExpList.add(exp);
        break;

      case "csspath":
        csspath = val;
        locatorExpList.add(exp);
        break;

      case "accessibilityid":
        accessibilityId = val;
        locatorExpList.add(exp);
        break;

      case "androiduiautomator":
        androidUIAutomator = val;
        locatorExpList.add(exp);
        break;

      case "androiddatamatcher":
        androidDataMatcher = val;
        locatorExpList.add(exp);
        break;

      case "androidviewtag":
        androidViewTag = val;
        locatorExpList.add(exp);
        break;

      case "androidviewmatcher":
        androidViewMatcher = val;
        locatorExpList.add(exp);
        break;

      case "iosclasschain":
        iOSClassChain = val;
        locatorExpList.add(exp);
        break;

      case "iosnspredicatestring":
        iOSPredicateString = val;
        locatorExpList.add(exp);
        break;

    }
  }

  /**
   * The iframe fields are printed here but cannot be filled through set(). The time is joined to
   * "milliSec" with no space, so 25 renders as "25milliSec".
   */
  @Override
  public String toString()
  {
    return "NSHeroElement [" +
        "element=" + element + ", " +
        "actionType=" + actionType + ", " +
        "id=" + id + ", " +
        "name=" + name + ", " +
        "className=" + className + ", " +
        "csspath=" + csspath + ", " +
        "xpath=" + xpath + ", " +
        "xpath1=" + xpath1 + ", " +
        "xpath2=" + xpath2 + ", " +
        "xpath3=" + xpath3 + ", " +
        "iframeXpath=" + iframeXpath + ", " +
        "iframeXpath1=" + iframeXpath1 + ", " +
        "iframeXpath2=" + iframeXpath2 + ", " +
        "accessibilityId=" + accessibilityId + ", " +
        "androidUIAutomator=" + androidUIAutomator + ", " +
        "androidDataMatcher=" + androidDataMatcher + ", " +
        "androidViewTag=" + androidViewTag + ", " +
        "androidViewMatcher=" + androidViewMatcher + ", " +
        "iOSClassChain=" + iOSClassChain + ", " +
        "iOSPredicateString=" + iOSPredicateString + ", " +
        "inputValue=" + inputValue + ", " +
        "domstring=" + domString + ", " +
        "mark=" + mark + ", " +
        "measure=" + measure + ", " +
        "timeTakenToLocate=" + timeTakenToLocateHeroElement + "milliSec" +
        "]";
  }
}
