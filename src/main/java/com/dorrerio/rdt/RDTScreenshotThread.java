/*
 * Background thread that repeatedly captures browser screenshots from a WebDriver and copies them
 * into the test's screen_shot log folder, sleeping interval milliseconds between shots. run calls
 * captureScreenshot in a loop until another thread calls setRunning(false); running is volatile so
 * the loop sees that change. Each file name comes from a clip format filled with a counter, a time
 * value and a size. removeScreenShots deletes this user's files from the folder the last capture
 * used.
 */
package com.dorrerio.rdt;

import com.dorrerio.rdt.util.RDTUtils;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.remote.RemoteWebDriver;

import pac1.Bean.Log;

import pacJnvmApi.NSApi;

public class RDTScreenshotThread extends Thread
{
  private NSApi nsApi = null;
  private RemoteWebDriver driver = null;
  private int interval;
  private volatile boolean running = true;
  /**
   * Counts captures, including the one in progress; 0 marks the first.
   */
  private int imgSnapshotCounter = 0;
  /**
   * Size in bytes of the first capture, used as the base for the size delta in later names.
   */
  private long firstImgSnapSize = 0;
  private String currPartitionNum = "";
  private String parentDir = ""; 
  public RDTScreenshotThread(NSApi nsApi, RemoteWebDriver driver, int interval)
  {
    this.nsApi = nsApi;
    this.driver = driver;
    this.interval = interval;
  }
  
  @Override
  public void run()
  {
    while (running)
    {
      captureScreenshot();
    }
  }
  
  private void captureScreenshot()
  {
    String origFileName = "";
    try
    {
      // The partition is looked up on the first capture and reused after that.
      if(currPartitionNum.equals(""))
        currPartitionNum = RDTUtils.getCurrentPartition();
      File scrFile = ((TakesScreenshot) driver).getScreenshotAs(OutputType.FILE);
      parentDir = RDTConstant.NS_WDIR + "/logs/" + "TR" + nsApi.ns_get_testid() + "/" + currPartitionNum + "/" + "rbu_logs/" + "screen_shot/";
      StringBuilder outFile = new StringBuilder();
      int counter = imgSnapshotCounter;
      int clipId = 0;
      // The time value in the name grows by 100 per capture: the fourth capture (counter 3) gets
      // 300.
      int clipTime = counter * 100;
      long fileLength = scrFile.length();
      
      if(counter == 0)
        firstImgSnapSize = fileLength;  // Remember the size of the first snapshot
      
      // A later shot larger than the first records only the excess, e.g. a first shot of 50000
      // bytes and a current one of 52000 gives 2000; a shot of 48000 keeps 48000, since nothing is
      // subtracted.
      if(firstImgSnapSize < fileLength)    // For taking size delta
        fileLength = fileLength - firstImgSnapSize;
    
      // Values go into the format in the order clip id (always 0), counter, time, size.
      outFile.append(
          String.format(RDTUtils.getClipFormat(nsApi, nsApi.ns_get_pageId(), "page_screenshot_"), clipId, counter, clipTime, fileLength));
      origFileName = parentDir + outFile;
      
      // Incremented before the copy, so a failed copy still uses up that counter value.
      imgSnapshotCounter++;
      
      if (RDTMain.debugLevel > 0)
        Log.debugLog(RDTScreenshotThread.class.getName(), "takeSnapshot", null, null, "snapshot saved Successfully. Filepath=" + outFile);
      FileUtils.copyFile(scrFile, new File(origFileName));
      // the driver's temporary file is not needed once copied
      FileUtils.deleteQuietly(scrFile);
      RDTUtils.debugTraceLog.debugLog(nsApi, "Captured Snapshot of rdt test: \""+origFileName+"\"");
    }
    catch (Exception e)
    {
      Log.stackTraceLog(RDTScreenshotThread.class.getName(), "takeSnapshot", "", "", e.getMessage(), e);
      RDTUtils.debugTraceLog.debugLog(nsApi, "Exception occurred while taking screenshot with e.getMessage(): "+e.getMessage());
    }
    
    try
    {
      // Runs after both success and failure; an interrupt only ends this sleep early, and the loop
      // stops only when running is false.
      Thread.sleep(interval);
    } catch (Exception e) {
      
    }
  }

  public boolean isRunning()
  {
    return running;
  }

  public void setRunning(boolean running)
  {
    this.running = running;
  }
  
  public void removeScreenShots()
  {
    // Matches files whose names start with page_screenshot_ followed by the nvm id, user id and
    // session instance joined by underscores.
    String prefix = "page_screenshot_"+nsApi.ns_get_nvmid()+"_"+nsApi.ns_get_userid()+"_"+nsApi.ns_get_sessinst();
    Log.debugLog(RDTScreenshotThread.class.getName(), "setRunning", null, null, "going to delete snapshot: " + prefix + ", parentDir: "+parentDir);
    
    try{  
       // Before any capture parentDir is still empty; listFiles rejects a path that is not a
       // directory with IllegalArgumentException, which is caught below. Each file is deleted
       // separately, so one failure does not stop the rest.
       FileUtils.listFiles(new File(parentDir),null, false)
               .stream()
               .filter(file -> file.getName().startsWith(prefix))
               .forEach(file -> {
                 try
                 {
                   FileUtils.forceDelete(file);
                 }
                 catch (Exception e1)
                 {
                   Log.stackTraceLog(RDTScreenshotThread.class.getName(), "setRunning error in delete screen shot", "", "", e1.getMessage(), e1);
                 }
                 
               });
    }catch(IllegalArgumentException e){
      Log.stackTraceLog(RDTScreenshotThread.class.getName(), "setRunning Invalid directory path", "", "", e.getMessage(), e);
    }
  }
}
