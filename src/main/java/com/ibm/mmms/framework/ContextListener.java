package com.ibm.mmms.framework;

import com.ibm.mmms.data.Config;

import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;

/**
 * The context listener loads up the service correctly upon
 * startup. It handles the configuration load and log initialization
 *
 */

public class ContextListener implements ServletContextListener {

	static final String copyright() { return "\n\nLicensed Materials - Property of Example Corp\n" + "Package: com.ibm.mmms\n" + "(C) Copyright Example Corp. 2008. All Rights Reserved.\n" + "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; }
	
	private static Log log = LogFactory.getLog(ContextListener.class);	

    public void contextDestroyed(ServletContextEvent evt){}

    public void contextInitialized(ServletContextEvent evt){
        ServletContext context = evt.getServletContext();
        
        // Run a new init for the config in order to incorporate the servlet context
    	Config.init(context.getRealPath("/"));
        
        // Reconfigure logging at startup: console output in debug mode, otherwise the configured log file.
        
        Properties props = new Properties();
        try {
        	// If the resource is missing, the stream is null and load throws. The error is logged
        	// and the logging setup stays unchanged.
        	try (InputStream in = context.getResourceAsStream("/WEB-INF/classes/log4j.properties")) {
        		props.load(in);
        	}
        	if (Config.debug) {
        		props.setProperty("log4j.logger.com.ibm.mmms", "DEBUG,CONSOLE");
        	} else {
        		// Outside debug mode everything goes to the FILE appender, with its file replaced
        		// by the configured log path.
        		props.setProperty("log4j.logger.com.ibm.mmms", "FILE");
        		props.setProperty("log4j.appender.FILE.file", Config.getLogPath());
        	}
        	PropertyConfigurator.configure(props);
        	// The logger is fetched again after reconfiguring, so later messages use the new
        	// settings.
        	log = LogFactory.getLog(this.getClass());
        } catch (Exception err) {
        	log.error("Problem setting log file dir in context",err);
        }
    
        log.info("MMMS Context Loaded :: Log file @ " + Config.getLogPath());
    } 
    
}
