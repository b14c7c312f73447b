package com.ibm.mmms.view;

import com.ibm.mmms.controllers.UpdateController;
import com.ibm.mmms.framework.models.objects.Response;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * 
 * A view that allows an end user to update
 * a RITA database with a new schema
 * 
 */
public class Update extends View{
	
	/**
	 * Constructor
	 * 
	 * @param controller - the update controller
	 */
	public Update(UpdateController controller){
		super(controller);
	}
	
	public Response updateSuccess() {
		// These two replies are plain text, not the XML envelope the other views use, so the type
		// is switched to text.
		setBody("Successfully updated database with new tables");
		setType("text");
		return this.getResponse();
	}

	public Response updateFailure() {
		setBody("Failed to update database with new tables");
		setType("text");
		return this.getResponse();
	}
	
	/**
	 * Response for auth failure
	 * 
	 * @return Response object containing xml response
	 */
	public Response authFailure() {
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "rita", "http://localhost/rita/api/1.0");
		Element node = new Element("code");
		Element child = null;
		
		child = new Element("value");
		// The code is set as the string 000 so its leading zeros survive; read as a number it
		// would be 0.
		child.setText("000");
		node.addContent(child);
		
		child = new Element("message");
		child.setText("Admin authentication failure");
		node.addContent(child);
		
		//if depreciated
		if(controller.isDepreciated()){
			child = new Element("notice");
			child.setText("You are using a depreciated API endpoint: " + controller.getParam("fullpath") + ".  " +
					"Please consult docs to upgrade to newest API.");
			node.addContent(child);
		}
		
		root.addContent(node);

		setBody(outputter.outputString(root));
		return getResponse();
	}
}
