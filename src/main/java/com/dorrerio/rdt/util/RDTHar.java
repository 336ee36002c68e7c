/*
 * Filters a captured HAR, writes it as a file under the test run's log directory, and computes
 * per-page statistics that are kept in rbuStatsList. saveHar builds a new log holding the input's
 * browser, creator, comment and pages, plus only the entries that pass the filter. It writes that
 * log to disk and then passes the same filtered HAR to calculateHar. saveHarWithEmpty writes a
 * "{}" file and records only identifying fields. nsApi must be set before any of these are called,
 * since file names, paths and stats all read from it.
 */
package com.dorrerio.rdt.util;

import com.dorrerio.rdt.RDTConstant;
import com.dorrerio.rdt.RDTMain;
import com.dorrerio.rdt.conf.RDTConf;
import com.dorrerio.rdt.conf.RDTFileConfig;
import com.dorrerio.rdt.dto.RDTHarData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import net.lightbody.bmp.core.har.Har;
import net.lightbody.bmp.core.har.HarEntry;
import net.lightbody.bmp.core.har.HarLog;
import net.lightbody.bmp.core.har.HarRequest;

import org.apache.commons.io.FileUtils;

import pac1.Bean.Log;

import pacJnvmApi.NSApi;

public class RDTHar {
  private static String className = "RDTHar";
  /**
   * Statistics per HAR, keyed by the name calculateHar receives. Through saveHar that key is the
   * full file path, while saveHarWithEmpty keys by the bare file name.
   */
  public HashMap<String, RDTHarData> rbuStatsList = new HashMap<String, RDTHarData>();
  /**
   * Supplies the test, host, user and page identifiers and the page status; it must be set before
   * saveHar, saveHarWithEmpty or calculateHar run.
   */
  public NSApi nsApi;

  //getter/setter of rbuStatsList
  public HashMap<String, RDTHarData> getRbuStatsList() {
    return rbuStatsList;
  }

  public void setRbuStatsList(HashMap<String, RDTHarData> rbuStatsList) {
    this.rbuStatsList = rbuStatsList;
  }



  //getter/setter of NSApi
  public NSApi getNsApi() {
    return nsApi;
  }

  public void setNsApi(NSApi nsApi) {
    this.nsApi = nsApi;
  }

