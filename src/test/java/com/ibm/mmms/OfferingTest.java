/*
 * Tests an offering's life for one vendor: registration and its refusals, element listing, record
 * logging and its checks, blacklists, formulas, pruning, importing, metric edits and the
 * deprecated service paths. Its static helpers serve the other tests as well. register posts an
 * offering XML, and offering installs the app and builds a vendor with one "web" offering. log
 * sends a record through the record/log path and returns its code, and rows builds the count query
 * for an offering's own table. setUp gives each test a new vendor and offering, plus the auth path
 * with vendor name, key and sid that the owner-only actions need.
 */
package com.ibm.mmms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.JSONParser;
import org.junit.Before;
import org.junit.Test;

public class OfferingTest {

	/**
	 * Of the five fields only ip is required, so a record without ip is refused; each field has an
	 * empty enumeration.
	 */
	static final String FIELDS = "<fields>"
			+ "<field><name>ip</name><type>string</type><required>true</required><enumeration></enumeration></field>"
			+ "<field><name>bytes</name><type>int</type><required>false</required><enumeration></enumeration></field>"
			+ "<field><name>pages</name><type>int</type><required>false</required><enumeration></enumeration></field>"
			+ "<field><name>plan</name><type>string</type><required>false</required><enumeration></enumeration></field>"
			+ "<field><name>day</name><type>date</type><required>false</required><enumeration></enumeration></field>"
			+ "</fields>";

	/**
	 * The vendor name and key, the first two entries of offering().
	 */
	private String[] v;
	private String auth;
	private String sid;

	/** Registers an offering with these fields; returns the register answer. */
	static String register(String[] v, String name, String fields) {
		return MMMS.call("/offering/register/name/" + v[0] + "/vpk/" + v[1], "offeringxml",
				"<offerings><service><name>" + name + "</name><description>web hits</description>" + fields + "</service></offerings>");
	}

	/** A new offering of a new vendor: {vendor name, vendor key, sid}. */
	static String[] offering() throws Exception {
		MMMS.install();
		String[] v = MMMS.vendor("seller");
		String sid = MMMS.tag(register(v, "web", FIELDS), "VendorServicePublicKey");
		return new String[] { v[0], v[1], sid };
	}

	/**
	 * path is appended after the sid as name/value segments.
	 */
	static String log(String sid, String path) {
		return MMMS.code(MMMS.call("/record/log/sid/" + sid + path));
	}

	static String rows(String sid) {
		return "SELECT COUNT(*) FROM mmms_offeringtable_" + sid;
	}

	@Before
	public void setUp() throws Exception {
		String[] o = offering();
		v = new String[] { o[0], o[1] };
		sid = o[2];
		auth = "/name/" + v[0] + "/vpk/" + v[1] + "/sid/" + sid;
	}

