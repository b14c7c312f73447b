package com.ibm.di.connector;

import com.ibm.di.entry.Attribute;
import com.ibm.di.entry.Entry;
import com.ibm.di.exceptions.MissingConfigurationException;
import com.ibm.di.server.ALState;
import com.ibm.di.server.CheckpointRestartInterface;
import com.ibm.di.server.ResourceHash;
import com.ibm.di.server.SearchCriteria;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.CharArrayWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.mail.internet.MimeUtility;

/**
 * An Internet client connector.  Use this to access web pages.
 * 
 * <p>This version does not support preserving cookies sent by the client. 
 * </p><p>
 * The HTTP method is taken from the "method" parameter.
 * </p><p>
 * Sending will use the following HTTP headers:<br>
 * <li>"Authorization" = "Basic" [only if a username is supplied]
 * <br>The user can add to the headers by using the http. notation.</li>
 * </p><p>
 * Output entry attributes:<br>
 * <li>"http.responseCode" = the HTTP response code (Integer)
 * <li>"http.responseMsg" = the HTTP response message (String)
 * <li>"http.content-encoding" = any type of encode used to send the content (String) 
 * <li>"http.content-type" = the HTTP servers idea of the content (usually a MIME-type) (String)
 * <li>"http.content-length" = the servers idea of the content length (Integer)
 * <li>"http.body" = the servers content (binary form)
 * <li>"http.text-body" = the servers content (as text)(StringBuffer)
 * <br>The user can access the HTTP headers through the "http." prefix.
 * <br>
 * <br>Configuration Parameters:
 * <UL>
 * <LI><B>url</B> - the URL of the page to read or write.</LI> 
 * <LI><B>method</B> - HTTP method to use, either POST or GET.</LI> 
 * <LI><B>username</B> - a user name for HTTP authentication</LI>
 * <LI><B>password</B> - a password for HTTP authentication</LI>
 * </UL>
 */
