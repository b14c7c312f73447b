/*
 * Runs a controller call for a caller that already has a URL and a parameter table instead of an
 * HTTP request, and returns the controller's Response object. It parses the input into a Request,
 * reloads Config from the application path given to the constructor, and hands the controller,
 * method and parameters to ClassConstructor.invoke.
 */
package com.ibm.mmms.framework;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.framework.models.objects.Request;
import com.ibm.mmms.framework.models.objects.Response;

import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InternalControllerEngine {

	static final String copyright() { return "\n\nLicensed Materials - Property of Example Corp\n" + "Package: com.ibm.mmms\n" + "(C) Copyright Example Corp. 2008. All Rights Reserved.\n" + "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; }
	
	private String path = "";
	
	public InternalControllerEngine(String appPath){
		this.path = appPath;
	}
	
	
	private final static Log log = LogFactory.getLog(InternalControllerEngine.class);

	private static boolean isDebug = log.isDebugEnabled();
	
	
	/**
	 * Standard Code accepted engine
	 * 
	 * @param url request url
	 * @param post posted parameters
	 * @return the controller's response
	 */
	
	public Response invoke(String url, Hashtable<String,String> post){
		
		long start = System.currentTimeMillis();
		long end = 0l;
		
		Request r = null;
		try {
			r = new Request(url, post);
		} catch (Exception err) {
			log.fatal("Error parsing request",err);
		}
		
		// Config is re-initialised from the stored path on every call, after parsing and before
		// the install check below reads it.
		Config.init(path);
		Response api = new Response();
		
		if (r == null) {
			api.setType("text");
			api.setBody("Internal System Error");
			return api;
		}
		
		if (Config.isLoaded() && !Config.installed) {
			if (!r.getController().equals("InstallController")) {
				api.setType("text");
				api.setBody("MMMS has not been installed yet.");
				return api;
			}
		}
		
		// The result may be null when ClassConstructor.invoke could not run any method, and it is
		// returned as it is.
		api = (Response) ClassConstructor.invoke(r.getController(),r.getMethod(),r.getParameters());
		
		end = System.currentTimeMillis() - start;
		if (isDebug) log.debug("ICE Runtime: " + end);
		
		return api;
		
	}
	
}
