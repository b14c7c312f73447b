/*
 * Builds the XML bodies of the success responses for consumer operations, with one method per
 * outcome. Each method creates a namespaced response root and fills a code block with a fixed
 * numeric status value and message. It adds a deprecation notice when the controller reports
 * isDepreciated(), then appends any payload elements. It serializes the tree with XMLOutputter
 * into the inherited body through setBody, then returns getResponse(). Every method reads the
 * deprecation flag and the fullpath parameter from the controller handed to the constructor, and
 * the body must be set before getResponse() is called.
 */
package com.ibm.mmms.view;

import com.ibm.mmms.controllers.ConsumerController;
import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.models.standard.Limit;

import java.util.Vector;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/*
 * Consumer oriented view functions
 */
public class Consumer extends View {

	/**
	 * Passes the controller up to View; the inherited controller field it fills is what every
	 * method here queries for isDepreciated() and getParam("fullpath").
	 */
	public Consumer(ConsumerController controller) {
		super(controller);
	}

	/**
	 * Get register success
	 * @param consumers
	 * @return
	 */
	public Response registerSuccess(Vector<com.ibm.mmms.models.standard.Consumer> consumers) {
		// Status 200 response listing every consumer in the given vector; an empty vector still
		// produces an empty consumers element after the code block.
		XMLOutputter outputter = new XMLOutputter();
		// Only the root carries the prefixed namespace; the child elements are created without
		// one, so they serialize unprefixed inside it.
		Element root = new Element("response", "rita", "http://localhost/rita/api/1.0");

		Element code_b = new Element("code");
		Element val = null;

		val = new Element("value");
		val.setText("200");
		code_b.addContent(val);

		val = new Element("message");
		val.setText("Consumer registered successfully");
		code_b.addContent(val);
		
		// The notice embeds the request's fullpath parameter, e.g. a fullpath of /old/path gives
		// "You are using a depreciated API endpoint: /old/path.  Please consult docs to upgrade to
		// newest API."
		if(controller.isDepreciated()) {
			val = new Element("notice");
			val.setText("You are using a depreciated API endpoint: "+controller.getParam("fullpath")+".  " +
					"Please consult docs to upgrade to newest API.");
			code_b.addContent(val);
		}
		
		// code is attached only after the optional notice is added, so the document order is
		// value, message, then notice when present.
		root.addContent(code_b);

		Element consumers_b =  new Element("consumers");
		// Consumers are written in vector order, each as cid, name, email and groupId; cid and
		// groupId are turned into text by concatenating with an empty string.
		for(int i = 0; i < consumers.size(); i++) {
			com.ibm.mmms.models.standard.Consumer c = consumers.get(i);
			Element consumer_b = new Element("consumer");

			Element e = new Element("cid");
			e.addContent("" + c.getConsumerId());
			consumer_b.addContent(e);

			e = new Element("name");
			e.addContent(c.getName());
			consumer_b.addContent(e);

			e = new Element("email");
			e.addContent(c.getEmail());
			consumer_b.addContent(e);
			
			e = new Element("groupId");
			e.addContent(""+c.getGroupId());
			consumer_b.addContent(e);
			
			consumers_b.addContent(consumer_b);
		}
		root.addContent(consumers_b);

		// A default XMLOutputter writes the tree compactly with no indentation; setBody must run
		// before getResponse so the returned Response carries this XML.
		setBody(outputter.outputString(root));
		return getResponse();
	}

	/**
	 * Get auth success
	 * @param key
	 * @param value
	 * @return
	 */
	public Response authSuccess(String key, String value, long used, String type) {
		// Status 210 response: limitType is always written, while the key-named element and the
		// used count are added only when key is not the sentinel "-1".
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "rita", "http://localhost/rita/api/1.0");

		Element code_b = new Element("code");
		Element val = null;

		val = new Element("value");
		val.setText("210");
		code_b.addContent(val);

		val = new Element("message");
		val.setText("Consumer authorized for service use");
		code_b.addContent(val);
		
		if(controller.isDepreciated()) {
			val = new Element("notice");
			val.setText("You are using a depreciated API endpoint: "+controller.getParam("fullpath")+".  " +
					"Please consult docs to upgrade to newest API.");
			code_b.addContent(val);
		}

		root.addContent(code_b);
		
		Element type_b = new Element("limitType");
		// addContent with a String appends type as the text of limitType.
		type_b.addContent(type);
		root.addContent(type_b);
		
