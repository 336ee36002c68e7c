/*
 * Holds shared constants: working-directory and log path fragments, file extensions, device,
 * platform and browser identifiers, element locator option names, default timings, status codes
 * and command type codes. Classes read them by name, such as RDTCheckPoint passing CVFAIL to
 * NSApi.setPageStatus.
 */
package com.dorrerio.rdt;

public interface RDTConstant {
  
  /**
   * Read once, when the interface is initialised; when the NS_WDIR environment variable is unset,
   * the hard-coded Windows-style path is used instead.
   */
  public static final String NS_WDIR = System.getenv("NS_WDIR") == null? "C:\\home\\appuser\\work" : System.getenv("NS_WDIR");
  public static final String LOGS_TR = "/logs/TR";
  public static final String RBU_LOGS = "/rbu_logs/";
  public static final String SCREEN_SHOT_DIR = "screen_shot/";
  public static final String PERFORMANCE_TRACE = "performance_trace/";
  public static final String RDT = "/RDT/";
  public static final String JS_PROFILER_FILE = "JSProfiler.js";
  public static final String JS_PROFILER_LOG = "jsProfiler.log";
  public static final String NODE_CMD = "node";
  public static final String SPACE = " ";
  
  /**
   * The int codes MOBILE and DESKTOP have matching display names in MOBILE_STR and DESKTOP_STR.
   */
  public static final int MOBILE = 0;
  public static final int DESKTOP = 1;
  public static final String MOBILE_STR = "Mobile";
  public static final String DESKTOP_STR = "Desktop";
  //BROWSER LOGS OPTION
  public static final int PERFORMANCE_LOGS = 0;
  public static final int RESOURCE_TIMING = 1; 
  
 //browser type
 public static final int WEB = 0;
 /**
  * WEB and NATIVE reuse the values 0 and 1 that also serve as MOBILE and DESKTOP, so an int alone
  * does not tell which group it came from.
  */
 public static final int NATIVE = 1;
 
 //PLATFORM TYPE
 public static final String ADNROID_PLATFORM = "android";
 public static final String iOS_PLATFORM = "iOS";
 
 public static final String CHROME = "chrome";
 public static final String SAFARI = "safari";
 
 public static final String LOCAL = "local";
 public static final String CLOUD = "cloud";
 
 public static final String JS_PROFILLING_ENABLED = "on";
 
 /**
  * Short identifiers for the two cloud providers, used as string values.
  */
 public static final String BROWSERSTACK = "bs";
 public static final String SAUCELABS = "sl";
 
 public static final int DEFAULT_PAGE_IDLE_TIME = 3000;
 public static final int DEFAULT_WAIT_TIMEOUT = 5;
 public static final int DEFAULT_POLLTIME = 100;
 public static final int DEFAULT_HEROELEMENT_WAIT_TIMEOUT = 5;
 public static final int DEFAULT_CMD_EXECUTION_TIMEOUT = 10;
 public static final int DEFAULT_HAR_IDLE_TIMEOUT = 2;
 public static final int DEFAULT_HAR_PAGE_LOAD_TIMEOUT = 60;
 public static final int DEFAULT_DELAY_TO_CAPTURE_SCREENSHOT = 100;
 
 //ELEMENT LOC
 public static final String VALUE_OPTION = "value";
 /**
  * Three numbered XPath options sit beside the plain XPath option as separate string keys.
  */
 public static final String XPATH_OPTION = "xpath";
 public static final String XPATH_OPTION_1 = "xpath1";
 public static final String XPATH_OPTION_2 = "xpath2";
 public static final String XPATH_OPTION_3 = "xpath3";
 public static final String ID_OPTION = "id";
 public static final String CLASS_OPTION = "class";
 public static final String NAME_OPTION = "name";
 public static final String CSSPATH_OPTION = "csspath";
 public static final String ACCESSIBILITY_OPTION = "accessibilityid";
 public static final String ANDROID_UIAUTOMATOR_OPTION = "androiduiautomator";
 public static final String ANDROID_DATA_MATCHER_OPTION = "androiddatamatcher";
 public static final String ANDROID_VIEWTAG_OPTION = "androidviewtag";
 public static final String ANDROID_VIEW_MATCHER = "androidviewmatcher";
 public static final String iOS_CLASS_CHAIN = "iosclasschain";
 public static final String iOS_PREDICATESTRING_OPTION = "iosnspredicatestring";
 public static final String HEROELEMNT = "heroelement";
 public static final String NS_LOGS = "ns_logs/";
 public static final String REQ_REP = "req_rep/";
 public static final String LOGS = "/logs/";
 public static final String DAT_EXT = ".dat";
 public static final String ORIG_EXT = ".orig";
 public static final String JSON_EXT = ".json";
 public static final String GZ_EXT = ".gz";
 
 public static final String WWW = "WWW.";
 public static final int STATUS_SUCCESS = 0;
 public static final int MISC_ERROR = 1;
 public static final int ELEMENT_NOT_FOUND = 38;
 
 /**
  * Page status that RDTCheckPoint passes to NSApi.setPageStatus when a checkpoint fails.
  */
 public static final int CVFAIL = 33;
 /**
  * The only negative code in this group, distinct from every status and error code here.
  */
 public static final int ABORT_SESSION_ON_FAILURE = -1;
 
 //command types
 public static final int SYSTEM_CMD = 1;
 /**
  * Command type codes: NETSTORM_CMD is 0, SYSTEM_CMD is 1 and HPD_CMD is 2.
  */
 public static final int NETSTORM_CMD = 0;
 public static final int HPD_CMD = 2;
 
 
}
