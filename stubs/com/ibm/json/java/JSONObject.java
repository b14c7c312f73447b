/*
 * Stand-in for com.ibm.json.java.JSONObject from IBM's JSON4J library, which this
 * build does not fetch. Only the members MMMS calls; the parsing is handed on to
 * json-simple (Maven Central).
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JSONObject extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	/** Builds this package's objects and arrays while json-simple parses. */
	static final ContainerFactory CONTAINERS = new ContainerFactory() {
		@SuppressWarnings("rawtypes")
		public Map createObjectContainer() { return new JSONObject(); }
		@SuppressWarnings("rawtypes")
		public List creatArrayContainer() { return new JSONArray(); }
	};

	static Object parseAny(Reader in) throws IOException {
		try {
			return new JSONParser().parse(in, CONTAINERS);
		} catch (ParseException e) {
			throw new IOException("Invalid JSON: " + e);
		}
	}

	public static JSONObject parse(String json) throws IOException {
		return (JSONObject) parseAny(new StringReader(json));
	}

	public static JSONObject parse(InputStream in) throws IOException {
		return (JSONObject) parseAny(new InputStreamReader(in, "UTF-8"));
	}
}
