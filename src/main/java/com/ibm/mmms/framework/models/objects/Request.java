/*
 * Parses an API path of the form /controller/action/key/value/... into a controller class name, an
 * action method name and a parameter table. The input is either a live servlet request or an
 * internal URL with a post table. Both constructors set _path and then call a digest method. That
 * method calls digestUrl to fill _controller, _action and the path parameters, then adds query or
 * post parameters and four fixed keys. Callers read the results through getController, getMethod
 * and getParameters.
 */
package com.ibm.mmms.framework.models.objects;

import java.net.URI;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Request {

	static final String copyright() { return com.ibm.mmms.annotations.Copyright.NOTICE; }
	
	private Hashtable<String,String> _params = new Hashtable<String,String>();
	private HttpServletRequest _request;
	private String _controller;
	private String _action;
	private String _path;
	
	private static final Log log = LogFactory.getLog(Request.class);
	private static boolean isDebug = log.isDebugEnabled();
	
	public Request(HttpServletRequest request) {
		setRequest(request);
	}
	
	public Request(String url, Hashtable<String,String> post) {
		setInternalRequest(url, post);
	}
	
	private void setRequest(HttpServletRequest request) {
		_request = request;
		_path = request.getRequestURI();
		// Keeps the part starting at the slash before the segment after "/api": for
		// "/ctx/api/user/get", indexOf gives 4, and 4 + 4 = 8 yields "/user/get". If "/api/" is
		// absent, indexOf is -1 and the substring starts at index 3.
		_path = _path.substring(_path.indexOf("/api/") + 4);
		digest();
	}
	
	private void setInternalRequest(String url, Hashtable<String,String> post) {
		_path = url;
		internalDigest(post);
	}
	
	public String getController() {
		return _controller;
	}
	
	public String getMethod() {
		return _action;
	}
	
	public Hashtable<String,String> getParameters() {
		return _params;
	}
	
	private void digest() {
		if (isDebug) log.debug("Request Data");
		if (_path == null || _request == null) return;
		if (isDebug) log.debug("URL: " + _path);
		String apicontext = digestUrl();
		if (apicontext == null) return;
		
		// Path parameters were already put by digestUrl, so a query parameter with the same name
		// overwrites them.
		@SuppressWarnings("rawtypes")
		Enumeration en = _request.getParameterNames();
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			String value = _request.getParameter(key);
			if (isDebug) log.debug("\t" + key + ": " + value);
			_params.put(key, value);
		}
		
		URI mine = URI.create(_request.getRequestURL().toString());
		// Rebuilds only the scheme, authority and context path from the request URL for the
		// "ritaurl" entry, dropping the rest of the path.
		String uri = mine.getScheme() + "://" + mine.getAuthority() + _request.getContextPath();
		_params.put("ritaurl", uri);
		_params.put("requesturi", _request.getRequestURL().toString());
		_params.put("contextpath", _request.getContextPath());
		_params.put("fullpath", "/api" + apicontext);
	}
	
	private void internalDigest(Hashtable<String, String> post) {
		if (isDebug) log.debug("Request Data");
		if (_path == null) return;
		if (isDebug) log.debug(_path);
		String apicontext = digestUrl();
		if (apicontext == null) return;
		
		if (post != null) {
			Enumeration<String> en = post.keys();
			while (en.hasMoreElements()) {
				String key = en.nextElement();
				String value = post.get(key);
				if (isDebug) log.debug("\t" + key + ": " + value);
				_params.put(key, value);
			}
		}
		
		// An internal request has no servlet URL, so all four fixed keys get the same "/api" path.
		_params.put("ritaurl", "/api" + apicontext);
		_params.put("requesturi", "/api" + apicontext);
		_params.put("contextpath", "/api" + apicontext);
		_params.put("fullpath", "/api" + apicontext);
	}
	
	private String digestUrl() {
		if (isDebug) log.debug("Request Data");
		// Marks empty segments so that split keeps them in place. "/user/get/id//name/x" becomes
		// "/user/get/id/@null@/name/x", so the value for "id" is skipped rather than shifting the
		// later pairs.
		_path = _path.replace("//", "/@null@/");
		String[] all = _path.split("/");
		// A leading slash makes all[0] empty, so the controller is all[1]; a path of just "/"
		// splits to an empty array and returns null.
		if (all.length < 2) return null;
		
		// Capitalises the first letter and lower-cases the rest, so "uSER" gives "UserController";
		// an action segment "GET" gives "getAction", and a missing one gives "defaultAction".
		_controller = all[1].substring(0,1).toUpperCase()+all[1].substring(1,all[1].length()).toLowerCase()+"Controller";
		if (isDebug) log.debug("\tController: " + _controller);
		if (all.length > 2) _action = all[2].toLowerCase()+"Action";
		else _action = "defaultAction";
		if (isDebug) log.debug("\tAction: " + _action);
		
		if (isDebug) log.debug("\t-- Parameters --");
		// Keeps only the controller and action segments in their original case, for example
		// "/user/get/"; the "fullpath" entry is built from this value.
		String apicontext = "/" + all[1] + "/";
		if (all.length > 2) apicontext += all[2] + "/";
		if (all.length > 3){
			for (int i = 3; i < all.length; i++) {
				// Reads segments from index 3 as key/value pairs; a trailing key with no value
				// ends the loop and is dropped.
				if (all.length <= i+1) break;
				if ("@null@".equals(all[i+1])) all[i+1] = null;
				if (isDebug) log.debug("\t" + all[i] + ": " + (all[i+1] != null ? all[i+1] : "null"));
				if (all[i+1] != null) _params.put(all[i], all[i+1]);
				// Steps over the value so that the next pass starts at the next key.
				i++;
			}
		}
		return apicontext;
	}
}
