package com.ibm.mmms.controllers;

import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.models.objects.CDRElement;
import com.ibm.mmms.models.standard.Service;
import com.ibm.mmms.models.standard.Vendor;
import com.ibm.mmms.utils.Helper;
import com.ibm.mmms.utils.MD5;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * OFFERING CONTROLLER
 * 
 * This is the controller used to manage the offerings (services) of a vendor:
 * their metrics, data, blacklists and formula values
 * 
 */
public class OfferingController extends DefaultController {

	/**
	 * The self definition 
	 */
	public final String self = "Offering";

	private static final Log log = LogFactory.getLog(OfferingController.class);

	//VIEW INSTANCE
	private com.ibm.mmms.view.Service view = new com.ibm.mmms.view.Service(this);

	/**
	 * CONSTRUCTOR
	 * 
	 * @param params the controller parameters
	 */
	public OfferingController(Hashtable<String, String> params) {
		super(params);
	}

	/**
	 * REGISTER ACTION API
	 * 
	 * Registers the offerings of the posted offering xml:
	 * &lt;service&gt;&lt;name/&gt;&lt;description/&gt;&lt;fields&gt;&lt;field&gt;&lt;name/&gt;&lt;type/&gt;&lt;required/&gt;&lt;enumeration/&gt;&lt;/field&gt;...
	 * 
	 * @return Response the response object of this request
	 */
	public Response registerAction() {
		//PARAMETERS
		String vname = this.getParam("name");
		String vpk = this.getParam("vpk");
		String offeringdata = this.getParam("offeringxml");

		if (!Helper.validate(vname)) {
			return view.error(101);
		}
		if (!Helper.validate(vpk)) {
			return view.error(105);
		}
		if (!Helper.validate(offeringdata)) {
			return view.error(503);
		}

		//VALIDATION
		Vendor v = modelFactory.getVendorModel(vname);
		if (!v._exists) {
			return view.error(107);
		}
		if (!v.authenticateVendorKey(vpk)) {
			return view.error(119);
		}

		Document xml = this.loadXml(offeringdata);
		if (xml == null) {
			return view.error(0);
		}
		NodeList nl = xml.getElementsByTagName("service");
		int length = nl.getLength();
		if (length < 1) {
			return view.error(506);
		}

		//Read and check every offering before any is saved
		Vector<String> names = new Vector<String>();
		Vector<String> descs = new Vector<String>();
		Vector<Vector<CDRElement>> metrics = new Vector<Vector<CDRElement>>();
		for (int i = 0; i < length; i++) {
			Element offering = (Element) nl.item(i);
			String name = childText(offering, "name");
			if (!Helper.validate(name)) {
				return view.error(506);
			}
			if (names.contains(name) || modelFactory.getServiceModel().lookupServiceByName(name, vpk)) {
				return view.error(598);
			}
			Vector<CDRElement> elements = readFields(offering);
			HashSet<String> seen = new HashSet<String>();
			for (CDRElement e : elements) {
				if (e.getName().equalsIgnoreCase("user")) {
					return view.error(509);
				}
				if (!seen.add(e.getName().toLowerCase()) || e.getName().equalsIgnoreCase("cid") || e.getName().equalsIgnoreCase("recordId")) {
					return view.error(597);
				}
			}
			names.add(name);
			String desc = childText(offering, "description");
			descs.add(desc == null ? "" : desc);
			metrics.add(elements);
		}

		//DO STUFF
		Vector<Service> services = new Vector<Service>();
		for (int i = 0; i < names.size(); i++) {
			String sid = MD5.hash(vpk + names.get(i) + System.nanoTime());
			Service s = modelFactory.getServiceModel(names.get(i), vpk, sid, metrics.get(i), descs.get(i), true);
			if (!s._exists) {
				return view.error(599);
			}
			services.add(s);
		}
		return view.registerSuccess(services, this.getParam("ritaurl") + "/api/record/log");
	}

