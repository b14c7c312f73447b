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
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;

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

	/** Whether getNextEntry() has read the page since selectEntries() */
	private boolean pageRead;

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
		pageRead = false;
		return;
	}

	/**
	 * Gets an Entry child from the URL: the page is one entry, so the
	 * iteration ends (null) once it has been read
	 */
	public Entry getNextEntry() throws Exception {
		// The page counts as one entry, so each selectEntries() cycle returns at most one entry.
		if (pageRead) return null;
		pageRead = true;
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
				st = st + URLEncoder.encode(sc.getCriteria(i).name, "UTF-8"); //$NON-NLS-1$
				st = st + "="; //$NON-NLS-1$
				st = st + URLEncoder.encode(String.valueOf(sc.getCriteria(i).value), "UTF-8"); //$NON-NLS-1$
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
		BufferedWriter w = null;
		BufferedReader r = null;
		int numread;
		int hC = 0;

		com.ibm.di.entry.Entry newEntry = new com.ibm.di.entry.Entry();
		String[] anames = in.getAttributeNames();

		// Headers must all be set before the output stream is opened, since HttpURLConnection
		// rejects request properties once connected. An attribute like "http.Accept" becomes the
		// header "Accept". "http.body" is neither a header nor passed to the parser, and all other
		// attributes, including header ones, go to newEntry.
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

		// Properties only feed headers and are never passed to the parser.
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
		w = new BufferedWriter(new OutputStreamWriter(http.getOutputStream()));
		if (hasParser()) {
			if (debugMode()) debug(sResHash.getString("CONNECTOR.OLDHTTP.INITPARSER.INFO")); //$NON-NLS-1$
			ba_writer = new CharArrayWriter();

			// The parser writes newEntry into memory, and the buffered text is then copied into
			// the request body. The http.body value is ignored on this path.
			initParser(null, ba_writer);
			getParser().writeEntry(newEntry);
			getParser().closeParser();

			ba_writer.close();

			ba_writer.writeTo(w);

		} else {
			if (debugMode()) debug(sResHash.getString("CONNECTOR.OLDHTTP.GET.HTTPBODY.INFO")); //$NON-NLS-1$

			// The first value of the http.body attribute wins. If the attribute is missing or its
			// first value is null, the http.body property is used instead.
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
			// With no body found, the request is sent with an empty body.
			if (r != null) {
				if (debugMode()) debug(sResHash.getString("CONNECTOR.OLDHTTP.COPYCONTENT.INFO", mBody.getClass().getName())); //$NON-NLS-1$
				while ((numread = r.read(buf)) > 0) {
					w.write(buf, 0, numread);
				}
			}
		}

		// The request body must be closed before result() asks for the response code, because that
		// call completes the request and reads the reply.
		w.flush();
		w.close();

		// Response attributes are merged into the caller's entry, so its values for the same names
		// are replaced.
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
		// HttpURLConnection reports -1 when the length is unknown.
		e.setAttribute("http.content-length", new Integer(http.getContentLength())); //$NON-NLS-1$
		e.setAttribute("http.body", http.getContent()); //$NON-NLS-1$

		if (http.getContentType() != null && http.getContentType().startsWith("text/")) { //$NON-NLS-1$
			StringBuffer b = new StringBuffer();
			// The cast assumes getContent() returns an InputStream for text types; any other
			// object type throws ClassCastException here.
			inputStream = (InputStream) http.getContent();

			// the whole body, whatever its length header says, in the charset of its content type
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			// Reads until end of stream rather than trusting http.content-length, so a missing or
			// wrong length header still yields the whole body.
			for (int n; (n = inputStream.read(chunk)) != -1;) {
				bytes.write(chunk, 0, n);
			}
			inputStream.close();
			String type = http.getContentType().toLowerCase();
			// The charset is whatever follows "charset=" up to the next ";", with quotes removed,
			// taken from the lower-cased type. For example, text/html; charset="UTF-8" gives
			// utf-8. Without a charset the text is decoded as ISO-8859-1.
			String charset = type.indexOf("charset=") == -1 ? "ISO-8859-1" //$NON-NLS-1$ //$NON-NLS-2$
					: type.substring(type.indexOf("charset=") + 8).split(";")[0].replace("\"", "").trim(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			b.append(bytes.toString(charset));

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
		// Only putEntry() opens the connection for output. The request method comes from the
		// "method" parameter in every case.
		http.setDoOutput(doOutput);

		http.setRequestMethod(getParam("method")); //$NON-NLS-1$

		// Basic authentication is sent only when a username is configured. For user "u" and
		// password "p", "u:p" encodes to "dTpw".
		if (hasConfigValue("username")) { //$NON-NLS-1$
			http.setRequestProperty("Authorization", //$NON-NLS-1$

					"Basic " + //$NON-NLS-1$
							b64Encode(getParam("username") + ":" + getParam("password"))); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
		}
	}

	/**
	 * Encode the ISO-8859-1 bytes of the text to Base64, on one line.
	 */
	private String b64Encode(String s) throws Exception {
		// Characters outside ISO-8859-1 cannot be represented and are replaced by '?' before
		// encoding.
		return Base64.getEncoder().encodeToString(s.getBytes("ISO-8859-1")); //$NON-NLS-1$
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
