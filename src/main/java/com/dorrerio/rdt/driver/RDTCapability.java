package com.dorrerio.rdt.driver;

import com.dorrerio.rdt.RDTMain;
import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.util.RDTUtils;

import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;

import org.openqa.selenium.Proxy;
import org.openqa.selenium.logging.LogType;
import org.openqa.selenium.logging.LoggingPreferences;
import org.openqa.selenium.remote.DesiredCapabilities;

import pac1.Bean.CmdExec;
import pac1.Bean.Log;

import pacJnvmApi.NSApi;

/**
 * RDTCapability class is responsible for managing the desired capabilities
 * for different types of driver setup (cloud, local, native, web).
 * It provides methods to configure capabilities based on the RDTTestConfig object.
 */
public class RDTCapability
{
  /**
   * Returns the DesiredCapabilities object based on the RDTTestConfig settings.
   * @param testConfig RDTTestConfig object containing test configuration.
   * @return DesiredCapabilities object with all relevant capabilities set.
   */
  public static DesiredCapabilities getCapabilities(RDTTestConfig testConfig, NSApi nsApi) {
    // The helpers below add their entries straight onto this object, and it is returned as is.
    // Cloud is checked before local and native before web, so each call applies one branch of
    // each. If neither cloud nor local is set, the object is returned with only what getCaps
    // already held.
    DesiredCapabilities caps = testConfig.getCaps();

    if (testConfig.isCloud()) {
      addCloudCapabilities(caps, testConfig);
      if (testConfig.isNative()) {
        addNativeCapsForCloud(caps, testConfig, nsApi);
      } else if (testConfig.isWeb()) {
        addWebCapsForCloud(caps, testConfig, nsApi);
      }
    } else if (testConfig.isLocal()) {
      addLocalCapabilities(caps, testConfig);
      if (testConfig.isNative()) {
        addNativeCapsForLocal(caps, testConfig);
      } else if (testConfig.isWeb()) {
        addWebCapsForLocal(caps, testConfig, nsApi);
      }
    }
    if(RDTMain.debugLevel > 0)
      Log.debugLog(RDTCapability.class.getName(), "getCapabilities", null, null, "Caps=" + caps.toString());
    return caps;
  }

  /**
   * Adds common cloud provider capabilities (e.g., platform name, insecure certs).
   * @param caps DesiredCapabilities object to update.
   * @param testConfig RDTTestConfig object with cloud details.
   */
  private static void addCloudCapabilities(DesiredCapabilities caps, RDTTestConfig testConfig) {
    if(RDTMain.debugLevel > 0)
      Log.debugLog(RDTCapability.class.getName(), "addCloudCapabilities", null, null, "method called.");
    // Cloud sessions get the bare platform name; the version is sent under a vendor-specific key
    // elsewhere.
    caps.setCapability("platformName", (String)testConfig.getParameters().get("platform"));
    // acceptInsecureCerts is only set for non-native tests
    if(!testConfig.isNative())
      caps.setCapability("acceptInsecureCerts", true);
  }

  /**
   * Adds local testing capabilities.
   * @param caps DesiredCapabilities object to update.
   * @param testConfig RDTTestConfig object with local testing details.
   */
  private static void addLocalCapabilities(DesiredCapabilities caps, RDTTestConfig testConfig) {
    if(RDTMain.debugLevel > 0)
      Log.debugLog(RDTCapability.class.getName(), "addLocalCapabilities", null, null, "method called.");
    // Platform and version are joined with one space: "Android" and "13" give "Android 13". A
    // missing version is added as the text "null".
    caps.setCapability("platformName", (String)testConfig.getParameters().get("platform") + " " + (String)testConfig.getParameters().get("platform_version"));
    if(testConfig.isProxyEnabled()) {
      // A proxy failure is logged and swallowed, so the session is still created, just without a
      // "proxy" capability.
      try {
        Proxy selProxy =  testConfig.getRdtProxy().getSeleniumProxy();
        caps.setCapability("proxy", selProxy);
      } catch (Exception e) {
        Log.stackTraceLog(RDTCapability.class.getName(), "addLocalCapabilities", null, null, e.getMessage(), e);
      }
    }
  }

