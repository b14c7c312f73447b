/*
 * Builds XML response documents for group operations: registering groups, authorizing a group for
 * a service, listing a group's service limits, removing service access, deleting a group and
 * adding a limit. Each method creates a rita-namespaced response root whose code child holds a
 * fixed value and message. When the inherited controller reports the endpoint as depreciated, a
 * notice is added to that code child. Any operation data is appended next, then the root is
 * serialized with XMLOutputter and passed to setBody, and the result of getResponse is returned.
 */
package com.ibm.mmms.view;

import com.ibm.mmms.controllers.GroupController;
import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.models.standard.Limit;
import com.ibm.mmms.models.standard.Service;

import java.util.Vector;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class Group extends View {
	
	/**
	 * Hands the controller to View; every method below reads it to decide whether to add the
	 * depreciation notice and to fetch the fullpath parameter.
	 */
	public Group(GroupController controller){
		super(controller);
	}
	
	/**
	 * Writes each group as a group element holding GroupId, GroupName and GroupDescription, in
	 * vector order; an empty vector yields an empty groups element after the code block valued
	 * 300.
	 */
	public Response registerSuccess(Vector<com.ibm.mmms.models.standard.Group> groups){
		XMLOutputter outputter = new XMLOutputter();
		Element e = new Element("response","rita","http://localhost/rita/api/1.0");
		Element code = new Element("code");
		Element ce = null;
		
		ce = new Element("value");
		ce.setText("300");
		
		code.addContent(ce);
		
		ce = new Element("message");
		ce.setText("Groups registered successfully");
		
		code.addContent(ce);
		
		// The notice echoes the request's fullpath parameter so the caller sees which endpoint it
		// used; it sits inside code, after message.
		if(controller.isDepreciated()){
			ce = new Element("notice");
			ce.setText("You are using a depreciated API endpoint: " + controller.getParam("fullpath") + ".  Please consult docs to upgrade to newest API.");
			code.addContent(ce);				
		}
		
		e.addContent(code);
		
		// ce is reused for the groups container and code for each field element; both earlier
		// elements are already attached, so reassigning the variables leaves them in the tree.
		ce = new Element("groups");
		for(int i=0;i<groups.size();i++){
			com.ibm.mmms.models.standard.Group g = groups.get(i);
			Element ge = new Element("group");

			code = new Element("GroupId");
			// Concatenating with an empty string turns the id into the text JDOM needs.
			code.setText(g.getId() + "");
			ge.addContent(code);

			code = new Element("GroupName");
			code.setText(g.getName());
			ge.addContent(code);

			code = new Element("GroupDescription");
			code.setText(g.getDescription());
			ge.addContent(code);

			ce.addContent(ge);
		}
		e.addContent(ce);
		
		setBody(outputter.outputString(e));
		
		return getResponse();
	} 
	
	/**
	 * Reports authorization with code 310. key must be non-null; unless it is "-1", it names an
	 * extra element holding value, followed by a used element. For example, key "daily", value
	 * "100" and used 42 add <daily>100</daily><used>42</used> after code.
	 */
	public Response authSuccess(String key, String value, long used){
		XMLOutputter outputter = new XMLOutputter();
		Element e = new Element("response","rita","http://localhost/rita/api/1.0");
		Element code = new Element("code");
		Element ce = null;
		
		ce = new Element("value");
		ce.setText("310");
		
		code.addContent(ce);
		
		ce = new Element("message");
		ce.setText("Group authorized for service use");
		
		code.addContent(ce);
		
		if(controller.isDepreciated()){
			ce = new Element("notice");
			ce.setText("You are using a depreciated API endpoint: " + controller.getParam("fullpath") + ".  Please consult docs to upgrade to newest API.");
			code.addContent(ce);				
		}
		
		e.addContent(code);
		// a key of "-1" means there is no limit detail to report
		if(!key.equals("-1")){
			
			// The key becomes an element name, so it must be a legal XML name or JDOM's
			// constructor throws; these elements go directly under the root, not inside code.
			ce = new Element(key);
			ce.addContent(value);
			e.addContent(ce);
	
			ce = new Element("used");
			ce.addContent(used +"");
			e.addContent(ce);
		}
		setBody(outputter.outputString(e));

		return getResponse();
	}
	
	/**
	 * Describes each Limit as a service element under services, after a code block valued 320. gid
	 * and url serve only to build authUrl: url "base", service id "abc" and gid 7 give
	 * "base/sid/abc/gid/7".
	 */
	public Response listservicesSuccess(int gid, Vector<Limit> limits, String url){
		XMLOutputter outputter = new XMLOutputter();
		Element e = new Element("response","rita","http://localhost/rita/api/1.0");
		Element code = new Element("code");
		Element ce = null;
		
		ce = new Element("value");
		ce.setText("320");
		
		code.addContent(ce);
		
		ce = new Element("message");
		ce.setText("List of authorized services for group retrieved successfully");
		
		code.addContent(ce);
		
		if(controller.isDepreciated()){
			ce = new Element("notice");
			ce.setText("You are using a depreciated API endpoint: " + controller.getParam("fullpath") + ".  Please consult docs to upgrade to newest API.");
			code.addContent(ce);				
		}
		e.addContent(code);
		

		ce = new Element("services");
		for(int i=0;i<limits.size();i++){
			Limit l = limits.get(i);
			l.hasAccess();
			// A Service is built from the limit's service id to supply the name, key and authUrl
			// fields; the limit fields come from the Limit itself.
			Service s = new Service(l.getServiceId());
			Element se = new Element("service");

			Element annot = null;
			annot = new Element("name");
			annot.setText(s.getName());
			se.addContent(annot);

			annot = new Element("key");
			annot.setText(s.getServiceId());
			se.addContent(annot);

			annot = new Element("authUrl");
			annot.setText(url + "/sid/" + s.getServiceId() + "/gid/" + gid);
			se.addContent(annot);
			
			annot = new Element("limitType");
			annot.setText(l.getLimitType());
			se.addContent(annot);
			
			annot = new Element("limitBy");
			annot.setText(l.getType());
			se.addContent(annot);
			
			annot = new Element("totalUsed");
			// The used count is turned into text by concatenation, while totalAvailable takes the
			// limit's value text as it is.
			annot.setText(l.getUsed() + "");
			se.addContent(annot);

			annot = new Element("totalAvailable");
			annot.setText(l.getValue());
			se.addContent(annot);

			ce.addContent(se);
		}
		e.addContent(ce);
		setBody(outputter.outputString(e));

		return getResponse();
	}
	
	/**
	 * Confirms removal with code 340, with the group and service names in the message; nothing
	 * beyond the code block is written.
	 */
	public Response removeServiceSuccess(com.ibm.mmms.models.standard.Group g, Service s){
		XMLOutputter outputter = new XMLOutputter();
		Element e = new Element("response","rita","http://localhost/rita/api/1.0");
		Element code = new Element("code");
		Element ce = null;
		
		ce = new Element("value");
		ce.setText("340");
		
		code.addContent(ce);
		
		ce = new Element("message");
		ce.setText("Removed access for " + g.getName() + " from " + s.getName());
		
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
	
	/**
	 * Only the code block is written, with value 330 and a fixed message.
	 */
	public Response deleteSuccess(){
		XMLOutputter outputter = new XMLOutputter();
		Element e = new Element("response","rita","http://localhost/rita/api/1.0");
		Element code = new Element("code");
		Element ce = null;
		
		ce = new Element("value");
		ce.setText("330");
		
		code.addContent(ce);
		
		ce = new Element("message");
		ce.setText("Group deleted successfully");
		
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
	
	/**
	 * Only the code block is written, with value 380 and a fixed message.
	 */
	public Response registerlimitSuccess(com.ibm.mmms.models.standard.Group g){
		XMLOutputter outputter = new XMLOutputter();
		Element e = new Element("response","rita","http://localhost/rita/api/1.0");
		Element code = new Element("code");
		Element ce = null;
		
		ce = new Element("value");
		ce.setText("380");
		
		code.addContent(ce);
		
		ce = new Element("message");
		ce.setText("Group limit added successfully");
		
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