	@Test
	public void registersDescribesAndDeletes() throws Exception {
		assertNotNull(sid);
		// A sid is 32 characters long.
		assertEquals(32, sid.length());
		assertTrue(MMMS.call("/vendor/listservices/name/" + v[0] + "/vpk/" + v[1]).contains("<key>" + sid + "</key>"));
		String details = MMMS.call("/offering/getdetails" + auth);
		assertEquals("590", MMMS.code(details));
		assertTrue(details.contains("<name>bytes</name><type>int</type><required>false</required><enumeration></enumeration>"));
		assertTrue(MMMS.call("/offering/lookupsid/name/" + v[0] + "/vpk/" + v[1] + "/servicename/web").contains(sid));
		// An unknown service name answers 541.
		assertEquals("541", MMMS.code(MMMS.call("/offering/lookupsid/name/" + v[0] + "/vpk/" + v[1] + "/servicename/none")));
		String quoted = MMMS.tag(register(v, "bob's", FIELDS), "VendorServicePublicKey");
		// An offering name holding a single quote is still found by lookupsid.
		assertTrue(MMMS.call("/offering/lookupsid/name/" + v[0] + "/vpk/" + v[1] + "/servicename/bob's").contains("<ServicePublicKey>" + quoted));

		// an offering whose data can't be backed up is kept
		File backups = new File(MMMS.APP, "META-INF/data_backup"), moved = new File(MMMS.APP, "META-INF/data_backup.moved");
		assertTrue(backups.renameTo(moved) && backups.createNewFile());
		try {
			// Deletion answers 519 when the backup fails.
			assertEquals("519", MMMS.code(MMMS.call("/offering/delete" + auth)));
		} finally {
			// Runs even if the assertion fails, so later tests find the backup folder restored.
			assertTrue(backups.delete() && moved.renameTo(backups));
		}
		// The offering survived the failed delete.
		assertEquals("590", MMMS.code(MMMS.call("/offering/getdetails" + auth)));

		String other[] = MMMS.vendor("thief");
		// Another vendor's key cannot delete the offering and gets 568.
		assertEquals("568", MMMS.code(MMMS.call("/offering/delete/name/" + other[0] + "/vpk/" + other[1] + "/sid/" + sid)));
		assertTrue(MMMS.call("/offering/delete" + auth).contains("<value>"));
		// After a real delete, logging to the sid answers 505, the same as for an unknown sid, and
		// the offering's table is gone.
		assertEquals("505", log(sid, "/ip/1.2.3.4"));
		assertEquals("0", MMMS.queryOne("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name = 'mmms_offeringtable_" + sid + "'"));
	}

	@Test
	public void refusesBadRegistrations() {
		String base = "/offering/register/name/" + v[0] + "/vpk/" + v[1];
		// A missing offeringxml answers 503, a wrong vendor key 119, and an offerings element
		// without a service 506.
		assertEquals("503", MMMS.code(MMMS.call(base)));
		assertEquals("119", MMMS.code(MMMS.call("/offering/register/name/" + v[0] + "/vpk/bad", "offeringxml", "<x/>")));
		assertEquals("506", MMMS.code(MMMS.call(base, "offeringxml", "<offerings/>")));
		// setUp already took the name "web", so this answers 598.
		assertEquals("598", MMMS.code(register(v, "web", FIELDS)));
		// A field named user is refused with 509; repeated field names and a field named cid both
		// give 597.
		assertEquals("509", MMMS.code(register(v, "w2", "<fields><field><name>user</name><type>string</type></field></fields>")));
		assertEquals("597", MMMS.code(register(v, "w3", "<fields><field><name>a</name><type>int</type></field><field><name>a</name><type>int</type></field></fields>")));
		assertEquals("597", MMMS.code(register(v, "w4", "<fields><field><name>cid</name><type>string</type></field></fields>")));
	}

	@Test
	public void listsElementsByType() {
		String all = MMMS.call("/offering/listelements/sid/" + sid);
		assertTrue(all.contains("ip") && all.contains("day"));
		String numeric = MMMS.call("/offering/listelements/sid/" + sid + "/type/numeric");
		// numeric keeps int fields such as bytes and leaves out string fields such as ip.
		assertTrue(numeric.contains(">bytes<") && !numeric.contains(">ip<"));
		assertTrue(MMMS.call("/offering/listelements/sid/" + sid + "/type/date").contains("day"));
		assertTrue(MMMS.call("/offering/listelements/sid/" + sid + "/type/nonnumeric").contains("plan"));
		// A missing sid answers 501 and an unknown one 505.
		assertEquals("501", MMMS.code(MMMS.call("/offering/listelements")));
		assertEquals("505", MMMS.code(MMMS.call("/offering/listelements/sid/nosuch")));
	}