  /**
   * Adds native cloud capabilities, dispatching to specific vendor configuration.
   * @param caps DesiredCapabilities object to update.
   * @param testConfig RDTTestConfig object with cloud and native app details.
   */
  private static void addNativeCapsForCloud(DesiredCapabilities caps, RDTTestConfig testConfig, NSApi nsApi) {
    String vendor = testConfig.getVendor();
    if (vendor == null) {
      throw new IllegalArgumentException("Vendor cannot be null when isCloud is true");
    }
    
    // Vendor codes are compared case-sensitively. Anything other than "bs" or "sl" ends the build
    // with an exception.
    if (vendor.equals("bs")) {
      configureBrowserStackNativeCaps(caps, testConfig, nsApi);
    } else if (vendor.equals("sl")) {
      configureSauceLabsNativeCaps(caps, testConfig, nsApi);
    } else {
      throw new IllegalArgumentException("Unsupported cloud vendor for native testing: " + vendor);
    }
  }
  
  /**
   * Configures BrowserStack-specific native capabilities.
   * @param caps DesiredCapabilities object to update.
   * @param testConfig RDTTestConfig object with BrowserStack details.
   */
  private static void configureBrowserStackNativeCaps(DesiredCapabilities caps, RDTTestConfig testConfig, NSApi nsApi) {
    if(RDTMain.debugLevel > 0)
      Log.debugLog(RDTCapability.class.getName(), "configureBrowserStackNativeCaps", null, null, "method called.");
    
    caps.setCapability("browserstack.debug", true);
    caps.setCapability("browserstack.networkLogs", true);
    caps.setCapability("enablePerformanceLogging",true);
    caps.setCapability("browserstack.appiumLogs", true);
    caps.setCapability("autoAcceptAlerts", true);

    // The build label is "TR" plus the test run number; run 1234 gives "TR1234".
    caps.setCapability("build", "TR" + RDTMain.testRunNum);
    caps.setCapability("project", getProjectName());
    // The "network" parameter is looked up in the cloud network-type table. This lookup has no try
    // block here, so a missing cloud config makes the whole capability build fail.
    caps.setCapability("browserstack.networkProfile", testConfig.getRdtConf().getConfig().getCloud().getNetworkType().get(testConfig.getParameters().get("network")));
    caps.setCapability("os_version", (String)testConfig.getParameters().get("platform_version"));

    String appURL = testConfig.getTestApp();
    // A non-empty parameter name means the app URL holds a parameter. It is resolved through
    // ns_eval_string and written back to testConfig, so later reads get the resolved URL.
    if(!RDTUtils.getParameterNameFromStr(appURL).isEmpty())
    {
      if (RDTMain.debugLevel > 0)
      {
        Log.debugLog(RDTCapability.class.getName(), "configureBrowserStackNativeCaps", null, null, "appURL is parameterized " + appURL);
      }
      appURL = nsApi.ns_eval_string(appURL);
      testConfig.setTestApp(appURL);
      Log.debugLogAlways(RDTCapability.class.getName(), "configureBrowserStackNativeCaps", null, null, "appURL after ns_eval_string" + appURL);
    }
    // This reads from testConfig rather than appURL, so it gets the resolved value when one was
    // set above.
    caps.setCapability("app", testConfig.getTestApp());

    if(testConfig.isDeviceMob()) {
      // Sent as the string "true", not a boolean, unlike the other flags.
      caps.setCapability("browserstack.appProfiling", "true");
      caps.setCapability("deviceName", (String)testConfig.getParameters().get("device"));
      caps.setCapability("autoGrantPermissions", true);
      caps.setCapability("autoLaunch", false);
    }

    // Set other apps if available
    if (testConfig.getOtherApps() != null && testConfig.getOtherApps().size() > 0) {
      // A null or empty list leaves "otherApps" unset.
      String[] appArray = testConfig.getOtherApps().toArray(new String[testConfig.getOtherApps().size()]);
      caps.setCapability("otherApps", appArray);
    }

    if(testConfig.isProxyEnabled()) {
      // Passing null makes the tunnel settings go in as top-level "browserstack.*" keys, not into
      // an options map.
      addBSLocalCapabilities(caps, testConfig, null);
    }
  }