	/**
	 * EXPORT ACTION API
	 * 
	 * The export of the analyze API
	 * 
	 * @return Response the response object of this request
	 */
	public Response exportAction() {
		return new AnalyzeController(this.getParams()).exportAction();
	}

	/**
	 * DELETE ACTION API
	 * 
	 * @return Response the response object of this request
	 */
	public Response deleteAction() {
		Service s = this.ownedOffering();
		if (s == null) {
			return this.failure;
		}
		if (!s.remove()) {
			return view.error(519);
		}
		return view.deleteSuccess();
	}

	/**
	 * EDIT ACTION API
	 * 
	 * Changes the description (description) and/or adds or changes
	 * the metrics given as fields of an offering xml (offeringxml)
	 * 
	 * @return Response the response object of this request
	 */
	public Response editAction() {
		Service s = this.ownedOffering();
		if (s == null) {
			return this.failure;
		}
		String desc = this.getParam("description");
		String offeringdata = this.getParam("offeringxml");
		if (desc != null && !s.updateDescription(desc)) {
			return view.error(508);
		}
		if (Helper.validate(offeringdata)) {
			Document xml = this.loadXml(offeringdata);
			if (xml == null) {
				return view.error(0);
			}
			NodeList fields = xml.getElementsByTagName("field");
			for (int i = 0; i < fields.getLength(); i++) {
				Element field = (Element) fields.item(i);
				if (!s.updateCDR(childText(field, "name"), childText(field, "type"), required(field), enums(field))) {
					return view.error(507);
				}
			}
		}
		return view.editSuccess();
	}

	/**
	 * REMOVE METRIC ACTION API
	 * 
	 * @return Response the response object of this request
	 */
	public Response removemetricAction() {
		Service s = this.ownedOffering();
		if (s == null) {
			return this.failure;
		}
		String metric = this.getParam("metric");
		if (!Helper.validate(metric) || s.getElement(metric) == null || !s.deletemetric(metric)) {
			return view.error(511);
		}
		return view.removemetricSuccess();
	}

	/**
	 * IMPORT DATA ACTION API
	 * 
	 * Imports the rows of a JSON array (data) into an offering
	 * 
	 * @return Response the response object of this request
	 */
	public Response importdataAction() {
		Service s = this.ownedOffering();
		if (s == null) {
			return this.failure;
		}
		String data = this.getParam("data");
		try {
			if (Helper.validate(data) && s.importdata(new ByteArrayInputStream(data.getBytes("UTF-8")))) {
				return view.importdataSuccess();
			}
		} catch (Exception e) {
			log.error("Problem reading import data", e);
		}
		return view.importdataFailure();
	}

	/**
	 * GET DETAILS ACTION API
	 * 
	 * @return Response the response object of this request
	 */
	public Response getdetailsAction() {
		Service s = this.ownedOffering();
		if (s == null) {
			return this.failure;
		}
		return view.getdetailsSuccess(s, this.getParam("ritaurl") + "/api/record/log");
	}

	/**
	 * LOOKUP SID ACTION API
	 * 
	 * The key of the vendor's offering named servicename
	 * 
	 * @return Response the response object of this request
	 */
	public Response lookupsidAction() {
		String servicename = this.getParam("servicename");
		if (this.vendor() == null) {
			return this.failure;
		}
		Service s = modelFactory.getServiceModel();
		if (!Helper.validate(servicename) || !s.lookupServiceByName(servicename, this.getParam("vpk"))) {
			return view.error(541);
		}
		return view.lookupSIDSuccess(s.getServiceId(), s.getName());
	}