  /**
   * This method is to calculate har stats of page
   * @param har 
   * @param harName 
   * @param browserNameParam 
   * @param pageId 
   */
  public void calculateHar(Har har, String harName, String browserNameParam, int pageId) {
    // Folds every entry of the HAR into one RDTHarData, then stores it in rbuStatsList. Any
    // exception, including a null nsApi or mime type, is caught below and logged, so no stats are
    // stored for that HAR.
    try {
      RDTHarData harDataObj = new RDTHarData();
      HarLog logs = har.getLog();
      String browserName = "";
      try {
        browserName = logs.getBrowser().getName();
      } catch (Exception e) {
        Log.errorLog(className, "calculateHar", "", "",  e.getMessage());
      }
      harDataObj.setHarName(harName);
      // The checks run in order, so a parameter containing more than one marker takes the first
      // code; any other value is stored unchanged as the type.
      if (browserNameParam.contains("safari-browser")) {
        harDataObj.setBrowserType("2"); 
      } else if (browserNameParam.contains("chrome-browser")) {
        harDataObj.setBrowserType("1"); 
      } else if(browserNameParam.contains("internet-explorer")){
        harDataObj.setBrowserType("3"); 
      } else {
        harDataObj.setBrowserType(browserNameParam); 
      }
      for (HarEntry entry : logs.getEntries()) {
        // The request counter is still zero only for the first entry. That entry seeds the first,
        // minimum and maximum times, and it is the only entry whose timings reach the backend
        // response. The counter is raised only at the end of the iteration, so the branch at 89
        // skips the first entry.
        if (harDataObj.getHttpRequests() == 0) {
          harDataObj.setFirstStartTime(entry.getStartedDateTime().getTime());
          harDataObj.setMinStartTime(entry.getStartedDateTime().getTime());
          harDataObj.setMaxEndTime(entry.getStartedDateTime().getTime() + entry.getTime());

          // Negative timings are clamped to zero before summing. For example, dns -1, connect 20,
          // wait 100 and receive 30 add 150.
          harDataObj.setBackendResponse(harDataObj.getBackendResponse()
              + ((entry.getTimings().getDns() > 0) ? entry.getTimings().getDns() : 0) + ((entry.getTimings().getConnect() > 0) ? entry.getTimings().getConnect() : 0)
              + ((entry.getTimings().getWait() > 0) ? entry.getTimings().getWait() : 0) + ((entry.getTimings().getReceive() > 0) ? entry.getTimings().getReceive() : 0));
        }
        if (harDataObj.getHttpRequests() >= 1) {
          if (harDataObj.getMinStartTime() > entry.getStartedDateTime().getTime())
            harDataObj.setMinStartTime(entry.getStartedDateTime().getTime());
          long entryEndTime = entry.getStartedDateTime().getTime() + entry.getTime();
          if (harDataObj.getMaxEndTime() < entryEndTime) {
            harDataObj.setMaxEndTime(entryEndTime);
          }
        }
        //increase Http Request by 1 each time of loop
        harDataObj.setHttpRequests(harDataObj.getHttpRequests() + 1);
        // Body and header sizes are added as reported and truncated to int.
        harDataObj.setBytesReceived((int) (harDataObj.getBytesReceived() + entry.getResponse().getBodySize() + entry.getResponse().getHeadersSize()));
        harDataObj.setBytesSent((int) (harDataObj.getBytesSent() + entry.getRequest().getBodySize() + entry.getRequest().getHeadersSize()));
        String type = entry.getResponse().getContent().getMimeType();
        long size = entry.getResponse().getBodySize();
        // Categories are picked by a case-insensitive substring of the mime type and counted with
        // the response body size only.
        if (type.toLowerCase().contains("javascript"))
          harDataObj.setJsSize((int) (harDataObj.getJsSize() + size));
        if (type.toLowerCase().contains("html"))
          harDataObj.setHtmlSize((int) (harDataObj.getHtmlSize() + size));
        if (type.toLowerCase().contains("image"))
          harDataObj.setImageSize((int) (harDataObj.getImageSize() + size));

        if (type.toLowerCase().contains("css"))
          harDataObj.setCssSize((int) (harDataObj.getCssSize() + size));

        // Recomputed on every iteration as the running total of the four categories, so headers
        // and other mime types never count toward it.
        harDataObj.setPageWeight(harDataObj.getHtmlSize() + harDataObj.getCssSize() + harDataObj.getImageSize() + harDataObj.getJsSize());

        int status = entry.getResponse().getStatus();

        if ((status == 301) || (status == 302) || (status == 307) || (status == 401) || (status == 407))
          continue;
        // Once any entry returns 200 or 304, availability stays 1; nothing resets it.
        if ((status == 304) || (status == 200))
          harDataObj.setPageAvailability(1);
      }
      // Span from the earliest start to the latest end, in milliseconds. Entries starting at 1000
      // and lasting 200, and at 1100 lasting 500, give 1600 - 1000 = 600.
      harDataObj.setOverallTime(harDataObj.getMaxEndTime() - harDataObj.getMinStartTime());
      harDataObj.setHttpRequestsFromCache(-1);
      harDataObj.setPageStatus(nsApi.getPageStatus());
      harDataObj.setRDTDeviceName(nsApi.getRDTDeviceName());
      harDataObj.setJsProfilingVal(nsApi.ns_get_js_profiling());
      harDataObj.setPageId(pageId);
      // Divided by 1000 to turn milliseconds into seconds.
      nsApi.ns_set_page_loadTime(harDataObj.getOverallTime()/1000);
      rbuStatsList.put(harName, harDataObj);
    } catch (Exception e) {
      Log.stackTraceLog(className, "calculateHar", "", "Har name: " + harName, e.getMessage(), e);
    }
  }
  