  /**
   * Configures SauceLabs-specific native capabilities.
   * @param caps DesiredCapabilities object to update.
   * @param testConfig RDTTestConfig object with SauceLabs details.
   */
  private static void configureSauceLabsNativeCaps(DesiredCapabilities caps, RDTTestConfig testConfig, NSApi nsApi) {
    if(RDTMain.debugLevel > 0)
      Log.debugLog(RDTCapability.class.getName(), "configureSauceLabsNativeCaps", null, null, "method called.");
    
    // platform must not be null, because it is dereferenced for automationName below and again for the iOS
    // check.
    String platform = (String)testConfig.getParameters().get("platform");
    caps.setCapability("platformName", platform);
    
    String platformVersion = (String) testConfig.getParameters().get("platform_version");
    
    // Create appium:options map
    HashMap<String, Object> appiumOptions = new HashMap<>();
    appiumOptions.put("platformVersion", platformVersion);
    // Only "iOS", in any case, selects XCUITest. Every other platform gets UiAutomator2.
    appiumOptions.put("automationName", platform.equalsIgnoreCase("iOS") ? "XCUITest" : "UiAutomator2");
    appiumOptions.put("debug", true);
    appiumOptions.put("networkLogs", true);
    appiumOptions.put("appiumLogs", true);
    appiumOptions.put("recordVideo", true);
    appiumOptions.put("recordScreenshots", true);
    appiumOptions.put("enablePerformanceLogging", true);
    appiumOptions.put("appProfiling", "true");
    caps.setCapability("appium:options", appiumOptions);

    // Create sauce:options map
    HashMap<String, Object> sauceOptions = new HashMap<>();
    sauceOptions.put("appiumVersion", "latest");
    sauceOptions.put("resigningEnabled", true);
    sauceOptions.put("networkCapture", false);
    sauceOptions.put("crashReporting", true);
    sauceOptions.put("vitals", true);
    sauceOptions.put("name", "RDT_TR" + RDTMain.testRunNum);
    sauceOptions.put("build", "TR" + RDTMain.testRunNum);
    sauceOptions.put("cacheId", getProjectName());

    // Set network profile
    try {
      // Unlike the BrowserStack path, a failed lookup here is only logged, and a null profile
      // leaves the key out.
      String networkProfile = testConfig.getRdtConf().getConfig().getCloud().getNetworkType().get(testConfig.getParameters().get("network"));
      if (networkProfile != null) {
        sauceOptions.put("networkProfile", networkProfile);
      }
    } catch (Exception e) {
      Log.errorLog(RDTCapability.class.getName(), "configureSauceLabsNativeCaps", null, null, "Error setting network profile: " + e.getMessage());
    }

    String appURL = testConfig.getTestApp();
    if(!RDTUtils.getParameterNameFromStr(appURL).isEmpty())
    {
      if (RDTMain.debugLevel > 0)
      {
        Log.debugLog(RDTCapability.class.getName(), "configureSauceLabsNativeCaps", null, null, "appURL is parameterized " + appURL);
      }
      appURL = nsApi.ns_eval_string(appURL);
      testConfig.setTestApp(appURL);
      Log.debugLogAlways(RDTCapability.class.getName(), "configureSauceLabsNativeCaps", null, null, "appURL after ns_eval_string " + appURL);
    }
    // This reads the value stored back above, so a parameterized URL is sent already resolved.
    caps.setCapability("appium:app", testConfig.getTestApp());
    
    if(testConfig.isDeviceMob()) {
      caps.setCapability("appium:deviceName", (String)testConfig.getParameters().get("device"));
      caps.setCapability("autoLaunch", false);

      // For iOS, also add useNewWDA
      if (platform.equalsIgnoreCase("iOS")) {
        caps.setCapability("appium:useNewWDA", true);
      }
    }
    
    // Common capabilities for both iOS and Android
    caps.setCapability("appium:autoAcceptAlerts", true);
    caps.setCapability("appium:autoGrantPermissions", true);
    
    LoggingPreferences logPrefs = new LoggingPreferences();
    logPrefs.enable(LogType.PERFORMANCE, Level.ALL);
    caps.setCapability("goog:loggingPrefs", logPrefs);

    // Set other apps if available
    if (testConfig.getOtherApps() != null && testConfig.getOtherApps().size() > 0) {
      String[] appArray = testConfig.getOtherApps().toArray(new String[testConfig.getOtherApps().size()]);
      caps.setCapability("appium:otherApps", appArray);
    }

    // The tunnel entries are put into sauceOptions before the map is attached below, so they
    // go out with the other options.
    if(testConfig.isProxyEnabled()) {
      addSLLocalCapabilities(caps, testConfig, sauceOptions);
    }

    caps.setCapability("sauce:options", sauceOptions);
  }

