/*
 * Builds the response bodies for service-related API calls. Each method assembles a JDOM tree
 * under a namespaced "response" root, starting with a "code" element that holds a numeric status
 * value and a message. It then adds a method-specific payload, serializes the tree with
 * XMLOutputter, and passes the text to the inherited setBody before returning getResponse(). Most
 * methods also consult the controller and append a notice naming the request's fullpath parameter.
 * valueJsonSuccess leaves this path: it writes JSON by hand into its own Response rather than
 * going through setBody.
 */
package com.ibm.mmms.view;

import com.ibm.mmms.controllers.OfferingController;
import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.models.objects.CDRElement;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.json.simple.JSONValue;

/**
 * 
 * Service View
 * 
 */
public class Service extends View{
	
	/**
	 * Constructor
	 * 
	 * @param controller - the offering controller
	 */
	public Service(OfferingController controller){
		// Passes the controller to the base View; the inherited controller field reached in the
		// methods below is what the isDepreciated checks and getParam("fullpath") calls read.
		super(controller);
	}
	
	/**
	 * View for a successful service registration
	 * 
	 * @param services the registered services
	 * @param url the record API endpoint
	 * @return XML response for the registration attempt
	 */
	public Response registerSuccess(Vector<com.ibm.mmms.models.standard.Service> services, String url){
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "rita", "http://localhost/rita/api/1.0");
		Element node = new Element("code");
		Element child = null;
		
		child = new Element("value");
		// Status 500 is what this view reports for a successful registration; the edit,
		// remove-metric and import successes reuse the same value, so only the message text tells
		// those responses apart.
		child.setText("500");
		node.addContent(child);
		
		child = new Element("message");
		child.setText("Services registered successfully");
		node.addContent(child);
		
		//if depreciated
			if(controller.isDepreciated()){
				child = new Element("notice");
				child.setText("You are using a depreciated API endpoint: " + controller.getParam("fullpath") + ".  " +
						"Please consult docs to upgrade to newest API.");
				node.addContent(child);
			}
		
		root.addContent(node);
		
		// Node has already been attached to root by this point, so reassigning node inside the
		// loop builds new elements without disturbing the code block already in the tree.
		Element servicesNode = new Element("services");

		// One service element is produced per entry, in vector order; an empty vector still yields
		// an empty services element.
		for(int i = 0; i < services.size(); i ++){
			com.ibm.mmms.models.standard.Service s = services.get(i);
			Element serviceNode = new Element("service");
			node = new Element("VendorServiceName");
			node.setText(s.getName());
			serviceNode.addContent(node);
			
			node = new Element("VendorServicePublicKey");
			node.setText(s.getServiceId());
			serviceNode.addContent(node);
			
			node = new Element("RecordAPIEndpoint");
			// Every service receives the same endpoint url argument, while name, key and sample
			// come from each individual Service.
			node.setText(url);
			serviceNode.addContent(node);
			
			node = new Element("RecordAPIExample");
			node.setText(s.getSample());
			serviceNode.addContent(node);
			
			servicesNode.addContent(serviceNode);
		}
		root.addContent(servicesNode);

