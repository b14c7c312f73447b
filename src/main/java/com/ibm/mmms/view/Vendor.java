/*
 * Builds the XML bodies of successful vendor API replies with JDOM. Every method makes a
 * namespaced "response" root and a "code" child that holds a numeric value, a message and, when
 * the controller marks the endpoint as depreciated, a notice. It then adds the data for that
 * operation, serializes the tree with XMLOutputter, stores the string as the body of the Response
 * held by View and returns that Response. All methods write to that one Response, so each call
 * replaces the body from the call before.
 */
package com.ibm.mmms.view;

import com.ibm.mmms.controllers.VendorController;
import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.models.objects.CDRElement;
import com.ibm.mmms.models.standard.Consumer;
import com.ibm.mmms.models.standard.Group;
import com.ibm.mmms.models.standard.Service;

import java.util.Vector;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Each success method has a fixed code: 100 for register and password change, 110 for auth, 120
 * for services, 130 for consumers, 140 for groups and 150 for delete. Failures go through the
 * inherited error method instead.
 */
public class Vendor extends View {
	
	/**
	 * @param c VendorController
	 * 
	 * @see com.ibm.mmms.view.View#View(com.ibm.mmms.controllers.DefaultController)
	 */
	public Vendor(VendorController c) { super(c); }
	
	/**
	 * Builds response for successful vendor registration.  Sets a
	 * code of <pre>100</pre> in the response.
	 * @param key String - vendor key
	 * @return Response
	 */
	public Response registerSuccess(String key) {
		
		XMLOutputter outputter = new XMLOutputter();
		
		// Only the root gets the prefix and namespace; children are made with no namespace, so
		// they serialize as plain unprefixed tags.
		Element root = new Element("response", "rita", "http://localhost/rita/api/1.0");
		
		Element mc = new Element("code");
		Element tmp = null;
		tmp = new Element("value");
		tmp.setText("100");
		mc.addContent(tmp);
		tmp = new Element("message");
		tmp.setText("Vendor registered successfully");
		mc.addContent(tmp);
		// The notice goes inside the code element, after value and message. Its text embeds the
		// controller's "fullpath" parameter, so the client sees which path it called.
		if (this.controller.isDepreciated() == true) {
			tmp = new Element("notice");
	      tmp.setText("You are using a depreciated API endpoint: "+this.controller.getParam("fullpath")+".  Please consult docs to upgrade to newest API.");
	      mc.addContent(tmp);
		}
		root.addContent(mc);
		
		// mc is reused for the next element. The code element is already attached to root, so
		// reassigning the variable leaves the tree unchanged.
		mc = new Element("vendorKey");
		// The key is added as text content. For example, registerSuccess("k1") yields a response
		// with code 100 followed by a vendorKey element containing k1.
		mc.addContent(key);
		root.addContent(mc);
		
		// setBody overwrites any body already on the shared Response, and the same object is
		// returned to the caller.
		this.setBody(outputter.outputString(root));
		return this.getResponse();
		
	}
	
	/**
	 * Builds response for successful vendor password change request.
	 * Sets a code of <pre>100</pre> in the response.
	 * @param key String - vendor key
	 * @return Response
	 */
	public Response updatePasswordSuccess(String key) {
		
		// Same layout as registerSuccess; only the message text differs, and the vendor key is
		// echoed back in vendorKey.
		XMLOutputter outputter = new XMLOutputter();
		
		Element root = new Element("response", "rita", "http://localhost/rita/api/1.0");
		
		Element mc = new Element("code");
		Element tmp = null;
		tmp = new Element("value");
		tmp.setText("100");
		mc.addContent(tmp);
		tmp = new Element("message");
		tmp.setText("Vendor password changed successfully");
		mc.addContent(tmp);
		if (this.controller.isDepreciated() == true) {
			tmp = new Element("notice");
	      tmp.setText("You are using a depreciated API endpoint: "+this.controller.getParam("fullpath")+".  Please consult docs to upgrade to newest API.");
	      mc.addContent(tmp);
		}
		root.addContent(mc);
		
		mc = new Element("vendorKey");
		mc.addContent(key);
		root.addContent(mc);
		
		this.setBody(outputter.outputString(root));
		return this.getResponse();
		
	}
	
