/*
 * Appends time-stamped lines, prefixed with the virtual user's ids, to one trace file per test id.
 * Writing is gated on RDTMain.traceLevel at every call and serialized per instance.
 */
package com.dorrerio.rdt.util;

import com.dorrerio.rdt.RDTConstant;
import com.dorrerio.rdt.RDTMain;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import pac1.Bean.Log;

import pacJnvmApi.NSApi;

/**
 * The user-facing trace of a test run: time-stamped lines with the virtual user's ids, appended to
 * NS_WDIR/logs/TR&lt;testId&gt;/ns_logs/rdt_debug_trace.log while RDTMain.traceLevel is above 0.
 */
public class RDTDebugTrace {
  private final File traceFile;

  public RDTDebugTrace(String testId) {
    traceFile = new File(RDTConstant.NS_WDIR + RDTConstant.LOGS_TR + testId + "/" + RDTConstant.NS_LOGS + "rdt_debug_trace.log");
  }

  public synchronized void debugLog(NSApi nsApi, String msg) {
    // traceLevel is read on each call, so tracing can be switched on or off while the test runs;
    // at 0 or below not even the directory is created.
    if (RDTMain.traceLevel <= 0)
      return;
    // Pipe-separated fields: time, nvmid_userid_sessinst, page id, message.
    String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + "|" + nsApi.ns_get_nvmid() + "_"
        + nsApi.ns_get_userid() + "_" + nsApi.ns_get_sessinst() + "|" + nsApi.ns_get_pageId() + "|" + msg + "\n";
    // Runs on every call so a removed log directory is recreated. Its result is ignored; if it
    // fails, the FileWriter throws and the catch below logs the error.
    traceFile.getParentFile().mkdirs();
    // Opened in append mode and closed after each line, so no handle is held between calls.
    try (FileWriter writer = new FileWriter(traceFile, true)) {
      writer.write(line);
    } catch (Exception e) {
      Log.stackTraceLog(RDTDebugTrace.class.getName(), "debugLog", "", "", "Error in writing debug trace", e);
    }
  }
}
