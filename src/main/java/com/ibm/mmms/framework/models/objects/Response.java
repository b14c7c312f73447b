/*
 * Holds the content type, body and optional headers of a reply, with setType mapping a short
 * format name to a MIME type that defaults to XML.
 */
package com.ibm.mmms.framework.models.objects;

import java.util.Hashtable;

public class Response {

	static final String copyright() { return com.ibm.mmms.annotations.Copyright.NOTICE; }
	
	private static final String XML = "xml";
	private static final String JSON = "json";
	private static final String TEXT = "text";
	
	private static final String XML_TYPE = "text/xml";
	private static final String JSON_TYPE = "text/json-comment-filtered";
	private static final String TEXT_TYPE = "text/plain";
	private static final String CSV_TYPE = "text/csv";
	
	private String _type = XML_TYPE;
	private String _body = "";
	
	/**
	 * Stays null until the first setHeader call, so getHeaders returns null for a response with no
	 * headers.
	 */
	private Hashtable<String, String> headers = null;
	
	/**
	 * Matches "xml", "text" and "json" by short name, but CSV only by the full "text/csv" string;
	 * any other value, including null, falls back to XML.
	 */
	public void setType(String type) {
		if (XML.equals(type))
			_type = XML_TYPE;
		else if (TEXT.equals(type))
			_type = TEXT_TYPE;
		else if (JSON.equals(type))
			_type = JSON_TYPE;
		else if (CSV_TYPE.equals(type))
			_type = CSV_TYPE;
		else
			_type = XML_TYPE;
	}
	
	public void setBody(String s) {
		_body = s;
	}
	
	public String getType() {
		return _type;
	}
	
	public String getBody() {
		return _body;
	}
	
	public void setHeader(String key, String value) {
		if (headers == null)
			headers = new Hashtable<String, String>();
		headers.put(key, value);
	}
	
	public Hashtable<String, String> getHeaders() {
		return headers;
	}
}
