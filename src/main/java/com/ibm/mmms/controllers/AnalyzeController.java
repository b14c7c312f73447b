package com.ibm.mmms.controllers;

import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.models.objects.AdvancedLimit;
import com.ibm.mmms.models.objects.CDRElement;
import com.ibm.mmms.models.objects.IPBundle;
import com.ibm.mmms.models.objects.WeightedBundle;
import com.ibm.mmms.models.standard.Service;
import com.ibm.mmms.models.standard.Vendor;
import com.ibm.mmms.utils.Helper;
import com.ibm.mmms.view.Analyze;
import com.ibm.mmms.view.builders.Builder;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The controller for data analyzing functionality in the MMMS.<br><br>
 * @see DefaultController
 * @see Analyze
 */
public class AnalyzeController extends DefaultController {
	
	public final String self = "Analyze";
	private static final Log log = LogFactory.getLog(AnalyzeController.class);
	/**
	 * Read once when the class loads, so later changes to the log level do not affect these debug
	 * messages.
	 */
	private static boolean isDebug = log.isDebugEnabled();
	
	private Analyze view = new Analyze(this);
	
	/**
	 * Constructor<br><br>
	 * Passes a hashtable of parameters to the DefaultController.<br><br>
	 * @param params
	 */
	public AnalyzeController(Hashtable<String, String> params) {
		super(params);
	}