  /**
   * Builds "host+year-month-day+hour-minute-second+" followed by the nvm, user, session instance,
   * page instance, 0, group, session and page ids joined by "_", then "_0". Single-digit fields
   * are zero-padded, so a month index of 0 becomes "01" and hour 9 becomes "09". The deprecated
   * Date getters use the local time zone, and two calls in the same second with the same ids give
   * the same name.
   */
  public static String calculateFileName(NSApi nsApi) {
    int hostId = nsApi.ns_get_host_id();
    int childIdx = nsApi.ns_get_nvmid();
    int userIdx = nsApi.ns_get_userid();
    int sessionInstance = nsApi.ns_get_sessinst();
    int pageInstance = nsApi.ns_get_pageInstance();
    int groupIdx = nsApi.ns_get_groupid();
    int sessionIdx = nsApi.ns_get_sessid();
    int pageId = nsApi.ns_get_pageId();
    Date dt = new Date();
    String fileName = hostId + "+" + (1900 + dt.getYear()) + "-";
    fileName += (1 + dt.getMonth() < 10) ? ("0" + (1 + dt.getMonth())) : (1 + dt.getMonth());//month starts from 0 to 11
    fileName += "-";
    fileName += (dt.getDate() < 10) ? "0" + dt.getDate() : dt.getDate();
    fileName += "+";
    fileName += (dt.getHours() < 10) ? "0" + dt.getHours() : dt.getHours();
    fileName += "-";
    fileName += (dt.getMinutes() < 10) ? "0" + dt.getMinutes() : dt.getMinutes();
    fileName += "-";
    fileName += (dt.getSeconds() < 10) ? "0" + dt.getSeconds() : dt.getSeconds();
    fileName += "+";
    fileName += childIdx;
    fileName += "_";
    fileName += userIdx;
    fileName += "_";
    fileName += sessionInstance;
    fileName += "_";
    fileName += pageInstance;
    fileName += "_0_";
    fileName += groupIdx;
    fileName += "_";
    fileName += sessionIdx;
    fileName += "_";
    fileName += pageId;
    fileName += "_0";
    return fileName;
  }
  /**
   * This fuction is used to save HAR file
   * @param browserMobHar 
   * @param browserName 
   * @param partition 
   * @param profile 
   * @param pageId 
   * @param pageName 
   */
  public String saveHar(Har browserMobHar, String browserName, String partition, String profile, int pageId, String pageName) {
    // Returns the full path of the written file, or null when building the path or writing fails.
    try {
      if (RDTMain.debugLevel > 0) {
        Log.debugLog(className, "saveHar", "","", "save Har initiated for Page- " + pageName + " having pageId-" + pageId);
      }
      String harStr = "";
      Har har = null;
      try {
        // If anything in this block throws, it is only logged. har then still refers to the
        // unfiltered input, or to null, and that is what gets written below.
        har = browserMobHar;
        HarLog logHar = new HarLog();

        logHar.setBrowser(har.getLog().getBrowser());
        logHar.setCreator(har.getLog().getCreator());
        logHar.setComment(har.getLog().getComment());

        // Pages are copied as-is; only entries are filtered.
        har.getLog().getPages().forEach(page -> logHar.addPage(page));

        //Skip CONNECT requests and URLs matching an exclude pattern from being added in HAR
        if (har != null) {
          // Entries with a null request, CONNECT requests, and URLs matching an exclude pattern
          // are all left out of the new log.
          for (int i = 0; i < har.getLog().getEntries().size(); i++) {
            if (har.getLog().getEntries().get(i).getRequest() != null) {
              HarRequest request = har.getLog().getEntries().get(i).getRequest();
              if (!request.getMethod().equals("CONNECT")) {
                if (!checkForExcludeUrlPattern(request.getUrl())) {
                  logHar.addEntry(har.getLog().getEntries().get(i));
                } else System.out.println("Skipped URL" + request.getUrl());
              }
            }
          }
        }

        // The reference is replaced so that both the written file and the stats see only the
        // filtered entries.
        har = new Har();
        har.setLog(logHar);

        harStr = har.toString();
        if(RDTMain.debugLevel > 0)
          Log.debugLog(className, "saveHar", "","", "HAR: " + harStr);

        if (har == null && RDTMain.debugLevel > 0)
          Log.debugLog(className, "saveHar", "","", "har is null");
      } catch (Exception e) {
        Log.stackTraceLog(className, "saveHar", "","", e.getMessage(), e);
      }
      // Layout is NS_WDIR/logs/TR<testid>/, optionally followed by the partition, then
      // rbu_logs/harp_files/.
      String filePath =  RDTConstant.NS_WDIR + "/logs/TR" + nsApi.ns_get_testid() + "/";
      
      if(RDTMain.debugLevel > 0)
        Log.debugLog(className, "saveHar", "","", "filePath" + filePath);
      
      String harName = calculateFileName(nsApi);
      harName = "P_" + pageName + "+" + profile + "+" + harName + ".har";
     
      if(RDTMain.debugLevel > 0)
        Log.debugLog(className, "saveHar", "","", "harName :" + harName);

      try {
        File file;
        // An empty partition means the rbu_logs directory sits directly under the test run
        // directory.
        if (partition.equals("")) {
          file = new File(filePath + "rbu_logs/");
          // mkdir creates one level only and its result is ignored. A missing parent directory
          // surfaces when the output stream is opened and makes the method return null.
          if (!file.isDirectory())
            file.mkdir();
          filePath = filePath + "rbu_logs/";
        } else {
          file = new File(filePath + partition + "/rbu_logs/");
          if (!file.isDirectory())
            file.mkdir();
          filePath = filePath + partition + "/rbu_logs/";
        }
        file = new File(filePath + "harp_files/");
        if (!file.isDirectory())
          file.mkdir();
        String harFileNameFullPath = filePath + "harp_files/" + harName;

        try (FileOutputStream fos = new FileOutputStream(harFileNameFullPath)) {
          har.writeTo(fos);
        }
        // Stats failures are logged and do not stop the path from being returned.
        try {
          calculateHar(har, harFileNameFullPath, browserName, pageId);
          if(RDTMain.debugLevel > 0)
            Log.debugLog(className, "saveHar", null, null, "Har Stats - " + harName + "\n");
        } catch (Exception e) {
          Log.stackTraceLog(className, "saveHar", "","Exception: ", e.getMessage(), e);
        }
        return harFileNameFullPath;
      } catch (Exception e) {
        Log.stackTraceLog(className, "saveHar", "","Exception= ", e.getMessage(), e);     
        return null;
      }
    } catch (Exception e) {
      Log.stackTraceLog(className, "saveHar", "","Exception- ", e.getMessage(), e);
      return null;
    }
  }

