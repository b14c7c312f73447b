package com.ibm.mmms.controllers;

import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.models.standard.Service;
import com.ibm.mmms.models.standard.Vendor;
import com.ibm.mmms.utils.Helper;
import com.ibm.mmms.view.Formula;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * FORMULA CONTROLLER
 * 
 * This is the controller used to manage all formulas
 * 
 */
public class FormulaController extends DefaultController {

	/**
	 * The self definition 
	 */
	public final String self = "Formula";
	
	//VIEW INSTANCE
	private Formula view = new Formula(this);
		
	/**
	 * CONSTRUCTOR
	 * 
	 * @param params the controller parameters
	 */
	public FormulaController(Hashtable<String, String> params) {
		super(params);
	}
	
	//PUBLIC FUNCTIONS
	
	/**
	 * REGISTER ACTION API
	 * 
	 * This method is used to add new formulas
	 * 
	 * @return Response the response object of this request
	 */
	public Response registerAction () {
		//PARAMETERS
		//Get name of the vendor
		String vname = this.getParam("name");
		//Get the vendor private key
		String vpk = this.getParam("vpk");
		//Grab the insert data
		String formuladata = this.getParam("formulaxml");
		
		//validate the vendor name
		if(!Helper.validate(vname)) {
			return view.error(101);
		}
		
		//validate the vendor private key
		if (!Helper.validate(vpk)) {
			return view.error(105);
		}
		
		//validate the formula xml
		if (!Helper.validate(formuladata)) {
			return view.error(533);
		}
		
		//VALIDATION
		//Vendor Validation
		Vendor v = modelFactory.getVendorModel(vname);
		if (!v._exists) {
			return view.error(107);
		}
		if (!v.authenticateVendorKey(vpk)) {
			return view.error(119);
		}
				
		//DO STUFF
		//Load up xml document
		Document xml = this.loadXml(formuladata);
		if (xml==null) {
			return view.error(0);
		}
		
		// This matches formula elements at any depth in the document, in document order, not only
		// direct children of the root.
		NodeList nl = xml.getElementsByTagName("formula");
		int length = nl.getLength();
		Vector<com.ibm.mmms.models.standard.Formula> formulas = new Vector<com.ibm.mmms.models.standard.Formula>();
		
		//validate we got at least one formula to register 
		if ( length < 1 ) {
			return view.error(536);
		}
					
		Node node = null;
		String serviceId = "";
		String name = "";
		
		//Iterate over all nodes
		for (int i=0; i<length; i++) {
			node = nl.item(i);
			// A formula missing serviceId or name ends the whole request, and formulas built
			// earlier in the loop are not returned.
			if (node.getAttributes().getNamedItem("serviceId") == null || node.getAttributes().getNamedItem("name") == null) {
				return view.error(0);
			}
			serviceId = node.getAttributes().getNamedItem("serviceId").getTextContent();
			name = node.getAttributes().getNamedItem("name").getTextContent();
			
			//Service ownership validation
			Service s = this.modelFactory.getServiceModel(serviceId);
			if (!s._exists) {
				return view.error(541);
			}
			// Ownership is checked per formula, so one payload may target several services if the
			// vendor has access to each.
			if (!s.vendorAccess(v)) {
				return view.error(568);
			}
						
			//Create the formula model
			com.ibm.mmms.models.standard.Formula f = this.modelFactory.getFormulaModel(node, serviceId, name);
			// A formula model that yields no formula ends the request with 511, even if earlier
			// formulas were built.
			if (f.getFormula() == null) {
				return view.error(511);
			}
			
			formulas.add(f);
			
		}
		
		//Return success
		return view.registerServiceFormulaSuccess(formulas);
		
	}
	
	/**
	 * DELETE ACTION API
	 * 
	 * This method is used for deleting formulas
	 * 
	 * @return Response the response object of this action
	 */
	public Response deleteAction() {
		//PARAMETERS
		//Get service id
		String sid = this.getParam("sid");
		//Get vendor name
		String name = this.getParam("name");
		//Get private key
		String vpk = this.getParam("vpk");
		//Get formula id
		String id = this.getParam("fid");
		
		//validate service id
		if (!Helper.validate(sid)) {
			return view.error(504);
		}
		//Validate vendor name
		if (!Helper.validate(name)) {
			return view.error(101);
		}
		//Validate vendor private key
		if (!Helper.validate(vpk)) {
			return view.error(105);
		}
		//Validate formula id
		if (!Helper.validate(id)) {
			return view.error(561);
		}
		
		//VALIDATION
		//Vendor validation
		Vendor v = this.modelFactory.getVendorModel(name);
		if (!v._exists) {
			return view.error(107);
		}
		if (!v.authenticateVendorKey(vpk)) {
			return view.error(119);
		}
		
		//check the service is valid
		Service s = this.modelFactory.getServiceModel(sid);
		if (!s._exists) {
			return view.error(541);
		}
		
		//Service ownership validation
		if (!s.vendorAccess(v)) {
			return view.error(568);
		}
		
		//Formula validation
		com.ibm.mmms.models.standard.Formula f;
		try {
			// A non-numeric or out-of-int-range id gets 562, the same code as an unknown formula.
			f = this.modelFactory.getFormulaModel(Integer.parseInt(id));
		} catch (NumberFormatException e) {
			return view.error(562);
		}
		if (!f._exists) {
			return view.error(562);
		}
		
		//Check the formula belongs to our service
		if ( !f.getServiceId().equals(sid)) {
			return view.error(0);
		}
		
		//DO STUFF
		//Delete formula
		if (!f.remove()) {
			return view.error(519);
		}
		
		return view.deleteSuccess();
		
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
