/*
 * Passes every request unchanged down the filter chain and reports which servlet container hosts
 * the application. It is both a servlet and a filter, so getAppType can read the server info
 * either from the FilterConfig saved by init(FilterConfig) or from its own servlet context.
 */
package com.ibm.mmms.framework;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Request filter that passes every request along the chain, and can determine
 * the servlet container type the application runs in.
 */

public class RequestFilter extends HttpServlet implements Filter {

	private static final long serialVersionUID = 1L;
	
	static final String copyright() { return "\n\nLicensed Materials - Property of Example Corp\n" + "Package: com.ibm.mmms\n" + "(C) Copyright Example Corp. 2008. All Rights Reserved.\n" + "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; }

	private static final Log log = LogFactory.getLog(RequestFilter.class);
	
	private FilterConfig filterConfig;
	
    public void doFilter (ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {	
    	chain.doFilter(req, res);
    } 
    
    public String getAppType () {
    	log.debug("Determining app type");
    	String webserver = null;
    	// The filter configuration is checked first, because it is set when the container installs
    	// this object as a filter.
    	if (filterConfig != null) {
    		webserver = filterConfig.getServletContext().getServerInfo();
    	} else if (this.getServletContext() != null) {
    		webserver = this.getServletContext().getServerInfo();
    	}
    	
    	// Matching is done on the lower-cased server info, so "Apache Tomcat/..." gives "tomcat"
    	// and any string containing "WebSphere" gives "was"; anything else returns null.
    	String container = webserver.toLowerCase();
    	if (container.indexOf("tomcat") != -1) return "tomcat";
    	else if (container.indexOf("websphere") != -1) return "was";
    	
    	return null;
    }
    
    public void init(FilterConfig filter)  throws ServletException {
    	this.filterConfig = filter;
    }

    public void destroy(){
    	log.debug("RF destroyed");
    }
}