	/**
	 * Export data from a service in ATOM, CSV or JSON. 
	 * Authentication is made with vendor name and vendor password.
	 * Service has been verified to exist and user is authorized with access to it.<br><br>
	 * @return The view Response object with formatted output.
	 */
	public Response exportAction() {
		
		// Retrieve parameters.
		String name					= this.getParam("name");
		// The service ID is checked before the vendor credentials here, so a request missing both
		// gets 504 rather than 101.
		String vpk					= this.getParam("vpk");
		String sid					= this.getParam("sid");
		String format				= this.getParam("format");
		String combine				= this.getParam("combine");
		String count				= this.getParam("count");
		String advancedLimit	= this.getParam("advancedLimitXML");
				
		// Service ID must be provided.
		if(!Helper.validate(sid))
			return view.error(504);
		
		// At minimum, require the vendor name.
		if(!Helper.validate(name))
			return view.error(101);
		
		// Require the vendor password.
		if(!Helper.validate(vpk))
			return view.error(105);
		
		// Default export file format to 'atom'.
		if(!Helper.validate(format))
			format = "atom";
		
		// Vendor must exist.
		Vendor v = modelFactory.getVendorModel(name);
		// The vendor must exist before its key is checked, so an unknown name gives 106, not 119.
		if(!v._exists)
			return view.error(106);
		
		// Vendor password must be correct. 
		if(!v.authenticateVendorKey(vpk))
			return view.error(119);
		
		// Retrieves service model and verifies it exists.
		Service s = modelFactory.getServiceModel(sid);
		
		// The service is loaded only after the vendor has authenticated.
		if(!s._exists) {
			return view.error(541);
		}
		// Verify the vendor has access to the service.
		if(!s.vendorAccess(v))
			return view.error(568);
		
		//prepare the output in the provided format
		if(!format.equals("atom")) {
			// The json and csv branches below read their body from s.getPreparedView() rather than
			// from values, so the service is put into that format before any data is fetched. Any
			// format other than atom reaches this call, including ones that later produce an empty
			// body.
			s.buildViewInProcess(format);
		}
		
		// These are the default columns. The combine branch replaces them.
		Vector<CDRElement> elements = s.getCDRElementsForExport();
		Vector<String> values = null;
		
		if(Helper.validate(combine)) {
				Vector<CDRElement> es = new Vector<CDRElement>();
				// The count column falls back to "*" when it is missing or names no element of the
				// service. Only a known element name is ever placed inside SUM(...).
				if(!Helper.validate(count)) {
					count = "*";
				} else {
					CDRElement e = s.getElement(count);
					if(e == null) {
						count = "*";
					}
				}
				
				// Example: combine=country, count=bytes gives the columns "country:string" and
				// "SUM(bytes):int" nicknamed "bytes". With no valid count, the second column is
				// "COUNT(*):int" nicknamed "*".
				if(s.isNonNumericField(combine)) {
					es.add(new CDRElement(combine+":string"));
				} else {
					es.add(new CDRElement(combine+":int"));
				}
				CDRElement e;
				if(!"*".equals(count)) {
					e = new CDRElement("SUM("+count+"):int");
				} else {
					e = new CDRElement("COUNT("+count+"):int");
				}
				e.setNickname(count);
				es.add(e);
				
				values = s.getCombinedServiceData(es, combine);
				// The element list is replaced so that the atom document is built with the
				// combined columns, not the service's export columns.
				elements = es;
		} else if (Helper.validate(advancedLimit)) {
			//advanced limiting
			Document xml = this.loadXml(advancedLimit);
			
			if(xml == null)
				return view.error(0);
			
			NodeList nl = xml.getElementsByTagName("limit");
			int length = nl.getLength();
			
			if(length < 1)
				return view.error(0);
			
			Node node = null;
			Vector<AdvancedLimit> limits = new Vector<AdvancedLimit>();
			
			for(int i = 0; i < length; i++) {
				node = nl.item(i);
				// Each limit needs a type attribute and a metric child before the casts and
				// item(0) reads below. A malformed limit fails the whole request with error 0.
				if(node.getAttributes().getNamedItem("type") == null || ((Element)node).getElementsByTagName("metric").item(0) == null)
					return view.error(0);
				String type = node.getAttributes().getNamedItem("type").getTextContent();
				String metric = ((Element)node).getElementsByTagName("metric").item(0).getTextContent();
				if(s.getElement(metric) == null)
					return view.error(511);
				String start = "";
				String end = "";
				String regex = "";
				if(type.equals("int")) {
					if(((Element)node).getElementsByTagName("start").item(0) == null || ((Element)node).getElementsByTagName("end").item(0) == null)
						return view.error(0);
					start = ((Element)node).getElementsByTagName("start").item(0).getTextContent();
					end = ((Element)node).getElementsByTagName("end").item(0).getTextContent();
					// A range whose start or end is empty or fails the int check is skipped
					// without an error. So are limits whose type is neither int, string nor text,
					// so the list may end up shorter than the number of limit nodes, or empty.
					if(Helper.validate(start) && Helper.validate(end) && Helper.validateType(start, "int") && Helper.validateType(end, "int")) {
						limits.add(new AdvancedLimit(type, metric, Long.parseLong(start), Long.parseLong(end)));
					}
				} else if(type.equals("string") || type.equals("text")) {
					if(((Element)node).getElementsByTagName("match").item(0) == null)
						return view.error(0);
					regex = ((Element)node).getElementsByTagName("match").item(0).getTextContent();
					if(Helper.validate(regex) && Helper.validateType(regex, "string")) {
						limits.add(new AdvancedLimit(type, metric, regex));
					}
				}
			}
			
			
			// The limits are applied to the service's full export element list, unlike the combine
			// branch.
			values = s.getServiceDataByAdvancedLimit(elements, limits);
		} else {
			//no combining is provided, continue with normal process
			
			//check if any limiting was requested,
			String limitby = this.getParam("limitBy");
			if(Helper.validate(limitby)) {
				if(isDebug) {	log.debug("Limiting export result set by numeric value(s)"); }
				CDRElement e = s.getElement(limitby);
				// int, decimal and date elements take the numeric range branch. string and text
				// take the regex branch. Any other type, or an unknown element, fails with 401.
				if(e == null || !(e.getType().equals("int") || e.getType().equals("decimal") || e.getType().equals("date"))) {
					if(e != null && (e.getType().equals("string") || e.getType().equals("text"))) {
						//non int limiting is requested
						String regex = this.getParam("match");
						// The match expression is validated against the element's own type, string
						// or text.
						if(!Helper.validate(regex) || !Helper.validateType(regex, e.getType())) {
							return this.view.error(401);
						}
						values=s.getServiceDataByLimit(elements, limitby, regex);
					} else {
						return this.view.error(401);
					}
				} else {
					//INT limiting is requested
					String start = this.getParam("start");
					String end = this.getParam("end");
					if(!Helper.validate(start) || !Helper.validate(end) || !Helper.validateType(start, e.getType()) || !Helper.validateType(end, e.getType())) {
						return view.error(401);
					}
					// start and end are parsed only after validateType accepted them for the
					// element's type. Dates are parsed as numbers here too.
					values = s.getServiceDataByLimit(elements, limitby, Double.parseDouble(start), Double.parseDouble(end));
				}
			} else {
				long start = System.currentTimeMillis();
				// The second argument is true for every non-atom format, matching the
				// buildViewInProcess call above.
				values = s.getServiceData(elements, !format.equals("atom"));	
				if(isDebug) {
					log.debug("Export process time to get from DB: "+(System.currentTimeMillis() - start)+" ms");
				}
			}
		}
		
		
		// A null result from any branch is reported as 699 before any body is built.
		if(values == null) {
			return view.error(699);
		}
		
		// Create Response object with the appropriate body type.
		Response r = new Response();
		Object doc = null;
		
		// A format other than atom, json or csv leaves doc null, and the response is returned with
		// an empty body and no error.
		if(format.equals("atom")) {
			doc = view.createAtomDocument(elements, values);
			r.setBody((String)doc);
		} else if(format.equals("json")) {
			doc = s.getPreparedView();
			r.setBody(doc.toString());
			r.setType("text");
		} else if(format.equals("csv")) {
			doc = s.getPreparedView();
			r.setType("text/csv");
			r.setHeader("Content-Disposition", "attachment; filename=export.csv");
			r.setBody(doc.toString());
		}
		
		// doc is null only for an unrecognised format. The body is set to an empty string so the
		// response is never sent without one.
		if(doc == null) {
			r.setBody("");
			return r;
		}
		
		// Return the Response object through the view.
		return r;
		
	}
	