	/**
	 * PRUNE ACTION API
	 * 
	 * Removes the records before start (and after end) of a date field,
	 * or those whose metric compares (is) to a value
	 * 
	 * @return Response the response object of this request
	 */
	public Response pruneAction() {
		Service s = this.ownedOffering();
		if (s == null) {
			return this.failure;
		}
		String datefield = this.getParam("datefield");
		String start = this.getParam("start");
		String end = this.getParam("end");
		String metric = this.getParam("metric");
		try {
			if (Helper.validate(datefield) && Helper.validate(start)) {
				if (Helper.validate(end)) {
					return view.pruneSuccess(s.prune(datefield, Long.parseLong(start), Long.parseLong(end)));
				}
				return view.pruneSuccess(s.prune(datefield, Long.parseLong(start)));
			}
		} catch (NumberFormatException e) {
			return view.error(0);
		}
		if (Helper.validate(metric) && Helper.validate(this.getParam("is")) && this.getParam("value") != null) {
			CDRElement e = s.getElement(metric);
			if (e == null || !Arrays.asList("=", "<", ">", "<=", ">=", "<>", "!=").contains(this.getParam("is"))
					|| !Helper.validateType(this.getParam("value"), e.getType())) {
				return view.error(401);
			}
			return view.pruneSuccess(s.pruneByMetric(metric, this.getParam("is"), this.getParam("value")));
		}
		return view.error(0);
	}

	/**
	 * BLACKLIST ACTION API
	 * 
	 * @return Response the response object of this request
	 */
	public Response blacklistAction() {
		Service s = this.ownedOffering();
		if (s == null) {
			return this.failure;
		}
		if (!s.blackListMetricValue(this.getParam("identifyingMetric"), this.getParam("value"))) {
			return view.error(581);
		}
		return view.blacklistSuccess();
	}

	/**
	 * GET BLACKLIST ACTION API
	 * 
	 * @return Response the response object of this request
	 */
	public Response getblacklistAction() {
		Service s = this.ownedOffering();
		if (s == null) {
			return this.failure;
		}
		return view.getblacklistSuccess(s.getBlacklistList());
	}

	/**
	 * DELETE BLACKLIST ACTION API
	 * 
	 * @return Response the response object of this request
	 */
	public Response deleteblacklistAction() {
		Service s = this.ownedOffering();
		if (s == null) {
			return this.failure;
		}
		if (!s.deleteBlacklist(this.getParam("identifyingMetric"), this.getParam("value"))) {
			return view.error(581);
		}
		return view.deleteblacklistSuccess();
	}

	/**
	 * LIST FORMULAS ACTION API
	 * 
	 * @return Response the response object of this request
	 */
	public Response listformulasAction() {
		Service s = this.offering();
		if (s == null) {
			return this.failure;
		}
		Vector<com.ibm.mmms.models.standard.Formula> formulas = s.getFormulas();
		if (formulas == null || formulas.size() == 0) {
			return view.error(565);
		}
		return view.listFormulasResponse(formulas);
	}

	/**
	 * LIST ELEMENTS ACTION API
	 * 
	 * The metrics of an offering, all or those of a type (numeric, date, nonnumeric)
	 * 
	 * @return Response the response object of this request
	 */
	public Response listelementsAction() {
		Service s = this.offering();
		if (s == null) {
			return this.failure;
		}
		String type = this.getParam("type");
		Vector<CDRElement> elements = s.getCDRElements();
		if ("numeric".equals(type)) {
			elements = s.getNumericElements();
		} else if ("date".equals(type)) {
			elements = s.getDateElements();
		} else if ("nonnumeric".equals(type)) {
			elements = s.getNonNumericElements();
		}
		return view.listElementsResponse(s.getServiceId(), elements);
	}

