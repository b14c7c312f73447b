package com.ibm.mmms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.mmms.framework.models.objects.Response;

import hostip.HostipServer;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.InputSource;

public class AnalyzeTest {

	static final String FIELDS = "<fields><field><name>ip</name><type>string</type><required>true</required></field>"
			+ "<field><name>bytes</name><type>int</type><required>false</required></field>"
			+ "<field><name>day</name><type>date</type><required>false</required></field>"
			+ "<field><name>cost</name><type>decimal</type><required>false</required></field></fields>";
	static final long DAY = 86400000L;

	static String base;
	static HostipServer hostip;

	/** An offering with five records: three on the first day, two on the second. */
	@BeforeClass
	public static void setUp() throws Exception {
		MMMS.install();
		String[] v = MMMS.vendor("analyst");
		String sid = MMMS.tag(OfferingTest.register(v, "traffic", FIELDS), "VendorServicePublicKey");
		base = "/name/" + v[0] + "/vpk/" + v[1] + "/sid/" + sid;
		OfferingTest.log(sid, "/ip/12.215.42.19/bytes/10/day/1000");
		OfferingTest.log(sid, "/ip/1/bytes/20/day/2000/cost/1.5");
		OfferingTest.log(sid, "/ip/2/bytes/30/day/3000");
		OfferingTest.log(sid, "/ip/62.1.1.1/bytes/40/day/" + (DAY + 5));
		OfferingTest.log(sid, "/ip/12.215.42.19/bytes/50/day/" + (DAY + 6));
		assertEquals("5", MMMS.await(OfferingTest.rows(sid), "5"));
		startGeocoder();
	}

	/** The hostip stand-in, which the geocoder reaches as the JVM's HTTP proxy. */
	static synchronized void startGeocoder() throws Exception {
		if (hostip != null) return;
		hostip = new HostipServer(0, "stubs/hostip/ranges.txt");
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + hostip.port());
	}

	static String analyze(String action, String... post) {
		return MMMS.call("/analyze/" + action + base, post);
	}

	static JSONArray json(String text) throws Exception {
		return (JSONArray) new JSONParser().parse(text);
	}

	static org.w3c.dom.Document xml(String text) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text)));
	}

	@Test
	public void exportsAtomJsonAndCsv() throws Exception {
		org.w3c.dom.Document atom = xml(analyze("export"));
		assertEquals(5, atom.getElementsByTagName("entry").getLength());

		JSONArray rows = json(analyze("export", "format", "json"));
		assertEquals(5, rows.size());
		JSONObject first = (JSONObject) rows.get(0);
		assertEquals("12.215.42.19", first.get("ip"));
		assertEquals(10L, first.get("bytes"));

		Response csv = MMMS.invoke("/analyze/export" + base, "format", "csv");
		assertEquals("text/csv", csv.getType());
		String[] lines = csv.getBody().split("\n");
		assertEquals(6, lines.length);
		assertTrue(lines[0], lines[0].contains("ip") && lines[0].contains("bytes") && lines[0].contains("day"));
		assertTrue(csv.getBody().contains("12.215.42.19"));
	}

	@Test
	public void exportsCombinedCounts() throws Exception {
		JSONArray sums = json(analyze("export", "format", "json", "combine", "ip", "count", "bytes"));
		assertEquals(4, sums.size());
		assertTrue(sums.toString(), sums.toString().contains("\"bytes\":60"));
		JSONArray hits = json(analyze("export", "format", "json", "combine", "ip"));
		assertTrue(hits.toString(), hits.toString().contains("\"hits\":2"));
		org.w3c.dom.Document atom = xml(analyze("export", "combine", "ip"));
		assertEquals(4, atom.getElementsByTagName("hits").getLength());
	}

	@Test
	public void exportsLimitedRows() throws Exception {
		assertEquals(2, json(analyze("export", "format", "json", "limitBy", "bytes", "start", "15", "end", "35")).size());
		assertEquals(1, json(analyze("export", "format", "json", "limitBy", "ip", "match", "62.%")).size());
		assertEquals("401", MMMS.code(analyze("export", "limitBy", "bytes", "start", "x", "end", "35")));
		assertEquals(1, json(analyze("export", "format", "json", "limitBy", "cost", "start", "1.25", "end", "1.75")).size());
		assertEquals(3, json(analyze("export", "format", "json", "advancedLimitXML",
				"<limits><limit type=\"int\"><metric>bytes</metric><start>15</start><end>45</end></limit></limits>")).size());
	}

	@Test
	public void countsAveragesAndWeighs() throws Exception {
		assertEquals("5", MMMS.tag(analyze("counthits"), "hits"));
		assertEquals("2", MMMS.tag(analyze("counthits", "where", "ip", "is", "12.215.42.19"), "hits"));
		assertEquals("30.0", MMMS.tag(analyze("ane", "element", "bytes"), "average"));
		String weighted = analyze("weightedlist", "metric", "ip");
		assertTrue(weighted, weighted.contains("<entry><metric>ip</metric><value>12.215.42.19</value><hits>2</hits><weight>10</weight></entry>"));
		String ips = analyze("weightediplist", "ipMetric", "ip");
		assertTrue(ips, ips.contains("<ip>12.215.42.19</ip><latitude>40.1142</latitude><longitude>-88.2736</longitude><hits>2</hits><weight>4</weight>"));
		assertTrue(ips, ips.contains("<ip>62.1.1.1</ip><latitude>51.5074</latitude>"));
	}

	@Test
	public void countsHitsPerTimeslot() throws Exception {
		String range = "/datefield/day/start/0/end/" + (3 * DAY);
		JSONArray hits = json(MMMS.call("/analyze/hits" + base + range + "/timeslot/daily"));
		assertEquals("[{\"hits\":3,\"day\":0},{\"hits\":2,\"day\":86400000}]", hits.toString());
		assertEquals(1, json(MMMS.call("/analyze/hits" + base + range + "/timeslot/weekly")).size());
		JSONArray unique = json(MMMS.call("/analyze/uniquehits" + base + range + "/uniqueMetric/ip"));
		assertEquals("[{\"hits\":3,\"day\":0},{\"hits\":2,\"day\":86400000}]", unique.toString());
		JSONArray growth = json(MMMS.call("/analyze/uniquegrowth" + base + range + "/uniqueMetric/ip"));
		assertEquals("[{\"hits\":3,\"day\":0},{\"hits\":4,\"day\":86400000}]", growth.toString());
		assertEquals("0", MMMS.code(MMMS.call("/analyze/uniquegrowth" + base + "/datefield/day/start/abc/end/9/uniqueMetric/ip")));
	}

	@Test
	public void geocodesThroughThePlugin() throws Exception {
		org.w3c.dom.Document geo = xml(MMMS.call("/plugin/invoke/class/geocoder/ip/81.10.0.1"));
		assertEquals("GERMANY (DE)", geo.getElementsByTagName("Country").item(0).getTextContent());
		assertEquals("Berlin", geo.getElementsByTagName("City").item(0).getTextContent());
		assertEquals("52.5200", geo.getElementsByTagName("Latitude").item(0).getTextContent());
		assertEquals("13.4050", geo.getElementsByTagName("Longitude").item(0).getTextContent());
		// without an answer the address comes back unplaced
		String port = System.getProperty("http.proxyPort");
		try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
			System.setProperty("http.proxyPort", "" + closed.getLocalPort());
		}
		try {
			geo = xml(MMMS.call("/plugin/invoke/class/geocoder/ip/81.10.0.1"));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertEquals("", geo.getElementsByTagName("Country").item(0).getTextContent());
	}
}
