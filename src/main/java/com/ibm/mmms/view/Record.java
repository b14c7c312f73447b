/*
 * Produces the XML reply for a recording request: a rita-namespaced response whose code block
 * holds value 400 and a success message, plus a notice when the controller flags the endpoint as
 * depreciated.
 */
package com.ibm.mmms.view;

import com.ibm.mmms.controllers.RecordController;
import com.ibm.mmms.framework.models.objects.Response;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class Record extends View {
	
	public Record(RecordController controller){
		super(controller);
	}
	
	/**
	 * No recorded data is echoed back; only the code block is serialized and set as the body
	 * before the response is returned.
	 */
	public Response recordSuccess(){
		XMLOutputter outputter = new XMLOutputter();
		Element e = new Element("response","rita","http://localhost/rita/api/1.0");
		Element code = new Element("code");
		Element ce = null;
		
		ce = new Element("value");
		ce.setText("400");
		
		code.addContent(ce);
		
		ce = new Element("message");
		ce.setText("Data recorded successfully");
		
		code.addContent(ce);
		
		if(controller.isDepreciated()){
			ce = new Element("notice");
			ce.setText("You are using a depreciated API endpoint: " + controller.getParam("fullpath") + ".  Please consult docs to upgrade to newest API.");
			code.addContent(ce);				
		}
		e.addContent(code);
		
		setBody(outputter.outputString(e));
		
		return getResponse();
	}

}
