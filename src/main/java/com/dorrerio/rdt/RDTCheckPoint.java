/*
 * Decides, for one page's source text, whether the session should be aborted, by running regex
 * checkpoints registered per page name in a shared static map. applyCheckPointOnPage evaluates the
 * list stored under the literal key "All_Pages_checkPoint*" first and the page's own list only if
 * that pass did not abort. Each checkpoint's text is unescaped, run through RDTUtils escaping,
 * compiled and searched for in the page. A failing checkpoint marks the page CVFAIL through the
 * static NSApi and aborts unless its action is "CONTINUE". The constructor must run before checks
 * so that nsApi is set.
 */
package com.dorrerio.rdt;

import com.dorrerio.rdt.dto.RDTCheckPointDTO;
import com.dorrerio.rdt.service.impl.RDTActionImpl;
import com.dorrerio.rdt.util.RDTUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pac1.Bean.Log;

import pacJnvmApi.NSApi;

public class RDTCheckPoint {

  /**
   * Keyed by exact page name; "All_Pages_checkPoint*" is an ordinary key, not a wildcard, and its
   * list is applied to every page.
   */
  static HashMap<String, ArrayList<RDTCheckPointDTO>> checkPointMap = new HashMap<String, ArrayList<RDTCheckPointDTO>>();
  static NSApi nsApi;
	  
  public RDTCheckPoint(NSApi nsApi){
	  // Assigns a static field, so every later check uses the NSApi from the most recently built
	  // instance.
	  RDTCheckPoint.nsApi = nsApi;
  }
  
  /**
   * Registers a checkpoint for the page named pageName, or for every page under
   * "All_Pages_checkPoint*".
   */
  public static void addCheckPoint(String pageName, RDTCheckPointDTO checkPoint) {
    // Duplicates are kept, and a page's checkpoints are evaluated in the order they were added.
    checkPointMap.computeIfAbsent(pageName, k -> new ArrayList<RDTCheckPointDTO>()).add(checkPoint);
  }

  public static boolean applyCheckPointOnPage(String pageName, String pageSource) {
    boolean abortStatus = false;
    try {
      // this is for applying the all page checkpoint
      ArrayList<RDTCheckPointDTO> dtoList = checkPointMap.get("All_Pages_checkPoint*");
      // When a shared checkpoint aborts, the page-specific list is never evaluated.
      abortStatus = getAbortSessionStatusForCheckPoint(dtoList, pageSource, pageName);
      if (abortStatus) {
        if(RDTMain.debugLevel > 0)
          Log.debugLog(RDTActionImpl.class.getName(), "applyCheckPointOnPage", "", "", pageSource);
        return abortStatus;
      }
      // apply the specific page check point on page
      dtoList = checkPointMap.get(pageName);
      abortStatus = getAbortSessionStatusForCheckPoint(dtoList, pageSource, pageName);
    } catch (Exception e) {
      // On an exception the method returns whatever abortStatus held before it was thrown.
      Log.stackTraceLog(RDTActionImpl.class.getName(),"applyCheckPointOnPage", "", "", "Exception in apply checkpoint - ", e);
    }
    return abortStatus;
  }
  
  /**
   * Returns true at the first checkpoint that asks for an abort, so later ones are skipped and
   * never set the page status; CONTINUE failures earlier in the list still mark CVFAIL.
   */
  private static boolean getAbortSessionStatusForCheckPoint(ArrayList<RDTCheckPointDTO> dtoList, String pageSource, String pageName) {
    boolean abortStatus = false;
    try {
      if (dtoList == null || dtoList.size() <= 0) {
        return false;
      } else {
        for (int x = 0; x < dtoList.size(); x++) {
        	RDTCheckPointDTO checkPoint = dtoList.get(x);
          abortStatus = getCheckPointResult(checkPoint, pageSource, pageName);
          if (abortStatus)
            return abortStatus;
        }
      }
    } catch (Exception e) {
      // An exception is logged and the loop ends with false.
      Log.stackTraceLog(RDTActionImpl.class.getName(),"getAbortSessionStatusForCheckPoint", "", "", e.getMessage(), e);
    }
    return false;
  }
  
