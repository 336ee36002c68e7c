/*
 * Holds the locator data for one UI element as a mutable bean: a live WebElement, string locators
 * (id, name, class, CSS path, four XPath slots, three iframe XPath slots, accessibility id,
 * Android and iOS selector strings), an input value, a DOM string and an attached hero element.
 * Every string field starts as an empty string rather than null, so a caller can test isEmpty()
 * without a null check unless a setter stored null. setIframeXpathData fills the iframe slots by
 * key, and toString dumps every field.
 */
package com.dorrerio.rdt;

import org.openqa.selenium.WebElement;

public class NSElement {
	
	/**
	 * Stays null until setElement is called, so getElement on a new instance returns null.
	 */
	protected WebElement element = null;
	protected String actionType = "";
	protected String id = "";
	protected String name = "";
	protected String className = "";
	protected String csspath = "";
	
	//XPATH FOR USEXPATH OPTION...
	protected String xpath = "";
	/**
	 * xpath1 to xpath3 are independent slots beside xpath; nothing in this class copies or chains
	 * one into another.
	 */
	protected String xpath1 = "";
	protected String xpath2 = "";
	protected String xpath3 = "";
	
	//XPATH FOR IFRAME OPTION...
	protected String iframeXpath = "";
	protected String iframeXpath1 = "";
	protected String iframeXpath2 = "";
	
	protected String accessibilityId = "";
	// Android Selector in UIAutomator for generating UIAutomator recommended selector.
	protected String androidUIAutomator = "";

	// For Android
	protected String androidDataMatcher ="";
	protected String androidViewTag ="";
	protected String androidViewMatcher ="";
	// For iOS
	protected String iOSClassChain = "";
	protected String iOSPredicateString = "";
	protected String inputValue = "";
	protected String domString = "";

	/**
	 * Private, unlike the other fields, so subclasses reach it only through getHeroElement and
	 * setHeroElement.
	 */
	private NSHeroElement heroElement = null;
	
	/**
	 * Leaves every field at its initializer: element and heroElement null, every string empty.
	 */
	public NSElement() 
	{
	
	}
	 
	public WebElement getElement() {
		return element;
	}

	public void setElement(WebElement element) {
		this.element = element;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getCsspath() {
		return csspath;
	}

	public void setCsspath(String csspath) {
		this.csspath = csspath;
	}

	public String getXpath() {
		return xpath;
	}

	public void setXpath(String xpath) {
		this.xpath = xpath;
	}
	
	public String getXpath1() {
		return xpath1;
	}

	public void setXpath1(String xpath1) {
		this.xpath1 = xpath1;
	}

	public String getXpath2() {
		return xpath2;
	}

	public void setXpath2(String xpath2) {
		this.xpath2 = xpath2;
	}

	public String getXpath3() {
		return xpath3;
	}

	public void setXpath3(String xpath3) {
		this.xpath3 = xpath3;
	}

	public String getIframeXpath() {
		return iframeXpath;
	}

	public void setIframeXpath(String iframeXpath) {
		this.iframeXpath = iframeXpath;
	}
	
	public String getIframeXpath1() {
		return iframeXpath1;
	}

	/**
	 * Writes the iframeXpath1 slot, even though its parameter has the name of the first slot's
	 * field; setIframeXpath2 follows the same pattern.
	 */
	public void setIframeXpath1(String iframeXpath) {
		this.iframeXpath1 = iframeXpath;
	}
	
	public String getIframeXpath2() {
		return iframeXpath2;
	}

	public void setIframeXpath2(String iframeXpath) {
		this.iframeXpath2 = iframeXpath;
	}
	
	public String getAccessibilityId() {
		return accessibilityId;
	}

	public void setAccessibilityId(String accessibilityId) {
		this.accessibilityId = accessibilityId;
	}
	
	public String getAndroidUIAutomator() {
		return androidUIAutomator;
	}

	public void setAndroidUIAutomator(String androidUIAutomator) {
		this.androidUIAutomator = androidUIAutomator;
	}


	public String getAndroidDataMatcher() {
		return androidDataMatcher;
	}


	public void setAndroidDataMatcher(String androidDataMatcher) {
		this.androidDataMatcher = androidDataMatcher;
	}


	public String getAndroidViewTag() {
		return androidViewTag;
	}


	public void setAndroidViewTag(String androidViewTag) {
		this.androidViewTag = androidViewTag;
	}


	public String getAndroidViewMatcher() {
		return androidViewMatcher;
	}


	public void setAndroidViewMatcher(String androidViewMatcher) {
		this.androidViewMatcher = androidViewMatcher;
	}


	public String getiOSClassChain() {
		return iOSClassChain;
	}


	public void setiOSClassChain(String iOSClassChain) {
		this.iOSClassChain = iOSClassChain;
	}


	public String getiOSPredicateString() {
		return iOSPredicateString;
	}


	public void setiOSPredicateString(String iOSPredicateString) {
		this.iOSPredicateString = iOSPredicateString;
	}


	public String getInputValue() {
		return inputValue;
	}


	public void setInputValue(String inputValue) {
		this.inputValue = inputValue;
	}
	
	public String getDomString() {
		return domString;
	}


	public void setDomString(String domString) {
		this.domString = domString;
	}


	public NSHeroElement getHeroElement() {
		return heroElement;
	}


	public void setHeroElement(NSHeroElement heroElement) {
		this.heroElement = heroElement;
	}


	/**
	 * Routes a value to one of the three iframe XPath slots by an exact, case-sensitive key:
	 * "iframexpath", "iframexpath1" or "iframexpath2"; for example ("iframexpath1", "//iframe[2]")
	 * sets only iframeXpath1. Any other key, such as "IframeXpath", changes nothing and reports
	 * nothing, and a null key throws NullPointerException.
	 */
	public void setIframeXpathData(String expression, String val) {
		if(expression.equals("iframexpath"))
		{
			this.iframeXpath = val;
		}
		else if(expression.equals("iframexpath1"))
		{
			this.iframeXpath1 = val;
		}
		else if(expression.equals("iframexpath2"))
		{	
			this.iframeXpath2 = val;
		}
	}
	
	/**
	 * Prints element through its own toString but heroElement only as a null flag, so a new
	 * instance shows "heroElement is null=true".
	 */
	@Override
	public String toString() {
		return "NSElement [element=" + element + ", actionType=" + actionType + ", id=" + id + ", "
				+ "name=" + name + ", className=" + className + ", csspath=" + csspath + ", xpath=" + xpath
				+ ", xpath1=" + xpath1 + ", xpath2=" + xpath2 + ", xpath3=" + xpath3 
				+ ", iframeXpath=" + iframeXpath + ", iframeXpath1=" + iframeXpath1 + ", iframeXpath2=" + iframeXpath2 + ", "
						+ "accessibilityId=" + accessibilityId + ", androidUIAutomator=" + androidUIAutomator + ", androidDataMatcher=" + androidDataMatcher + ", androidViewTag=" + androidViewTag + ", androidViewMatcher=" + androidViewMatcher + ", "
								+ "iOSClassChain=" + iOSClassChain + ", iOSPredicateString=" + iOSPredicateString + ", inputValue=" + inputValue
								+ ", domstring=" + domString + ", heroElement is null=" + (heroElement == null) + "]";
	}
	 
}