  /**
   * Adds web cloud capabilities, dispatching to specific vendor configuration.
   * @param caps DesiredCapabilities object to update.
   * @param testConfig RDTTestConfig object with cloud and web browser details.
   */
  private static void addWebCapsForCloud(DesiredCapabilities caps, RDTTestConfig testConfig, NSApi nsApi) {
    if(RDTMain.debugLevel > 0)
      Log.debugLog(RDTCapability.class.getName(), "addWebCapsForCloud", null, null, "method called.");
    
    String vendor = testConfig.getVendor();
    if (vendor == null) {
      throw new IllegalArgumentException("Vendor cannot be null when isCloud is true");
    }

    // Set common browser capabilities
    setBrowserCapabilities(caps, testConfig);
    // These browser and logging settings go in before the vendor branch, so both vendors get them.
    setLoggingPreferences(caps);

    if (vendor.equals("bs")) {
      // Both vendors build the same option map; only the key it is attached under differs.
      HashMap<String, Object> bstackOptions = createCloudOptions(testConfig);
      // The proxy entries are added before the map is attached to caps.
      if(testConfig.isProxyEnabled()) {
        addBSLocalCapabilities(caps, testConfig, bstackOptions);
      }
      caps.setCapability("bstack:options", bstackOptions);
    } else if(vendor.equals("sl")) {
      HashMap<String, Object> slOptions = createCloudOptions(testConfig);
      if(testConfig.isProxyEnabled()) {
        addSLLocalCapabilities(caps, testConfig, slOptions);
      }
      caps.setCapability("sauce:options", slOptions);
    } else {
      throw new IllegalArgumentException("Unsupported cloud vendor for web testing: " + vendor);
    }
  }
  

  /**
   * Creates a map of cloud options for the given test configuration.
   * @param testConfig The test configuration
   * @return HashMap containing cloud options
   */
  private static HashMap<String, Object> createCloudOptions(RDTTestConfig testConfig) {
      HashMap<String, Object> options = new HashMap<>();
      
      // Add common capabilities
      options.put("debug", true);
      options.put("networkLogs", true);
      options.put("appiumLogs", true);
      
      options.put("buildName", "TR" + RDTMain.testRunNum);       
      options.put("projectName", getProjectName());
      // Values are put in unconverted, so a missing parameter is stored as null.
      options.put("osVersion", testConfig.getParameters().get("platform_version"));
      
      // Network profile from the cloud configuration
      options.put("networkProfile", testConfig.getRdtConf().getConfig().getCloud().getNetworkType().get(testConfig.getParameters().get("network")));
      
      // Add device name for mobile
      if (testConfig.isDeviceMob()) {
          options.put("deviceName", testConfig.getParameters().get("device"));
      }
      
      return options;
  }

  /**
   * Sets common browser capabilities for web testing.
   * @param caps DesiredCapabilities object to update.
   * @param testConfig RDTTestConfig object with browser details.
   */
  private static void setBrowserCapabilities(DesiredCapabilities caps, RDTTestConfig testConfig) {
    caps.setBrowserName((String)testConfig.getParameters().get("browser"));
    
    // If parameter is not provided then by default latest version should be selected
    String browserVersion = (String)testConfig.getParameters().get("browser_version");
    // Null, empty and "NA" all fall back to "latest".
    if (browserVersion != null && !browserVersion.isEmpty() && !browserVersion.equals("NA")) {
        caps.setVersion(browserVersion);
    } else {
        caps.setVersion("latest");
    }
  }
  
  /**
   * Sets logging preferences for web testing.
   * @param caps DesiredCapabilities object to update.
   */
  private static void setLoggingPreferences(DesiredCapabilities caps) {
    LoggingPreferences logPrefs = new LoggingPreferences();
    logPrefs.enable(LogType.PERFORMANCE, Level.ALL);
    caps.setCapability("goog:loggingPrefs", logPrefs);
  }

  /**
   * Adds native capabilities for local testing.
   * @param caps DesiredCapabilities object to update.
   * @param testConfig RDTTestConfig object with local native app details.
   */
  private static void addNativeCapsForLocal(DesiredCapabilities caps, RDTTestConfig testConfig) {
    if(RDTMain.debugLevel > 0)
      Log.debugLog(RDTCapability.class.getName(), "addNativeCapsForLocal", null, null, "method called.");
    caps.setCapability("app", testConfig.getTestApp());
  }

