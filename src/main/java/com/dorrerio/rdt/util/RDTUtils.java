package com.dorrerio.rdt.util;

import com.dorrerio.rdt.RDTConstant;
import com.dorrerio.rdt.RDTMain;
import com.dorrerio.rdt.RDTProcess;
import com.dorrerio.rdt.conf.RDTConf;
import com.dorrerio.rdt.conf.RDTParameters;
import com.dorrerio.rdt.conf.RDTTestConfig;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.net.PortProber;
import org.openqa.selenium.remote.RemoteWebDriver;

import pac1.Bean.Log;

import pacJnvmApi.NSApi;

/**
 * Static helpers shared by the RDT classes.
 */
public class RDTUtils {
  public static RDTDebugTrace debugTraceLog = null;

  private static final Pattern PARAMETER = Pattern.compile("\\{([^{}]+)\\}");

  public static int getFreePort() {
    return PortProber.findFreePort();
  }

  /**
   * Starts the BrowserStack local tunnel for this test, identified as NS_TEST_&lt;proxy_port&gt;
   * and pointed at the RDT proxy.
   */
  public static Process connectToBS(RDTTestConfig testConfig) {
    RDTConf.Cloud cloud = testConfig.getRdtConf().getConfig().getCloud();
    String port = (String) testConfig.getParameters().get(RDTParameters.PROXY_PORT);
    return startTunnel("BrowserStackLocal", "--key", cloud.getPasskey(), "--local-identifier", "NS_TEST_" + port,
        "--force-local", "--local-proxy-host", "localhost", "--local-proxy-port", port);
  }

  /**
   * Starts the Sauce Labs tunnel named by the tunnelName parameter (NS_TEST_&lt;proxy_port&gt; when
   * none is given), pointed at the RDT proxy.
   */
  public static Process connectToSL(RDTTestConfig testConfig) {
    RDTConf.Cloud cloud = testConfig.getRdtConf().getConfig().getCloud();
    String port = (String) testConfig.getParameters().get(RDTParameters.PROXY_PORT);
    testConfig.getParameters().putIfAbsent("tunnelName", "NS_TEST_" + port);
    return startTunnel("sc", "-u", cloud.getUsername(), "-k", cloud.getPasskey(), "--tunnel-name",
        (String) testConfig.getParameters().get("tunnelName"), "-p", "localhost:" + port);
  }

  private static Process startTunnel(String... command) {
    try {
      File log = new File(RDTConstant.NS_WDIR + RDTConstant.LOGS_TR + RDTMain.testRunNum + "/" + RDTConstant.NS_LOGS + command[0] + ".log");
      log.getParentFile().mkdirs();
      Process tunnel = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
      Log.debugLogAlways(RDTUtils.class.getName(), "startTunnel", null, null,
          command[0] + " started, pid " + new RDTProcess().getPidOfProcess(tunnel));
      return tunnel;
    } catch (Exception e) {
      Log.stackTraceLog(RDTUtils.class.getName(), "startTunnel", null, null, "Error in starting " + command[0], e);
      return null;
    }
  }

  /**
   * The newest folder of the test run that holds rbu_logs/, the one between logs/TR&lt;n&gt;/ and
   * rbu_logs/; "" when the run has none.
   */
  public static String getCurrentPartition() {
    File[] partitions = new File(RDTConstant.NS_WDIR + RDTConstant.LOGS_TR + RDTMain.testRunNum)
        .listFiles(f -> new File(f, "rbu_logs").isDirectory());
    if (partitions == null || partitions.length == 0)
      return "";
    return Arrays.stream(partitions).map(File::getName).max(Comparator.naturalOrder()).get();
  }

  public static Object executeJavascript(RemoteWebDriver driver, String script, boolean isAsync, WebElement... elements) {
    Object[] args = elements;
    return isAsync ? driver.executeAsyncScript(script, args) : driver.executeScript(script, args);
  }

  /**
   * The name of the first parameter "{name}" in str; "" when there is none.
   */
  public static String getParameterNameFromStr(String str) {
    if (str == null)
      return "";
    Matcher m = PARAMETER.matcher(str);
    return m.find() ? m.group(1) : "";
  }

  public static String escapeHTML(String str) {
    if (str == null)
      return null;
    return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /**
   * Appends c, escaped when Java's regex would call it a dangling meta character.
   */
  public static void escapeDanglingChar(StringBuffer sb, char c) {
    if (c == '*' || c == '+' || c == '?')
      sb.append('\\');
    sb.append(c);
  }

  /**
   * String.format pattern of one image file: prefix, nvm, user and session instance ids, page id,
   * then clip id, counter, clip time and size.
   */
  public static String getClipFormat(NSApi nsApi, int pageId, String prefix) {
    return prefix + nsApi.ns_get_nvmid() + "_" + nsApi.ns_get_userid() + "_" + nsApi.ns_get_sessinst() + "_" + pageId
        + "_%d_%d_%d_%d.png";
  }
}
