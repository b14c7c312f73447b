package com.ibm.mmms.controllers;

import com.ibm.mmms.framework.ClassConstructor;
import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.utils.Helper;
import com.ibm.mmms.view.Plugin;

import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * PLUGIN CONTROLLER
 * 
 * This is the controller used to allow access to any
 * extended functionality that is not part of the framework
 * 
 */
public class PluginController extends DefaultController {

	//LOGGING INTERFACE
	private static final Log log = LogFactory.getLog(PluginController.class);
	
	/**
	 * The self definition 
	 */
	public final String self = "Plugin";
	
	//VIEW INSTANCE
	private Plugin view = new Plugin(this);
	
	/**
	 * CONSTRUCTOR
	 * 
	 * @param params the parameters for the controller
	 */
	public PluginController(Hashtable<String, String> params) {
		super(params);
	}

	//PUBLIC FUNCTIONS
	
	/**
	 * INVOKE ACTION
	 * 
	 * Used to invoke the plugin including
	 * dynamic loading
	 * 
	 * @return Response Response API to be used in MMMS
	 */
	public Response invokeAction() {
		//PARAMETERS
		String cl = this.getParam("class");
		
		//VALIDATION
		if (! Helper.validate(cl)) {
			return this.view.error(0);
		}
		
		try {
			// The request's class name is resolved under the com.ibm.mmms.plugins. prefix and
			// built with its Hashtable constructor, which receives every request parameter. The
			// result must be a Plugin subclass.
			com.ibm.mmms.plugins.Plugin p = (com.ibm.mmms.plugins.Plugin) ClassConstructor.constructPlugin("com.ibm.mmms.plugins.", cl, Hashtable.class).newInstance(this.getParams());
			return p.getResponse();
		} catch (Exception e) {
			// Any failure to load, construct, cast or run the plugin is logged, and the caller
			// gets error 0 with no detail.
			log.error("Error running plugin", e);
		}

		return this.view.error(0);
	}

	//IDENTITY FUNCTION
	
	/**
	 * IDENTITY
	 * 
	 * @return String defining identity of controller
	 */
	@Override
	public String identity() {
		return self;
	}
	
}