	/**
	 * Returns the number of hits that have been inserted into a service.
	 * Authenticates user's credentials.
	 * Verifies the user's access to the service and the service's existence.
	 * Verifies the metric exists if filtering.
	 * 
	 * @return The view Response object with formatted output.
	 */
	public Response counthitsAction() {
		
		// Retrieve parameters.
		String name			= this.getParam("name");
		String vpk			= this.getParam("vpk");
		String sid			= this.getParam("sid");
		String where		= this.getParam("where");
		String is			= this.getParam("is");
		
		// At minimum, the vendor name must be specified.
		if(!Helper.validate(name)) {
			return view.error(101);
		}
		
		// Vendor password must be specified.
		if(!Helper.validate(vpk)) {
			return view.error(105);
		}
		
		// Service ID must be specified.
		if(!Helper.validate(sid)) {
			return view.error(504);
		}
		
		// Vendor must exist.
		Vendor v = modelFactory.getVendorModel(name);
		if(!v._exists) {
			return view.error(106);
		}
		
		// Vendor's authentication must be correct.
		if(!v.authenticateVendorKey(vpk)) {
			return view.error(119);
		}
		
		// Retrieve service model and verify it exists.
		Service s = modelFactory.getServiceModel(sid);
		
		if(!s._exists) {
			return view.error(541);
		}
		
		// Verify vendor has access to service.
		if(!s.vendorAccess(v)) {
			return view.error(568);
		}
		
		// If filtering, verify that the element exists and validate the
		// 'is' parameter.
		CDRElement whereElement = null;
		if(Helper.validate(where)) {
			whereElement = s.getElement(where);
			if(whereElement == null) {
				return view.error(0);
			}
			if(!Helper.validate(is)) {
				return view.error(0);
			}
			// Only enumerated elements have the value checked. Any other non-empty value is passed
			// through as is.
			if(whereElement.isEnumerated()) {
				if(!whereElement.validateEnum(is)) {
					return view.error(0);
				}
			}
			// The filter value is stored on the element returned by the service and handed to
			// countHits. A null whereElement means an unfiltered count.
			whereElement.setValue(is);
		}
		
		// Return the number of hits inserted into the service, optionally
		// filtered by a where criteria, via the view.
		return view.getHitsSuccess(s.countHits(whereElement));
	}
		
