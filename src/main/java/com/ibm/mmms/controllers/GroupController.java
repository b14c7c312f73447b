package com.ibm.mmms.controllers;

import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.models.standard.GroupLimit;
import com.ibm.mmms.models.standard.Limit;
import com.ibm.mmms.models.standard.Service;
import com.ibm.mmms.models.standard.Vendor;
import com.ibm.mmms.utils.Helper;
import com.ibm.mmms.view.Group;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * GroupController.java
 * 
 * GroupController contains the controller methods for group
 * operations performed against the Vendor API
 */
public class GroupController extends DefaultController {

	/**
	 * Controller identity definition
	 */
	public final String self = "Group";
	
	//logging interface
	private static final Log     log           = LogFactory.getLog(GroupController.class);
	/**
	 * This is read once when the class loads, so changing the log level at runtime does not turn
	 * on these debug messages.
	 */
	private static boolean       isDebug       = log.isDebugEnabled();

	//view interface
	private Group view;
	
	//constructor
	public GroupController(Hashtable<String, String> params) {
		super(params);
		this.view = new Group(this);
	}
	
	//public methods
	
	/**
	 * registerAction()
	 * 
	 * Registers new groups with associated services and limits
	 * 
	 * @return <code>Response</code> that details success/failure
	 */
	public Response registerAction() {
		
		//PARAMETERS
		String name    = this.getParam("name");
		String vpk     = this.getParam("vpk");
		String cdrdata = this.getParam("groupxml");

		//validate vendor name
		if (! Helper.validate(name)) {
			return this.view.error(101);
		}

		//validate vendor private key
		if (! Helper.validate(vpk)) {
			return this.view.error(105);
		}
		
		//validate insert data
		if (! Helper.validate(cdrdata)) {
			return this.view.error(301);
		}

		//VALIDATION
		//vendor validation
		Vendor v = this.modelFactory.getVendorModel(name);
		if (! v._exists) {
			return this.view.error(107);
		}
		if (! v.authenticateVendorKey(vpk)) {
			return this.view.error(119);
		}
		
		//DO THINGS
		//load up the xml document
		Document xml = this.loadXml(cdrdata);
		if (xml == null) {
			return this.view.error(0);
		}
		
		/**
		 * Create groups with services+limits via the
		 * following xml format:
		 * <?xml version="1.0" encoding="utf-8" ?> 
		 * <GroupRegistration>
		 *   <group>
		 *     <Name>{example}</Name>
		 *     <Description>{example}</Description>
		 *     <service>
		 *       <Key>U</Key>
		 *       <Limit>
		 *         <Type>value</Type>
		 *         <Value>10</Value>
		 *       </Limit>
		 *     </service>
		 *   </group>
		 *   ...
		 * </GroupRegistration>
		 */
		
		
		NodeList root = xml.getElementsByTagName("GroupRegistration");
		// Without a GroupRegistration element nothing is registered. Group elements are still
		// searched across the whole document, not only under that root.
		if (root.getLength() > 0) {
			NodeList nl      = xml.getElementsByTagName("group");
			int      length  = nl.getLength();
	
			//validate there is at least one group
			if (length < 1) {
				return this.view.error(302);
			}
						
			Vector<com.ibm.mmms.models.standard.Group> groups = new Vector<com.ibm.mmms.models.standard.Group>();
			
			//each group to register
			for (int i = 0; i < length; i++) {
				
				// getElementsByTagName returns only Element nodes, so this cast holds.
				Element group = (Element) nl.item(i);
				
				//read group name
				Element groupname = (Element) group.getElementsByTagName("Name").item(0);
				// A missing Name element gives null, which Helper.validate then checks.
				String gname = groupname == null ? null : groupname.getTextContent();
				
				//validate group name
				if (! Helper.validate(gname)) {
					return this.view.error(201);
				}
				
				//read group description
				Element groupdesc = (Element) group.getElementsByTagName("Description").item(0);
				String gdesc = groupdesc == null ? null : groupdesc.getTextContent();
				
				//validate group description
				if (! Helper.validate(gdesc)) {
					return this.view.error(0);
				}
				
				//push the group
				com.ibm.mmms.models.standard.Group g = this.modelFactory.getGroupModel(gname, gdesc, vpk);
				
				//detect existence
				if (g._exists && !g._new) {
					return this.view.error(399);
				}
							
				//validate group id
				if (! Helper.validate(g.getId()+"")) {
					return this.view.error(399);
				}
				
				//get all group services/limits
				NodeList servicelist = group.getElementsByTagName("service");
				int serviceCount = servicelist.getLength();
				
				//if we have services to insert
				if (serviceCount >= 1) {
					
					//push each service/insert a group limit
					for (int j = 0; j < serviceCount; j++) {
						
						Element service = (Element) servicelist.item(j);
						//read servicekey
						Element servicekey = (Element) service.getElementsByTagName("Key").item(0);
						// A missing Key gives a null service key, which is passed to
						// getServiceModel.
						String servicekey_name = servicekey == null ? null : servicekey.getTextContent();
						//get the service
						Service s = this.modelFactory.getServiceModel(servicekey_name);
						//validate service
						if (! s._exists) {
							return this.view.error(0);
						}
						//validate the vendor's access to the service
						if (! s.vendorAccess(v)) {
							return this.view.error(568);
						}
						
						//read limit element
						Element limit = (Element) service.getElementsByTagName("Limit").item(0);
						// Only the first Limit of each service is read, and it needs both Type and
						// Value.
						if (limit == null || limit.getElementsByTagName("Type").item(0) == null || limit.getElementsByTagName("Value").item(0) == null) {
							return this.view.error(0);
						}
						//get limit type
						Element type = (Element) limit.getElementsByTagName("Type").item(0);
						String type_name = type.getTextContent();
						//get limit value
						Element value =  (Element) limit.getElementsByTagName("Value").item(0);
						String value_name = value.getTextContent();
						
						//if unlimited, override value to -1
						if(type_name.equals("-1")) {
							value_name = "-1";
						}
						//validate group limit
						GroupLimit l = this.modelFactory.getGroupLimitModel(g.getId(),servicekey_name);
						// An existing limit for this group and service is removed and reloaded, so
						// registering again replaces it rather than adding a second one. If the
						// reload still finds it, the request fails.
						if (l._exists) {
							l.remove();
							l = this.modelFactory.getGroupLimitModel(g.getId(),servicekey_name);
							if (l._exists) {
								return this.view.error(0);
							}
						}
						//set values
						l.setKey(type_name);
						l.setValue(value_name);
						
					}
				}
				
				//push registered group
				groups.add(g);
			}
			
			return this.view.registerSuccess(groups);
		} else {
			//second part, add group service
			//no group information supplied to use, so this operation cannot be done...
			return this.view.error(999);
		}
		
	}
	