	@Test
	public void logsRecordsAndChecksThem() throws Exception {
		assertEquals("400", log(sid, "/cid/c1/ip/1.2.3.4/bytes/10/plan/free/day/1000"));
		// Fields can come as path segments or as post parameters, and either way a record is
		// stored (400).
		assertEquals("400", MMMS.code(MMMS.call("/record/log", "sid", sid, "ip", "5.6.7.8", "bytes", "5")));
		assertEquals("2", MMMS.await(rows(sid), "2"));
		// The bytes value lands in its own column of the offering table.
		assertEquals("10", MMMS.queryOne("SELECT bytes FROM mmms_offeringtable_" + sid + " WHERE cid = 'c1'"));

		// Refusals: 501 without a sid, 505 for an unknown sid, 401 when the required ip is
		// missing, 403 for a non-integer int and 402 for a 300-character string.
		assertEquals("501", log("", ""));
		assertEquals("505", log("nosuch", "/ip/1"));
		assertEquals("401", log(sid, "/bytes/1"));
		assertEquals("403", log(sid, "/ip/1/bytes/many"));
		StringBuilder longText = new StringBuilder();
		for (int i = 0; i < 300; i++) longText.append('x');
		assertEquals("402", log(sid, "/ip/" + longText));
		// On an offering with an enumerated field, a value outside free,paid gives 405.
		String tiers = MMMS.tag(register(v, "tiers", "<fields><field><name>tier</name><type>string</type><enumeration>free,paid</enumeration></field></fields>"), "VendorServicePublicKey");
		assertEquals("405", log(tiers, "/tier/gold"));
		assertEquals("400", log(tiers, "/tier/paid"));

		// Blacklisting an ip value (580) makes logs with that value answer 404 until
		// deleteblacklist lifts it.
		assertEquals("580", MMMS.code(MMMS.call("/offering/blacklist" + auth + "/identifyingMetric/ip/value/6.6.6.6")));
		assertTrue(MMMS.call("/offering/getblacklist" + auth).contains("6.6.6.6"));
		assertEquals("404", log(sid, "/ip/6.6.6.6"));
		MMMS.call("/offering/deleteblacklist" + auth + "/identifyingMetric/ip/value/6.6.6.6");
		assertEquals("400", log(sid, "/ip/6.6.6.6"));
		// The same holds for a value holding a single quote.
		assertEquals("580", MMMS.code(MMMS.call("/offering/blacklist" + auth + "/identifyingMetric/ip/value/O'Brien")));
		assertEquals("404", log(sid, "/ip/O'Brien"));
		MMMS.call("/offering/deleteblacklist" + auth + "/identifyingMetric/ip/value/O'Brien");
		assertEquals("400", log(sid, "/ip/O'Brien"));
		// Four rows: the first two records plus the two accepted after each blacklist was lifted;
		// records for tiers go to that offering's own table.
		assertEquals("4", MMMS.await(rows(sid), "4"));
		// Filtering on the quoted value finds its one record.
		assertEquals(1, AnalyzeTest.json(MMMS.call("/analyze/export" + auth + "/format/json/limitBy/ip/match/O'Brien")).size());
	}