	/**
	 * Returns the average value of an INT metric value.
	 * Authenticates vendor credentials.
	 * Verifies the metric exists and is the INT type.
	 * Validates optional where/is parameters and retrieves correct element.
	 * Performs average operation on the provided metric.<br><br>
	 * @return The view Response object with formatted output.
	 */
	public Response aneAction() {
		
		// Retrieve parameters.
		String name		= this.getParam("name");
		String vpk		= this.getParam("vpk");
		String sid		= this.getParam("sid");
		String el		= this.getParam("element");
		String where	= this.getParam("where");
		String is		= this.getParam("is");
		
		// Vendor name must be defined.
		if(!Helper.validate(name)) {
			return view.error(101);
		}
		
		// Vendor password must be defined.
		if(!Helper.validate(vpk)) {
			return view.error(105);
		}
		
		// Service ID must be defined.
		if(!Helper.validate(sid)) {
			return view.error(504);
		}
		
		// Element name must be defined.
		if(!Helper.validate(el)) {
			return view.error(0);
		}
		
		// Vendor must exist.
		Vendor v = modelFactory.getVendorModel(name);
		if(!v._exists) {
			return view.error(106);
		}
		
		// Vendor authentication must be correct.
		if(!v.authenticateVendorKey(vpk)) {
			return view.error(119);
		}
		
		// Retrieve service model and verify it exists.
		Service s = modelFactory.getServiceModel(sid);
		
		if(!s._exists) {
			return view.error(541);
		}
		
		// Verify vendor has access to the service.
		if(!s.vendorAccess(v)) {
			return view.error(568);
		}
		
		// Retrieve the element and verify it exists. Must be an INT field.
		CDRElement e = s.getElement(el);
		if(e == null) {
			return view.error(511);
		}
		// Only "int" is accepted. decimal and date elements are rejected with error 0.
		if(!e.getType().equals("int")) {
			return view.error(0);
		}
		
		// If using conditional calculations, validate the 'where' and 'is'
		// parameters, and retrieve the correct element.
		CDRElement whereElement = null;
		if(Helper.validate(where)) {
			whereElement = s.getElement(where);
			if(whereElement == null) {
				return view.error(0);
			}
			if(!Helper.validate(is)) {
				return view.error(0);
			}
			if(whereElement.isEnumerated()) {
				if(!whereElement.validateEnum(is)) {
					return view.error(0);
				}
			}
			// The filter value is stored on the element, as in counthitsAction. Without a where
			// parameter the average covers all hits.
			whereElement.setValue(is);
		}
		
		// Calculate the average value of the metric, optionally using a
		// constraints.
		double average = s.averageElement(e.getName(), whereElement);
		
		// Return the result through the view.
		return view.getAverageSuccess(e.getName(), average);
	}
	