	/**
	 * registerlimitAction()
	 * 
	 * Registers in a limit for an existing group
	 * 
	 * @return <code>Response</code> detailing success/failure
	 */
	public Response registerlimitAction() {
		
		//PARAMETERS
		String name       = this.getParam("name");
		String vpk        = this.getParam("vpk");
		String sgid       = this.getParam("gid");
		String sid        = this.getParam("sid");
		String limitType  = this.getParam("limittype");
		String limitValue = this.getParam("limitvalue");
		
		//validate vendor name
		if (! Helper.validate(name)) {
			return this.view.error(101);
		}
		
		//validate vendor private key
		if (! Helper.validate(vpk)) {
			return this.view.error(105);
		}
		
		//validate group id string
		if (! Helper.validate(sgid)) {
			return this.view.error(0);
		}
		
		//validate service id
		if (! Helper.validate(sid)) {
			return this.view.error(504);
		}
		
		//validate limit type
		if (! Helper.validate(limitType)) {
			return this.view.error(0);
		}
		
		//validate limit value
		if (! Helper.validate(limitValue) && !limitType.equals("unlimited")) {
			return this.view.error(0);
		}
		
		//VALIDATION
		//vendor validation
		Vendor v = this.modelFactory.getVendorModel(name);
		if (! v._exists) {
			return this.view.error(107);
		}
		if (! v.authenticateVendorKey(vpk)) {
			return this.view.error(119);
		}
				
		//group validation
		int gid = -1;
		try {
			gid     = Integer.parseInt(sgid);
		} catch (NumberFormatException nfe) {
			if (isDebug) {
				log.debug("gid wasnt an int");
			}
			return this.view.error(0);
		}
		
		// The group is looked up by id alone. Name and description are passed as null.
		com.ibm.mmms.models.standard.Group g = this.modelFactory.getGroupModel(null,null,vpk,gid);
		if (! g._exists) {
			return this.view.error(0);
		}
		
		//group permission check
		if (! g.vendorAccess(v)) {
			return this.view.error(111);
		}
		
		//DO THINGS
		if ( g.addLimit(sid, limitType, limitValue)  ) {
			return this.view.registerlimitSuccess(g);
		}
		
		return this.view.error(0);
		
	}
	
