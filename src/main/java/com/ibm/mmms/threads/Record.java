package com.ibm.mmms.threads;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.data.Database;
import com.ibm.mmms.managers.ThreadManager;
import com.ibm.mmms.models.objects.CDRElement;
import com.ibm.mmms.utils.Helper;

import java.io.BufferedWriter;
import java.io.FileWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * This thread writes all the records to the database.
 * 
 * If there is an error with inserts, that record is kept in a
 * failed queue which is flushed to a backup file.
 * 
 *
 */
public class Record extends Thread {
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Examplesoft\nPackage: com.ibm.mmms\n(C) Copyright Examplesoft 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Examplesoft.\n\n";
	}
	
	private static final Log log = LogFactory.getLog(Record.class);
	private static boolean isDebug = log.isDebugEnabled();
	
	public Record() {
		super("Record");
		ThreadManager._isRecordThreadAlive = true;
		if(isDebug) log.debug("MMMS Record Thread Started");
	}
	/**
	 * While records arrive, auto-commit is off so the inserts build up in one transaction. Each
	 * idle pass commits them and turns auto-commit back on. Failed records wait in _failedQueue,
	 * which is flushed to the backup file every 1000 failures and at shutdown.
	 */
	public void run() {
		boolean running = true;
		ThreadManager._isRecordThreadAlive = true;
		ThreadManager._threadErrorStatus = false;
		
		int failed = 0;
		
		try {
			sleep(5000);//initial delay before processing
		} catch(Exception e) {
			log.error("Sleep error");
		}
		
		try {
			while(running && ThreadManager._threadStatus == true) {
				// Even when idle, commit what the busy passes wrote before sleeping, so records
				// are not left uncommitted through a quiet spell.
				if(ThreadManager._queue == null) {
					try {
						ThreadManager._isRecordThreadIdle = true;
						
						try {
							Database.commit();
						} catch(Exception e) {
							log.error("Error commiting records", e);
						}
						Database.setAutoCommit(true);
						
						sleep(5000);//wait while there is nothing queued
					} catch(Exception e) {
						log.error("Sleep error");
					}
				} else if(ThreadManager._queue != null && ThreadManager._queue.peek() == null) {
					try {
						ThreadManager._isRecordThreadIdle = true;
		
						try {
							Database.commit();
						} catch(Exception e) {
							log.error("Error commiting records", e);
						}
						Database.setAutoCommit(true);
		
						sleep(5000);//wait while there is nothing queued
					} catch(Exception e) {
						log.error("Sleep error");
					}
				} else {
					ThreadManager._isRecordThreadIdle = false;
					//Disable auto commit
					Database.setAutoCommit(false);
					
					try {				
						/*Get the next record to write*/
						com.ibm.mmms.models.objects.Record record = ThreadManager._queue.take();
						
						boolean success = writeToDB(record);
						
						if(!success) {
							log.fatal("Database appears to be unreachable or some bad input.");
							
							// The flush runs before the current record is added. So the 1001st
							// failure flushes the first 1000, and that record waits for the next
							// flush.
							if(failed == 1000) {
								flushFailedToFile();
								failed = 0;
							}
							log.fatal("Logged failed query away for later");
							try {
								// add throws when the queue is full. The record is then dropped
								// with only a warning.
								ThreadManager._failedQueue.add(record);//add record to failed queue
							} catch(Exception e) {
								log.warn("Failed queue full");
							}
							
							failed += 1;
						}
					} catch(Exception e) {
						log.error("Error taking from record queue");
					}
				}
			}
		} catch (Exception ex) {
			log.error("General record thread error", ex);
		}
		
		// Failed records are flushed only when _threadStatus is false. If the outer catch ends the
		// loop, they stay queued.
		if(ThreadManager._threadStatus == false) {
			try { if(isDebug) log.debug("MMMS Record Thread Shutting Down"); } catch(Exception e) {}
			//flush any records that weren't saved to db so they are not lost
			flushFailedToFile();
			ThreadManager._isRecordThreadAlive = false;
		}
		
		// This final commit runs on every exit, including after the outer catch.
		try {
			Database.commit();
		} catch(Exception e) {
			try {
				log.error("Error commiting records", e);
			} catch(Exception e1) {}
		}
		Database.setAutoCommit(true);
	}
	
	/**
	 * Flush records to filesystem that weren't added to database for some reason
	 */
	private void flushFailedToFile() {
		try {
			if(isDebug) log.debug("Flushing any failed queries to filesystem output");
			// The size is fixed first, so records added during the flush wait for the next one. A
			// failure on one record is logged and the rest are still written.
			int size = ThreadManager._failedQueue.size();
			for(int i = 0; i < size; i++) {
				com.ibm.mmms.models.objects.Record record = null;
				try {
					record = ThreadManager._failedQueue.take();
					writeToFile(record);
				} catch(Exception e) {
					log.error("Failed to write to filesystem: " + (record != null ? record.toString() : ""), e);
				}
			}
			
		} catch(Exception e) {

		}
	}

	/**
	 * Rebuilds the insert as one line, such as INSERT INTO t (cid, recordId, a, b) VALUES('c1',
	 * default, x, y). recordId takes the database default.
	 */
	private void writeToFile(com.ibm.mmms.models.objects.Record r) throws Exception {
		try {
			//Dump to file then
			FileWriter fstream = new FileWriter(Config.getFileBackupPath(),true);
			BufferedWriter out = new BufferedWriter(fstream);
			
			String updateQuery = "";
			
			String q = "INSERT INTO " + Database.buildServiceTableName(r.getServiceId()) + " (cid, recordId, ";
			for(int i = 0; i < r.getData().length; i++) {
				CDRElement e = r.getData()[i];
				//builds the column names
				q = q + e.getName() + ", ";
			}
			// Removes the ", " after the last column name.
			q = q.substring(0, q.length() - 2); //Cut last comma and space
			q = q + ") VALUES(\'" + r.getCid() + "\', default, ";
			for(int i = 0; i < r.getData().length; i++) {
				//This formats data correctly according to it's specified type
				updateQuery = updateQuery + Helper.buildRecordColumn(r.getData()[i].getValue(),r.getData()[i].getType()) + ", ";
			}
			// The guard keeps substring from failing when there are no data elements.
			if(updateQuery.length() > 2) updateQuery = updateQuery.substring(0,updateQuery.length()-2);
			q = q + updateQuery + ")";
			
			out.write(q);
			out.newLine();
			//Close the output stream
			out.close();
			fstream.close();
		} catch (Exception e) {
			log.error("Problem saving failed query to file, some big problems.",e);
			ThreadManager._threadErrorStatus = true;
			ThreadManager._isRecordThreadAlive = false;
			throw new Exception("Lots of problems");
		}
	}
	
	/**
	 * Any Config.structure other than "traditional" uses prepareRecordModified. Returns false
	 * instead of throwing, so the caller queues the record.
	 */
	private boolean writeToDB(com.ibm.mmms.models.objects.Record record) {
		boolean success = true;
		
		try {
			if(Config.structure.equals("traditional")) {
				Database.prepareRecordStandalone(record);
			} else {
				Database.prepareRecordModified(record);
			}
		} catch(Exception e) {
			log.error("DB save error",e);
			success = false;
		}
		
		return success;
	}
}
