/*
 * Serves administrator requests: pingAction confirms that the caller is an administrator, and
 * threadAction reports on, restarts or flushes the background record thread through
 * ThreadManager's static methods. Both actions run the same checks on the name and vpk parameters,
 * the vendor's existence, its key and its ADMIN permission. Any failed check gets the same
 * authFailure response, so the caller cannot tell which check failed. threadAction then examines
 * the status, restart and flush parameters in that order and acts on the first one with a
 * recognised value.
 */
package com.ibm.mmms.controllers;

import com.ibm.mmms.Constants;
import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.managers.ThreadManager;
import com.ibm.mmms.models.standard.Vendor;
import com.ibm.mmms.utils.Helper;
import com.ibm.mmms.view.Admin;

import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdminController extends DefaultController {

	public final String self = "Admin";
	
	private static final Log log = LogFactory.getLog(AdminController.class);
	private static boolean isDebug = log.isDebugEnabled();
	
	private Admin view = new Admin(this);

	public AdminController(Hashtable<String, String> requestParams) {
		super(requestParams);
	}
	
	public Response pingAction() {
		String name = getParam("name");
		String vpk = getParam("vpk");

		if (!Helper.validate(name)) {
			return view.authFailure();
		}

		if (!Helper.validate(vpk)) {
			return view.authFailure();
		}
		
		// No null check follows, so getVendorModel is expected to return a Vendor even for an
		// unknown name, with _exists marking whether it was found.
		Vendor v = modelFactory.getVendorModel(name);
		if (!v._exists) {
			return view.authFailure();
		}

		if (!v.authenticateVendorKey(vpk)) {
			return view.authFailure();
		}
		
		// Is this user an Administrator?
		if (v.getPermission() != Constants.ADMIN) {
			return view.authFailure();
		}
		
		if (isDebug) {
			log.debug("Ping Pong!");
		}
		
		return view.pingSuccess();
	}

	public Response threadAction() {
		String name = getParam("name");
		String vpk = getParam("vpk");

		if (!Helper.validate(name)) {
			return view.authFailure();
		}

		if (!Helper.validate(vpk)) {
			return view.authFailure();
		}
		
		Vendor v = modelFactory.getVendorModel(name);
		if (!v._exists) {
			return view.authFailure();
		}

		if (!v.authenticateVendorKey(vpk)) {
			return view.authFailure();
		}
		
		// Is this user an Administrator?
		if (v.getPermission() != Constants.ADMIN) {
			return view.authFailure();
		}
		
		// Plain-text response filled in by whichever branch below matches.
		Response r = new Response();
		
		String status = getParam("status");
		
		// Perform the request action based on the input parameters
		if (Helper.validate(status)) {
			// Only "error" and "alive" are recognised; any other status value falls through to the
			// restart and flush checks, e.g. status=foo&flush=queue flushes the queue.
			if (status.equals("error")) {
				if (ThreadManager.threadErrorStatus()) {
					r.setBody("Thread is in error state, check DB and consider restarting it.");
					r.setType("text");
					return r;
				}
				r.setBody("Thread appears to be healthy.");
				r.setType("text");
				return r;
			} else if (status.equals("alive")) {
				if (ThreadManager.threadStatus()) {
					r.setBody("Thread is alive.");
					r.setType("text");
					return r;
				}
				r.setBody("Thread is not alive.");
				r.setType("text");
				return r;
			}
		}

		String restart = getParam("restart");
		if (Helper.validate(restart)) {
			if (restart.equals("true")) {
				// The thread is stopped and started again within this request, and the readiness
				// check that follows sees its state right after startupThread returns.
				ThreadManager.killThread();
				String s = "Record thread set to shutdown in 5 seconds.";
				ThreadManager.startupThread();
				if (ThreadManager.threadStatus() && !ThreadManager.threadErrorStatus()) {
					r.setBody(s+"\nRecord thread restarted and ready.");
					r.setType("text");
					return r;
				}
				r.setBody(s+"\nRecord thread restarted but not ready, check its status.");
				r.setType("text");
				return r;
			}
		}
		
		String flush = getParam("flush");
		if (Helper.validate(flush)) {
			if (flush.equals("queue")) {
				r.setBody(ThreadManager.flushQueue());
				r.setType("text");
				return r;
			} else if (flush.equals("failed")) {
				r.setBody(ThreadManager.flushFailedQueue());
				r.setType("text");
				return r;
			}
		}

		// Reached when none of status, restart or flush carries a recognised value, including when
		// all three are absent.
		return view.error(999);
	}

}
