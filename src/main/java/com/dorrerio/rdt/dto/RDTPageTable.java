/*
 * Holds the timing, naming, media and assertion settings for one page of a test run as mutable
 * fields that are set one by one after construction. Only the page name is needed to build the
 * object. Every other field keeps its declared default until its setter is called, and no setter
 * checks or derives anything from another field.
 */
package com.dorrerio.rdt.dto;

public class RDTPageTable {
  /**
   * testRunId, pageThinkTimeInMillis and pageLoadTime have no explicit default, so they start at
   * Java's zero values 0, 0 and 0.0.
   */
  private int testRunId;
  /**
   * Start and end times start at 0; the class does not check that the end is at or after the
   * start, and it does not derive pageLoadTime from them.
   */
  private long pageStartTimeInMilis = 0;
  private long pageEndTimeInMilis = 0;
  private long pageThinkTimeInMillis;
  private double pageLoadTime;
  private double totalPageInterValTime = 0.0;
  private String pageName = "";
  private String pagePartition = "";
  private String pageImageClipFormat = "";// Image format
  private String pageVideoName = "";
  /**
   * pageId stays -1 until setPageId is called, while pageStatus starts at 0, unlike RDTHarData,
   * whose pageStatus starts at -1.
   */
  private int pageId = -1;// Page Id of page
  private int pageStatus = 0; 
  private boolean assertionApplied = false; // Whether assertions are added for this page or not.
  private boolean stopSessionOnAssertionFail = false; // Action on failure of checkpoints(assertions) of this page.

  /**
   * The name can be replaced later through setPageName; passing null here replaces the
   * empty-string default with null.
   */
  public RDTPageTable(String pageName) {
    this.pageName = pageName;
  }

  public String getPageName() {
    return pageName;
  }

  public void setPageName(String pageName) {
    this.pageName = pageName;
  }

  public long getPageStartTimeInMilis() {
    return pageStartTimeInMilis;
  }

  public void setPageStartTimeInMilis(long pageStartTimeInMilis) {
    this.pageStartTimeInMilis = pageStartTimeInMilis;
  }

  public long getPageEndTimeInMilis() {
    return pageEndTimeInMilis;
  }

  public void setPageEndTimeInMilis(long pageEndTimeInMilis) {
    this.pageEndTimeInMilis = pageEndTimeInMilis;
  }

  public double getTotalPageInterValTime() {
    return totalPageInterValTime;
  }

  public void setTotalPageInterValTime(double totalPageInterValTime) {
    this.totalPageInterValTime = totalPageInterValTime;
  }

  public String getPagePartition() {
    return pagePartition;
  }

  public void setPagePartition(String pagePartition) {
    this.pagePartition = pagePartition;
  }

  public String getPageVideoName() {
    return pageVideoName;
  }

  public void setPageVideoName(String pageVideoName) {
    this.pageVideoName = pageVideoName;
  }

  public String getPageImageClipFormat() {
    return pageImageClipFormat;
  }

  public void setPageImageClipFormat(String pageImageClipFormat) {
    this.pageImageClipFormat = pageImageClipFormat;
  }

  public long getPageThinkTimeInMillis() {
    return pageThinkTimeInMillis;
  }

  public void setPageThinkTimeInMillis(long pageThinkTimeInMillis) {
    this.pageThinkTimeInMillis = pageThinkTimeInMillis;
  }

  public int getTestRunId() {
    return testRunId;
  }

  public void setTestRunId(int testRunId) {
    this.testRunId = testRunId;
  }

  public double getPageLoadTime() {
    return pageLoadTime;
  }

  public void setPageLoadTime(double pageLoadTime) {
    this.pageLoadTime = pageLoadTime;
  }

  public int getPageId() {
    return pageId;
  }

  public void setPageId(int pageId) {
    this.pageId = pageId;
  }

  public int getPageStatus() {
    return pageStatus;
  }

  public void setPageStatus(int pageStatus) {
    this.pageStatus = pageStatus;
  }

  public boolean isAssertionApplied() {
    return assertionApplied;
  }

  public void setAssertionApplied(boolean assertionApplied) {
    this.assertionApplied = assertionApplied;
  }

  public boolean isStopSessionOnAssertionFail() {
    return stopSessionOnAssertionFail;
  }

  public void setStopSessionOnAssertionFail(boolean stopSessionOnAssertionFail) {
    this.stopSessionOnAssertionFail = stopSessionOnAssertionFail;
  }

  @Override
  public String toString() {
    // Leaves out pageStatus, assertionApplied and stopSessionOnAssertionFail, so the status and
    // both assertion flags do not show in any text built from this output.
    return "RDTPageTable [testRunId=" + testRunId + ", pageStartTimeInMilis="
        + pageStartTimeInMilis + ", pageEndTimeInMilis=" + pageEndTimeInMilis
        + ", pageThinkTimeInMillis=" + pageThinkTimeInMillis
        + ", pageLoadTime=" + pageLoadTime + ", totalPageInterValTime="
        + totalPageInterValTime + ", pageName=" + pageName
        + ", pagePartition=" + pagePartition + ", pageImageClipFormat="
        + pageImageClipFormat + ", pageVideoName=" + pageVideoName
        + ", pageId=" + pageId + "]";
  }
}