	/**
	 * Builds response for successful vendor auth request
	 * and sets a code of <pre>110</pre> in the response.
	 * @param key String - vendor key
	 * @return Response
	 */
	public Response authSuccess(String key) {
		
		// Same layout as the other key replies but with code 110, so clients can tell an auth
		// reply from a registration reply.
		XMLOutputter outputter = new XMLOutputter();
		
		Element root = new Element("response", "rita", "http://localhost/rita/api/1.0");
		
		Element mc = new Element("code");
		Element tmp = null;
		tmp = new Element("value");
		tmp.setText("110");
		mc.addContent(tmp);
		tmp = new Element("message");
		tmp.setText("Vendor has been authenticated");
		mc.addContent(tmp);
		if (this.controller.isDepreciated() == true) {
			tmp = new Element("notice");
	      tmp.setText("You are using a depreciated API endpoint: "+this.controller.getParam("fullpath")+".  Please consult docs to upgrade to newest API.");
	      mc.addContent(tmp);
		}
		root.addContent(mc);
		
		mc = new Element("vendorKey");
		mc.addContent(key);
		root.addContent(mc);
		
		this.setBody(outputter.outputString(root));
		return this.getResponse();
		
	}
	
	/**
	 * Builds response for a successful list services request, listing
	 * each service and setting a code of <pre>120</pre> in the response.
	 * @param services Vector&lt;Service&gt;
	 * @param uri String - service endpoint
	 * @return Response
	 */
	public Response listservicesSuccess(Vector<Service> services, String uri) {
		
		XMLOutputter outputter = new XMLOutputter();
		
		Element root = new Element("response", "rita", "http://localhost/rita/api/1.0");
		
		Element mc = new Element("code");
		Element tmp = null;
		tmp = new Element("value");
		tmp.setText("120");
		mc.addContent(tmp);
		tmp = new Element("message");
		tmp.setText("Vendor list services request successful");
		mc.addContent(tmp);
		if (this.controller.isDepreciated() == true) {
			tmp = new Element("notice");
	      tmp.setText("You are using a depreciated API endpoint: "+this.controller.getParam("fullpath")+".  Please consult docs to upgrade to newest API.");
	      mc.addContent(tmp);
		}
		root.addContent(mc);
		
		Service s;
		// The services wrapper is always added, so an empty vector gives an empty services element
		// rather than no element. Two services give two service children in vector order.
		Element mc2 = new Element("services");
		for (int i = 0; i < services.size(); i++) {
			
			s = services.get(i);
			
			mc = new Element("service");
			tmp = null;
			
			tmp = new Element("name");
			tmp.setText(s.getName());
			mc.addContent(tmp);
			
			tmp = new Element("description");
			tmp.setText(s.getDescription());
			mc.addContent(tmp);

			tmp = new Element("key");
			// The service's id is published under the element name "key".
			tmp.setText(s.getServiceId());
			mc.addContent(tmp);
			
			// Each CDRElement of the service becomes one field child, in the order getCDRElements
			// returns them.
			tmp = new Element("fields");
			Vector<CDRElement> elements = s.getCDRElements();
			for (int k = 0; k < elements.size(); k++) {
	        CDRElement e = elements.get(k);
	        Element field = new Element("field");
	        Element tmp2 = new Element("name");
	        tmp2.setText(e.getName());
	        field.addContent(tmp2);
	        tmp2 = new Element("type");
	        tmp2.setText(e.getType());
	        field.addContent(tmp2);
	        tmp2 = new Element("required");
	        // Concatenating with an empty string turns the boolean into the text "true" or
	        // "false".
	        tmp2.setText(e.isRequired()+"");
	        field.addContent(tmp2);
	        tmp2 = new Element("enumeration");
	        // The enumeration element is always written and is empty unless the element is
	        // enumerated. A non-enumerated field therefore still has an enumeration tag, with no
	        // text.
	        tmp2.setText( (e.isEnumerated()) ? e.getEnum() : "" );
	        field.addContent(tmp2);
	        tmp.addContent(field);
			}
			mc.addContent(tmp);
			
      // Every service in the list gets the same url, the uri passed by the caller.
      tmp = new Element("url");
			tmp.setText(uri);
			mc.addContent(tmp);
			
      mc2.addContent(mc);
		}
      
		root.addContent(mc2);
		
		this.setBody(outputter.outputString(root));
		return this.getResponse();
		
	}
	
