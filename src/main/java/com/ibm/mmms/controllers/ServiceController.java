package com.ibm.mmms.controllers;

import com.ibm.mmms.framework.models.objects.Response;

import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ServiceController.java
 * 
 * ServiceController forwards the deprecated *service*
 * operations of the vendor API to the OfferingController
 */
public class ServiceController extends DefaultController {

	/**
	 * Controller identity definition
	 */
	public final String self = "Vendor";
	
	//logging interface
	private static final Log log     = LogFactory.getLog(ServiceController.class);
	/**
	 * This is read once when the class loads, so a runtime log level change does not take effect
	 * here.
	 */
	private static boolean   isDebug = log.isDebugEnabled();
	
	//controller methods
	private OfferingController oc = null;

	//Constructor
	public ServiceController(Hashtable<String, String> params) {
		super(params);
		
		// The offering controller gets the same params, so forwarded actions read the same request
		// parameters.
		oc = new OfferingController(params);
	}
	
	//fowards for services:
	
	/**
	 * registerAction()
	 * 
	 * Forwards to the offering register action
	 * 
	 * @return <code>Response</code> detailing success/failure
	 */
	@Deprecated
	public Response registerAction () {
		//depreciate classes
		this.oc.depreciate();
		
		if (isDebug) {
			log.debug("Forwarded internal API from service to offering: registerAction");
		}
		
		// The offering response is returned unchanged.
		return this.oc.registerAction();
	}
	
	/**
	 * exportAction()
	 * 
	 * Forwards to the offering export action
	 * 
	 * @return <code>Response</code> detailing success/failure
	 */
	@Deprecated
	public Response exportAction () {
		//depreciate classes
		this.oc.depreciate();
		
		if (isDebug) {
			log.debug("Forwarded internal API from service to offering: exportAction");
		}
		
		return this.oc.exportAction();
	}
	
	/**
	 * deleteAction()
	 * 
	 * Forwards to the offering delete action
	 * 
	 * @return <code>Response</code> detailing success/failure
	 */
	@Deprecated
	public Response deleteAction() {
		//depreciate classes
		this.oc.depreciate();
		
		if (isDebug) {
			log.debug("Forwarded internal API from service to offering: deleteAction");
		}
		
		return this.oc.deleteAction();
	}
	
	/**
	 * listformulasAction()
	 * 
	 * @return <code>Response</code> of the offering list formulas action
	 */
	@Deprecated
	public Response listformulasAction() {
		//depreciate classes
		this.oc.depreciate();
		
		if (isDebug) {
			log.debug("Forwarded internal API from service to offering: listformulasAction");
		}
		
		return this.oc.listformulasAction();
	}
	
	/**
	 * listelementsAction()
	 * 
	 * @return <code>Response</code> of the offering list elements action
	 */
	@Deprecated
	public Response listelementsAction() {
		//depreciate classes
		this.oc.depreciate();
		
		if (isDebug) {
			log.debug("Forwarded internal API from service to offering: listelementsAction");
		}
		
		return this.oc.listelementsAction();
	}
	
	/**
	 * valueAction()
	 * 
	 * @return <code>Response</code> of the offering value action
	 */
	@Deprecated
	public Response valueAction() {
		//depreciate classes
		this.oc.depreciate();
		
		if (isDebug) {
			log.debug("Forwarded internal API from service to offering: valueAction");
		}
		
		return this.oc.valueAction();
	}
	
	//identity function
	@Override
	public String identity() {
		return self;
	}

}