  /**
   * Adds web capabilities for local testing.
   * @param caps DesiredCapabilities object to update.
   * @param testConfig RDTTestConfig object with local web browser details.
   */
  private static void addWebCapsForLocal(DesiredCapabilities caps, RDTTestConfig testConfig, NSApi nsApi) {
    if(RDTMain.debugLevel > 0)
      Log.debugLog(RDTCapability.class.getName(), "addWebCapsForLocal", null, null, "method called.");
    // Chromedriver settings
    LoggingPreferences logPrefs = new LoggingPreferences();
    logPrefs.enable(LogType.PERFORMANCE, Level.ALL);
    caps.setCapability("goog:loggingPrefs", logPrefs);      
    caps.setBrowserName((String)testConfig.getParameters().get("browser"));

    // The local build label uses the test id from NSApi, not RDTMain.testRunNum as the cloud paths
    // do.
    caps.setCapability("se:build", "TR" + nsApi.ns_get_testid());
    caps.setCapability("se:project", getProjectName());
  }

  /**
   * Configures SauceLabs-specific tunnel capabilities.
   * @param caps DesiredCapabilities object to update.
   * @param testConfig RDTTestConfig object with SauceLabs details.
   * @param slOptions HashMap to add SauceLabs capabilities.
   */
  private static void addSLLocalCapabilities(DesiredCapabilities caps, RDTTestConfig testConfig, HashMap<String,Object> slOptions) {
    if(RDTMain.debugLevel > 0)
      Log.debugLog(RDTCapability.class.getName(), "addSLLocalCapabilities", null, null, "method called.");
    try {
      // Any exception here, including one from a null map, is logged. It leaves the later entries
      // and the proxy capability unset.
      slOptions.put("tunnelName", testConfig.getParameters().get("tunnelName"));
      slOptions.put("tunnel", true);

      // Route traffic through the configured RDT proxy
      Proxy selProxy = testConfig.getRdtProxy().getSeleniumProxy();
      caps.setCapability("proxy", selProxy);
    } catch (Exception e) {
      Log.stackTraceLog(RDTCapability.class.getName(), "addSLLocalCapabilities", null, null, "Exception in setting tunnel capabilities", e);
    }
  }

  /**
   * Configures BrowserStack-specific local capabilities.
   * @param caps DesiredCapabilities object to update.
   * @param testConfig RDTTestConfig object with BrowserStack details.
   * @param bStackMap HashMap with BrowserStack options.
   */
  private static void addBSLocalCapabilities(DesiredCapabilities caps, RDTTestConfig testConfig, HashMap<String,Object> bStackMap) {
    if(RDTMain.debugLevel > 0)
      Log.debugLog(RDTCapability.class.getName(), "addBSLocalCapabilities", null, null, "method called.");
    try {
      // Choose the capabilities based on whether this is a native mobile test or web test
      if (bStackMap != null) {
        // Web test with BrowserStack options map
        bStackMap.put("localIdentifier", "NS_TEST_" + testConfig.getParameters().get("proxy_port"));
        bStackMap.put("local", "true");
      } else {
        // Native mobile app test with BrowserStack capabilities
        caps.setCapability("browserstack.localIdentifier", "NS_TEST_" + testConfig.getParameters().get("proxy_port"));
        caps.setCapability("browserstack.local", "true");
      }
      
      // Route traffic through the configured RDT proxy
      Proxy selProxy = testConfig.getRdtProxy().getSeleniumProxy();
      caps.setCapability("proxy", selProxy);
    } catch (Exception e) {
      Log.stackTraceLog(RDTCapability.class.getName(), "addBSLocalCapabilities", null, null, "Exception in cast Proxy from testconfig", e);
    }
  }

  /**
   * Builds the project name from the host IP and the controller directory in NS_WDIR.
   * Returns "Local" if it cannot be determined.
   */
  public static String getProjectName() {
    try {
      CmdExec cmdExecObj = new CmdExec();
      Vector<String> vec = new Vector<String>();
      // This takes the first address from the host's address list, and the first output line
      // becomes the project name's host part.
      cmdExecObj.getResultByCommand(vec, "hostname", "-I | awk '{print $1}'", 1, "appuser", "appuser");
      String projectName = vec.get(0);

      String controllerName = System.getenv("NS_WDIR");
      // Index 3 is the fourth "/"-separated piece, so "/a/b/c" gives "c". A null NS_WDIR, a
      // shorter path or no command output all end in the "Local" fallback.
      projectName = projectName + ":" + controllerName.split("/")[3];
      return projectName;
    }
    catch (Exception e) {
      return "Local";
    }
  }
}
