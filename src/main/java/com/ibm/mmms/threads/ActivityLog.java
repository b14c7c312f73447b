/*
 * Runs a background thread that drains the DepreciatedLog queue held in ThreadManager and inserts
 * each entry into mmms_dlog. It shares static flags with ThreadManager: _threadStatus keeps the
 * loop going, and the alive, idle and error flags report this thread's state. When the
 * parameterised insert fails, the same row is rendered as literal SQL and appended to the
 * configured backup file.
 */
package com.ibm.mmms.threads;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.data.Database;
import com.ibm.mmms.managers.ThreadManager;
import com.ibm.mmms.models.objects.DepreciatedLog;
import com.ibm.mmms.models.sql.Int;
import com.ibm.mmms.models.sql.SQL;
import com.ibm.mmms.models.sql.Varchar;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * This thread writes all the depreciated plugin usage information, if it exists, to the DB,
 * falling back to a backup file when the DB write fails.
 * These records are the activity log of depreciated API call's/plugins.
 * 
 *
 */
public class ActivityLog extends Thread {
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Examplesoft\nPackage: com.ibm.mmms\n(C) Copyright Examplesoft 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Examplesoft.\n\n";
	}
	
	private static final Log log = LogFactory.getLog(ActivityLog.class);
	private static boolean isDebug = log.isDebugEnabled();
	
	public ActivityLog() {
		super("ActivityLog");
		// Marks the thread alive from construction, before start is called.
		ThreadManager._isActivityThreadAlive = true;
		if(isDebug) log.debug("MMMS Activity Log Thread Started");
	}
	public void run() {
		boolean running = true;
		ThreadManager._isActivityThreadAlive = true;
		ThreadManager._threadErrorStatus = false;
		
		try {
			sleep(5000);//initial delay before processing
		} catch(Exception e) {
			log.error("Sleep error");
		}

		// running never becomes false, so the loop ends only once _threadStatus turns false; while
		// idle this is checked about every five seconds.
		while(running && ThreadManager._threadStatus == true) {
			if(ThreadManager._depreciatedlog == null) {
				try {
					ThreadManager._isActivityThreadIdle = true;
					sleep(5000);//wait while there is nothing queued
				} catch(Exception e) {
					log.error("Sleep error");
				}
			} else if(ThreadManager._depreciatedlog != null && ThreadManager._depreciatedlog.peek() == null) {
				try {
					ThreadManager._isActivityThreadIdle = true;
					sleep(5000);//wait while there is nothing queued
				} catch(Exception e) {
					log.error("Sleep error");
				}
			} else {
				ThreadManager._isActivityThreadIdle = false;
				try {
					DepreciatedLog dl = ThreadManager._depreciatedlog.take();
					
					// Values are bound as parameters: the timestamp as an integer, the vendor key
					// and API name as text.
					boolean success = writeToDB(new SQL("INSERT INTO mmms_dlog(timestamp,vpk,api) VALUES(?, ?, ?)",
								new Int(dl.getTimestamp()), new Varchar(dl.getVendorKey()), new Varchar(dl.getAPI())));
					
					if(!success) {
						log.fatal("Database appears to be unreachable or some bad input.");
						log.fatal("Switching to file output");
						
						// For timestamp 1200, key abc and API geo this yields INSERT INTO
						// mmms_dlog(timestamp,vpk,api) VALUES(1200, 'abc', 'geo'); an exception
						// from the file write is swallowed, so the loop goes on.
						String query = "INSERT INTO mmms_dlog(timestamp,vpk,api) VALUES(" + dl.getTimestamp() + ", '" + 
								dl.getVendorKey() + "', '" + dl.getAPI() + "')";
						try {
							writeToFile(query);
						} catch(Exception e) {}
					}
				} catch(Exception e) {
					log.error("Error taking from record queue");
				}
			}
		}
		
		if(ThreadManager._threadStatus == false) {
			try { if(isDebug) log.debug("MMMS Activity Log Thread Shutting Down"); } catch(Exception e) {}
			// Cleared only on a shutdown through _threadStatus.
			ThreadManager._isActivityThreadAlive = false;
		}
	}
	
	/**
	 * Appends one statement per line to the backup file. On IOException it sets the error flag,
	 * clears the alive flag and throws, and run ignores that exception.
	 */
	private void writeToFile(String query) throws Exception {
		try {
			//Dump to file then
			FileWriter fstream = new FileWriter(Config.getFileBackupPath(),true);
			BufferedWriter out = new BufferedWriter(fstream);
			out.write(query);
			out.newLine();
			//Close the output stream
			out.close();
			fstream.close();
		} catch (IOException e) {
			log.error("Problem saving failed query to file, some big problems.",e);
			ThreadManager._threadErrorStatus = true;
			ThreadManager._isActivityThreadAlive = false;
			throw new Exception("Lots of problems");
		}
	}

	/**
	 * Returns false instead of throwing when Database.update fails, which lets run choose the file
	 * fallback.
	 */
	public boolean writeToDB(SQL query) {
		boolean success = true;
		
		try {
			Database.update(query);
		} catch(Exception e) {
			log.error("DB save error",e);
			success = false;
		}
		
		return success;
	}
}