	/**
	 * Returns a weighted list of IPs.
	 * Authenticates user's credentials.
	 * Verifies the existence of the service and user authorization to it.
	 * Verifies the existence of the IP metric element and validates its type.
	 * 
	 * @return The view Response object with formatted output.
	 */
	public Response weightediplistAction() {
		
		// Retrieve parameters.
		String name		= this.getParam("name");
		String vpk		= this.getParam("vpk");
		String sid		= this.getParam("sid");
		String ipel		= this.getParam("ipMetric");
		
		// Vendor name must be defined.
		if(!Helper.validate(name)) {
			return view.error(101);
		}
		
		// Vendor password must be defined.
		if(!Helper.validate(vpk)) {
			return view.error(105);
		}
		
		// Service ID must be defined.
		if(!Helper.validate(sid)) {
			return view.error(504);
		}
		
		// IP metric must be defined.
		if(!Helper.validate(ipel)) {
			return view.error(0);
		}
		
		// Vendor must exist.
		Vendor v = modelFactory.getVendorModel(name);
		if(!v._exists) {
			return view.error(106);
		}
		
		// Vendor authentication must be correct.
		if(!v.authenticateVendorKey(vpk)) {
			return view.error(119);
		}
		
		// Retrieve service model and verify it exists.
		Service s = modelFactory.getServiceModel(sid);
		
		if(!s._exists) {
			return view.error(541);
		}
		
		// Verify vendor access to service.
		if(!s.vendorAccess(v)) {
			return view.error(568);
		}
		
		// Verify metric exists, and it's the correct type.
		CDRElement el = s.getElement(ipel);
		// Only text or string elements can hold IP addresses here. Other types are rejected before
		// the list is built.
		if(el == null || !(el.getType().equals("text") || el.getType().equals("string"))) {
			return view.error(0);
		}
		
		// Retrieve a weighted list of IP addresses.
		Vector<IPBundle> list = s.getWeightedIps(ipel);
		// A null list from the service is reported as error 0.
		if(list != null)
			return view.weightediplistSuccess(list);

		return view.error(0);
	}
	
	/**
	 * Returns a weighted list based on a metric provided.
	 * Authenticates user's credentials.
	 * Verifies the existence of the service and user authorization to it.
	 * Verifies the metric exists.
	 * 
	 * @return The view Response object with formatted output.
	 */
	public Response weightedlistAction() {
		// Retrieve parameters.
		String name		= this.getParam("name");
		String vpk		= this.getParam("vpk");
		String sid		= this.getParam("sid");
		String metric	= this.getParam("metric");
		
		// Vendor name must be defined.
		if(!Helper.validate(name)) {
			return view.error(101);
		}
		
		// Vendor password must be defined.
		if(!Helper.validate(vpk)) {
			return view.error(105);
		}
		
		// Service ID must be defined.
		if(!Helper.validate(sid)) {
			return view.error(504);
		}
		
		// Metric must be defined.
		if(!Helper.validate(metric)) {
			return view.error(0);
		}
		
		// Vendor must exist.
		Vendor v = modelFactory.getVendorModel(name);
		if(!v._exists) {
			return view.error(106);
		}
		
		// Vendor authentication must be correct.
		if(!v.authenticateVendorKey(vpk)) {
			return view.error(119);
		}
		
		// Retrieve service model and verify it exists.
		Service s = modelFactory.getServiceModel(sid);
		
		if(!s._exists) {
			return view.error(541);
		}
		
		// Verify vendor has access to the service.
		if(!s.vendorAccess(v)) {
			return view.error(568);
		}
		
		// Verify the metric exists.
		CDRElement el = s.getElement(metric);
		if(el == null) {
			return view.error(0);
		}
		
		// Retrieve a weighted list of the metric data.
		Vector<WeightedBundle> list = s.getWeightedList(metric);
		// A null list from the service is reported as error 0.
		if(list != null)
			return view.weightedlistSuccess(list);
		
		return view.error(0);
	}
	