	@Test
	public void valuesFormulasPlainAndGrouped() throws Exception {
		// bytes 10, 20 and 5 with pages 1, 2 and 4.
		log(sid, "/cid/c1/ip/a/bytes/10/pages/1");
		log(sid, "/cid/c1/ip/a/bytes/20/pages/2");
		log(sid, "/cid/c2/ip/b/bytes/5/pages/4");
		assertEquals("3", MMMS.await(rows(sid), "3"));

		// Before any formula exists, listformulas answers 565.
		assertEquals("565", MMMS.code(MMMS.call("/offering/listformulas/sid/" + sid)));
		String reg = MMMS.call("/formula/register/name/" + v[0] + "/vpk/" + v[1], "formulaxml",
				"<formulas><formula serviceId=\"" + sid + "\" name=\"traffic\"><cdr>bytes</cdr><op>subtract</op><cdr>pages</cdr></formula></formulas>");
		String fid = MMMS.tag(reg, "id");
		assertNotNull(reg, fid);
		assertTrue(MMMS.call("/offering/listformulas/sid/" + sid).contains("traffic"));

		String value = "/offering/value/sid/" + sid + "/fid/" + fid;
		// bytes minus pages: (10 + 20 + 5) - (1 + 2 + 4) = 28.
		assertTrue(MMMS.call(value).endsWith("</code><value>28</value></rita:response>"));
		// An ip holding spaces and double quotes makes a third ip group, which the JSON output
		// must keep parseable.
		log(sid, "/cid/c3/ip/say \"hi\"/bytes/1/pages/1");
		assertEquals("4", MMMS.await(rows(sid), "4"));
		String byIp = MMMS.call(value + "/key/ip/format/json");
		assertEquals(3, ((List<?>) ((Map<?, ?>) new JSONParser().parse(byIp)).get("values")).size());
		// The JSON code is 560, and ip a gives (10 + 20) - (1 + 2) = 27.
		assertTrue(byIp, byIp.matches("(?s)\\{\"code\":\\{\"value\":560.*\"values\":\\[.*\"ip\": \"a\", \"index\": \\d, \"value\": 27\\}.*\\]\\}"));

		// grouped by a group: every metric of the formula counts
		String gid = MMMS.tag(MMMS.call("/group/register/name/" + v[0] + "/vpk/" + v[1], "groupxml",
				"<GroupRegistration><group><Name>g</Name><Description>d</Description><service><Key>" + sid + "</Key><Limit><Type>hits</Type><Value>100</Value></Limit></service></group></GroupRegistration>"), "GroupId");
		// c1 joins the hundred-hit group, so valuing by gid counts only c1's two records, again
		// 27.
		MMMS.call("/consumer/register/name/" + v[0] + "/vpk/" + v[1], "consumerxml",
				"<ConsumerRegistration><consumer><Name>one</Name><Email>o@example.com</Email><ConsumerID>c1</ConsumerID><GroupID>" + gid + "</GroupID></consumer></ConsumerRegistration>");
		assertTrue(MMMS.call(value + "/key/gid/value/" + gid).contains("<value>27</value>"));

		// 561 without a fid, 562 for an unknown fid, 563 for key gid without a value and 564 for
		// key bytes.
		assertEquals("561", MMMS.code(MMMS.call("/offering/value/sid/" + sid)));
		assertEquals("562", MMMS.code(MMMS.call("/offering/value/sid/" + sid + "/fid/99999")));
		assertEquals("563", MMMS.code(MMMS.call(value + "/key/gid")));
		assertEquals("564", MMMS.code(MMMS.call(value + "/key/bytes")));

		String[] other = MMMS.vendor("other");
		String perHit = "<formulas><formula serviceId=\"" + sid + "\" name=\"per hit\"><cdr>bytes</cdr><op>divide</op><hits/></formula></formulas>";
		// Only the offering's vendor may add a formula, so another vendor gets 568; an unknown
		// metric gives 511.
		assertEquals("568", MMMS.code(MMMS.call("/formula/register/name/" + other[0] + "/vpk/" + other[1], "formulaxml", perHit)));
		assertEquals("511", MMMS.code(MMMS.call("/formula/register/name/" + v[0] + "/vpk/" + v[1], "formulaxml", perHit.replace("<hits/>", "<cdr>nosuch</cdr>"))));
		String empty = MMMS.tag(register(v, "empty", FIELDS), "VendorServicePublicKey");
		String perHitId = MMMS.tag(MMMS.call("/formula/register/name/" + v[0] + "/vpk/" + v[1], "formulaxml", perHit.replace(sid, empty)), "id");
		// Valuing a per-hit formula on an offering with no records answers 566.
		assertEquals("566", MMMS.code(MMMS.call("/offering/value/sid/" + empty + "/fid/" + perHitId)));

		MMMS.call("/formula/delete" + auth + "/fid/" + fid);
		// A deleted formula is unknown again and answers 562.
		assertEquals("562", MMMS.code(MMMS.call(value)));
	}

