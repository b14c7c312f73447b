/*
 * Turns a numeric error code into an XML error document held in a Response. build writes the code
 * as value and maps it through a switch to a fixed message. It adds the same deprecation notice
 * the success views use when the controller reports isDepreciated(), then serializes the tree into
 * the body. One Response is created per Error object and returned by every build call, so each
 * call overwrites the previous body on that shared object. Unlike the success views, this class
 * does not extend View and keeps its own controller and response fields.
 */
package com.ibm.mmms.view;

import com.ibm.mmms.controllers.DefaultController;
import com.ibm.mmms.framework.models.objects.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Error class
 *
 */
public class Error {
    /**
     * Source of the deprecation flag and of the fullpath parameter quoted in the notice.
     */
    private DefaultController controller;
    /**
     * Created once in the constructor; every build call writes its body here and returns this same
     * instance.
     */
    private Response response;
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp.\nPackage: com.ibm.mmms\n(C) Copyright Example Corp. 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}
	// Logger
	private static final Log log = LogFactory.getLog(Error.class);	
	/**
	 * Read once when the class loads, so a later change to the log level does not switch the debug
	 * line in build on or off.
	 */
	private static boolean isDebug = log.isDebugEnabled();	
    
	/**
	 * Constructor
	 * @param controller
	 */
    public Error(DefaultController controller) {
    	this.controller = controller;
    	// A fresh Response per Error object; reusing one Error for several codes keeps handing
    	// back this object with the newest body.
    	this.response = new Response();
    }
    
    /**
     * Build error
     * @param code
     * @return
     */
	public Response build(int code) {
		// The isDebug guard skips building the log string when debug logging is off.
		if(isDebug) log.debug("Error response: "+code);
		XMLOutputter outputter = new XMLOutputter();
		// The root is named error rather than response, which separates failure documents from
		// those of the success views while keeping the same namespace.
		Element root = new Element("error", "rita", "http://localhost/rita/api/1.0");
		
		Element code_b = new Element("code");
		Element val = null;
		
		val = new Element("value");
		// The numeric code is echoed as given, even when no case below supplies a message for it.
		val.setText(code+"");
		code_b.addContent(val);
		
		val = new Element("message");
		// A code with no matching case leaves message as an empty element, e.g. build(100) yields
		// value 100 and an empty message. Some texts repeat under different codes: 205, 301 and
		// 503 all read "Missing cdr xml data from post".
		switch(code) {
		//Base errors
			case 999:
				val.setText("Invalid Endpoint");
				break;
			case 998:
				val.setText("Inactive Endpoint");
				break;
			case 997:
				val.setText("An error occured during API processing");
				break;
			
		//Vendor errors
			case 199:
				val.setText("Error registering vender");
				break;
			case 101:
				val.setText("Missing vender name parameter");
				break;
			case 102:
				val.setText("Vender name already exists");
				break;
			case 103:
				val.setText("Missing password parameter");
				break;
			case 104:
				val.setText("Missing email parameter");
				break;
			case 109:
				val.setText("Failed to delete vendor");
				break;
			case 105:
				val.setText("Missing vendor private key parameter");
				break;
			case 106:
				val.setText("Invalid vendor private key");
				break;
			case 107:
				val.setText("Vender doesnt exist");
				break;
			case 108:
				val.setText("Invalid vender name");
				break;
			case 111:
				val.setText("Vendor lacks access");
				break;
			case 119:
				val.setText("Vender authentication failed");
				break;
			case 129:
				val.setText("Vender MyServices failure");
				break;
			case 131:
				val.setText("No consumers listed for vender");
				break;
			case 141:
				val.setText("No groups listed for vender");
				break;
			case 121:
				val.setText("No services listed for vender");
				break;
				
		//Consumer errors
			case 209:
				val.setText("Error registering consumer");
				break;
			case 201:
				val.setText("Missing customer name parameter");
				break;
			case 208:
				val.setText("Missing customer email");
				break;
			case 202:
				val.setText("Consumer already exists");
				break;
			case 203:
				val.setText("Missing customer id parameter");
				break;
			case 204:
				val.setText("Invalid customer id parameter");
				break;
			case 205:
				val.setText("Missing cdr xml data from post");
				break;
			case 210:
				val.setText("Customer registered to system.  Customer could not be registered to given service(s): service(s) not found.");
				break;
			case 211:
				val.setText("Consumer not authorized for service use");
				break;
			case 207:
				val.setText("Consumer doesn't exist");
				break;
			case 212:
				val.setText("Error registering customer to group");
				break;
			case 239:
				val.setText("Error deleting consumer");
				break;
			
		//Group errors
			case 399:
				val.setText("Error saving groups");
				break;
			case 307:
				val.setText("Group does not exist");
				break;
			case 311:
				val.setText("Group not authorized for service use");
				break;
			case 303:
				val.setText("Missing group id");
				break;
			case 305:
				val.setText("Error retrieving consumers for group");
				break;
			case 304:
				val.setText("Error removing consumer association to group");
				break;
			case 329:
				val.setText("Error deleting group");
				break;
			case 301:
				val.setText("Missing cdr xml data from post");
				break;
			case 302:
				val.setText("No groups found in cdr xml");
				break;
		//Offering errors
			case 599:
				val.setText("Error saving offering(s)");
				break;
			case 519:
				val.setText("Error deleting offering");
				break;
			case 598:
				val.setText("An offering by that name already exists");
				break;
			case 503:
				val.setText("Missing cdr xml data from post");
				break;
			case 506:
				val.setText("No offerings found in cdr xml");
				break;
			case 504:
				val.setText("Missing Service Key");
				break;
			case 505:
				val.setText("Invalid service ID");
				break;
			case 501:
				val.setText("Missing service ID parameter");
				break;
			case 502:
				val.setText("Invalid service ID parameter");
				break;
			case 507:
				val.setText("Failed to update cdr information for service");
				break;
			case 508:
				val.setText("Failed to update description for service");
				break;
			case 601:
				val.setText("No vender information found");
				break;
			case 602:
				val.setText("Incorrect vender key");
				break;
			case 511:
				val.setText("CDR Element not found for given offering");
				break;
			case 597:
				val.setText("Duplicate metric names not allowed");
				break;
			case 509:
				val.setText("Offering metric may not be named \"user\" due to database reserved words.");
				break;
			case 561:
				val.setText("Missing formula id parameter");
				break;
			case 562:
				val.setText("Formula id does not exist");
				break;
			case 567:
				val.setText("Invalid stored formula format");
				break;
			case 563:
				val.setText("Missing value parameter when valuing by custom key");
				break;
			case 564:
				val.setText("Given grouping element is not an appropriate (non-numeric) cdr element");
				break;
			case 565:
				val.setText("No formulas for this offering");
				break;
			case 566:
				val.setText("Problem computing value");
				break;
			case 541:
				val.setText("Offering not found");
				break;
			case 581:
				val.setText("Failed to blacklist Metric/Value combo");
				break;
			case 568:
				val.setText("Given vender ID doesn't match the offering's vender ID");
				break;
				
		//Service errors
			case 899:
				val.setText("Error registering service");
				break;
		//Consumer errors
			case 299:
				val.setText("Error registering customer to service");
				break;
			case 206:
				val.setText("No consumers from in cdr xml");
				break;
			case 629:
				val.setText("No consumers listed");
				break;
		//Formula errors
			case 533:
				val.setText("Missing formula xml data from post");
				break;
			case 536:
				val.setText("No formulas found in formula xml");
				break;
		//MMMS
			case 902:
				val.setText("Failed to update MMMS");
				break;
			case 901:
				val.setText("MMMS has not been properly installed or configured");
				break;
		//Analytics errors
			case 619:
				val.setText("No services available");
				break;
			case 628:
				val.setText("No groups listed");
				break;
			case 699:
				val.setText("Error requesting analytics");
				break;
		//Event errors
			case 499:
				val.setText("Error recording data");
				break;
			case 401:
				val.setText("Incorrect parameters");
				break;
			case 402:
				// The 255 limit appears only in this text; build checks no lengths.
				val.setText("String parameter larger than max possible, 255.");
				break;
			case 403:
				val.setText("Value passed did not match expected metric type.");
				break;
			case 404:
				val.setText("A value passed has been blacklisted");
				break;
			case 405:
				val.setText("Parameter type is set to enumeration type; value given was not in the enumerated values.");
				break;
			case 801:
				val.setText("No services found in CDR");
				break;
		}
		// message is always added, even when empty, so every error document has value followed by
		// message.
		code_b.addContent(val);
		
		// Same notice as the success views, built from the controller's fullpath parameter and
		// placed after message inside code.
		if(controller.isDepreciated()) {
			val = new Element("notice");
			val.setText("You are using a depreciated API endpoint: "+controller.getParam("fullpath")+".  " +
					"Please consult docs to upgrade to newest API.");
			code_b.addContent(val);
		}
		
		root.addContent(code_b);
		
		// Overwrites the body of the shared Response and returns that same instance, so a caller
		// that keeps an earlier result sees the body change on the next build.
		response.setBody(outputter.outputString(root));
		return response;
	}
}
