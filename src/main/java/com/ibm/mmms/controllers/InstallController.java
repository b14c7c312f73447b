package com.ibm.mmms.controllers;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.data.Database;
import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.utils.Helper;
import com.ibm.mmms.view.Install;

import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * INSTALLER CONTROLLER
 * 
 * The installer controller is used for the installation
 * of the framework and is only available to be used when
 * the framework is not installed 
 * 
 */
public class InstallController extends DefaultController {
	
	/**
	 * The self definition 
	 */
	public final String self = "Install";
	
	//LOGGING INTERFACE
	private static final Log log = LogFactory.getLog(InstallController.class);
	
	//VIEW INSTANCE
	private Install view = new Install(this);
	
	/**
	 * CONSTRUCTOR
	 * 
	 * @param params the parameters for the controller
	 */
	public InstallController(Hashtable<String, String> params) {
		super(params);
		
		//disable actions based on installed status
		if ( Config.installed ) {
			this.setInactive();
		}
		
	}
	
	//PUBLIC FUNCTIONS
	
	/**
	 * INITALIZATION ACTION
	 * 
	 * Creating the framework database and framework backends
	 * 
	 * @return Response the response for the initialization
	 */
	public Response initAction() {
		
		//INIT
		log.debug("Installing on " + Config.dbtype);
		String adminuser  = this.getParam("adminusername");
		String adminpw    = this.getParam("adminpassword");
		
		//REQUIRED VALUES
		if (! Helper.validate(adminuser)) {
			return this.view.error(101);
		}
		if (! Helper.validate(adminpw)) {
			return this.view.error(103);
		}
		
		//INIT DATABASE
		Database.init(adminuser, adminpw, null);
		
		//DETAIL RETURN
		if (Database.isInstalledSuccessfully()) {
			Config.installed();
			return this.view.installSuccess();
		} else {
			return this.view.installFailure();
		}
	}
	
}
