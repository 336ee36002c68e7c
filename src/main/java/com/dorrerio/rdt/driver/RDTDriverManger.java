package com.dorrerio.rdt.driver;

import com.dorrerio.rdt.RDTMain;
import com.dorrerio.rdt.conf.RDTConf;
import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.util.RDTUtils;

import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.ios.IOSDriver;

import java.net.URL;
import java.util.HashMap;

import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

import pac1.Bean.Log;

import pacJnvmApi.NSApi;

/**
 * RDTDriverManger is responsible for managing the creation of
 * RemoteWebDriver instances for web and mobile automation.
 * It handles both local and cloud-based execution, supports
 * Appium and Selenium capabilities, and configures browser extensions.
 */
public class RDTDriverManger
{
   /**
   * Creates and returns a Selenium RemoteWebDriver instance based on the test configuration.
   * @param testConfig Test configuration object
   * @param nsApi NetStorm API object
   * @return RemoteWebDriver instance for the desired platform/browser
   * @throws NullPointerException if the driver cannot be initialized
   */
  public static RemoteWebDriver getDriver(RDTTestConfig testConfig, NSApi nsApi) throws Exception {
    // Build desired capabilities for the session
    DesiredCapabilities caps = RDTCapability.getCapabilities(testConfig, nsApi);

    // Add any user-defined capabilities from config
    if (testConfig.getUserDefinedCapsList() != null) {
      // User-defined entries are applied after the built capabilities, so a key that appears in
      // both takes the user's value.
      HashMap<String, Object> map = testConfig.getUserDefinedCapsList();
      for(String key : map.keySet()) {
        Object value = map.get(key);
        if(RDTMain.debugLevel > 0)
          Log.debugLog(RDTDriverManger.class.getName(), "getDriver", null, null, "UserdefinedCaps: Key=" + key + " value=" + value);
        // The String and Boolean branches pick the typed overloads. Any other type is stored as a
        // plain Object.
        if(value instanceof String)
          caps.setCapability(key, (String)value);
        else if (value instanceof Boolean)
          caps.setCapability(key, (Boolean)value);
        else
          caps.setCapability(key, value);
      }
    } 

    // This stays null unless one of the driver branches below succeeds. The null check after the
    // try turns that into an exception.
    RemoteWebDriver driver =  null;
    String url = "";
    try {
      // Determine the Appium/Selenium server URL depending on cloud or local test
      if (testConfig.isCloud()) {
        String vendor = testConfig.getVendor();
        if (vendor == null) {
          throw new IllegalArgumentException("Vendor cannot be null when isCloud is true");
        }
        RDTConf.Cloud cloud = testConfig.getRdtConf().getConfig().getCloud();
        if (cloud == null) {
          throw new IllegalArgumentException("Cloud configuration not found for vendor: " + vendor);
        }
        String hubUrl = cloud.getHubUrl();
        String username = cloud.getUsername();
        String passkey = cloud.getPasskey();
        
        if (hubUrl == null || username == null || passkey == null) {
          throw new IllegalArgumentException("Missing required cloud configuration: hubUrl, username, or passkey");
        }
        
        // Vendor codes are case-sensitive, and only "bs" and "sl" are accepted.
        if (vendor.equals("bs") || vendor.equals("sl")) {
          // Use hubUrl as is when it already has a scheme, otherwise prepend credentials
          if (hubUrl.startsWith("http://") || hubUrl.startsWith("https://")) {
            url = hubUrl;
          } else {
            url = "https://" + username + ":" + passkey + "@" + hubUrl;
          }
        } else {
          throw new IllegalArgumentException("Unsupported cloud vendor: " + vendor);
        }
      } else {
        // Every non-cloud test uses the local hub, which is read through the same Cloud config
        // type.
        RDTConf.Cloud local = testConfig.getRdtConf().getConfig().getLocal();
        if (local == null) {
          throw new IllegalStateException("Local configuration is not active or not found");
        }
        url = local.getHubUrl();
      }

      // Cloud URLs carry credentials, so they are not written to the log
      if(RDTMain.debugLevel > 0) Log.debugLog(RDTDriverManger.class.getName(), "getDriver", null, null, "URL=" + (testConfig.isCloud() ? "<cloud hub>" : url) + ", platform=" + testConfig.getParameters().get("platform"));
      // Instantiate appropriate driver based on platform and test type
      if (testConfig.isPlatformAndroid() && testConfig.isNative()) {
        // The Android and iOS checks come first, so only native tests on other platforms reach the
        // generic RemoteWebDriver.
        driver = new AndroidDriver(new URL(url), caps);
      }
      else if (testConfig.isPlatformiOS() && testConfig.isNative()) {
        driver = new IOSDriver(new URL(url), caps);
      }
      else if (testConfig.isNative()) {
        driver = new RemoteWebDriver(new URL(url), caps);
      }
      else if (testConfig.isWeb()) {
        // For chromium browser, inject extension if required
        if (testConfig.isChromeBrowser()) {
          ChromeOptions co = new ChromeOptions();
          // This is applied only to Chrome sessions.
          co.addArguments("--ignore-certificate-errors");
          if(RDTMain.debugLevel > 0) Log.debugLog(RDTDriverManger.class.getName(), "getDriver", null, null, "Extension File list=" + testConfig.getBrowserExtensionList());
          if (testConfig.getBrowserExtensionList() != null) {
            co.addExtensions(testConfig.getBrowserExtensionList());
          }
          // This replaces any ChromeOptions entry already present, including one from user-defined
          // capabilities.
          caps.setCapability(ChromeOptions.CAPABILITY, co);
        }
        driver = new RemoteWebDriver(new URL(url), caps);
      }
      if(RDTMain.debugLevel > 0) Log.debugLog(RDTDriverManger.class.getName(), "getDriver", null, null, "Driver capabilities=" + caps.toString());
    }
    catch (Exception e) {
      Log.stackTraceLog(RDTDriverManger.class.getName(), "getDriver", null, null, e.getMessage(), e);
      // Flag error and propagate as debug trace
      RDTUtils.debugTraceLog.debugLog(nsApi, "Session stopped due to error in driver initislization - " + e.getMessage());
    }
    // A test that is neither native nor web also reaches here with no driver.
    if(driver == null) {
      if(RDTMain.debugLevel > 0) Log.debugLog(RDTDriverManger.class.getName(), "getDriver", null, null, "Not able to initialize driver");
      RDTUtils.debugTraceLog.debugLog(nsApi, "Not able to initialize driver");
      throw new NullPointerException("Not able to initialize driver"); 
    }

    return driver;
  }   
}
