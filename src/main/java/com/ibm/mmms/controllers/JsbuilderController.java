package com.ibm.mmms.controllers;

import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.models.objects.Javascript;

import java.util.Hashtable;

/**
 * JAVASCRIPT BUILDER CONTROLLER
 * 
 * This is the controller used for building
 * the JMMMS javascript file
 *
 */
public class JsbuilderController extends DefaultController {

	/**
	 * CONSTRUCTOR
	 * 
	 * @param params the controller parameters
	 */
	public JsbuilderController(Hashtable<String, String> params) {
		super(params);
	}
	
	/**
	 * BUILD ACTION API
	 * 
	 * This method is used to build JMMMS
	 * 
	 * @return Response the response that contains details of the building
	 */
	public Response buildAction() {
		
		//Set the type
		Response r = new Response();
		// The script is sent back as plain text without going through a view. This action reads no
		// parameters and checks no credentials.
		r.setType("text");
		
		//Create the JMMMS JS
		Javascript js = new Javascript();
		
		r.setBody(js.buildJavascript());
		return r;
	}
	
}
