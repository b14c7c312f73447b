/*
 * Base of the view classes. It keeps the controller, an Error helper built from that controller
 * and one Response. Subclasses put text into the Response with setBody and hand it back with
 * getResponse, while error(code) passes the work to Error.build.
 */
package com.ibm.mmms.view;

import com.ibm.mmms.controllers.DefaultController;
import com.ibm.mmms.framework.models.objects.Response;

public class View {

	public DefaultController controller;
	private Error error;
	private Response r;
      
  final static String copyright()
  {
    return "\n\nLicensed Materials - Property of Example Corp\n"+
    "Package: com.ibm.mmms\n"+
    "(C) Copyright Example Corp. 2008. All Rights Reserved.\n"+
    "US Government Users Restricted Rights - Use, duplication or\n"+
    "disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
  }
  
	public View(DefaultController c) {
		this.controller = c;
		this.error = new Error(c);
		// This single Response is reused by every call on the view, so setType and setBody change
		// the object that getResponse returns.
		this.r = new Response();
	}
	
	public Response error(int code) {
		return this.error.build(code);
	}

	public void setType(String type) {
		r.setType(type);
	}
	
	public void setBody(String s) {
		r.setBody(s);
	}
	
	public Response getResponse() {
		return this.r;
	}
	
}