  /**
   * The page fails when the pattern is found and getFail is not "NOTFOUND", or when it is absent
   * and getFail is "NOTFOUND". For example, getFail "NOTFOUND", action "CONTINUE" and no match set
   * CVFAIL and return false, so the next checkpoint still runs. Any other outcome passes.
   */
  private static boolean getCheckPointResult(RDTCheckPointDTO checkPoint, String pageSource, String pageName) {
    String method = "getCheckPointResult";
    try {
      String checkPointData = checkPoint.getCheckPointStr();
      // Turns the two-character text backslash-n into a real newline before the other unescaping.
      checkPointData = checkPointData.replace("\\n", "\n");
      checkPointData = unHandleSpecialCharacter(checkPointData);
      if(RDTMain.debugLevel > 0)
        Log.debugLog(RDTActionImpl.class.getName(), "getCheckPointResult", "", "", "Applying Checkpoint. Text - " + checkPointData);
      checkPointData = handleDanglingCharacter(checkPointData);
      // A pattern that does not compile throws, is caught below and counts as a pass.
      Pattern p = Pattern.compile(checkPointData);
      Matcher m = p.matcher(pageSource);
      boolean status = m.find();
      if (status) {
        // A match with getFail "NOTFOUND" falls through to the pass result.
        if (!checkPoint.getFail().equals("NOTFOUND")) {
          nsApi.setPageStatus(RDTConstant.CVFAIL);
          if(RDTMain.debugLevel > 0)
            Log.debugLog(RDTActionImpl.class.getName(), "getCheckPointResult", "", "", "Page Name - " + pageName + ", Page status - CVFail");
          if (checkPoint.getActionOnFail().equals("CONTINUE")) {
            if(RDTMain.debugLevel > 0)
              Log.debugLog(RDTActionImpl.class.getName(), "getCheckPointResult", "", "", "status of check point = FOUND, Condition = FOUND, Action = CONTINUE, Abort session = false");
            return false;
          } else {
            if(RDTMain.debugLevel > 0)
            Log.debugLog(RDTActionImpl.class.getName(), "getCheckPointResult", "", "", "status of check point = FOUND, Condition = FOUND, Action = FAIL, Abort session = true");
            return true;
          }
        }
      } else if (checkPoint.getFail().equals("NOTFOUND")) {
        // Only the action decides the return value; any action other than "CONTINUE" aborts.
        nsApi.setPageStatus(RDTConstant.CVFAIL);
        if(RDTMain.debugLevel > 0)
        Log.debugLog(RDTActionImpl.class.getName(), "getCheckPointResult", "", "", "Page Name - " + pageName + ", Page status - CVFail");
        if (checkPoint.getActionOnFail().equals("CONTINUE")) {
          Log.debugLog(RDTActionImpl.class.getName(), method, "", "", "status of check point = NOTFOUND, Condition = NOTFOUND, Action = CONTINUE, Abort session = false");
          if(RDTMain.debugLevel > 0)
            Log.debugLog(RDTActionImpl.class.getName(), "getCheckPointResult", "", "", "status of check point = NOTFOUND, Condition = NOTFOUND, Action = CONTINUE, Abort session = false");
          return false;
        } else {
          Log.debugLog(RDTActionImpl.class.getName(), method, "", "", "status of check point = NOTFOUND, Condition = NOTFOUND, Action = FAIL, Abort session = true");
          if(RDTMain.debugLevel > 0)
            Log.debugLog(RDTActionImpl.class.getName(), "getCheckPointResult", "", "", "status of check point = NOTFOUND, Condition = NOTFOUND, Action = FAIL, Abort session = true");
          return true;
        }
      }
    } catch (Exception e) {
      Log.stackTraceLog(RDTActionImpl.class.getName(),"getCheckPointResult", "", "", e.getMessage(), e);
    }
    // Reached for passing checkpoints and after any caught exception.
    if(RDTMain.debugLevel > 0)
      Log.debugLog(RDTActionImpl.class.getName(), "getCheckPointResult", "", "", "Page Name - " + pageName + ", Page status - Pass");
    return false;
  }
  
  private static String unHandleSpecialCharacter(String checkpointStr) {
    try {
        // The escaped quote is handled before the doubled backslash, so the text
        // backslash-backslash-quote is reduced to a single quote character.
        checkpointStr = checkpointStr.replace("\\\"", "\"");     //for " replace \" to "
        checkpointStr = checkpointStr.replace("\\\\", "\\");     //for \ replace \\ to \  
        checkpointStr = checkpointStr.replace("\\'", "'");       //for ' replace \' to  '
        checkpointStr = checkpointStr.replace("\\'", "'");       //for ' replace \' to  '
    } catch (Exception e) {
      Log.stackTraceLog(RDTActionImpl.class.getName(),"unHandleSpecialCharacter", "", "", "Exception in unHandleSpecialCharacter() :- ", e);
    }
    return checkpointStr;
  }
  
  /**
   * Runs RDTUtils.escapeHTML over the whole string, then passes each character in turn to
   * RDTUtils.escapeDanglingChar, which builds the result in sb.
   */
  private static String handleDanglingCharacter(String checkPointData) {
    try {
        //first escape HTML special characters in the checkpoint string
        checkPointData = RDTUtils.escapeHTML(checkPointData);
        StringBuffer sb = new StringBuffer();
      
        // This null check comes after escapeHTML, so it only tests what escapeHTML returned.
        if (checkPointData == null) return(checkPointData);
      
        //rollover each and every char in line
        int n = checkPointData.length();
        for (int i=0; i<n; i++) 
        {
          char c = checkPointData.charAt(i);
          RDTUtils.escapeDanglingChar(sb, c);
        }

        return (sb.toString());
    } catch (Exception e) {
      Log.stackTraceLog(RDTActionImpl.class.getName(),"handleDanglingCharacter", "", "", "Exception in unHandleSpecialCharacter() :- ", e);
    }
    // Reached only after an exception; it returns the string as last assigned, which may already
    // have been passed through escapeHTML.
    return checkPointData;
  }
}
