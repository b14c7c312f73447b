/*
 * Coordinates two worker threads, Record and ActivityLog, through public static flags and three
 * bounded queues that producers fill with pushRecord and pushLog. The static initializer creates
 * the queues and starts both threads when the class is first used. Stopping works by clearing
 * _threadStatus and then spinning until both alive flags read false. startupThread relies on this
 * before starting new threads, and shutdown relies on it before returning.
 */
package com.ibm.mmms.managers;

import com.ibm.mmms.models.objects.DepreciatedLog;
import com.ibm.mmms.threads.ActivityLog;
import com.ibm.mmms.threads.Record;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThreadManager {

	static final String copyright() { return com.ibm.mmms.annotations.Copyright.NOTICE; }

	/**
	 * Volatile, so a write made under the class lock is visible to threads that read it without
	 * taking the lock.
	 */
	public static volatile boolean _threadStatus = true;
	public static volatile boolean _isRecordThreadAlive = false;
	public static volatile boolean _isActivityThreadAlive = false;
	public static boolean _isRecordThreadIdle = true;
	public static boolean _isActivityThreadIdle = true;
	public static volatile boolean _threadErrorStatus = false;
	public static BlockingQueue<com.ibm.mmms.models.objects.Record> _queue = null;
	public static BlockingQueue<com.ibm.mmms.models.objects.Record> _failedQueue = null;
	public static BlockingQueue<DepreciatedLog> _depreciatedlog = null;

	private static final Log log = LogFactory.getLog(ThreadManager.class);
	private static boolean isDebug = log.isDebugEnabled();
	
	static {
		if (isDebug) log.debug("MMMS Thread Manager start");
		// Capacities are fixed: 50,000 records, 5,000 failed records and 5,000 log entries.
		_queue = new ArrayBlockingQueue<com.ibm.mmms.models.objects.Record>(50000);
		_failedQueue = new ArrayBlockingQueue<com.ibm.mmms.models.objects.Record>(5000);
		_depreciatedlog = new ArrayBlockingQueue<DepreciatedLog>(5000);
		new Record().start();
		new ActivityLog().start();
	}
	
	/**
	 * Signals the record and activity threads to stop
	 */
	public static synchronized void killThread() {
		_threadStatus = false;
	}
	
	/**
	 * Stops any running threads and starts new ones
	 */
	public static synchronized void startupThread() {
		if (isDebug) log.debug("Threads restart");
		// Only asks the running threads to stop. The loop below spins on the alive flags while
		// holding the class lock, so every other synchronized method here waits until both threads
		// report that they have stopped.
		if (_isRecordThreadAlive || _isActivityThreadAlive) _threadStatus = false;
		if (isDebug) log.debug("Waiting for any threads to stop");
		while (_isRecordThreadAlive || _isActivityThreadAlive) ;
		// Set back to true only after both old threads are gone, so the new threads do not start
		// with a stop signal.
		_threadStatus = true;
		new Record().start();
		new ActivityLog().start();
	}
	
	public static synchronized boolean threadErrorStatus() {
		return _threadErrorStatus;
	}
	
	/**
	 * @return true if all threads are running ok
	 */
	public static synchronized boolean threadStatus() {
		// True only when both alive flags are set; the idle and error flags play no part.
		return _isRecordThreadAlive && _isActivityThreadAlive;
	}
	
	/**
	 * Pushes a record on to the record queue for logging and posting
	 */
	public static synchronized void pushRecord(com.ibm.mmms.models.objects.Record record) {
		if (isDebug) log.debug("pushing: " + record);
		if (_queue == null) _queue = new ArrayBlockingQueue<com.ibm.mmms.models.objects.Record>(50000);
		try{
			// Waits up to 5 seconds for space, then moves the record to _failedQueue. add throws
			// when that queue is also full, and the catch only logs a warning.
			if(!_queue.offer(record,5,TimeUnit.SECONDS)){ 
				_failedQueue.add(record);
			}
		}catch (Exception e) {
			log.warn("Record Queue full.  Queue size: " + _queue.size());
		}
	}
	
	/**
	 * Pushes a log message on for some depreciatedlog
	 */
	public static synchronized void pushLog(DepreciatedLog dl) {
		if (isDebug) log.debug("pushing depreciated log");
		if (_depreciatedlog == null) _depreciatedlog = new ArrayBlockingQueue<DepreciatedLog>(5000);
		try{
			// add throws IllegalStateException once all 5,000 slots are used, and the entry is
			// dropped after the warning.
			_depreciatedlog.add(dl);
		}catch (Exception e) {
			log.warn("Log queue full, attempting to expand");
		}
	}
	
	/**
	 * Takes the head record, if any, and replaces the queue with an empty one
	 */
	public static synchronized String flushQueue() {
		String s = "";
		// Returns the head record's text followed by a newline, or an empty string for an empty
		// queue; the remaining records go with the replaced queue.
		if(_queue != null && _queue.peek() != null) {
			try {
				s += _queue.take().toString()+"\n";
			} 
			catch (Exception e) {
				log.warn("Flush error", e);
			}
		}
		_queue = new ArrayBlockingQueue<com.ibm.mmms.models.objects.Record>(50000);
		return s;
	}
	
	public static synchronized String flushFailedQueue() {
		String s = "";
		if(_failedQueue != null && _failedQueue.peek() != null)
		try {
			s += _failedQueue.take().toString()+"\n";
		} 
		catch (Exception e) {
			log.warn("Flush error", e);
		}

		// Replaces the failed queue with an empty one of the same 5,000 capacity, after taking at
		// most the head record.
		_failedQueue = new ArrayBlockingQueue<com.ibm.mmms.models.objects.Record>(5000);
		return s;
	}
	
	public static synchronized void shutdown() {
		if (isDebug) log.debug("MMMS Thread Manager Issuing Shutdown Command to Threads");
		_threadStatus = false;
		// Spins on the volatile alive flags and returns only after both threads have reported that
		// they stopped.
		while (_isRecordThreadAlive || _isActivityThreadAlive) { }
		if (isDebug) log.debug("MMMS Thread Manager Shutdown");
	}
	
	/**
	 * Has no body; the queues and threads start in the static initializer when the class is first
	 * used.
	 */
	public static synchronized void onLoad() {

	}
}
