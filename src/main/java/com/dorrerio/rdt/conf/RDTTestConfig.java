package com.dorrerio.rdt.conf;

import com.dorrerio.rdt.RDTConstant;
import com.dorrerio.rdt.RDTProxy;
import com.dorrerio.rdt.util.RDTUtils;

import java.util.HashMap;
import java.util.List;

import org.openqa.selenium.remote.DesiredCapabilities;

import pacJnvmApi.NSApi;

/**
 * The test's RDT settings as the host hands them in: mode, device type, app, timings, and the
 * user's device data in getParameters(), keyed by RDTParameters.
 */
public class RDTTestConfig implements RDTConstant
{
  /**
   * isWeb and isNative compare against fixed constants, so a mode set to any other int makes both
   * of them false.
   */
  private int mode = WEB;
  private int deviceType = DESKTOP;
  private String testApp;
  private String appPackage;
  private String appActivity;
  private List<String> otherApps;
  private HashMap<String, Object> userDefinedCapsList;
  private List<java.io.File> browserExtensionList;
  /**
   * These defaults hold unless the builder overrides them; the builder's parameter names give
   * pageLoadIdleTime, pollTime and captureSnapDelay in ms and the two wait timeouts in seconds.
   */
  private int pageLoadIdleTime = DEFAULT_PAGE_IDLE_TIME;
  private int waitTimeOut = DEFAULT_WAIT_TIMEOUT;
  private int pollTime = DEFAULT_POLLTIME;
  private int heroEleWaitTimeout = DEFAULT_HEROELEMENT_WAIT_TIMEOUT;
  private int captureSnapDelay = DEFAULT_DELAY_TO_CAPTURE_SCREENSHOT;

  /**
   * Final and handed out by reference, so callers put device data in after build(); the values may
   * be any Object, which is why param() goes through toString().
   */
  private final HashMap<String, Object> parameters = new HashMap<String, Object>();
  /**
   * Starts empty; getCaps returns this same object for other code to fill.
   */
  private final DesiredCapabilities caps = new DesiredCapabilities();
  /**
   * Null until setRdtProxy; isProxyEnabled only tests for non-null and is independent of
   * proxy_port.
   */
  private RDTProxy rdtProxy;
  private long driverInitializedTime = 0;

  public static Builder builder()
  {
    return new Builder();
  }

  /**
   * Each test parameter whose value names a parameter, such as "{device}", is replaced by its
   * evaluated value.
   */
  public void doAdvance_EvalParameter(NSApi nsApi)
  {
    // Only the keys listed in TEST_PARAMETERS are rewritten; absent keys and non-String values are
    // skipped. Example: device="{device}" is replaced by nsApi's evaluation, while device="Pixel
    // 7" has no "{name}" and stays as it is.
    for (String key : RDTParameters.TEST_PARAMETERS)
    {
      Object value = parameters.get(key);
      // The check only needs one "{name}" to be present, but the whole string goes to
      // ns_eval_string.
      if (value instanceof String && !RDTUtils.getParameterNameFromStr((String) value).equals(""))
        parameters.put(key, nsApi.ns_eval_string((String) value));
    }
  }

  /**
   * Returns null for a missing key; because every caller puts the constant on the left of
   * equalsIgnoreCase, a missing key gives false rather than a NullPointerException.
   */
  private String param(String key)
  {
    Object value = parameters.get(key);
    return value == null ? null : value.toString();
  }

  public HashMap<String, Object> getParameters() { return parameters; }
  public int getMode() { return mode; }
  public boolean isWeb() { return mode == WEB; }
  public boolean isNative() { return mode == NATIVE; }
  public boolean isDeviceMob() { return deviceType == MOBILE; }
  /**
   * When env is missing or is neither value, both isCloud and isLocal are false, and so are all
   * four mode-and-env combinations below.
   */
  public boolean isCloud() { return CLOUD.equalsIgnoreCase(param(RDTParameters.ENV)); }
  public boolean isLocal() { return LOCAL.equalsIgnoreCase(param(RDTParameters.ENV)); }
  public boolean isNativeModeOnCloud() { return isNative() && isCloud(); }
  public boolean isWebModeOnCloud() { return isWeb() && isCloud(); }
  public boolean isNativeModeOnLocal() { return isNative() && isLocal(); }
  public boolean isWebModeOnLocal() { return isWeb() && isLocal(); }
  public boolean isPlatformAndroid() { return ADNROID_PLATFORM.equalsIgnoreCase(param(RDTParameters.PLATFORM)); }
  public boolean isPlatformiOS() { return iOS_PLATFORM.equalsIgnoreCase(param(RDTParameters.PLATFORM)); }
  public boolean isChromeBrowser() { return CHROME.equalsIgnoreCase(param(RDTParameters.BROWSER)); }