	@Test
	public void prunesImportsAndEditsMetrics() throws Exception {
		log(sid, "/ip/a/day/100");
		log(sid, "/ip/b/day/200");
		log(sid, "/ip/c/day/300/bytes/7");
		log(sid, "/ip/d/day/400");
		assertEquals("4", MMMS.await(rows(sid), "4"));
		// The records have days 100, 200, 300 and 400; start 150 removes only day 100.
		assertTrue(MMMS.call("/offering/prune" + auth + "/datefield/day/start/150").contains("1"));
		assertEquals("3", MMMS.queryOne(rows(sid)));
		// a range keeps what lies within it
		assertEquals("1", MMMS.tag(MMMS.call("/offering/prune" + auth + "/datefield/day/start/150/end/350"), "RecordsPruned"));
		assertEquals("2", MMMS.queryOne(rows(sid)));
		// between with a single value answers 401; = 7 then removes the record of day 300.
		assertEquals("401", MMMS.code(MMMS.call("/offering/prune" + auth + "/metric/bytes/is/between/value/7")));
		MMMS.call("/offering/prune" + auth + "/metric/bytes/is/=/value/7");
		assertEquals("1", MMMS.queryOne(rows(sid)));

		// Two records are imported, one with a single quote in ip; their bytes add up to 3 + 4 =
		// 7.
		String imported = MMMS.call("/offering/importdata" + auth, "data", "[{\"ip\": \"o'k\", \"bytes\": 3}, {\"ip\": \"y\", \"bytes\": 4}]");
		assertEquals("3", MMMS.queryOne(rows(sid)));
		assertEquals(3, AnalyzeTest.json(MMMS.call("/offering/export" + auth + "/format/json")).size());
		assertEquals("7", MMMS.queryOne("SELECT SUM(bytes) FROM mmms_offeringtable_" + sid + " WHERE ip IN ('o''k', 'y')"));
		assertTrue(imported, !imported.contains("rita:error"));

		// Removing an unknown metric answers 511; removing pages takes it off the element list.
		assertEquals("511", MMMS.code(MMMS.call("/offering/removemetric" + auth + "/metric/nosuch")));
		MMMS.call("/offering/removemetric" + auth + "/metric/pages");
		assertTrue(!MMMS.call("/offering/listelements/sid/" + sid).contains("pages"));

		// The edit changes the description and adds the field region, which logging then accepts.
		MMMS.call("/offering/edit" + auth, "description", "Bob's words", "offeringxml",
				"<fields><field><name>region</name><type>string</type><required>false</required></field></fields>");
		String details = MMMS.call("/offering/getdetails" + auth);
		assertTrue(details, details.contains("Bob's words") && details.contains("<name>region</name>"));
		assertEquals("400", log(sid, "/ip/z/region/north"));
	}

	@Test
	public void forwardsTheDeprecatedServiceApi() throws Exception {
		// The /service/ paths still answer as /offering/ does.
		assertTrue(MMMS.call("/service/listelements/sid/" + sid).contains(">ip<"));
		String answer = MMMS.call("/service/delete" + auth);
		// The delete goes through but its answer carries 510 and a message naming the deprecated
		// path, and afterwards the offering answers 505.
		assertTrue(answer, answer.contains("<value>510</value>") && answer.contains("depreciated API endpoint: /api/service/delete/"));
		assertEquals("505", log(sid, "/ip/1"));
		// Waits for two mmms_dlog rows that carry the vendor's key.
		assertEquals("2", MMMS.await("SELECT COUNT(*) FROM mmms_dlog WHERE vpk = '" + v[1] + "'", "2"));
		MMMS.call("/service/listelements/vpk/o'k/sid/" + sid);
		// A vpk holding a single quote is stored as given.
		assertEquals("1", MMMS.await("SELECT COUNT(*) FROM mmms_dlog WHERE vpk = 'o''k'", "1"));
	}
}
