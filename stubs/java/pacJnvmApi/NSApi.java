package pacJnvmApi;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the load-test engine's Java NVM api of one virtual user (pacJnvmApi.NSApi).
 * Test run and user ids come from system properties (ns.testid, ns.nvmid, ns.userid, ns.sessinst,
 * ns.groupid, ns.sessid, ns.hostid, ns.js_profiling); ns_eval_string replaces each {name} found in
 * parameterTable and leaves unknown names as they are. It keeps the current page id and instance,
 * the page status and load time, and the device name.
 */
public class NSApi
{
  public static int javaNvmDebugLevel = 0;

  public MessageFactory messageFactory;

  public final HashMap<String, String> parameterTable = new HashMap<String, String>();

  private int pageId = 0;
  private int pageInstance = 0;
  private int pageStatus = 0;
  private long pageLoadTime = 0;
  private String rdtDeviceName = "";

  static int setting(String name, int defaultValue)
  {
    return Integer.getInteger(name, defaultValue);
  }

  public int ns_get_testid() { return setting("ns.testid", 1234); }
  public int ns_get_nvmid() { return setting("ns.nvmid", 0); }
  public int ns_get_userid() { return setting("ns.userid", 0); }
  public int ns_get_sessinst() { return setting("ns.sessinst", 0); }
  public int ns_get_groupid() { return setting("ns.groupid", 0); }
  public int ns_get_sessid() { return setting("ns.sessid", 0); }
  public int ns_get_host_id() { return setting("ns.hostid", 0); }
  public int ns_get_js_profiling() { return setting("ns.js_profiling", 0); }

  public int ns_get_pageId() { return pageId; }
  public int ns_get_pageInstance() { return pageInstance; }

  /** Makes pageId the current page; each page started gets the next page instance. */
  public void setPageId(int pageId)
  {
    this.pageId = pageId;
    this.pageInstance++;
  }

  public String ns_eval_string(String str)
  {
    if (str == null)
      return null;
    Matcher m = Pattern.compile("\\{([^{}]+)\\}").matcher(str);
    StringBuffer sb = new StringBuffer();
    while (m.find())
    {
      String value = parameterTable.get(m.group(1));
      m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /** Answers -1 for a failed assertion, 0 otherwise. */
  public int ns_set_assert_status(String assertionName, int status)
  {
    return status == 0 ? 0 : -1;
  }

  public void setPageStatus(int status) { this.pageStatus = status; }
  public int getPageStatus() { return pageStatus; }
  public void ns_set_page_loadTime(long loadTime) { this.pageLoadTime = loadTime; }
  public void setRDTDeviceName(String name) { this.rdtDeviceName = name; }
  public String getRDTDeviceName() { return rdtDeviceName; }
}
