package com.ibm.mmms.plugins;

import com.ibm.mmms.framework.models.objects.Response;

import java.util.Hashtable;

/**
 * 
 * This class is a sample of how to write a plugin for use in the MMMS API.
 * Note that it must return back a Response object.
 * 
 * If you want to send a JSON string which would in most cases (unless your
 * running local to the API) be the prefered situation, then send it back like so:
 * 
 *     res.setType("json");
 *     res.setBody(your_jsoned_stuff_goes_here);
 * 
 * If no json is sent, the text response will just be sent back as a nice plain
 * old fashioned text document result.
 * 
 * @package com.ibm.mmms.plugins
 *
 */
public class Helloworld implements Plugin {
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Examplesoft\nPackage: com.ibm.mmms\n(C) Copyright Examplesoft 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Examplesoft.\n\n";
	}
	private Hashtable<String,String> params;
	
	private Response res = new Response();
	
	/**
	 * Stores the caller's table itself, so later changes to it show through getParam.
	 */
	public Helloworld(Hashtable<String,String> params) {
		this.params = params;
	}
	
	/**
	 * Build the plain text response of this plugin
	 */
	public Response getResponse() {
		// The same Response object is returned on every call, with its type and body set again
		// each time.
		res.setType("text");						//Your results "type", text/json/etc
		res.setBody("Hello World");					//The results that you want to return
		return res;
	}
	
	/**
	 * Return the API parameter list, so, if the API call was:
	 * 
	 * 'http://api.example/api/lvl1/blah'
	 * 
	 * *you* define that 'lvl1' in this example is plugin and 'blah'
	 * are the params passed into the plugin.  So, 'params' would contain a list
	 * of the passed stuff after the plugin name
	 */
	public String getParam(String key) {
		// Returns null for a key that was not passed. A null key throws NullPointerException, as
		// Hashtable does.
		return params.get(key);
	}
}
