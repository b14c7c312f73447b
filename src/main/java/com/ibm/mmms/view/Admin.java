/*
 * Builds the XML bodies the admin endpoints return: a ping reply and an authentication-failure
 * reply. Each method builds a "response" root in the rita namespace holding a "code" element with
 * a value and a message. It adds a deprecation notice naming the request's fullpath parameter when
 * the controller reports a deprecated endpoint, serializes the tree with JDOM, stores it via
 * setBody, and then returns getResponse().
 */
package com.ibm.mmms.view;

import com.ibm.mmms.controllers.AdminController;
import com.ibm.mmms.framework.models.objects.Response;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class Admin extends View {
	public Admin(AdminController controller) {
		super(controller);
	}
	
	public Response pingSuccess() {
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response","rita","http://localhost/rita/api/1.0");
		Element mc = new Element("code");
		Element tmp = null;
		
		tmp = new Element("value");
		tmp.setText("000");
		mc.addContent(tmp);
		tmp = new Element("message");
		tmp.setText("Pong");
		mc.addContent(tmp);
		
    	// The notice goes inside the code element after the message, so clients read it alongside
    	// the status.
    	if(controller.isDepreciated()){
			tmp = new Element("notice");
			  tmp.setText("You are using a depreciated API endpoint: "+controller.getParam("fullpath") + ".  Please consult docs to upgrade to newest API.");
			  mc.addContent(tmp);
    	}
		root.addContent(mc);
		setBody(outputter.outputString(root));
		
		return getResponse();
	}
	
	public Response authFailure() {
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response","rita","http://localhost/rita/api/1.0");
		Element mc = new Element("code");
		Element tmp = null;
		
		tmp = new Element("value");
		tmp.setText("000");
		mc.addContent(tmp);
		tmp = new Element("message");
		tmp.setText("Admin authentication failure");
		mc.addContent(tmp);
		
    	if(controller.isDepreciated()){
			tmp = new Element("notice");
			  tmp.setText("You are using a depreciated API endpoint: "+controller.getParam("fullpath") + ".  Please consult docs to upgrade to newest API.");
			  mc.addContent(tmp);
    	}
		root.addContent(mc);
		setBody(outputter.outputString(root));
		
		return getResponse();
	}
}
