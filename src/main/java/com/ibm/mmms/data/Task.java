/*
 * A TimerTask whose run only writes one debug log line each time it is invoked.
 */
package com.ibm.mmms.data;

import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Task extends TimerTask {

	private static final Log log = LogFactory.getLog(Task.class);
	
	@Override
	public void run() {
		log.debug("MMMS Task run");
	}

}