  /**
   * Reloads the configuration for every URL checked. A URL is excluded when it contains any
   * configured pattern as a plain substring, and the first match wins. A missing configuration or
   * pattern list excludes nothing.
   */
  private boolean checkForExcludeUrlPattern(String url) {
    RDTConf rdtConf = RDTFileConfig.loadConfigFile();
    if (rdtConf != null && rdtConf.getExcludeUrlPatterns() != null) {
      for (String pattern: rdtConf.getExcludeUrlPatterns()) {
        if (url.contains(pattern)) {
          if (RDTMain.debugLevel > 0)
            Log.debugLogAlways(className, "checkForExcludeUrlPattern", "", "", "Excluding URL: " + url + " matching pattern: " + pattern);
          return true;
        }
      }
      return false;
    }
    return false;
  }

  /**
   * Writes "{}" in place of a HAR and returns only the file name, unlike saveHar's full path. The
   * partition segment is always inserted, even when empty.
   */
  public String saveHarWithEmpty(String partition, String profile, int pageId, String pageName) {
    String harName = calculateFileName(nsApi);
    harName = "P_" + pageName + "+" + profile + "+" + harName + ".har";
    String harNameWithAbsolutePath = RDTConstant.NS_WDIR + "/logs/TR" + nsApi.ns_get_testid() + "/" + partition + "/rbu_logs/harp_files/" + harName;
    try {
      // writeByteArrayToFile creates missing parent directories. A write failure is only logged,
      // and the stats entry below is still recorded.
      FileUtils.writeByteArrayToFile(new File(harNameWithAbsolutePath), "{}".getBytes());
    } catch (IOException e) {
      Log.stackTraceLog(className, "saveHarWithEmpty", "","Exception- ", e.getMessage(), e);
    }
    //updating rbuStatsList
    RDTHarData harDataObj = new RDTHarData();
    harDataObj.setPageId(pageId);
    harDataObj.setHarName(harNameWithAbsolutePath);
    harDataObj.setPageStatus(nsApi.getPageStatus());
    harDataObj.setRDTDeviceName(nsApi.getRDTDeviceName());
    rbuStatsList.put(harName, harDataObj);
    return harName;
  }

}