	/**
	 * Returns JSON data on time distribution based on a supplied timeslot.
	 * @return The view Response object with formatted output.
	 */
	public Response hitsAction() {
		
		String name	= this.getParam("name");
		String vpk	= this.getParam("vpk");
		String sid	= this.getParam("sid");
		
		String datefield	= this.getParam("datefield");
		String start		= this.getParam("start");
		String end			= this.getParam("end");
		String timeslot		= this.getParam("timeslot");
		// This defaults to json when it is absent.
		String format		= this.getParam("format");
		
		if(!Helper.validate(name)) {
			return view.error(101);
		}
		if(!Helper.validate(vpk)) {
			return view.error(105);
		}
		if(!Helper.validate(sid)) {
			return view.error(504);
		}
		if(!Helper.validate(datefield)) {
			return view.error(0);
		}
		if(!Helper.validate(format)) {
			format = "json";
		}
		
		if(!Helper.validate(start) || !Helper.validate(end)) {
			return view.error(0);
		} else {
			// The timeslot is in milliseconds. When it is missing or "daily" it becomes 86400000
			// (24*60*60*1000), and "weekly" becomes 604800000 (7*86400000). Any other value must
			// parse as a long and is used as given.
			if(Helper.validate(timeslot) && !timeslot.equals("daily")) {
				if(timeslot.equals("weekly")) {
					timeslot = "604800000";
				} else {
					try {
						// The parsed value is discarded. This only rejects non-numeric text before
						// the vendor lookup, and the string is parsed again for hitsPerTimeslot.
						Long.parseLong(timeslot);
					} catch(NumberFormatException e) {
						return view.error(0);
					}
				}
			} else {
				timeslot = "86400000";
			}
		}
		
		// Vendor must exist.
		Vendor v = modelFactory.getVendorModel(name);
		if(!v._exists) {
			return view.error(106);
		}
		
		// Vendor authentication must be correct.
		if(!v.authenticateVendorKey(vpk)) {
			return view.error(119);
		}
		
		Service s = modelFactory.getServiceModel(sid);
		if(!s._exists) {
			return view.error(541);
		}
		
		// Verify the vendor has access to the service.
		if(!s.vendorAccess(v)) {
			return view.error(568);
		}
		
		// Verify datefield element.
		CDRElement e = s.getElement(datefield);
		if(e == null) {
			return this.view.error(0);
		}
		
		// The date check runs before Long.parseLong on start and end below.
		if(!Helper.validateType(start, "date") || !Helper.validateType(end, "date")) {
			return this.view.error(0);
		}
		
		// start, end and timeslot are all passed as longs. The response body is the builder's
		// prepared output sent as "text", regardless of format.
		Builder b = s.hitsPerTimeslot(datefield, Long.parseLong(start), Long.parseLong(end), Long.parseLong(timeslot));
		
		Response r = new Response();
		
		r.setBody(b.getPrepared());
		r.setType("text");
		
		return r;
	}
	
	/**
	 * Returns the unique values of uniqueMetric per timeslot between start and end, with the same
	 * credential, service and timeslot rules as hitsAction.
	 */
	public Response uniquehitsAction() {
		
		String name	= this.getParam("name");
		String vpk		= this.getParam("vpk");
		String sid		= this.getParam("sid");
		
		String datefield			= this.getParam("datefield");
		String start					= this.getParam("start");
		String end						= this.getParam("end");
		String timeslot				= this.getParam("timeslot");
		String format					= this.getParam("format");
		String uniqueMetric		= this.getParam("uniqueMetric");
		
		if(!Helper.validate(name)) {
			return view.error(101);
		}
		if(!Helper.validate(vpk)) {
			return view.error(105);
		}
		if(!Helper.validate(sid)) {
			return view.error(504);
		}
		if(!Helper.validate(datefield)) {
			return view.error(0);
		}
		if(!Helper.validate(uniqueMetric)) {
			return view.error(0);
		}
		if(!Helper.validate(format)) {
			format = "json";
		}
		
		if(!Helper.validate(start) || !Helper.validate(end)) {
			return view.error(0);
		} else {
			// Same timeslot rules as hitsAction: "daily" or absent gives 86400000 ms, and "weekly"
			// gives 604800000 ms.
			if(Helper.validate(timeslot) && !timeslot.equals("daily")) {
				if(timeslot.equals("weekly")) {
					timeslot = "604800000";
				} else {
					try {
						Long.parseLong(timeslot);
					} catch(NumberFormatException e) {
						return view.error(0);
					}
				}
			} else {
				timeslot = "86400000";
			}
		}
		
		Vendor v = modelFactory.getVendorModel(name);
		if(!v._exists) {
			return view.error(106);
		}
		if(!v.authenticateVendorKey(vpk)) {
			return view.error(119);
		}
		Service s = modelFactory.getServiceModel(sid);
		if(!s._exists) {
			return view.error(541);
		}
		if(!s.vendorAccess(v)) {
			return view.error(568);
		}
		
		CDRElement e = s.getElement(datefield);
		// Both elements are looked up before either is checked. The datefield error wins when both
		// are missing.
		CDRElement uniqueElement = s.getElement(uniqueMetric);
		if(e == null) {
			return this.view.error(0);
		} else if(uniqueElement == null) {
			return this.view.error(0);
		}
		
		if(!Helper.validateType(start, "date") || !Helper.validateType(end, "date")) {
			return this.view.error(0);
		}
		
		Builder b = s.uniqueHitsPerTimeslot(uniqueMetric, datefield, Long.parseLong(start), Long.parseLong(end), Long.parseLong(timeslot));
		
		Response r = new Response();
		
		r.setBody(b.getPrepared());
		r.setType("text");
		
		return r;
	}
	
