package com.ibm.di.trigger;

import com.ibm.di.server.ResourceHash;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.GregorianCalendar;
import com.ibm.icu.util.StringTokenizer;

import java.util.Date;

/**
 * Timer trigger
 *
 * This is a timer trigger similar to the one used in "cron". It can
 * run on a single schedule, run a script routine on the timer,
 * and automate additional assembly lines as well.
 */
public class TimerTrigger extends Trigger implements TriggerInterface {

	private static final String COPYRIGHT = "Licensed Materials - Property of Example Corp. \n(c) Copyright Example Corp. 2003, 2006     All Rights Reserved. \nUS Government Users Restricted Rights - Use, duplication or \ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n";

    // Format of the next run time in debug messages
	DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

	// Fields from the "Calendar" we're interested in
	int fields[] = { Calendar.MONTH, Calendar.DATE, Calendar.DAY_OF_WEEK, 
			Calendar.HOUR_OF_DAY, Calendar.MINUTE };

	// Names of the fields
	String fieldNames[] = { "Month", "Day of Month", "Day of Week",
			"Hour of Day", "Minute" };

    private String[][] parameters = {
            {"assemblyLine", "Assembly Line to run"},
            {"schedule", "<month> <day> <weekday> <hour> <minute> (* = any)"},
            {"script", "function ontimer()\n{\n\t// parent.startAL(....)\n}\n"},
            {"ScriptEngine","javascript"}

    };

    public String[][] getParameters() {
        return parameters;
    }

	static final private String PROPERTIES_FILE = "timertrigger";

	static private ResourceHash sResHash = null;
	static {
		sResHash = new ResourceHash(PROPERTIES_FILE);
	}

	/**
	 * Trigger threads start and end here
	 */
	public void run() {

		threadStarted(this, null);

		getStats().start();

		Exception exception = null; // Exception encountered during trigger thread

		try {
			runTimer();
		} catch (Exception e) {
			// Failures after an exit request are neither logged nor counted, such as a sleep
			// interrupted during shutdown.
			if (!getExitRequested()) {
				logmsg(sResHash.getString("EH.TIMERTRIGGER.TIMERTRIGGER", e.toString()));
				exception = e;
				getStats().exception(e);
			}
		}

		// **** ALL DONE ****

		getStats().end();

		threadStopped(this, null, exception);

		super.close();

	}

	/**
	 * Runs the timer script once, then waits for each scheduled time
	 * until exit is requested
	 */
	public void runTimer() throws Exception {

		if (getParam("script") != null) {
			// Declared before the script runs so the script can refer to "timer".
			bsf.declareStaticBean("timer", this);
			bsf.declareUserFunctions();
			includeAllScripts();

			// Runs once to define ontimer, which is called at each scheduled time.
			bsf.exec(getParam("script")); // Execute the timer event script
														// one time
		}

		// Each call waits for one matching minute and then fires once.
		while (!getExitRequested()) {
			calcNextRun();
		}

	}

	// need to allow for top-end limits on day-of-month stored in position 1
	// i.e. 31 will not work on February (29)
	public void checkDay(String mon, int dayofmonth, String schedule[]) throws Exception {
		if (!schedule[1].equals("*")) {
			// Calendar months are 0-based, so "1" is February, and "3", "5", "8" and "10" are the
			// 30-day months. A month of "*" only rejects days above 31.
			if (dayofmonth < 1 || dayofmonth > 29) {
				if (dayofmonth < 1) {
					throw new Exception(sResHash.getString("EH.TIMERTRIGGER.INVALID.DAY.OF.MONTH1", new Integer(dayofmonth)));
				} else if (mon.equals("1") && dayofmonth > 29) {
					throw new Exception(sResHash.getString("EH.TIMERTRIGGER.INVALID.DAY.OF.MONTH2", new Integer(dayofmonth)));
				} else if ((mon.equals("3") || mon.equals("5") || mon.equals("8") || mon.equals("10"))
						&& (dayofmonth > 30)) {
					throw new Exception(sResHash.getString("EH.TIMERTRIGGER.INVALID.DAY.OF.MONTH3", new Integer(dayofmonth)));
				} else { // once more, 31 still valid
					if (dayofmonth > 31) {
						throw new Exception(sResHash.getString("EH.TIMERTRIGGER.INVALID.DAY.OF.MONTH4", new Integer(dayofmonth)));
					}
				}
			}
		}

	}

