/*
 * Runs a BrowserMob proxy for one test and exposes it to Selenium, so a browser's traffic is
 * recorded as HAR data. initializeProxy picks the port, stores the new object on the test config
 * and calls initProxy. initProxy must run before resetHar or saveHar, because it creates the proxy
 * server those use. For each page, resetHar starts a fresh HAR and saveHar passes the captured HAR
 * to an RDTHar, which is created on the first save and kept for later ones.
 */
package com.dorrerio.rdt;

import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.util.RDTHar;
import com.dorrerio.rdt.util.RDTUtils;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import net.lightbody.bmp.BrowserMobProxyServer;
import net.lightbody.bmp.client.ClientUtil;
import net.lightbody.bmp.core.har.Har;
import net.lightbody.bmp.proxy.CaptureType;

import org.openqa.selenium.Proxy;

import pac1.Bean.Log;

import pacJnvmApi.NSApi;

public class RDTProxy {
  private int proxyPort;
  private Proxy seleniumProxy;
  private BrowserMobProxyServer browserMobProxy;
  private RDTHar rdtHar;

  /**
   * Used by initializeProxy; the port is only read when initProxy starts the server.
   */
  RDTProxy(int proxyPort) {
    this.proxyPort = proxyPort;
  }

  public RDTProxy() {}

  public boolean initProxy() {
    browserMobProxy = new BrowserMobProxyServer();
    // Binds the server to proxyPort; the capture types below are set after start but before any
    // browser traffic passes through it.
    browserMobProxy.start(proxyPort);
    Set<CaptureType> captureType = new TreeSet<CaptureType>();
    browserMobProxy.setLatency(0, TimeUnit.SECONDS);
    captureType.add(CaptureType.REQUEST_HEADERS);
    captureType.add(CaptureType.RESPONSE_HEADERS);
    captureType.add(CaptureType.REQUEST_CONTENT);
    captureType.add(CaptureType.RESPONSE_CONTENT);
    captureType.add(CaptureType.REQUEST_BINARY_CONTENT);
    captureType.add(CaptureType.RESPONSE_BINARY_CONTENT);
    captureType.add(CaptureType.REQUEST_COOKIES);
    captureType.add(CaptureType.RESPONSE_COOKIES);
    // Records request and response headers, bodies, binary bodies and cookies, so saved HARs can
    // hold full content.
    browserMobProxy.setHarCaptureTypes(captureType);
    // The Selenium Proxy points a browser at this server, so it can only be built after start has
    // chosen the address.
    seleniumProxy = ClientUtil.createSeleniumProxy(browserMobProxy);
    return true;
  }

  public int getProxyPort() {
    return proxyPort;
  }

  public void setProxyPort(int proxyPort) {
    this.proxyPort = proxyPort;
  }

  public Proxy getSeleniumProxy() {
    return seleniumProxy;
  }

  public void setSeleniumProxy(Proxy seleniumProxy) {
    this.seleniumProxy = seleniumProxy;
  }

  public void resetHar(String pageName) {
    // Starts a new HAR named after the page, so traffic from earlier pages is not in what saveHar
    // reads next.
    browserMobProxy.newHar(pageName);
  }

  public RDTHar getRdtHar() {
    return rdtHar;
  }

  public void setRdtHar(RDTHar rdtHar) {
    this.rdtHar = rdtHar;
  }

  public String saveHar(String profile, int pageID, String pageName, String browsername, String partitionNum, NSApi nsApi) {
    // The nsApi is only taken when the RDTHar is first created; later calls that pass another
    // nsApi keep the first one.
    if (rdtHar == null) {
      rdtHar = new RDTHar();
      rdtHar.nsApi = nsApi;
    }
    Har har = browserMobProxy.getHar();

    return rdtHar.saveHar(har, browsername, partitionNum, profile, pageID, pageName);
  }

  public String saveHarWithDefault(String profile, int pageID, String pageName, String partitionNum, NSApi nsApi) {
    if (rdtHar == null) {
      rdtHar = new RDTHar();
      rdtHar.nsApi = nsApi;
    }
    // Calls saveHarWithEmpty without reading the proxy, so it works even when nothing was
    // captured.
    return rdtHar.saveHarWithEmpty(partitionNum, profile, pageID, pageName);
  }

  public static boolean initializeProxy(RDTTestConfig testConfig) {
    if (RDTMain.debugLevel > 0)
      Log.debugLog(RDTProxy.class.getName(), "initializeProxy", null, null, "method called.");
    try {

      int proxyPort;
      System.out.println(testConfig.getParameters().get("proxy_port"));
      // With no user-given port a free one is chosen; otherwise the given string is parsed, and a
      // non-numeric value throws and ends in the catch that returns false.
      if (!testConfig.isProxyPortProvidedInUserDeviceData())
        proxyPort = RDTUtils.getFreePort();
      else
        proxyPort = Integer.parseInt((String) testConfig.getParameters().get("proxy_port"));

      // Writes the port actually used back as a string, e.g. a free port 50123 becomes "50123", so
      // later readers of proxy_port see it.
      testConfig.getParameters().put("proxy_port", proxyPort + "");

      RDTProxy rdtProxy = new RDTProxy(proxyPort);
      // The proxy is attached to the config before it starts, so it stays there even if initProxy
      // throws.
      testConfig.setRdtProxy(rdtProxy);
      return rdtProxy.initProxy();
    } catch (Exception e) {
      Log.stackTraceLog(RDTProxy.class.getName(), "initializeProxy", null, null, "Proxy initialization failed: " + e.getMessage(), e);
      return false;
    }
  }
}
