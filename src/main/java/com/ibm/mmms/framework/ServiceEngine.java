/*
 * Starts and stops the service's managers along with the servlet's lifecycle. The container's
 * init(ServletConfig) reaches the no-argument init() through super.init, which loads the database
 * manager and then the automated task manager; destroy() shuts down the tasks, the cache, the
 * threads and finally the database.
 */
package com.ibm.mmms.framework;

import com.ibm.mmms.managers.AutomatedTaskManager;
import com.ibm.mmms.managers.CacheManager;
import com.ibm.mmms.managers.DatabaseManager;
import com.ibm.mmms.managers.ThreadManager;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The service engine will fire up the service with the DB.
 * This will also shut down the cache, threads and DB cleanly.
 *
 */

public class ServiceEngine extends HttpServlet {

	private static final long serialVersionUID = 1L;

    static final String copyright() { return "\n\nLicensed Materials - Property of Example Corp\n" + "Package: com.ibm.mmms\n" + "(C) Copyright Example Corp. 2008. All Rights Reserved.\n" + "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; }

	private static final Log log = LogFactory.getLog(ServiceEngine.class);

	@Override
	public void init(ServletConfig config) throws ServletException {
		// GenericServlet.init(ServletConfig) stores the config and then calls init(), so removing
		// this call would skip the startup sequence.
		super.init(config);
	}
	
	
	public void init() {
		
		// Run the database startup sequence
		
		log.info("MMMS Service Startup Sequence Started");

		DatabaseManager.onLoad();
		AutomatedTaskManager.onLoad();
		
		log.info("MMMS Service Running");
		
	}

	public void destroy() {
		
		log.info("MMMS Service Shutdown Sequence Started");

		AutomatedTaskManager.shutdown();
		CacheManager.shutdown();
		ThreadManager.shutdown();
		// The database is shut down last, after every other manager has stopped.
		DatabaseManager.shutdown();
		
		log.info("MMMS Service Shutdown");
	}

}
