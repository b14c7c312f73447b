/*
 * Returns fixed plain-text install results; each method sets a short message as body and the type
 * to text, unlike the XML-building views.
 */
package com.ibm.mmms.view;

import com.ibm.mmms.controllers.InstallController;
import com.ibm.mmms.framework.models.objects.Response;

public class Install extends View {
	
	public Install(InstallController controller){
		super(controller);
	}
	
	public Response installSuccess(){
		setBody("Install Successful");
		setType("text");
		return getResponse();
	}
	
	public Response installFailure(){
		setBody("Install Failure");
		setType("text");
		return getResponse();
	}

}
