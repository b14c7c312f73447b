/*
 * Handles vendor requests: each action reads its request parameters through getParam, rejects any
 * that fail Helper.validate, loads the vendor model from modelFactory and checks _exists before
 * acting. The outcome goes to the Vendor view, which builds every Response, error or success.
 * Registration, password change and auth check a password; the listing actions check the vendor
 * key (vpk) instead. Deletion involves two vendors: an admin authenticated by its own key and
 * permission, and a target looked up by key.
 */
package com.ibm.mmms.controllers;

import com.ibm.mmms.Constants;
import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.models.standard.Consumer;
import com.ibm.mmms.models.standard.Group;
import com.ibm.mmms.models.standard.Service;
import com.ibm.mmms.utils.Helper;
import com.ibm.mmms.view.Vendor;

import java.util.Hashtable;
import java.util.Vector;

public class VendorController extends DefaultController {
	/**
	 * Returned by identity().
	 */
	public final String self = "Vendor";
	
	/**
	 * Created once in the constructor and used by every action to build its Response.
	 */
	private Vendor view;

	public VendorController(Hashtable<String, String> params) {
		super(params);
		view = new Vendor(this);
	}
	
	/**
	 * A name whose model already has _exists set is rejected. Otherwise email and password are
	 * stored on the model and the vendor's key is sent back through registerSuccess.
	 */
	public Response registerAction() {
		// Get params
		String name = getParam("name");
		String email = getParam("email");
		String pass = getParam("password");
		
		// Validate
		if (!Helper.validate(name)) return view.error(101);
		if (!Helper.validate(email)) return view.error(104);
		if (!Helper.validate(pass)) return view.error(103);
		
		// getVendorModel returns a model whether or not the vendor is stored; _exists tells which
		// case applies.
		com.ibm.mmms.models.standard.Vendor vendor = this.modelFactory.getVendorModel(name);

		if (vendor._exists) return view.error(102);
		
		vendor.setEmail(email);
		vendor.setPass(pass);
		
		if (!vendor._exists) return view.error(199);
		
		// call success View with the generated key to send back to vendor
		return view.registerSuccess(vendor.getKey());
	}
	
	
	/**
	 * The current password must authenticate before updatePassword is tried. A false result from
	 * updatePassword becomes an error, and on success the vendor's key is returned.
	 */
	public Response updatepasswordAction() {
		String name = getParam("name");
		String pass = getParam("password");
		String newpass = getParam("newpassword");
		
		// Validate
		if (!Helper.validate(name)) return view.error(101);
		if (!Helper.validate(pass)) return view.error(103);
		if (!Helper.validate(newpass)) return view.error(0);
		
		com.ibm.mmms.models.standard.Vendor vendor = this.modelFactory.getVendorModel(name);

		if (!vendor._exists) return view.error(107);
		if (!vendor.authenticatePassword(pass)) return view.error(119);
		
		if (!vendor.updatePassword(newpass)) return view.error(0);
		
		return view.updatePasswordSuccess(vendor.getKey());
	}
	
	/**
	 * Needs an existing vendor and a matching password; on success it returns the vendor's key.
	 */
	public Response authAction() {
		// Get params
		String name = getParam("name");
		String pass = getParam("password");
		
		// Validate
		if (!Helper.validate(name)) return view.error(101);
		if (!Helper.validate(pass)) return view.error(103);
		
		com.ibm.mmms.models.standard.Vendor vendor = this.modelFactory.getVendorModel(name);

		if (!vendor._exists) return view.error(107);
		if (!vendor.authenticatePassword(pass)) return view.error(119);
		
		
		return view.authSuccess(vendor.getKey());
	}
	
	/**
	 * Authenticates by vendor key rather than password. A null service vector is treated as an
	 * error, while any non-null vector, even an empty one, goes to the success view.
	 */
	public Response listservicesAction() {
		// Get params
		String name = getParam("name");
		String vpk = getParam("vpk");
		
		// Validate
		if (!Helper.validate(name)) return view.error(101);
		if (!Helper.validate(vpk)) return view.error(105);
		
		com.ibm.mmms.models.standard.Vendor vendor = this.modelFactory.getVendorModel(name);

		if (!vendor._exists) return view.error(107);
		if (!vendor.authenticateVendorKey(vpk)) return view.error(119);
		
		Vector<Service> services = vendor.getServices();
		if (services == null) return view.error(121);
		
		// The logging URL is the ritaurl parameter with a path appended, so ritaurl "base" gives
		// "base/api/record/log".
		return view.listservicesSuccess(services, this.getParam("ritaurl") + "/api/record/log");
	}
	
	/**
	 * Same key check as listservicesAction; a null consumer vector is an error.
	 */
	public Response listconsumersAction() {
		// Get params
		String name = getParam("name");
		String vpk = getParam("vpk");
		
		// Validate
		if (!Helper.validate(name)) return view.error(101);
		if (!Helper.validate(vpk)) return view.error(105);
		
		com.ibm.mmms.models.standard.Vendor vendor = this.modelFactory.getVendorModel(name);

		if (!vendor._exists) return view.error(107);
		if (!vendor.authenticateVendorKey(vpk)) return view.error(119);
		
		Vector<Consumer> consumers = vendor.getConsumers();
		if (consumers == null) return view.error(131);
		
		return view.listconsumersSuccess(consumers);
	}

	/**
	 * Same key check as listservicesAction; a null group vector is an error.
	 */
	public Response listgroupsAction() {
		// Get params
		String name = getParam("name");
		String vpk = getParam("vpk");
		
		// Validate
		if (!Helper.validate(name)) return view.error(101);
		if (!Helper.validate(vpk)) return view.error(105);
		
		com.ibm.mmms.models.standard.Vendor vendor = this.modelFactory.getVendorModel(name);

		if (!vendor._exists) return view.error(107);
		if (!vendor.authenticateVendorKey(vpk)) return view.error(119);
		
		Vector<Group> groups = vendor.getGroups();
		if (groups == null) return view.error(141); 
		
		return view.listgroupsSuccess(groups);
		
	}
	
	/**
	 * The admin is authenticated by key first, and only then is its permission compared with
	 * Constants.ADMIN. Both failures return the same error code.
	 */
	public Response deleteAction() {
		// Get params
		String adminname = getParam("adminname");
		String adminvpk = getParam("adminvpk");
		String vpk = getParam("vpk");
		
		// Validate
		if (!Helper.validate(adminname)) return view.error(101);
		if (!Helper.validate(adminvpk)) return view.error(105);
		if (!Helper.validate(vpk)) return view.error(105);
		
		com.ibm.mmms.models.standard.Vendor adminvendor = this.modelFactory.getVendorModel(adminname);
		if (!adminvendor._exists) return view.error(107);
		if (!adminvendor.authenticateVendorKey(adminvpk)) return view.error(119);
		
		// check if admin can actually delete vendors
		if (adminvendor.getPermission() != Constants.ADMIN) return view.error(119);
		
		// look up the vendor by its key rather than by name
		com.ibm.mmms.models.standard.Vendor vendor = this.modelFactory.getVendorModel((Object) vpk);
		// The (Object) cast above makes the compiler choose an Object-parameter overload of
		// getVendorModel, even though vpk is a String.
		if (!vendor._exists) return view.error(107);
		
		vendor.delete();
		
		// If the model still reports _exists after delete(), the deletion is treated as failed.
		if (vendor._exists) return view.error(999);
		return view.deleteSuccess();
	}
	
	@Override
	public String identity() {
		return this.self;
	}

}
