/*
 * Defines the string vocabulary of assertion checks (value types, operator names, argument keys,
 * failure actions), the two result codes, and static helpers that test a caller's operator or type
 * string against those constants. Operators fall into two groups: comparison operators for text or
 * property values, and presence or visibility operators for elements.
 */
package com.dorrerio.rdt;

public interface AssertionConstants {
  public static final String TEXT_TYPE = "text";
  public static final String PROPERTY_TYPE = "property";
  public static final String DOM_ELEMENT_TYPE = "element";
  public static final String COOKIE_TYPE = "cookie";
  
  /**
   * Operator names are stored in lower case, so the validators below can match them after lowering
   * the input; spaces count, so "Not Equals" passes but "not-equals" does not.
   */
  public static final String EQUALS_TO_OPERATOR = "equals";
  public static final String NOT_EQUALS_TO_OPERATOR = "not equals";
  public static final String CONTAIN_OPERATOR = "contains";
  public static final String NOT_CONTAIN_OPERATOR = "not contains";
  public static final String IN_OPERATOR = "in";
  public static final String GREATER_THAN_OPERATOR = "greater than";
  public static final String LESSER_THAN_OPERATOR = "less than";
  public static final String EXIST_OPERATOR = "exist";
  public static final String NOT_EXIST_OPERATOR = "not exist";
  public static final String VISIBLE_OPERATOR = "visible";
  public static final String EXIST_VISIBLE_OPERATOR = "exists and visible";
  public static final String EXIST_CLICKABLE_OPERATOR = "exists and clickable";
  public static final String EXIST_VISIBLE_CLICKABLE_OPERATOR = "exists, visible and clickable";
  
  public static final String ARG_VALUE = "value";
  public static final String ARG_VALUE_TYPE = "valuetype";
  public static final String ARG_PROPERTY_NAME = "propertyname";
  public static final String ARG_OPEARATOR = "operator";
  public static final String ARG_MSG = "failuremessage";
  public static final String ARG_ACTION_ON_FAIL= "actiononfail";
  
  /**
   * Result codes of a check: 0 when it passes, 1 when it fails.
   */
  public static final int ASSERT_SUCCESS= 0;
  public static final int ASSERT_FAIL= 1;
  
  public static final String INVALID_MSG = "Error: Invalid assertion criteria provided for checking.";
  
  //used for Action on Assertion Failure
  public static final String CONTINUE_SESSION = "continue session";
  public static final String STOP_SESSION = "stop session";
  
  
  
  
	/**
	 * Accepts the seven comparison operators, ignoring case; for example "Greater Than" lowers to
	 * "greater than" and returns true, while an element operator such as "exist" returns false. A
	 * null argument throws NullPointerException.
	 */
	public static boolean isOperatorValidForTextOrPropertyType(String opString) 
	{
		String str= opString.toLowerCase();
		return  str.equals(CONTAIN_OPERATOR) || str.equals(NOT_CONTAIN_OPERATOR) || 
				str.equals(IN_OPERATOR) || str.equals(EQUALS_TO_OPERATOR) || str.equals(NOT_EQUALS_TO_OPERATOR) ||
				str.equals(GREATER_THAN_OPERATOR) || str.equals(LESSER_THAN_OPERATOR);
	}
	
	
	/**
	 * Accepts the six presence or visibility operators, ignoring case; this set shares no member
	 * with the comparison set, so any one string passes at most one of the two validators.
	 */
	public static boolean isOperatorValidForElementType(String opString) 
	{
		String str= opString.toLowerCase();
		return str.equals(EXIST_OPERATOR) || str.equals(NOT_EXIST_OPERATOR) || 
			   str.equals(VISIBLE_OPERATOR) || str.equals(EXIST_VISIBLE_OPERATOR) || 
			   str.equals(EXIST_CLICKABLE_OPERATOR) || str.equals(EXIST_VISIBLE_CLICKABLE_OPERATOR);
	}
	
	/**
	 * Compares against the literal "element", the same text as DOM_ELEMENT_TYPE, ignoring case;
	 * the two helpers below work the same way for "text" and "property".
	 */
	public static boolean isElementType(String valType) 
	{
		return valType.equalsIgnoreCase("element");
	}
	
	public static boolean isTextType(String valType) 
	{
		return valType.equalsIgnoreCase("text");
	}
	
	public static boolean isPropertyType(String valType) 
	{
		return valType.equalsIgnoreCase("property");
	}
  
}
