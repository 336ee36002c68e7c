/*
 * Holds the measurements of one page load as plain settable fields, along with the page's name,
 * browser, device and status. Callers fill it through the setters, then read it back field by
 * field, as a labelled dump from toString, or as one pipe-separated line from getMessage. No rule
 * links one field to another: each setter stores whatever it is given, and a field that is never
 * set keeps its declared default. Times and backend response are long, while sizes and counts are
 * int.
 */
package com.dorrerio.rdt.dto;

public class RDTHarData {
  /**
   * Has no default, so until setHarName is called it is null and shows as the text null in both
   * toString and getMessage.
   */
  private String harName;
  /**
   * Fields that start at -1 rather than 0 keep -1 until they are set, so an unset measurement
   * shows as -1 in the message.
   */
  private long onLoadTime = -1;
  private long onContentLoadTime = -1;
  /**
   * overallTime, the counts and the sizes start at 0, which is also what they would hold after a
   * real zero reading.
   */
  private long overallTime = 0;
  private int timeToInteract = -1;
  private int startRenderTime = -1;
  private int visuallyCompleteTime = -1;
  private int httpRequests = 0;
  private int httpRequestsFromCache = -1;
  /**
   * Byte and size values are int, so a total above 2147483647 cannot be held; the setters take int
   * and leave any narrowing from long to the caller.
   */
  private int bytesReceived = 0;
  private int bytesSent = 0;
  private int pageWeight = 0;
  private int jsSize = 0;
  private int htmlSize = 0;
  private int imageSize = 0;
  private int cssSize = 0;
  private int domElements = 0;
  private int pageSpeedMetrics = -1;
  private long backendResponse = 0;
  private int akamaiOffLoad = 0;
  private int pageAvailability = 0;
  private int sessionCompleted = 0;
  private int sessionSuccess = 0;

  /**
   * minStartTime and maxEndTime are left out of getMessage and appear only in toString, while
   * firstStartTime is included in both.
   */
  private long minStartTime = 0;
  private long maxEndTime = 0;
  private long firstStartTime = 0;
  /**
   * Kept as a string whose default is the text 0, so in the message it prints as 0, just like the
   * numeric defaults.
   */
  private String browserType =  "0";
  private int pageStatus = -1;
  private String RDTDeviceName = "Desktop:Chrome";//Device type and browser
  private int jsProfilingVal = 0;//default value is 0
  /**
   * speedIndex and pageId also default to -1 and are the last two values of getMessage.
   */
  private int speedIndex = -1;
  private int pageId = -1;

  public String getHarName() {
    return harName;
  }

  public void setHarName(String harName) {
    this.harName = harName;
  }

  public long getOnLoadTime() {
    return onLoadTime;
  }

  public void setOnLoadTime(long onLoadTime) {
    this.onLoadTime = onLoadTime;
  }

  public long getOnContentLoadTime() {
    return onContentLoadTime;
  }

  public void setOnContentLoadTime(long onContentLoadTime) {
    this.onContentLoadTime = onContentLoadTime;
  }

  public long getOverallTime() {
    return overallTime;
  }

  public void setOverallTime(long overallTime) {
    this.overallTime = overallTime;
  }

  public int getTimeToInteract() {
    return timeToInteract;
  }

  public void setTimeToInteract(int timeToInteract) {
    this.timeToInteract = timeToInteract;
  }

  public int getStartRenderTime() {
    return startRenderTime;
  }

  public void setStartRenderTime(int startRenderTime) {
    this.startRenderTime = startRenderTime;
  }

  public int getVisuallyCompleteTime() {
    return visuallyCompleteTime;
  }

  public void setVisuallyCompleteTime(int visuallyCompleteTime) {
    this.visuallyCompleteTime = visuallyCompleteTime;
  }

  public int getHttpRequests() {
    return httpRequests;
  }

  public void setHttpRequests(int httpRequests) {
    this.httpRequests = httpRequests;
  }

  public int getHttpRequestsFromCache() {
    return httpRequestsFromCache;
  }

  public void setHttpRequestsFromCache(int httpRequestsFromCache) {
    this.httpRequestsFromCache = httpRequestsFromCache;
  }

  public int getBytesReceived() {
    return bytesReceived;
  }

  public void setBytesReceived(int bytesReceived) {
    this.bytesReceived = bytesReceived;
  }

  public int getBytesSent() {
    return bytesSent;
  }

  public void setBytesSent(int bytesSent) {
    this.bytesSent = bytesSent;
  }

  public int getPageWeight() {
    return pageWeight;
  }

  public void setPageWeight(int pageWeight) {
    this.pageWeight = pageWeight;
  }

  public int getJsSize() {
    return jsSize;
  }

  public void setJsSize(int jsSize) {
    this.jsSize = jsSize;
  }

  public int getHtmlSize() {
    return htmlSize;
  }

  public void setHtmlSize(int htmlSize) {
    this.htmlSize = htmlSize;
  }

  public int getImageSize() {
    return imageSize;
  }

  public void setImageSize(int imageSize) {
    this.imageSize = imageSize;
  }

  public int getCssSize() {
    return cssSize;
  }

  public void setCssSize(int cssSize) {
    this.cssSize = cssSize;
  }

  public int getDomElements() {
    return domElements;
  }

  public void setDomElements(int domElements) {
    this.domElements = domElements;
  }

  public int getPageSpeedMetrics() {
    return pageSpeedMetrics;
  }

  public void setPageSpeedMetrics(int pageSpeedMetrics) {
    this.pageSpeedMetrics = pageSpeedMetrics;
  }

  public long getBackendResponse() {
    return backendResponse;
  }