		// key becomes the element name itself, so it must be a legal XML name or the JDOM
		// constructor throws; e.g. key "hits", value "100", used 42 yields
		// <hits>100</hits><used>42</used> after limitType. A null key throws at this comparison.
		if(!key.equals("-1")) {
			Element key_b = new Element(key);
			key_b.addContent(value);
			root.addContent(key_b);
			
			Element used_b = new Element("used");
			used_b.addContent(used+"");
			root.addContent(used_b);
		}
		
		setBody(outputter.outputString(root));
		return getResponse();
	}

	/**
	 * Get delete success
	 * @return
	 */
	public Response deleteSuccess() {
		// Status 230 response consisting of the code block only, with no payload.
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "rita", "http://localhost/rita/api/1.0");

		Element code_b = new Element("code");
		Element val = null;

		val = new Element("value");
		val.setText("230");
		code_b.addContent(val);

		val = new Element("message");
		val.setText("Consumer deleted successfully");
		code_b.addContent(val);
		
		if(controller.isDepreciated()) {
			val = new Element("notice");
			val.setText("You are using a depreciated API endpoint: "+controller.getParam("fullpath")+".  " +
					"Please consult docs to upgrade to newest API.");
			code_b.addContent(val);
		}

		root.addContent(code_b);

		setBody(outputter.outputString(root));
		return getResponse();
	}

	/**
	 * Get list services success
	 * @param cid
	 * @param limits
	 * @return
	 */
	public Response listservicesSuccess(String cid, Vector<Limit> limits, String host) {
		// Status 220 response with one service element per limit, in vector order; an empty vector
		// yields an empty services element.
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "rita", "http://localhost/rita/api/1.0");

		Element code_b = new Element("code");
		Element val = null;

		val = new Element("value");
		val.setText("220");
		code_b.addContent(val);

		val = new Element("message");
		val.setText("List of authorized services for consumer retrieved successfully");
		code_b.addContent(val);
		
		if(controller.isDepreciated()) {
			val = new Element("notice");
			val.setText("You are using a depreciated API endpoint: "+controller.getParam("fullpath")+".  " +
					"Please consult docs to upgrade to newest API.");
			code_b.addContent(val);
		}

		root.addContent(code_b);

		Element services = new Element("services");
		for(int i = 0; i < limits.size(); i++) {
			Limit l = limits.get(i);
			l.hasAccess();
			// A Service is built from the limit's service id, and its name and id fill the name
			// and key elements below.
			com.ibm.mmms.models.standard.Service s = new com.ibm.mmms.models.standard.Service(l.getServiceId());


			Element ser = new Element("service");

			val = null;

			val = new Element("name");
			val.setText(s.getName());
			ser.addContent(val);

			val = new Element("key");
			val.setText(s.getServiceId());
			ser.addContent(val);

			val = new Element("authUrl");
			// authUrl is concatenated from host, the service id and cid, e.g. host "H", service id
			// "abc" and cid "7" give "H/sid/abc/cid/7".
			val.setText(host + "/sid/" + s.getServiceId() + "/cid/" + cid);
			ser.addContent(val);
			
			val = new Element("consumerId");
			val.setText(cid);
			ser.addContent(val);
			
			val = new Element("limitType");
			val.setText(l.getLimitType());
			ser.addContent(val);
			
			// groupId is added only for limits whose type is exactly "Group"; putting the constant
			// first means a null limit type skips the branch instead of throwing.
			if("Group".equals(l.getLimitType())) {
				val = new Element("groupId");
				val.setText(l.getId());
				ser.addContent(val);
			}
			
			// limitBy carries getType(), totalUsed carries getUsed() as text, and totalAvailable
			// carries getValue().
			val = new Element("limitBy");
			val.setText(l.getType());
			ser.addContent(val);
			
			val = new Element("totalUsed");
			val.setText(""+l.getUsed());
			ser.addContent(val);
			
			val = new Element("totalAvailable");
			val.setText(l.getValue());
			ser.addContent(val);

			services.addContent(ser);
		}
		root.addContent(services);

		setBody(outputter.outputString(root));
		return getResponse();
	}

	/**
	 * Get remove success
	 * @param consumer
	 * @return
	 */
	public Response removeServiceSuccess(com.ibm.mmms.models.standard.Consumer consumer, com.ibm.mmms.models.standard.Service s) {
		// Status 240 response; the message names both sides, e.g. consumer "A" and service "S"
		// give "Removed access for A from S".
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "rita", "http://localhost/rita/api/1.0");

		Element code_b = new Element("code");
		Element val = null;

		val = new Element("value");
		val.setText("240");
		code_b.addContent(val);

		val = new Element("message");
		val.setText("Removed access for " + consumer.getName() + " from " + s.getName());
		code_b.addContent(val);
		
		if(controller.isDepreciated()) {
			val = new Element("notice");
			val.setText("You are using a depreciated API endpoint: "+controller.getParam("fullpath")+".  " +
					"Please consult docs to upgrade to newest API.");
			code_b.addContent(val);
		}

		root.addContent(code_b);

		setBody(outputter.outputString(root));
		return getResponse();
	}
	
	/**
	 * Get remove success
	 * @param consumer
	 * @return
	 */
	public Response removeGroupSuccess(com.ibm.mmms.models.standard.Consumer consumer, com.ibm.mmms.models.standard.Group g) {
		// Status 250 response, shaped like removeServiceSuccess but naming the group instead of
		// the service.
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "rita", "http://localhost/rita/api/1.0");

		Element code_b = new Element("code");
		Element val = null;

		val = new Element("value");
		val.setText("250");
		code_b.addContent(val);

		val = new Element("message");
		val.setText("Removed access for " + consumer.getName() + " from " + g.getName());
		code_b.addContent(val);
		
		if(controller.isDepreciated()) {
			val = new Element("notice");
			val.setText("You are using a depreciated API endpoint: "+controller.getParam("fullpath")+".  " +
					"Please consult docs to upgrade to newest API.");
			code_b.addContent(val);
		}

		root.addContent(code_b);

		setBody(outputter.outputString(root));
		return getResponse();
	}

	/**
	 * Get getgroup success
	 * @param consumer
	 * @param group
	 * @return
	 */
	public Response getgroupSuccess(com.ibm.mmms.models.standard.Consumer consumer, com.ibm.mmms.models.standard.Group group) {
		// Status 260 response; only the group is written, and the consumer argument is not read.
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "rita", "http://localhost/rita/api/1.0");

		Element code_b = new Element("code");
		Element val = null;

		val = new Element("value");
		val.setText("260");
		code_b.addContent(val);

		val = new Element("message");
		val.setText("Retrieved consumer group successfully");
		code_b.addContent(val);
		
		if(controller.isDepreciated()) {
			val = new Element("notice");
			val.setText("You are using a depreciated API endpoint: "+controller.getParam("fullpath")+".  " +
					"Please consult docs to upgrade to newest API.");
			code_b.addContent(val);
		}

		root.addContent(code_b);

		// A single group element with GroupId, GroupName and GroupDescription children, in that
		// order; the id is turned into text by concatenation.
		Element groups =  new Element("group");

		Element id =  new Element("GroupId");
		id.setText(group.getId()+"");
		groups.addContent(id);
		
		Element name =  new Element("GroupName");
		name.setText(group.getName());
		groups.addContent(name);
		
		Element desc =  new Element("GroupDescription");
		desc.setText(group.getDescription());
		groups.addContent(desc);
		
		root.addContent(groups);

		setBody(outputter.outputString(root));
		return getResponse();
	}

	/**
	 * Get registergroup success
	 * @param consumer
	 * @param group
	 * @return
	 */
	public Response registergroupSuccess(com.ibm.mmms.models.standard.Consumer consumer, com.ibm.mmms.models.standard.Group group) {
		// Status 270 response with the code block only; neither the consumer nor the group appears
		// in the output.
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "rita", "http://localhost/rita/api/1.0");

		Element code_b = new Element("code");
		Element val = null;

		val = new Element("value");
		val.setText("270");
		code_b.addContent(val);

		val = new Element("message");
		val.setText("Registered consumer to group successfully");
		code_b.addContent(val);
		
		if(controller.isDepreciated()) {
			val = new Element("notice");
			val.setText("You are using a depreciated API endpoint: "+controller.getParam("fullpath")+".  " +
					"Please consult docs to upgrade to newest API.");
			code_b.addContent(val);
		}

		root.addContent(code_b);

		setBody(outputter.outputString(root));
		return getResponse();
	}

	/**
	 * Get registerlimit success
	 * @param consumer
	 * @return
	 */
	public Response registerlimitSuccess(com.ibm.mmms.models.standard.Consumer consumer) {
		// Status 280 response with the code block only; the consumer argument is not read.
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "rita", "http://localhost/rita/api/1.0");

		Element code_b = new Element("code");
		Element val = null;

		val = new Element("value");
		val.setText("280");
		code_b.addContent(val);

		val = new Element("message");
		val.setText("Consumer limit added successfully");
		code_b.addContent(val);
		
		if(controller.isDepreciated()) {
			val = new Element("notice");
			val.setText("You are using a depreciated API endpoint: "+controller.getParam("fullpath")+".  " +
					"Please consult docs to upgrade to newest API.");
			code_b.addContent(val);
		}

		root.addContent(code_b);

		setBody(outputter.outputString(root));
		return getResponse();
	}

}
