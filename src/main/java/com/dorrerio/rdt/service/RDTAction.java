package com.dorrerio.rdt.service;

import com.dorrerio.rdt.NSElement;

import org.openqa.selenium.WebElement;

/**
 * The page actions of one session; each action runs as a page between startPageInternal and
 * endPageInternal.
 */
public interface RDTAction {
  void doClick(int pageId, String pageName, String... selectors);

  void doSendKeys(int pageId, String pageName, String... selectors);

  void doSwipe(int pageId, String pageName, String... options);

  void doScroll(int pageId, String pageName, String... options);

  void startPageInternal(int pageId, String pageName);

  void endPageInternal(NSElement ele, int pageId, String pageName, int status);

  WebElement waitForElement(NSElement ele, String locatorExp, String locatorVal, int pollTime, int timeout, boolean checkVisibilityFlag);

  WebElement findElement(NSElement ele, String locatorExp, String locatorVal);
}