	/**
	 * authAction()
	 * 
	 * Validates access of a group against a service and provides details
	 * of the access and use of the service
	 * 
	 * @return <code>Response</code> detailing group details
	 */
	public Response authAction() {

		//PARAMETERS
		String sid = this.getParam("sid");
		// This action reads no vendor credentials, only the service id and group id.
		String gid = this.getParam("gid");
		
		//validate service id
		if (! Helper.validate(sid)) {
			return this.view.error(501);
		}
		
		//validate group id
		if (! Helper.validate(gid)) {
			return this.view.error(0);
		}
		
		//GET SERVICE
		Service s = this.modelFactory.getServiceModel(sid);
		if (! s._exists) {
			return this.view.error(0);
		}
		
		//GET GROUP LIMIT
		int id = -1;
		// Any parse failure leaves id at -1. A literal "-1" takes the same path, and both get 311
		// like a missing limit.
		try {
			id = Integer.parseInt(gid);
		} catch (Exception ex) {
		}
		
		//If we got a valid group id, then validate against group limit
		if (id != -1) {
			GroupLimit gl = this.modelFactory.getGroupLimitModel(id, sid);
			// Access needs both an existing limit for this group and service and hasAccess() being
			// true. Either failing gives 311.
			if ( gl._exists && gl.hasAccess()) {
				return this.view.authSuccess(gl.getKey(),gl.getValue(),gl.getUsed());
			} else {
				//we could not find this group limit...
				return this.view.error(311);
			}
		} else {
			//we could not parse our group id as an int/is not set
			return this.view.error(311);
		}
		
	}
	
	/**
	 * listservicesAction()
	 * 
	 * Lists services that a given group has access to
	 * 
	 * @return <code>Response</code> detailing list
	 */
	public Response listservicesAction() {
		
		//PARAMETERS
		String name = this.getParam("name");
		String vpk  = this.getParam("vpk");
		String gid  = this.getParam("gid");
		
		if (! Helper.validate(name)) {
			return this.view.error(101);
		}
		
		if (! Helper.validate(vpk)) {
			return this.view.error(105);
		}
		
		if (! Helper.validate(gid)) {
			return this.view.error(303);
		}
 		
		int id;
		try {
			id = Integer.parseInt(gid);
		} catch (NumberFormatException nfe) {
			if (isDebug) {
				log.debug("gid wasnt an int");
			}
			return this.view.error(0);
		}
		
		//vendor validation
		Vendor v = this.modelFactory.getVendorModel(name);
		if (! v._exists) {
			return this.view.error(107);
		}
		if (! v.authenticateVendorKey(vpk)) {
			return this.view.error(119);
		}
		
		//GET GROUP
		com.ibm.mmms.models.standard.Group g = this.modelFactory.getGroupModel(id);
		
		//validate group exists
		if (! g._exists) {
			return this.view.error(0);
		}
		
		//group permission
		if (! g.vendorAccess(v)) {
			return this.view.error(111);
		}
		
		//get group limits
		Vector<Limit> limits = g.getLimits();
		//validate limits
		if (limits == null) {
			return this.view.error(0);
		}
		
		//generate ritaurl
		String ritaurl = this.getParam("ritaurl")+"/api/group/auth";
		
		//successful return
		return this.view.listservicesSuccess(id, limits, ritaurl);
		
	}
	
