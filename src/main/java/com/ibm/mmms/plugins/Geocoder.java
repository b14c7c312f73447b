/*
 * Looks up the location of one IP address over HTTP and returns it as an XML body. Each
 * constructor stores the address and at once makes the blocking request. makeUrlCall reads the
 * whole reply, and parseResponse turns its four label lines into a LatLong that replaces the empty
 * default. getResponse later renders that LatLong and the address as XML on the shared Response,
 * so the getters and the XML hold empty strings whenever the lookup failed.
 */
package com.ibm.mmms.plugins;

import com.ibm.mmms.framework.models.objects.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * 
 * Example plugin that geocodes the given IP using hostip.info's api.
 * 
 * @package com.ibm.mmms.plugins
 *
 */
public class Geocoder implements Plugin {
	/**
	 * 
	 * @return copyright information
	 */
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Examplesoft\nPackage: com.ibm.mmms\n(C) Copyright Examplesoft 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Examplesoft.\n\n";
	}
	
	private static final Log log = LogFactory.getLog(Geocoder.class);
	
	private String ip;
	/**
	 * Starts empty, so the getters return empty strings if the lookup throws or the reply has the
	 * wrong shape.
	 */
	private LatLong latlong = new LatLong();
	
	private Response res = new Response();
	
	/**
	 * Reads the address from the "ip" key; network and parse errors are logged rather than thrown,
	 * so a failed lookup does not abort construction.
	 */
	public Geocoder(Hashtable<String,String> params) {
		ip = params.get("ip");
		
		try {
			makeUrlCall();
		} catch(Exception e) {
			log.error("Problem getting ips geocoded",e);
		}
	}
	
	public Geocoder(String ip) {
		this.ip = ip;
		
		try {
			makeUrlCall();
		} catch(Exception e) {
			log.error("Problem getting ips geocoded",e);
		}
	}
	
	public String getLat() { return latlong.getLat(); }
	public String getLong() { return latlong.getLong(); }
	
	private void makeUrlCall() throws IOException {
		String url = "http://api.hostip.info/get_html.php?ip=" + ip + "&position=true";
		HttpURLConnection connection = (HttpURLConnection)((new URL(url)).openConnection());

		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// Sends the request and reads the status; for an error status the following getInputStream
		// throws IOException, which the constructor logs.
		connection.getResponseCode();

		InputStream in = connection.getInputStream();
		String response;
		try {
			response = bufferInputToString(in);
		} finally {
			in.close();
		}

		// Assigned only after a complete read, so a failed call leaves the earlier, empty LatLong
		// in place.
		latlong = parseResponse(response);
	}
	
	/**
	 * Format the response to look like a normal mmms return
	 */
	private void prepareResponse() {
		XMLOutputter outputter = new XMLOutputter();

		//<geocoder> root element of each result family
		Element root = new Element("geocoder","plugin","http://localhost/rita/api/1.0");
		// Child elements carry no namespace; only the root is in the plugin namespace.
		Element element = new Element("Ip");
		element.setText(ip);
		root.addContent(element);
		
		element = new Element("Country");
		element.setText(latlong.getCountry());
		root.addContent(element);
		
		element = new Element("City");
		element.setText(latlong.getCity());
		root.addContent(element);
		
		element = new Element("Latitude");
		element.setText(latlong.getLat());
		root.addContent(element);
		
		element = new Element("Longitude");
		element.setText(latlong.getLong());
		root.addContent(element);
		
		// Overwrites the body on every call; the Response type is not set here.
		res.setBody(outputter.outputString(root));
	}
	
	/**
	 * 
	 * Expects exactly four "label: value" lines (country, city, latitude, longitude).
	 * Any change to the return format of api.hostip.info breaks this parsing.
	 */
	private LatLong parseResponse(String s) {
		LatLong tmp = new LatLong();
		
		// split drops trailing empty strings, so a reply ending in a newline still counts as four
		// lines.
		String[] lines = s.split("\n");
		
		if(lines.length == 4) {
			String line = lines[0];
			// The value is the text between the first colon and any second colon, trimmed; "City:
			// Springfield" gives "Springfield".
			String[] parts = line.split(":");
			tmp.setCountry(parts[1].trim());
			
			line = lines[1];
			parts = line.split(":");
			tmp.setCity(parts[1].trim());
			
			line = lines[2];
			parts = line.split(":");
			tmp.setLat(parts[1].trim());
			
			line = lines[3];
			parts = line.split(":");
			tmp.setLong(parts[1].trim());
		}
		
		return tmp;
	}

	private String bufferInputToString(InputStream in) throws IOException {
		StringBuffer out = new StringBuffer();  
		byte[] b = new byte[1024];
		int n;
		while ((n = in.read(b)) != -1) {
			// Each chunk of up to 1024 bytes is decoded with the platform default charset.
			out.append(new String(b, 0, n)); 
		}
		return out.toString();
	}

	/**
	 * Build the XML response and return it
	 */
	public Response getResponse() {
		// Rebuilt on each call from the current LatLong, so repeated calls produce the same XML.
		prepareResponse();
		return res;
	}
	
	/**
	 * LatLong data node.
	 *
	 */
	private class LatLong {
		String lat = "";
		String lon = "";
		String country = "";
		String city = "";
		
		public LatLong() {}
		
		public void setLat(String s) { lat = s; }
		public void setLong(String s) { lon = s; }
		public void setCountry(String s) { country = s; }
		public void setCity(String s) { city = s; }
		
		public String getCountry() { return country; }
		public String getCity() { return city; }
		public String getLat() { return lat; }
		public String getLong() { return lon; }
		
		public String toString() {
			// Joins latitude and longitude with a colon, for example "40.5:-73.9".
			return lat + ":" + lon;
		}
	}
}