	public void checkDate(String schedule[], int date, int idx) throws Exception {
		// this does not(!) handle leap years - runs on the leniency of the
		// calendar object

		if (idx==0 && !schedule[0].equals("*") && (date < 0 || date > 11)) {
			throw new Exception(sResHash.getString("EH.TIMERTRIGGER.INVALID.MONTH", new Integer(date)));
		}

		if (idx==1) {
            if (schedule[0].indexOf(",") != -1) {
                StringTokenizer mt = new StringTokenizer(schedule[0],",");
                while (mt.hasMoreTokens()) {
                    String mon = mt.nextToken();
                    checkDay(mon,date,schedule);
                }
            } else {
				checkDay(schedule[0],date,schedule);
			}

		}

		if (idx==2 && !schedule[2].equals("*") && (date < 1 || date > 7)) {
			throw new Exception(sResHash.getString("EH.TIMERTRIGGER.INVALID.DAY.OF.WEEK", new Integer(date)));
		}

		if (idx==3 && !schedule[3].equals("*") && (date < 0 || date > 23)) {
			throw new Exception(sResHash.getString("EH.TIMERTRIGGER.INVALID.HOUR", new Integer(date)));
		}

		if (idx==4 && !schedule[4].equals("*") && (date < 0 || date > 59)) {
			throw new Exception(sResHash.getString("EH.TIMERTRIGGER.INVALID.MINUTE", new Integer(date)));
		}
	}

	public void validSchedule(String schedule[]) throws Exception {

		int date = 0;
        String token;
        StringTokenizer dt;
		for (int i = 0; i < schedule.length; i++) {
			if (!schedule[i].equals("*")) {

				if (schedule[i].indexOf(",") != -1) {
					dt = new StringTokenizer(schedule[i],",");
					while (dt.hasMoreTokens()) {
						token = dt.nextToken();
						// A non-numeric token throws NumberFormatException, which ends the trigger
						// thread through run().
						date = Integer.parseInt(token);
						checkDate(schedule,date,i);
					}
				} else {
					date = Integer.parseInt(schedule[i]);
					checkDate(schedule,date,i);
				}
			} else {
				// For "*", date still holds the previous field's value. Every check skips "*", so
				// that value is never tested.
				checkDate(schedule,date,i);
			}
		}
	}

