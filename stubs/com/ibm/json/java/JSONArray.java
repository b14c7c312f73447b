/*
 * Stand-in for com.ibm.json.java.JSONArray from IBM's JSON4J library, which this
 * build does not fetch. Only the members MMMS calls; the parsing is handed on to
 * json-simple (Maven Central) through JSONObject.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;

public class JSONArray extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;

	public static JSONArray parse(String json) throws IOException {
		return (JSONArray) JSONObject.parseAny(new StringReader(json));
	}

	public static JSONArray parse(InputStream in) throws IOException {
		return (JSONArray) JSONObject.parseAny(new InputStreamReader(in, "UTF-8"));
	}
}
