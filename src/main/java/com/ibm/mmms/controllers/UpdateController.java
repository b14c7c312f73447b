package com.ibm.mmms.controllers;

import com.ibm.mmms.Constants;
import com.ibm.mmms.data.Config;
import com.ibm.mmms.data.Database;
import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.models.standard.Vendor;
import com.ibm.mmms.utils.Helper;
import com.ibm.mmms.view.Update;

import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * UPDATE CONTROLLER
 * 
 * This is the controller used for the updating of the
 * database, framework backends and structure.
 * The user needs to have permission level 1 to
 * use this controller
 * 
 */
public class UpdateController extends DefaultController {

	/**
	 * The self definition 
	 */
	public final String self = "Install";
	
	//LOGGING INTERFACE
	private static final Log log     = LogFactory.getLog(UpdateController.class);
	/**
	 * This is read once when the class loads, so a runtime log level change does not take effect
	 * here.
	 */
	private static boolean   isDebug = UpdateController.log.isDebugEnabled();
	
	//VIEW INSTANCE
	private Update view = new Update(this);
	
	/**
	 * CONSTRUCTOR
	 * 
	 * @param params the controller parameters
	 */
	public UpdateController(Hashtable<String, String> params) {
		super(params);
	}
	
	//PUBLIC FUNCTIONS
	
	/**
	 * INITALIZATION ACTION API
	 * 
	 * This method is the controller method for updating the database
	 * 
	 * @return Response the response object to detail the update success/failure
	 */
	public Response initAction() {
		
		//ADMIN PARAMETERS
		String name = this.getParam("name");
		String vpk = this.getParam("vpk");
		
		//Validate name
		if (!Helper.validate(name)) {
			// Every credential or permission failure returns the same authFailure, so the caller
			// cannot tell which check failed.
			return this.view.authFailure();
		}
		
		//Validate vendor private key
		if (!Helper.validate(vpk)) {
			return this.view.authFailure();
		}
		
		//Create the vendor
		Vendor v = this.modelFactory.getVendorModel(name);
		if ( !v._exists ){
			return this.view.authFailure();
		}
		
		//Validate private key
		if (!v.authenticateVendorKey(vpk)) {
			return this.view.authFailure();
		}
		
		//Validate permission
		if (v.getPermission() != Constants.ADMIN) {
			return this.view.authFailure();
		}
		
		//Validate if RITA is installed
		if ( !Config.installed ) {
			return this.view.error(901);
		}
		
		//debug controller
		if (isDebug) {
			log.debug("Updating database tables and structure");
		}
		
		//UPDATE DATABASE
		if (Database.updateDatabase()) {
			return this.view.updateSuccess();
		} else {
			return this.view.error(902);
		}
	}
	
}
