/*
 * Runs the Task job once at load time and then every 24 hours on a single Timer thread, which
 * shutdown cancels.
 */
package com.ibm.mmms.managers;

import com.ibm.mmms.data.Task;

import java.util.Date;
import java.util.Timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AutomatedTaskManager {

	static final String copyright() { return com.ibm.mmms.annotations.Copyright.NOTICE; }
	
	private static final long serialVersionUID = 1L;
	
	private static Timer timer = null;
	
	/**
	 * 24 hours in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int before
	 * widening to long.
	 */
	private static final long HOURS_24 = 1000 * 60 * 60 * 24;
	
	private static final Log log = LogFactory.getLog(AutomatedTaskManager.class);
	
	/**
	 * creates the thread to schedule the task
	 */
	public static void onLoad() {
		timer = new Timer();
		timer.scheduleAtFixedRate(new Task(), new Date(), HOURS_24);
		log.debug("MMMS Automated Task Manager Loaded / Task scheduled every: "+HOURS_24);
	}
	
	/**
	 * cancels the scheduled task
	 */
	public static void shutdown() {
		// Needs onLoad to have run first; if it has not, timer is null and cancel throws
		// NullPointerException.
		timer.cancel();
		timer = null;
		log.debug("MMMS Automated Task Manager shutdown");
	}
}