	public void calcNextRun() throws Exception {

		// Validate schedule parameter
		String schedule = getParam("schedule");
		if (schedule == null) {
			throw new Exception(sResHash.getString("EH.TIMERTRIGGER.NO.SCHEDULE.PARAMETER"));
		}

		// Split the parameter into tokens and validate its syntax
		StringTokenizer sched = new StringTokenizer(schedule, " \t");
		// The schedule must be exactly five space- or tab-separated tokens, in the order of
		// fields.
		if (sched.countTokens() != fields.length) {
			throw new Exception(sResHash.getString("EH.TIMERTRIGGER.BAD.SYNTAX.FOR.SCHEDULE"));
		}
		String params[] = new String[fields.length];
		int p = 0;
		while (sched.hasMoreTokens())
			params[p++] = sched.nextToken();
		validSchedule(params);

		GregorianCalendar cal;

		cal = (GregorianCalendar) GregorianCalendar.getInstance();
		// Starting at the next whole minute keeps a run that ends within its own minute from
		// matching that minute again.
		cal.add(Calendar.MINUTE, 1); // Begin with the next minute
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		if (getParam("debug") != null && getParam("debug").equalsIgnoreCase("true"))
			logmsg(sResHash.getString("EH.TIMERTRIGGER.CUR.TIME", cal.getTime().toString()));

		// Increase the time by one minute until all fields match. If
		// any field has a "*" then treat the field as matching everything.
		boolean changing;
		do {
			changing = false;
			for (int i = 0; i < fields.length; i++) {
				if (params[i].compareTo("*") == 0)
					continue; // This field matches everything
				int date;

				if (params[i].indexOf(",") != -1) {
					// more than one value here: take the nearest one not before
					// the current value, otherwise the smallest one
					StringTokenizer dt = new StringTokenizer(params[i],",");
					// Sentinel larger than any field value. It survives only when the list holds
					// no numbers, such as ",", and then falls back to 0.
					int tmpdate = 9999;
					boolean notBefore = false;
					while (dt.hasMoreTokens()) {
						String token = dt.nextToken();
						date = Integer.parseInt(token);
						// Picks the smallest value not before the current one. Otherwise it keeps
						// the smallest value overall, which wraps to the next cycle. For example,
						// with the current month 9 and "2,7,10" it picks 10, and with the current
						// month 11 it picks 2.
						if (cal.get(fields[i]) <= date && (!notBefore || date < tmpdate)) {
							tmpdate = date;
							notBefore = true;
						} else if (!notBefore && date < tmpdate) {
							tmpdate = date;
						}
					}
					if (tmpdate == 9999) {
						tmpdate = 0;
					}
					date = tmpdate;
				} else {
					date = Integer.parseInt(params[i]);
				}

				// Only whole minutes are added, so each search also walks through every finer
				// field. Matching the hour can roll the day or month over, so the outer loop
				// repeats until a full pass changes nothing.
				if (cal.get(fields[i]) != date) {
					changing = true;
					while (cal.get(fields[i]) != date) {
						cal.add(Calendar.MINUTE, 1);
					}
				}
			}
		} while (changing);

		logmsg(sResHash.getString("EH.TIMERTRIGGER.NEXT.RUN", cal.getTime().toString()));

		doWait(cal.getTime().getTime(),System.currentTimeMillis());
			
		if (getParam("script") != null) {
			if (getParam("debug") != null && getParam("debug").equalsIgnoreCase("true"))
				logmsg(sResHash.getString("EH.TIMERTRIGGER.CALL.ONTIMER.FUNCTION"));
						
			bsf.call("ontimer", null);
		}

		String al = getParam("assemblyLine");
		// "(none)" is treated the same as no Assembly Line.
		if (al != null && al.length() > 0 && !al.equals("(none)")) {
			if (getParam("debug") != null && getParam("debug").equalsIgnoreCase("true"))
				logmsg(sResHash.getString("EH.TIMERTRIGGER.TIMER.AUTOEXECUTE.AL",al));
			parent.startAL(al);
		}

	}

	public void doWait(long until, long curtime) throws InterruptedException {

		String nextRun = df.format(new Date(until));

		long waitTime = 0;
		if (until > curtime) {
			waitTime = until - curtime;
		}
	
		// The 20 ms margin makes the wake-up land after the target. The loop sleeps again if it
		// woke early, recomputing without the margin.
		while (waitTime > 0) {
			// add 20 ms. as a buffer
			waitTime += 20;
	
			if (getParam("debug") != null && getParam("debug").equalsIgnoreCase("true"))
				logmsg(sResHash.getString("EH.TIMERTRIGGER.SLEEP.UNTIL", new Object[] {new Long((waitTime + 500) / 1000),nextRun}));
	
			Thread.sleep(waitTime);
	
			waitTime = until - System.currentTimeMillis();
	
		}
	}

	/**
	 * Returns false if the sleep was interrupted before the full time passed.
	 */
	public boolean sleepSeconds(long s) {
		if (getParam("debug") != null && getParam("debug").equalsIgnoreCase("true"))
			logmsg(sResHash.getString("EH.TIMERTRIGGER.SLEEP.SECONDS", new Long(s)));
		try {
			Thread.sleep(1000 * s);
			return true;
		} catch (InterruptedException e) {
			// interrupted: report that the full time was not slept
		}
		return false;
	}

	/**
	 * Returns the version number of the class
	 */
	public String getVersion() {
		return ("2.1-di6.1.1 1.12.2.9 2006/11/14");
	}
}