	/**
	 * Builds response for a successful list consumers request and
	 * adds a code of <pre>130</pre>.
	 * @param consumers Vector&lt;Consumer&gt;
	 * @return Response
	 */
	public Response listconsumersSuccess(Vector<Consumer> consumers) {
		
		XMLOutputter outputter = new XMLOutputter();
		
		Element root = new Element("response", "rita", "http://localhost/rita/api/1.0");
		
		Element mc = new Element("code");
		Element tmp = null;
		tmp = new Element("value");
		tmp.setText("130");
		mc.addContent(tmp);
		tmp = new Element("message");
		tmp.setText("Vendor list consumers request successful");
		mc.addContent(tmp);
		if (this.controller.isDepreciated() == true) {
			tmp = new Element("notice");
	      tmp.setText("You are using a depreciated API endpoint: "+this.controller.getParam("fullpath")+".  Please consult docs to upgrade to newest API.");
	      mc.addContent(tmp);
		}
		root.addContent(mc);
		
		Consumer c;
		// As with services, the consumers wrapper is present even when the vector is empty.
		Element mc2 = new Element("consumers");
		for (int i = 0; i < consumers.size(); i++) {
			
			c = consumers.get(i);
			
			mc = new Element("consumer");
			tmp = null;
			
			tmp = new Element("id");
			// Appending an empty string converts the id to text whatever its declared type;
			// groupId below is converted the same way.
			tmp.setText(c.getConsumerId()+"");
			mc.addContent(tmp);
			
			tmp = new Element("groupId");
			tmp.setText(c.getGroupId()+"");
			mc.addContent(tmp);
			
			tmp = new Element("name");
			tmp.setText(c.getName());
			mc.addContent(tmp);

			tmp = new Element("email");
			tmp.setText(c.getEmail());
			mc.addContent(tmp);
			
      mc2.addContent(mc);
      
		}
		root.addContent(mc2);
		
		this.setBody(outputter.outputString(root));
		return this.getResponse();
		
	}
	
	/**
	 * Builds response for a successful list groups request and
	 * appends a code of <pre>140</pre>.
	 * @param groups Vector&lt;Group&gt;
	 * @return Response
	 */
	public Response listgroupsSuccess(Vector<Group> groups) {
		
		XMLOutputter outputter = new XMLOutputter();
		
		Element root = new Element("response", "rita", "http://localhost/rita/api/1.0");
		
		Element mc = new Element("code");
		Element tmp = null;
		tmp = new Element("value");
		tmp.setText("140");
		mc.addContent(tmp);
		tmp = new Element("message");
		tmp.setText("Vendor list groups request successful");
		mc.addContent(tmp);
		if (this.controller.isDepreciated() == true) {
			tmp = new Element("notice");
	      tmp.setText("You are using a depreciated API endpoint: "+this.controller.getParam("fullpath")+".  Please consult docs to upgrade to newest API.");
	      mc.addContent(tmp);
		}
		root.addContent(mc);
		
		Group g;
		// Groups follow the consumer pattern: one group child per entry with id, name and
		// description, inside an always-present groups wrapper.
		Element mc2 = new Element("groups");
		for (int i = 0; i < groups.size(); i++) {
			
			g = groups.get(i);
			
			mc = new Element("group");
			tmp = null;
			
			tmp = new Element("id");
			tmp.setText(g.getId()+"");
			mc.addContent(tmp);
			
			tmp = new Element("name");
			tmp.setText(g.getName());
			mc.addContent(tmp);

			tmp = new Element("description");
			tmp.setText(g.getDescription());
			mc.addContent(tmp);
			
      mc2.addContent(mc);
		}
      
		root.addContent(mc2);
		
		this.setBody(outputter.outputString(root));
		return this.getResponse();
		
	}
	
	/**
	 * Builds response for a successful vendor deletion request,
	 * simply setting a code of <pre>150</pre> in the response.
	 * @return Response
	 */
	public Response deleteSuccess() {
		
		// A delete reply carries only the code element, with no key or list after it.
		XMLOutputter outputter = new XMLOutputter();
		
		Element root = new Element("response", "rita", "http://localhost/rita/api/1.0");
		
		Element mc = new Element("code");
		Element tmp = null;
		tmp = new Element("value");
		tmp.setText("150");
		mc.addContent(tmp);
		tmp = new Element("message");
		tmp.setText("Vendor has been deleted");
		mc.addContent(tmp);
		if (this.controller.isDepreciated() == true) {
			tmp = new Element("notice");
	      tmp.setText("You are using a depreciated API endpoint: "+this.controller.getParam("fullpath")+".  Please consult docs to upgrade to newest API.");
	      mc.addContent(tmp);
		}
		root.addContent(mc);
		
		this.setBody(outputter.outputString(root));
		return this.getResponse();
		
	}
	
}