  public void setBackendResponse(long backendResponse) {
    this.backendResponse = backendResponse;
  }

  public int getAkamaiOffLoad() {
    return akamaiOffLoad;
  }

  public void setAkamaiOffLoad(int akamaiOffLoad) {
    this.akamaiOffLoad = akamaiOffLoad;
  }

  public int getPageAvailability() {
    return pageAvailability;
  }

  public void setPageAvailability(int pageAvailability) {
    this.pageAvailability = pageAvailability;
  }

  public int getSessionCompleted() {
    return sessionCompleted;
  }

  public void setSessionCompleted(int sessionCompleted) {
    this.sessionCompleted = sessionCompleted;
  }

  public int getSessionSuccess() {
    return sessionSuccess;
  }

  public void setSessionSuccess(int sessionSuccess) {
    this.sessionSuccess = sessionSuccess;
  }

  public long getMinStartTime() {
    return minStartTime;
  }

  public void setMinStartTime(long minStartTime) {
    this.minStartTime = minStartTime;
  }

  public long getMaxEndTime() {
    return maxEndTime;
  }

  public void setMaxEndTime(long maxEndTime) {
    this.maxEndTime = maxEndTime;
  }

  public long getFirstStartTime() {
    return firstStartTime;
  }

  public void setFirstStartTime(long firstStartTime) {
    this.firstStartTime = firstStartTime;
  }

  public String getBrowserType() {
    return browserType;
  }

  public void setBrowserType(String browserType) {
    this.browserType = browserType;
  }

  public int getPageStatus() {
    return pageStatus;
  }

  public void setPageStatus(int pageStatus) {
    this.pageStatus = pageStatus;
  }

  public String getRDTDeviceName() {
    return RDTDeviceName;
  }

  public void setRDTDeviceName(String rDTDeviceName) {
    // The field name starts with capitals and differs from the parameter only by case, so the
    // assignment needs no this qualifier.
    RDTDeviceName = rDTDeviceName;
  }

  public int getJsProfilingVal() {
    return jsProfilingVal;
  }

  public void setJsProfilingVal(int jsProfilingVal) {
    this.jsProfilingVal = jsProfilingVal;
  }
  
  public int getSpeedIndex() {
    return speedIndex;
  }
  
  public void setSpeedIndex(int speedIndex) {
    this.speedIndex = speedIndex;
  }

  public int getPageId() {
    return pageId;
  }

  public void setPageId(int pageId) {
    this.pageId = pageId;
  }

  @Override
  public String toString() {
    // Lists every field, including htmlSize, minStartTime and maxEndTime, which getMessage omits;
    // its labelled form is for reading, not for splitting.
    return "RDTHarData [harName=" + harName + ", onLoadTime=" + onLoadTime
        + ", onContentLoadTime=" + onContentLoadTime + ", overallTime="
        + overallTime + ", timeToInteract=" + timeToInteract
        + ", startRenderTime=" + startRenderTime + ", visuallyCompleteTime="
        + visuallyCompleteTime + ", httpRequests=" + httpRequests
        + ", httpRequestsFromCache=" + httpRequestsFromCache
        + ", bytesReceived=" + bytesReceived + ", bytesSent=" + bytesSent
        + ", pageWeight=" + pageWeight + ", jsSize=" + jsSize + ", htmlSize="
        + htmlSize + ", imageSize=" + imageSize + ", cssSize=" + cssSize
        + ", domElements=" + domElements + ", pageSpeedMetrics="
        + pageSpeedMetrics + ", backendResponse=" + backendResponse
        + ", akamaiOffLoad=" + akamaiOffLoad + ", pageAvailability="
        + pageAvailability + ", sessionCompleted=" + sessionCompleted
        + ", sessionSuccess=" + sessionSuccess + ", minStartTime="
        + minStartTime + ", maxEndTime=" + maxEndTime + ", firstStartTime="
        + firstStartTime + ", browserType=" + browserType + ", pageStatus="
        + pageStatus + ", RDTDeviceName=" + RDTDeviceName + ", jsProfilingVal="
        + jsProfilingVal + ", speedIndex="
        + speedIndex + ", pageId="
        + pageId + "]";
  }

  // Builds the pipe-separated har data message
  public String getMessage() {
    // Joins 29 values with 28 pipes in a fixed order that differs from the declaration order:
    // onContentLoadTime comes before onLoadTime, cssSize before imageSize, and akamaiOffLoad
    // before backendResponse, so any reader that splits on the pipe depends on these positions.
    // With every default the result is
    // -1|-1|0|-1|-1|-1|0|-1|0|0|0|0|0|0|0|-1|0|0|0|0|0|null|0|0|-1|Desktop:Chrome|0|-1|-1. A pipe
    // inside harName, browserType or RDTDeviceName would add extra fields, and htmlSize is not
    // sent.
    return onContentLoadTime + "|" + onLoadTime + "|" + overallTime + "|" + timeToInteract
        + "|" + startRenderTime + "|" + visuallyCompleteTime + "|" + httpRequests
        + "|" + httpRequestsFromCache + "|" + bytesReceived + "|" + bytesSent
        + "|" + pageWeight + "|" + jsSize + "|" + cssSize + "|" + imageSize 
        + "|" +  domElements + "|" +  pageSpeedMetrics + "|" + akamaiOffLoad
        + "|" +  backendResponse + "|" +  pageAvailability + "|" + sessionCompleted 
        + "|" +  sessionSuccess + "|" + harName +  "|" + browserType +  "|" + firstStartTime
        + "|" + pageStatus + "|" + RDTDeviceName + "|" + jsProfilingVal + "|" + speedIndex 
        + "|" + pageId;
  }
}
