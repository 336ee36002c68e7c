package com.dorrerio.rdt;

import java.lang.reflect.Field;

import pac1.Bean.Log;

/**
 * Looks up the OS process id of a child Process.
 */
public class RDTProcess {

	/**
	 * Reads the private "pid" field by reflection and restores its accessibility afterwards.
	 * Returns -1 when the class is not UNIXProcess or the read fails.
	 */
	public long getPidOfProcess(Process process) {
		String method = "getPidOfProcess";
		
		if(RDTMain.debugLevel > 0) Log.debugLog(RDTProcess.class.getName(), method, "", "", "Method called.");
		if (isUnixProcess(process)) {
			try {
		      Field pidField = process.getClass().getDeclaredField("pid");
		      pidField.setAccessible(true);
		      long pid = pidField.getLong(process);
		      pidField.setAccessible(false);
		      
		      if(RDTMain.debugLevel > 0) Log.debugLog(RDTProcess.class.getName(), method, "", "", "Process Id - " + pid);
		      return pid;
		    } catch (ReflectiveOperationException | SecurityException e) {
		      Log.stackTraceLog(RDTProcess.class.getName(), method, "", "", "Error getting Process Id of UNIXProcess - ", e);
		    }
		} else {
			if(RDTMain.debugLevel > 0) Log.debugLog(RDTProcess.class.getName(), method, "", "", "Not a UNIXProcess - Cannot get Process Id");
		}
		
		return -1;
	}
	


	private boolean isUnixProcess(Process process) {
		// Exact name match, so subclasses and other Process classes return false.
		return (process.getClass().getName().equals("java.lang.UNIXProcess"));
	}
}