	/**
	 * VALUE ACTION API
	 * 
	 * Values a formula of an offering, in all or grouped by a
	 * non-numeric metric (key) or a group (key gid, value the group id)
	 * 
	 * @return Response the response object of this request
	 */
	public Response valueAction() {
		Service s = this.offering();
		if (s == null) {
			return this.failure;
		}
		String fid = this.getParam("fid");
		String key = this.getParam("key");
		String value = this.getParam("value");
		if (!Helper.validate(fid)) {
			return view.error(561);
		}
		com.ibm.mmms.models.standard.Formula f = null;
		try {
			f = this.modelFactory.getFormulaModel(Integer.parseInt(fid));
		} catch (NumberFormatException e) {
			return view.error(562);
		}
		if (!f._exists || !s.getServiceId().equals(f.getServiceId())) {
			return view.error(562);
		}
		if ("gid".equals(key) && !Helper.validate(value)) {
			return view.error(563);
		}
		if (key != null && !"gid".equals(key) && !s.isNonNumericField(key)) {
			return view.error(564);
		}
		Hashtable<String, Integer> values = null;
		try {
			values = f.value(key, value);
		} catch (Exception e) {
			log.error("Invalid stored formula " + fid, e);
			return view.error(567);
		}
		if (values == null || values.size() == 0) {
			return view.error(566);
		}
		if ("json".equals(this.getParam("format"))) {
			return view.valueJsonSuccess(s, key, values);
		}
		return view.valueSuccess(values);
	}

	//PRIVATE FUNCTIONS

	/** The error response of the last failed offering() or ownedOffering() */
	private Response failure = null;

	/**
	 * The offering named by sid (501, 505), or null with the failure set
	 */
	private Service offering() {
		String sid = this.getParam("sid");
		if (!Helper.validate(sid)) {
			this.failure = view.error(501);
			return null;
		}
		Service s = this.modelFactory.getServiceModel(sid);
		if (!s._exists) {
			this.failure = view.error(505);
			return null;
		}
		return s;
	}

	/**
	 * The vendor (name, vpk) when its key is right (101, 105, 107, 119),
	 * or null with the failure set
	 */
	private Vendor vendor() {
		String name = this.getParam("name");
		String vpk = this.getParam("vpk");
		int error = 0;
		Vendor v = null;
		if (!Helper.validate(name)) {
			error = 101;
		} else if (!Helper.validate(vpk)) {
			error = 105;
		} else {
			v = this.modelFactory.getVendorModel(name);
			if (!v._exists) {
				error = 107;
			} else if (!v.authenticateVendorKey(vpk)) {
				error = 119;
			}
		}
		if (error != 0) {
			this.failure = view.error(error);
			return null;
		}
		return v;
	}

	/**
	 * The offering named by sid when the vendor (name, vpk) owns it
	 * (504, 101, 105, 107, 119, 541, 568), or null with the failure set
	 */
	private Service ownedOffering() {
		String sid = this.getParam("sid");
		if (!Helper.validate(sid)) {
			this.failure = view.error(504);
			return null;
		}
		Vendor v = this.vendor();
		if (v == null) {
			return null;
		}
		Service s = this.modelFactory.getServiceModel(sid);
		if (!s._exists) {
			this.failure = view.error(541);
			return null;
		}
		if (!s.vendorAccess(v)) {
			this.failure = view.error(568);
			return null;
		}
		return s;
	}

	/**
	 * The metrics of the fields of an offering element
	 */
	private Vector<CDRElement> readFields(Element offering) {
		Vector<CDRElement> elements = new Vector<CDRElement>();
		NodeList fields = offering.getElementsByTagName("field");
		for (int i = 0; i < fields.getLength(); i++) {
			Element field = (Element) fields.item(i);
			elements.add(new CDRElement(childText(field, "name") + ":" + childText(field, "type") + ":" + required(field) + ":" + enums(field)));
		}
		return elements;
	}

	private static String required(Element field) {
		return "false".equals(childText(field, "required")) ? "false" : "true";
	}

	private static String enums(Element field) {
		String enumeration = childText(field, "enumeration");
		return enumeration == null ? "" : enumeration.replace(",", "@");
	}

	/**
	 * The trimmed text of the first child element with this name, or null
	 */
	private static String childText(Element parent, String tag) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName())) {
				return n.getTextContent().trim();
			}
		}
		return null;
	}

	//IDENTITY FUNCTION
	/**
	 * IDENTITY
	 * 
	 * @return String defining identity of controller
	 */
	@Override
	public String identity() {
		return self;
	}
}