		// The tree is serialized to a string only after it is complete, so anything added to root
		// after this call would not reach the body.
		setBody(outputter.outputString(root));
		return getResponse();
	}

	public Response editSuccess() {
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "rita", "http://localhost/rita/api/1.0");
		Element node = new Element("code");
		Element child = null;
		
		child = new Element("value");
		// Edit success carries only the status block, with the same 500 value as registration.
		child.setText("500");
		node.addContent(child);
		
		child = new Element("message");
		child.setText("Offerings updated successfully");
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

	public Response removemetricSuccess() {
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "rita", "http://localhost/rita/api/1.0");
		Element node = new Element("code");
		Element child = null;
		
		child = new Element("value");
		child.setText("500");
		node.addContent(child);
		
		child = new Element("message");
		child.setText("Metric successfully removed");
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

	public Response deleteSuccess() {
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "rita", "http://localhost/rita/api/1.0");
		Element node = new Element("code");
		Element child = null;
		
		child = new Element("value");
		// Deletion reports 510, the same value deleteblacklistSuccess uses, so the message
		// distinguishes the two.
		child.setText("510");
		node.addContent(child);
		
		child = new Element("message");
		child.setText("Service deleted successfully");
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

	public Response importdataSuccess() {
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "rita", "http://localhost/rita/api/1.0");
		Element node = new Element("code");
		Element child = null;
		
		child = new Element("value");
		child.setText("500");
		node.addContent(child);
		
		child = new Element("message");
		child.setText("Offering data imported successfully");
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

	public Response importdataFailure() {
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "rita", "http://localhost/rita/api/1.0");
		Element node = new Element("code");
		Element child = null;
		
		child = new Element("value");
		// 599 marks the failed import; the structure otherwise matches importdataSuccess, so the
		// caller signals the outcome by choosing which of the two methods to call.
		child.setText("599");
		node.addContent(child);
		
		child = new Element("message");
		child.setText("Offering data imported failed");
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
	
	/**
	 * XML Success view
	 * @param value - computed values keyed by group
	 * @return a single value element, or one group element per key
	 */	
	public Response valueSuccess(Hashtable<String, Integer> value){
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "rita", "http://localhost/rita/api/1.0");
		Element node = new Element("code");
		Element child = null;
		
		child = new Element("value");
		child.setText("560");
		node.addContent(child);
		
		child = new Element("message");
		child.setText("Value computed successfully");
		node.addContent(child);
		
		// Unlike most methods here, no isDepreciated check runs before the code block is attached,
		// so this response never carries a notice.
		root.addContent(node);

		// Hashtable enumeration order is not defined, so group elements can come out in any order
		// from one call to the next.
		Enumeration<String> keys = value.keys();
		String key = null;
		
		// Any size other than one takes the grouped form, including an empty table, which produces
		// only the code block. For {"a"=2, "b"=5} the output has two group elements, groupId a
		// with value 2 and groupId b with value 5.
		if(value.size() != 1){
			while(keys.hasMoreElements()){
				key = keys.nextElement();
			
				node = new Element("group");
			
				child = new Element("groupId");
				child.setText(key);
				node.addContent(child);
			
				child = new Element("value");
				child.setText(Integer.toString(value.get(key)));
				node.addContent(child);
			
				root.addContent(node);
			}
		}
		else{
			//USE THIS FOR SINGLE VALUES
			node = new Element("value");
			// With exactly one entry the key is dropped and its number becomes the text of a value
			// element placed directly under root, so {"total"=7} gives <value>7</value> after the
			// code block.
			node.addContent(Integer.toString(value.get(keys.nextElement())));
			root.addContent(node);
		}
		setBody(outputter.outputString(root));
		return getResponse();
	}
	
	/**
	 * Builds the same result as valueSuccess in JSON, naming the group field after groupBy, and
	 * returns a freshly created Response instead of the view's own.
	 */
	public Response valueJsonSuccess(com.ibm.mmms.models.standard.Service s, String groupBy, Hashtable<String, Integer> values){
		StringBuffer sb = new StringBuffer();
		// The outer object is left open here; each branch adds its field, and the closing brace is
		// appended once after the branches.
		sb.append("{\"code\":{\"value\":560,\"message\":\"Value computed successfully\"},");
		Enumeration<String> keys = values.keys();
		
		if(values.size() != 1){
			sb.append("\"values\":[\n");
			
			String key = null;
		
			//{"<groupBy>": <group>, "value": <int>}
			int j = 0;
			// The Service decides whether the grouping field is numeric, which controls whether
			// keys are written as bare JSON numbers or as escaped strings with an index.
			boolean isGBNumeric = s.isNumericField(groupBy);
			while(keys.hasMoreElements()){
				key = keys.nextElement();
				// J is compared and then incremented, so the separator is skipped only before the
				// first entry, and j already equals the 1-based position when it is written as
				// index below.
				if(j++ > 0){
					sb.append(",\n");
				}
				if(isGBNumeric){
					// This branch expects every key to be numeric text, since the key goes into
					// the JSON unquoted and unescaped.
					sb.append("\t{\"" + JSONValue.escape(groupBy) + "\": " + key + ", ");
				}
				else{
					// Trace with groupBy "region" and {"east"=3, "west"=5}: the first entry
					// becomes {"region": "east", "index": 1, "value": 3}, and the second, after a
					// comma and newline, carries index 2; the order follows the Hashtable
					// enumeration.
					sb.append("\t{\"" + JSONValue.escape(groupBy) + "\": \"" + JSONValue.escape(key) + "\", \"index\": " + j + ", ");
				}
				sb.append("\"value\": " + values.get(key) + "}");
			}
			// An empty table reaches here with no entries, so the output is an empty values array.
			sb.append("\n]");
		}else{
			//USE THIS FOR SINGLE VALUES
			sb.append("\"value\": " + Integer.toString(values.get(keys.nextElement())));
		}
		sb.append("}");
		
		Response r = new Response();
		r.setBody(sb.toString());
		// The type is set on this standalone Response only; the view's own body and type are left
		// untouched.
		r.setType("text");
		
		return r;
	}



	/**
	 * XML response for listing fields in a rita.service
	 * 
	 * @param sId - serviceId
	 * @param elements - a vector of all of the elements in the rita.service
	 * @return XML representation of the listing
	 */
	public Response listElementsResponse(String sId, Vector<CDRElement> elements) {
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "rita", "http://localhost/rita/api/1.0");
		Element node = new Element("code");
		Element child = null;
		
		child = new Element("value");
		child.setText("550");
		node.addContent(child);
		
		child = new Element("message");
		child.setText("Get Service fields success");
		node.addContent(child);
		
		root.addContent(node);
		
		//record field list
		//<fields> ... </fields>
		node = new Element("fields");
		
		//<field>fieldname</field>
		for(int i = 0; i < elements.size(); i ++){
			CDRElement e = elements.get(i);
			// Each field's name becomes the element text, while type and required are attributes;
			// required is rendered through string concatenation as true or false.
			child = new Element("field");
			child.setText(e.getName());
			child.setAttribute("type",e.getType());
			child.setAttribute("required", e.isRequired() + "");
			// The enumeration attribute is omitted entirely for non-enumerated fields, so a client
			// has to read its absence as meaning no enumeration.
			if(e.isEnumerated()){
				child.setAttribute("enumeration", e.getEnum());
			}
			node.addContent(child);
		}
		
		root.addContent(node);

		setBody(outputter.outputString(root));
		return getResponse();
	}

	public Response getdetailsSuccess(com.ibm.mmms.models.standard.Service s, String uri) {
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "rita", "http://localhost/rita/api/1.0");
		Element node = new Element("code");
		Element child = null;
		
		child = new Element("value");
		child.setText("590");
		node.addContent(child);
		
		child = new Element("message");
		child.setText("Vendor get offering details request successful");
		node.addContent(child);
			
			//if depreciated
				if(controller.isDepreciated()){
					child = new Element("notice");
					child.setText("You are using a depreciated API endpoint: " + controller.getParam("fullpath") + ".  " +
							"Please consult docs to upgrade to newest API.");
					node.addContent(child);
				}
			
		root.addContent(node);
	
		// Reassigning node after it was attached to root starts the service payload; the code
		// block already in the tree is unaffected.
		node = new Element("service");
			
			child = null;
	
			child = new Element("name");
			child.setText(s.getName());
			node.addContent(child);
	
			child = new Element("description");
			child.setText(s.getDescription());
			node.addContent(child);
	
			child = new Element("key");
			child.setText(s.getServiceId());
			node.addContent(child);
	
			child = new Element("url");
			child.setText(uri);
			node.addContent(child);
	
			child = new Element("fields");
			
			//a field
			Vector<CDRElement> elements = s.getCDRElements();
			// Unlike listElementsResponse, each field here is a nested element that always gets an
			// enumeration child, left empty when the field is not enumerated, so every field has
			// the same four children in the same order.
			for (int k = 0; k < elements.size(); k++) {
				CDRElement cdrElement = elements.get(k);
				Element field = new Element("field");

				Element name = new Element("name");
				Element type = new Element("type");
				Element required = new Element("required");
				Element enumeration = new Element("enumeration");

				name.setText(cdrElement.getName());
				type.setText(cdrElement.getType());
				required.setText("" + cdrElement.isRequired());
				enumeration.setText((cdrElement.isEnumerated()) ? cdrElement.getEnum() : "");

				field.addContent(name);
				field.addContent(type);
				field.addContent(required);
				field.addContent(enumeration);
				child.addContent(field);
			}
			node.addContent(child);
		root.addContent(node);
		setBody(outputter.outputString(root));
		return getResponse();
	}

	public Response listFormulasResponse(Vector<com.ibm.mmms.models.standard.Formula> fs){
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "rita", "http://localhost/rita/api/1.0");
		Element node = new Element("code");
		Element child = null;
		
		child = new Element("value");
		child.setText("600");
		node.addContent(child);
		
		child = new Element("message");
		child.setText("Formulas list success");
		node.addContent(child);
		
		// No isDepreciated check is made here, unlike the lookup and blacklist responses.
		root.addContent(node);
		Element listNode = new Element("formulas");

		for(int i = 0; i < fs.size(); i ++){
			com.ibm.mmms.models.standard.Formula s = fs.get(i);
				node = new Element("formula");
					
					child = null;
			
					child = new Element("id");
					// Concatenating with an empty string turns the formula id into text whatever
					// its declared type.
					child.setText(s.getFormulaId() + "");
					node.addContent(child);
			
					child = new Element("name");
					child.setText(s.getFormulaName());
					node.addContent(child);
			listNode.addContent(node);
		}
		root.addContent(listNode);

		setBody(outputter.outputString(root));
		return getResponse();
	}

	public Response lookupSIDSuccess(String sid, String name) {
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "rita", "http://localhost/rita/api/1.0");
		Element node = new Element("code");
		Element child = null;
		
		child = new Element("value");
		child.setText("520");
		node.addContent(child);
		
		child = new Element("message");
		child.setText("Service lookup successful");
		node.addContent(child);
		
		//if depreciated
			if(controller.isDepreciated()){
				child = new Element("notice");
				child.setText("You are using a depreciated API endpoint: " + controller.getParam("fullpath") + ".  " +
						"Please consult docs to upgrade to newest API.");
				node.addContent(child);
			}
		
		root.addContent(node);

		Element serviceNode = new Element("service");
		// The lookup echoes the caller-supplied name and sid back unchanged under ServiceName and
		// ServicePublicKey.
		node = new Element("ServiceName");
		node.setText(name);
		serviceNode.addContent(node);
		
		node = new Element("ServicePublicKey");
		node.setText(sid);
		serviceNode.addContent(node);
		root.addContent(serviceNode);

		setBody(outputter.outputString(root));
		return getResponse();
	}

	public Response pruneSuccess(int removed) {
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "rita", "http://localhost/rita/api/1.0");
		Element node = new Element("code");
		Element child = null;
		
		child = new Element("value");
		child.setText("570");
		node.addContent(child);
		
		child = new Element("message");
		// The removed count appears twice: in the readable message, where 3 gives "3 transactions
		// were cleared", and as the RecordsPruned element added below.
		child.setText(removed + " transactions were cleared");
		node.addContent(child);
		
		//if depreciated
			if(controller.isDepreciated()){
				child = new Element("notice");
				child.setText("You are using a depreciated API endpoint: " + controller.getParam("fullpath") + ".  " +
						"Please consult docs to upgrade to newest API.");
				node.addContent(child);
			}
		
		root.addContent(node);

		node = new Element("RecordsPruned");
		node.setText(removed + "");
		root.addContent(node);
		setBody(outputter.outputString(root));
		return getResponse();
	}

	public Response blacklistSuccess() {
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "rita", "http://localhost/rita/api/1.0");
		Element node = new Element("code");
		Element child = null;
		
		child = new Element("value");
		// 580 is shared with getblacklistSuccess; only the message and payload differ between the
		// two.
		child.setText("580");
		node.addContent(child);
		
		child = new Element("message");
		child.setText("Metric/Value combo successfully blacklisted");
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
	
	public Response getblacklistSuccess(Hashtable<String, Vector<String>> list) {
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "rita", "http://localhost/rita/api/1.0");
		Element node = new Element("code");
		Element child = null;
		
		child = new Element("value");
		child.setText("580");
		node.addContent(child);
		
		child = new Element("message");
		child.setText("Get Offering Black List Success");
		node.addContent(child);
		
		//if depreciated
			if(controller.isDepreciated()){
				child = new Element("notice");
				child.setText("You are using a depreciated API endpoint: " + controller.getParam("fullpath") + ".  " +
						"Please consult docs to upgrade to newest API.");
				node.addContent(child);
			}
		
		root.addContent(node);
		

		Element listNode = new Element("blacklist");
		// The table maps each metric to its blacklisted values and is flattened into one item per
		// metric/value pair, so {"cpu"=["a","b"]} yields two items that both repeat metric cpu. A
		// metric with an empty vector contributes nothing, and item order across metrics follows
		// the Hashtable enumeration.
		Enumeration<String> keys = list.keys();
		String key = null;
		while(keys.hasMoreElements()){
			key = keys.nextElement();
			Vector<String> values = list.get(key);
			for(int i = 0; i < values.size(); i ++){
				node = new Element("item");
					
					child = null;
					
					child = new Element("metric");
					child.setText(key + "");
					node.addContent(child);
			
					child = new Element("value");
					child.setText(values.get(i));
					node.addContent(child);
				listNode.addContent(node);
			}
		}
		
		root.addContent(listNode);
		setBody(outputter.outputString(root));
		return getResponse();
	}


	public Response deleteblacklistSuccess() {
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "rita", "http://localhost/rita/api/1.0");
		Element node = new Element("code");
		Element child = null;
		
		child = new Element("value");
		// Reports 510, the same value as deleteSuccess.
		child.setText("510");
		node.addContent(child);
		
		child = new Element("message");
		child.setText("Blacklist rule deleted successfully");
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