	/**
	 * removeserviceAction()
	 * 
	 * Removes service access of a group
	 * 
	 * @return <code>Response</code> details success/failure
	 */
	public Response removeserviceAction() {
		
		//PARAMETERS
		String name = this.getParam("name");
		String vpk  = this.getParam("vpk");
		String gid  = this.getParam("gid");
		String sid  = this.getParam("sid");
		
		if (! Helper.validate(name)) {
			return this.view.error(101);
		}
		
		if (! Helper.validate(vpk)) {
			return this.view.error(105);
		}
		
		if (! Helper.validate(gid)) {
			return this.view.error(303);
		}
 		
		if (! Helper.validate(sid)) {
			return this.view.error(504);
		}
		
		//vendor validation
		Vendor v = this.modelFactory.getVendorModel(name);
		if (! v._exists) {
			return this.view.error(107);
		}
		if (! v.authenticateVendorKey(vpk)) {
			return this.view.error(119);
		}
		
		//service validation
		Service s = this.modelFactory.getServiceModel(sid);
		if (! s._exists) {
			return this.view.error(541);
		}
		
		//service permission check
		if (! s.vendorAccess(v)) {
			return this.view.error(568);
		}
		
		//DO STUFF
		int id;
		try {
			id = Integer.parseInt(gid);
		} catch (NumberFormatException nfe) {
			if (isDebug) {
				log.debug("gid wasnt an int");
			}
			return this.view.error(0);
		}
		
		//GET GROUP
		com.ibm.mmms.models.standard.Group g = this.modelFactory.getGroupModel(id);
		
		//validate group
		if (! g._exists) {
			return this.view.error(307);
		}
		
		//group permission check
		if (! g.vendorAccess(v)) {
			return this.view.error(111);
		}
		
		//remove group service/limit
		if (g.removeServiceAccess(sid)) {
			return this.view.removeServiceSuccess(g, s);
		}
		
		return this.view.error(0);
		
	}
		
	/**
	 * deleteAction()
	 * 
	 * Deletes the given vendor group
	 * 
	 * @return <code>Response</code> which details success/failure
	 */
	public Response deleteAction() {
		
		//PARAMETERS
		String name = this.getParam("name");
		String vpk  = this.getParam("vpk");
		String gid  = this.getParam("gid");
		
		if (! Helper.validate(name)) {
			return this.view.error(101);
		}
		
		if (! Helper.validate(vpk)) {
			return this.view.error(105);
		}
		
		if (! Helper.validate(gid)) {
			return this.view.error(303);
		}
 		
		//VALIDATE
		int id;
		try {
			id = Integer.parseInt(gid);
		} catch (NumberFormatException nfe) {
			if (isDebug) {
				log.debug("gid wasnt an int");
			}
			return this.view.error(0);
		}
		
		//Vendor validation
		Vendor v = this.modelFactory.getVendorModel(name);
		if (! v._exists) {
			return this.view.error(107);
		}
		if (! v.authenticateVendorKey(vpk)) {
			return this.view.error(119);
		}
		
		com.ibm.mmms.models.standard.Group g = this.modelFactory.getGroupModel(id);
		
		//validate group exists
		if (! g._exists) {
			return this.view.error(0);
		}
		
		//validate group belongs to vendor
		if (! g.vendorAccess(v)) {
			return this.view.error(111);
		}
		
		//DELETE
		if (g.remove()) {
			return this.view.deleteSuccess();
		}
		
		// A failed removal gets 329 rather than the generic 0.
		return this.view.error(329);
		
	}
	
	//identity function
	@Override
	public String identity() {
		return self;
	}
		

}