  /** proxy_port holds a port number. */
  public boolean isProxyPortProvidedInUserDeviceData()
  {
    // "8080" passes; "off", "", "-8080" and "80 " fail because the whole value must be digits.
    String port = param(RDTParameters.PROXY_PORT);
    return port != null && port.matches("\\d+");
  }

  /** The user turned the proxy off with proxy_port=off. */
  public boolean isProxyDisabled()
  {
    return "off".equalsIgnoreCase(param(RDTParameters.PROXY_PORT));
  }

  public boolean isProxyEnabled() { return rdtProxy != null; }
  public RDTProxy getRdtProxy() { return rdtProxy; }
  public void setRdtProxy(RDTProxy rdtProxy) { this.rdtProxy = rdtProxy; }

  /** "bs" or "sl" from RDTConfig.dat's cloud vendor; null when none is configured. */
  public String getVendor()
  {
    RDTConf conf = getRdtConf();
    if (conf == null || conf.getConfig() == null || conf.getConfig().getCloudConfig() == null)
      return null;
    String vendor = conf.getConfig().getCloudConfig().getVendor();
    // The full vendor name and the short constant both map to the constant, ignoring case, so
    // "BrowserStack" becomes BROWSERSTACK.
    if ("browserstack".equalsIgnoreCase(vendor) || BROWSERSTACK.equalsIgnoreCase(vendor))
      return BROWSERSTACK;
    if ("saucelabs".equalsIgnoreCase(vendor) || SAUCELABS.equalsIgnoreCase(vendor))
      return SAUCELABS;
    // Any other name, including a null vendor, is returned unchanged.
    return vendor;
  }

  public RDTConf getRdtConf() { return RDTFileConfig.loadConfigFile(); }
  public DesiredCapabilities getCaps() { return caps; }
  public HashMap<String, Object> getUserDefinedCapsList() { return userDefinedCapsList; }
  public List<java.io.File> getBrowserExtensionList() { return browserExtensionList; }
  public List<String> getOtherApps() { return otherApps; }
  public String getTestApp() { return testApp; }
  public void setTestApp(String testApp) { this.testApp = testApp; }
  public String getAppPackage() { return appPackage; }
  public String getAppActivity() { return appActivity; }
  public int getPageLoadIdleTime() { return pageLoadIdleTime; }
  public int getWaitTimeOut() { return waitTimeOut; }
  public int getPollTime() { return pollTime; }
  public int getHeroEleWaitTimeout() { return heroEleWaitTimeout; }
  public int getCaptureSnapDelay() { return captureSnapDelay; }
  public long getDriverInitializedTime() { return driverInitializedTime; }
  public void setDriverInitializedTime(long driverInitializedTime) { this.driverInitializedTime = driverInitializedTime; }

  /** Device type, then the browser on web or the device on native, e.g. "Desktop:chrome". */
  public String getDeviceInfo()
  {
    // Example: a mobile native test with device "Pixel 7" gives MOBILE_STR + ":Pixel 7". Any
    // deviceType other than MOBILE is reported as desktop, and a missing parameter prints as
    // "null".
    return (isDeviceMob() ? MOBILE_STR : DESKTOP_STR) + ":" + param(isWeb() ? RDTParameters.BROWSER : RDTParameters.DEVICE);
  }

  /**
   * Every setter writes into the one config made when the builder is created, and build() returns
   * that same object. Setters called after build() therefore change the built config, and two
   * build() calls return the same instance.
   */
  public static class Builder
  {
    private final RDTTestConfig config = new RDTTestConfig();

    public Builder mode(int mode) { config.mode = mode; return this; }
    public Builder deviceType(int deviceType) { config.deviceType = deviceType; return this; }
    public Builder testApp(String testApp) { config.testApp = testApp; return this; }
    public Builder appPackage(String appPackage) { config.appPackage = appPackage; return this; }
    public Builder appActivity(String appActivity) { config.appActivity = appActivity; return this; }
    public Builder otherApps(List<String> otherApps) { config.otherApps = otherApps; return this; }
    public Builder userDefinedCapsList(HashMap<String, Object> caps) { config.userDefinedCapsList = caps; return this; }
    public Builder browserExtensionList(List<java.io.File> extensions) { config.browserExtensionList = extensions; return this; }
    public Builder pageLoadIdleTime(int ms) { config.pageLoadIdleTime = ms; return this; }
    public Builder waitTimeOut(int seconds) { config.waitTimeOut = seconds; return this; }
    public Builder pollTime(int ms) { config.pollTime = ms; return this; }
    public Builder heroEleWaitTimeout(int seconds) { config.heroEleWaitTimeout = seconds; return this; }
    public Builder captureSnapDelay(int ms) { config.captureSnapDelay = ms; return this; }

    public RDTTestConfig build() { return config; }
  }
}
