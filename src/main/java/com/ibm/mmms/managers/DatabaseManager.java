/*
 * Forwards application startup and shutdown to Database, with a debug log message around each
 * call.
 */
package com.ibm.mmms.managers;

import com.ibm.mmms.data.Database;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatabaseManager {

	static final String copyright() { return com.ibm.mmms.annotations.Copyright.NOTICE; }

	private static final Log log = LogFactory.getLog(DatabaseManager.class);
	private static boolean isDebug = log.isDebugEnabled();
	
	/**
	 * invoked when MMMS is loaded / started.
	 */
	public static void onLoad() {		
          if (isDebug) log.debug("MMMS Database Manager Startup");
          Database.onLoad();
    } 
	
	public static void shutdown() {
		Database.shutdown();
		// Logs only after Database.shutdown returns, so no message appears if that call throws.
		if (isDebug) log.debug("MMMS Database Manager Shutdown");
	}
}