public class OldHTTPCLient extends com.ibm.di.connector.Connector implements ConnectorInterface,
		CheckpointRestartInterface {
	// === COPYRIGHT ====
	private static final String COPYRIGHT = "Licensed Materials - Property of IBM \n"
			+ "(c) Copyright IBM Corp. 2003, 2006 " + "    All Rights Reserved. \n"
			+ "US Government Users Restricted Rights - Use, duplication or \n"
			+ "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n";

	// === STRING RESOURCE ===
	private static final String PROPERTIES_FILE = "oldhttpclientconnector";

	private static ResourceHash sResHash = null;

	static { /* load resources for classloading */
		sResHash = new ResourceHash(PROPERTIES_FILE);
	}
	// === END STRING RESOURCE ===

	// ==================================================
	/** to help identify this instance */
	private final String myName = "IBM Tivoli Directory Integrator OLD HTTP Connector"; //$NON-NLS-1$

	/** The current HTTP connection */
	private HttpURLConnection http;

	/** Not used */
	private String authentication;

	/** Creates the connector and sets its name. */
	public OldHTTPCLient() {
		super();

		setName(myName);
	}

	/**
	 * Shutdown/cleanup
	 */
	public void terminate() throws Exception {
		super.terminate();
	}

	/**
	 * Sets up the connector.  Nothing to do here.
	 */
	public void initialize(Object h) throws Exception {
		return;
	}

	/**
	 * Call before iterator() to specify the entries to iterate over.  Nothing to do here.
	 */
	public void selectEntries() throws Exception {
		return;
	}

	/**
	 * Gets an Entry child from the URL
	 */
	public Entry getNextEntry() throws Exception {
		initHttp(getParam("url"), false); //$NON-NLS-1$

		return result();
	}

	/**
	 * Writes the entry to the HTTP server.
	 */
	public void putEntry(Entry e) throws Exception {
		initHttp(getParam("url"), true); //$NON-NLS-1$

		doOutput(e);
	}

	/**
	 * Gets an Entry matching the criteria specified.  This is a special case
	 * of getNextEntry().
	 */
	public Entry findEntry(SearchCriteria sc) throws Exception {
		String st = null;

		if ((sc.size() == 1) && sc.getFirstCriteriaName().equals("url")) { //$NON-NLS-1$
			st = sc.getFirstCriteriaValue();
		} else {
			st = getParam("url"); //$NON-NLS-1$

			st = st + "?"; //$NON-NLS-1$
			for (int i = 0; i < sc.size(); i++) {
				if (i > 0) {
					st = st + "&"; //$NON-NLS-1$
				}
				st = st + sc.getCriteria(i).name;
				st = st + "="; //$NON-NLS-1$
				st = st + sc.getCriteria(i).value;
			}
		}

		if (debugMode()) debug(sResHash.getString("CONNECTOR.OLDHTTP.SEARCH.URL.INFO", st)); //$NON-NLS-1$

		initHttp(st, false);

		return result();
	}

	/**
	 * POST data to server and merge the response into the given entry.
	 */
	private void doOutput(Entry in) throws Exception {
		// initialize any attributes given in the in entry
		char[] buf = new char[4096];
		CharArrayWriter ba_writer = null;
		BufferedWriter w =
		null;
		BufferedReader r = null;
		int numread;
		int hC = 0;

		com.ibm.di.entry.Entry newEntry = new com.ibm.di.entry.Entry();
		String[] anames = in.getAttributeNames();

		for (hC = 0; hC < anames.length; hC++) {
			if (anames[hC].startsWith("http.")) {
				if (!anames[hC].equalsIgnoreCase("http.body")) {
					http.setRequestProperty(anames[hC].substring(5), in.getString(anames[hC]));
				} else {
					continue;
				}
			}
			newEntry.setAttribute(in.getAttribute(anames[hC]));
		}

		anames = in.getPropertyNames();

		for (hC = 0; hC < anames.length; hC++){
			if(!anames[hC].equalsIgnoreCase("http.body")){
				if(anames[hC].startsWith("http.")){
					http.setRequestProperty(anames[hC].substring(5), in.getProperty(anames[hC]).toString());
				}
			}
		}
		
		/*
		 * We need to write payload of the HTTP request. If a parser has been
		 * configured we'll use it to produce the HTTP payload from the input
		 * Entry. Otherwise the http.body attribute (or property) of the input
		 * Entry will be used.  
		 */
		w =
		new BufferedWriter(new OutputStreamWriter(http.getOutputStream()));
		if (hasParser()) {
			if (debugMode()) debug(sResHash.getString("CONNECTOR.OLDHTTP.INITPARSER.INFO")); //$NON-NLS-1$
			ba_writer = new CharArrayWriter();

			initParser(null, ba_writer);
			getParser().writeEntry(newEntry);
			getParser().closeParser();

			ba_writer.close();

			ba_writer.writeTo(w);

		} else {
			if (debugMode()) debug(sResHash.getString("CONNECTOR.OLDHTTP.GET.HTTPBODY.INFO")); //$NON-NLS-1$

			Object mBody = in.getAttribute("http.body"); //$NON-NLS-1$
			if (mBody != null) {
				mBody = ((Attribute) mBody).getValue(0);
			}
			if (mBody == null) {
				mBody = in.getProperty("http.body");
			}
			if ((mBody instanceof InputStream) || (mBody instanceof Reader)) {
				if (mBody instanceof InputStream) {
					r = new BufferedReader(new InputStreamReader((InputStream) mBody));
				} else {
					r = new BufferedReader((Reader) mBody);
				}
			} else {
				if (mBody != null) {
					String data = mBody.toString();
					r = new BufferedReader(new StringReader(data));
				}
			}
			if (r != null) {
				if (debugMode()) debug(sResHash.getString("CONNECTOR.OLDHTTP.COPYCONTENT.INFO", mBody.getClass().getName())); //$NON-NLS-1$
				while ((numread = r.read(buf)) > 0) {
					w.write(buf, 0, numread);
				}
			}
		}

		w.flush();
		w.close();

		in.merge(result());
	}

	/**
	 * Convert from the HTTP connection (new API) to the Entry we produce (old
	 * API)
	 */
	private Entry result() throws Exception {
		InputStream inputStream;
		Entry e = new Entry();
		e.setAttribute("http.responseCode", new Integer(http.getResponseCode())); //$NON-NLS-1$
		e.setAttribute("http.responseMsg", http.getResponseMessage()); //$NON-NLS-1$

		e.setAttribute("http.content-type", http.getContentType()); //$NON-NLS-1$
		e.setAttribute("http.content-encoding", http.getContentEncoding()); //$NON-NLS-1$
		e.setAttribute("http.content-length", new Integer(http.getContentLength())); //$NON-NLS-1$
		e.setAttribute("http.body", http.getContent()); //$NON-NLS-1$

		if (http.getContentType() != null && http.getContentType().startsWith("text/")) { //$NON-NLS-1$
			StringBuffer b = new StringBuffer();
			inputStream = (InputStream) http.getContent();

			for (int i = 0; i < http.getContentLength(); i++) {
				b.append((char) inputStream.read());
			}

			e.setAttribute("http.text-body", b); //$NON-NLS-1$
		}

		return e;
	}

	/**
	 * Open connection to host, start sending request.
	 */
	private void initHttp(String url, boolean doOutput) throws Exception {
		if (url == null) throw new MissingConfigurationException("OldHTTPCLient", "url"); //$NON-NLS-1$,$NON-NLS-2$

		if (debugMode()) debug(sResHash.getString("CONNECTOR.OLDHTTP.CONNECT.INFO", url)); //$NON-NLS-1$

		http = (HttpURLConnection) (new URL(url)).openConnection();
		http.setDoOutput(doOutput);

		http.setRequestMethod(getParam("method")); //$NON-NLS-1$

		if (hasConfigValue("username")) { //$NON-NLS-1$
			http.setRequestProperty("Authorization", //$NON-NLS-1$

					"Basic " + //$NON-NLS-1$
							b64Encode(getParam("username") + ":" + getParam("password"))); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
		}
	}

	/**
	 * Encode to Base64.  Non-ASCII characters are prepended to force MIME
	 * "B" encoding; their encoded form is then cut off again.
	 */
	private String b64Encode(String s) throws Exception {
		String sc = MimeUtility.encodeText("\u00c6\u00d8\u00c5" + s, null, "B"); //$NON-NLS-1$ //$NON-NLS-2$
		sc = sc.substring(sc.indexOf("?B?") + 7, sc.indexOf("?=")); //$NON-NLS-1$ //$NON-NLS-2$
		return sc;
	}

	/**
	 * {@link com.ibm.di.server.CheckpointRestartInterface}
	 */
	public boolean isCheckpointRestartEnabled(int dir) {
		return true;
	}

	public com.ibm.di.entry.Entry getCheckpointInformation() throws Exception {
		return null;
	}

	public void prepareForRestart(com.ibm.di.server.ALState state, com.ibm.di.entry.Entry e,
			int dir) throws Exception {
	}

	public String getVersion() {
		return "2.2-di6.1.1 1.22 2006/08/22";
	}
}
