/*
 * Serves the API over HTTP: GET and POST both parse the servlet request into a Request, check the
 * install state, and dispatch through ClassConstructor.invoke to a controller. The returned
 * Response supplies the headers, content type and body, which are copied onto the HTTP response,
 * and the body is streamed through bufferOutput. A request that cannot be parsed, or a controller
 * call that yields null, gets a plain-text error instead.
 */
package com.ibm.mmms.framework;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.framework.models.objects.Request;
import com.ibm.mmms.framework.models.objects.Response;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The request-API-calling-engine.
 * This will submit an API request into a generic controller engine
 * and write the results to the HTTP response.
 *
 */

public class RestApiControllerEngine extends HttpServlet {

	private static final long serialVersionUID = 1L;

	static final String copyright() { return "\n\nLicensed Materials - Property of Example Corp\n" + "Package: com.ibm.mmms\n" + "(C) Copyright Example Corp. 2008. All Rights Reserved.\n" + "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; }

	private static final Log log = LogFactory.getLog(RestApiControllerEngine.class);
	
	private static boolean isDebug = log.isDebugEnabled();

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}
	
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      doPost(request, response);
    }
    
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		long start = System.currentTimeMillis();
		long end = 0l;
		
		Request r = null;
		try {
			r = new Request(request);
		} catch (Exception err) {
			log.fatal("Error parsing request",err);
		}
		
		if (r == null) {
			response.setContentType("text/plain");
			response.getWriter().println("Internal System Error");
			return;
		}
		
		// Until installation is finished, only InstallController may be reached; when Config is
		// not loaded the check is skipped entirely.
		if (Config.isLoaded() && !Config.installed) {
			if (!r.getController().equals("InstallController")) {
				response.setContentType("text/plain");
				response.getWriter().println("MMMS has not been installed yet.");
				return;
			}
		}
		
		Response api = (Response) ClassConstructor.invoke(r.getController(),r.getMethod(),r.getParameters());
		end = System.currentTimeMillis() - start;
		if (isDebug) log.debug("RACE Runtime: " + end);
		if (api == null) {
			response.setContentType("text/plain");
			response.getWriter().println("Internal System Error");
			return;
		}		
		
		/*
		 * Parse any header and set them. If there are any.
		 */
		
		Hashtable<String, String> headers = api.getHeaders();
		// Headers are set before the content type, so a Content-Type entry in the table is
		// replaced by api.getType() below.
		if (headers != null) {
			Enumeration<String> e = headers.keys();
			String key = null;
			String value = null;
			while (e.hasMoreElements()) {
				key = e.nextElement();
				value = headers.get(key);
				response.setHeader(key, value);
			}
		}
		
		response.setContentType(api.getType());
		// getBytes() encodes the body with the platform default charset.
		this.bufferOutput(response.getOutputStream(), api.getBody().getBytes());		
		
	}
	
	// Writes the bytes in 1024-byte chunks, then the remainder
	private void bufferOutput(OutputStream out, byte[] ba) {
		try {
			int len = ba.length;
			int buffer = 1024;
			if (buffer > len) {
       			out.write(ba, 0, len);
       			return;
			} 
			// Example with 2500 bytes: the loop writes bytes 0-1023 and 1024-2047, then stops
			// because 3072 exceeds 2500, and the final write sends the remaining 452 bytes from
			// offset 2048; for an exact multiple such as 2048 the last write has zero length.
			int off = 0;
			do {
       			out.write(ba, off, buffer);
       			off = off + buffer;
			} while ((off + buffer) <= len);

			if ((off + buffer) > len) {
				out.write(ba, off, len-off);
			}

			out.flush();
			out.close();

		} catch (Exception err) {
			// On a write failure the stream is still flushed and closed, and any error from that
			// is ignored.
			try {
				out.flush();
				out.close();
			} catch (Exception e) {}
		}


	}

	public void destroy(){
		log.debug("RACE destroyed");
	}

	
}