	/**
	 * Returns the growth of unique values of a metric per timeslot. Credentials and the timeslot
	 * are checked first, then the metric and date elements, then the date values.
	 */
	public Response uniquegrowthAction() {
		
		String name			= this.getParam("name");
		String vpk			= this.getParam("vpk");
		String sid			= this.getParam("sid");
		
		String metric		= this.getParam("uniqueMetric");
		String datefield	= this.getParam("datefield");
		String start		= this.getParam("start");
		String end			= this.getParam("end");
		String timeslot		= this.getParam("timeslot");
		
		if(!Helper.validate(name)) {
			return view.error(101);
		}
		if(!Helper.validate(vpk)) {
			return view.error(105);
		}
		if(!Helper.validate(sid)) {
			return view.error(504);
		}
		if(!Helper.validate(datefield)) {
			return view.error(0);
		}
		
		if(!Helper.validate(start) || !Helper.validate(end)) {
			return view.error(0);
		} else {
			// The unique metric is required and must differ from the date field it is bucketed by.
			if(!Helper.validate(metric) || metric.equals(datefield)) {
				return this.view.error(0);
			}
			
			// Same timeslot rules as hitsAction: "daily" or absent gives 86400000 ms, and "weekly"
			// gives 604800000 ms.
			if(Helper.validate(timeslot) && !timeslot.equals("daily")) {
				if(timeslot.equals("weekly")) {
					timeslot = "604800000";
				} else {
					try {
						Long.parseLong(timeslot);
					} catch(NumberFormatException e) {
						return view.error(0);
					}
				}
			} else {
				timeslot = "86400000";
			}
		}
		
		// Vendor must exist.
		Vendor v = modelFactory.getVendorModel(name);
		if(!v._exists) {
			return view.error(106);
		}
		
		// Vendor authentication must be correct.
		if(!v.authenticateVendorKey(vpk)) {
			return view.error(119);
		}
		
		Service s = modelFactory.getServiceModel(sid);
		if(!s._exists) {
			return view.error(541);
		}
		
		// Verify the vendor has access to the service.
		if(!s.vendorAccess(v)) {
			return view.error(568);
		}
		
		CDRElement e = s.getElement(metric);
		CDRElement dateElement = s.getElement(datefield);
		if(e == null) {
			return this.view.error(0);
		} else if(dateElement == null) {
			return this.view.error(0);
		}

		// As in hitsAction, start and end pass the date check before they are parsed as longs.
		if(!Helper.validateType(start, "date") || !Helper.validateType(end, "date")) {
			return this.view.error(0);
		}
		
		Builder b = s.uniqueGrowthPerTimeslot(metric, datefield, Long.parseLong(start), Long.parseLong(end), Long.parseLong(timeslot));
		
		Response r = new Response();
		
		r.setBody(b.getPrepared());
		r.setType("text");
		
		return r;
	}
	
	/**
	 * Return the identity of this controller.<br><br>
	 * @see DefaultController#identity()
	 * @return String
	 */
	@Override
	public String identity() {
		return this.self;
	}
}
