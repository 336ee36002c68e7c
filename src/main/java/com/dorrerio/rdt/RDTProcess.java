/*
 * Reads the operating system id of a running Process through Process.pid(), logging it when
 * RDTMain.debugLevel is above 0.
 */
package com.dorrerio.rdt;

import pac1.Bean.Log;

public class RDTProcess {

	/**
	 * Returns the process id, or -1 when the platform cannot tell it.
	 */
	public long getPidOfProcess(Process process) {
		String method = "getPidOfProcess";
		
		if(RDTMain.debugLevel > 0) Log.debugLog(RDTProcess.class.getName(), method, "", "", "Method called.");
		try {
		      long pid = process.pid();
		      
		      if(RDTMain.debugLevel > 0) Log.debugLog(RDTProcess.class.getName(), method, "", "", "Process Id - " + pid);
		      return pid;
		} catch (UnsupportedOperationException e) {
		      Log.stackTraceLog(RDTProcess.class.getName(), method, "", "", "Error getting Process Id - ", e);
		}
		
		// Reached only when pid() throws UnsupportedOperationException; other exceptions propagate
		// to the caller.
		return -1;
	}
}
