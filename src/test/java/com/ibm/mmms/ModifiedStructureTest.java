/*
 * Runs analyze, offering, consumer and group actions with mmms.db.structure=modified, where the
 * queries here read records from the shared mmms_offering_data table by sid, recordId and datakey.
 * setUp runs once for the class and fills two offerings of one vendor: the asked offering sid with
 * five records and sid2 with four. Each test checks that only sid's records feed the result.
 * AnalyzeTest's helpers are pointed at base, so their analyze calls run on sid. Tests that prune,
 * import or remove metrics use offerings of new vendors, so the nine shared records stay as setUp
 * left them.
 */
package com.ibm.mmms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.mmms.framework.models.objects.Response;

import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs with mmms.db.structure=modified: every offering's records in mmms_offering_data. */
public class ModifiedStructureTest {

	static String vendor;
	static String base;
	static String sid;
	static String sid2;

	/** Two offerings: the asked one with AnalyzeTest's five records, the other with four records of its own. */
	@BeforeClass
	public static void setUp() throws Exception {
		// install keeps an existing install only when its settings match, so this reinstalls when
		// the last install had other settings.
		MMMS.install("mmms.db.structure=modified");
		String[] v = MMMS.vendor("modified");
		vendor = "/name/" + v[0] + "/vpk/" + v[1];
		sid2 = MMMS.tag(OfferingTest.register(v, "other", AnalyzeTest.FIELDS), "VendorServicePublicKey");
		sid = MMMS.tag(OfferingTest.register(v, "traffic", AnalyzeTest.FIELDS), "VendorServicePublicKey");
		base = vendor + "/sid/" + sid;
		for (int i = 0; i < 3; i++) OfferingTest.log(sid2, "/cid/a/ip/12.215.42.19/bytes/70/day/1000");
		OfferingTest.log(sid2, "/cid/b/ip/9.9.9.9/bytes/5/day/1000");
		// sid gets five records with bytes 10, 20, 30, 40, 50 and cids a, a, b, b, a; the last two
		// are dated after AnalyzeTest.DAY, which puts them in the next time slot.
		OfferingTest.log(sid, "/cid/a/ip/12.215.42.19/bytes/10/day/1000");
		OfferingTest.log(sid, "/cid/a/ip/1/bytes/20/day/2000");
		OfferingTest.log(sid, "/cid/b/ip/2/bytes/30/day/3000");
		OfferingTest.log(sid, "/cid/b/ip/62.1.1.1/bytes/40/day/" + (AnalyzeTest.DAY + 5));
		OfferingTest.log(sid, "/cid/a/ip/12.215.42.19/bytes/50/day/" + (AnalyzeTest.DAY + 6));
		// Waits until 4 + 5 = 9 records are stored before any test runs.
		assertEquals("9", MMMS.await(both(), "9"));
		// AnalyzeTest.analyze calls made from this class address sid through base.
		AnalyzeTest.base = base;
		AnalyzeTest.startGeocoder();
	}

	/** The number of records of the two offerings */
	static String both() {
		// Each record spans several rows, one per datakey, so records are counted as distinct
		// (sid, recordId) pairs.
		return "SELECT COUNT(DISTINCT sid, recordId) FROM mmms_offering_data WHERE sid IN ('" + sid + "', '" + sid2 + "')";
	}

	@Test
	public void exportsTheOfferingsRecords() throws Exception {
		// Five records of sid, in JSON and in XML, and none of sid2's.
		assertEquals(5, AnalyzeTest.json(AnalyzeTest.analyze("export", "format", "json")).size());
		assertEquals(5, AnalyzeTest.xml(AnalyzeTest.analyze("export")).getElementsByTagName("entry").getLength());
		Response csv = MMMS.invoke("/analyze/export" + base, "format", "csv");
		// The CSV has six lines for the five records.
		assertEquals(6, csv.getBody().split("\n").length);
	}

	@Test
	public void combinesAndLimitsTheOfferingsRecords() throws Exception {
		String sums = AnalyzeTest.json(AnalyzeTest.analyze("export", "format", "json", "combine", "ip", "count", "bytes")).toString();
		assertTrue(sums, sums.contains("{\"bytes\":60,\"ip\":\"12.215.42.19\"}") && !sums.contains("9.9.9.9"));
		String hits = AnalyzeTest.json(AnalyzeTest.analyze("export", "format", "json", "combine", "cid")).toString();
		// By cid, a has records 1, 2 and 5 (3 hits) and b has records 3 and 4 (2 hits).
		assertTrue(hits, hits.contains("{\"hits\":3,\"cid\":\"a\"}") && hits.contains("{\"hits\":2,\"cid\":\"b\"}"));
		assertEquals(4, AnalyzeTest.xml(AnalyzeTest.analyze("export", "combine", "ip")).getElementsByTagName("hits").getLength());

		// bytes from 15 to 35 keeps 20 and 30; an ip matching 12.% keeps the 10- and 50-byte
		// records.
		assertEquals(2, AnalyzeTest.json(AnalyzeTest.analyze("export", "format", "json", "limitBy", "bytes", "start", "15", "end", "35")).size());
		assertEquals(2, AnalyzeTest.json(AnalyzeTest.analyze("export", "format", "json", "limitBy", "ip", "match", "12.%")).size());
		// bytes from 15 to 45 keeps 20, 30 and 40.
		assertEquals(3, AnalyzeTest.json(AnalyzeTest.analyze("export", "format", "json", "advancedLimitXML",
				"<limits><limit type=\"int\"><metric>bytes</metric><start>15</start><end>45</end></limit></limits>")).size());
		assertEquals(1, AnalyzeTest.json(AnalyzeTest.analyze("export", "format", "json", "advancedLimitXML",
				"<limits><limit type=\"string\"><metric>ip</metric><match>62.%</match></limit></limits>")).size());
		// Both limits apply together: of the two 12.% records, only the 10-byte one lies within 5
		// to 45.
		assertEquals(1, AnalyzeTest.json(AnalyzeTest.analyze("export", "format", "json", "advancedLimitXML", "<limits><limit type=\"int\"><metric>bytes</metric>"
				+ "<start>5</start><end>45</end></limit><limit type=\"string\"><metric>ip</metric><match>12.%</match></limit></limits>")).size());
	}

	@Test
	public void importsRecordsAsTheRecordThreadWritesThem() throws Exception {
		String[] v = MMMS.vendor("importer");
		String owner = "/name/" + v[0] + "/vpk/" + v[1] + "/sid/" + MMMS.tag(OfferingTest.register(v, "i", AnalyzeTest.FIELDS), "VendorServicePublicKey");
		// The two records are imported into a fresh offering of a new vendor, and the import
		// answers 500.
		assertEquals("500", MMMS.code(MMMS.call("/offering/importdata" + owner, "data",
				"[{\"cid\": \"c\", \"ip\": \"x\", \"bytes\": 3, \"day\": 100}, {\"cid\": \"d\", \"ip\": \"y\", \"bytes\": 4, \"day\": 200}]")));
		assertEquals("2", MMMS.tag(MMMS.call("/analyze/counthits" + owner), "hits"));
		String rows = MMMS.call("/analyze/export" + owner, "format", "json");
		// Imported records are numbered from 1 in order, and cost, which is absent from the data,
		// comes back null.
		assertTrue(rows, rows.contains("{\"recordId\": 2, \"cid\": \"d\", \"ip\": \"y\", \"bytes\": 4, \"day\": 200, \"cost\": null}"));
		// Pruning from day 150 removes only the record of day 100.
		assertEquals("1", MMMS.tag(MMMS.call("/offering/prune" + owner + "/datefield/day/start/150"), "RecordsPruned"));
	}

	@Test
	public void removesAMetricWithItsValues() throws Exception {
		String[] v = MMMS.vendor("remover");
		String other = MMMS.tag(OfferingTest.register(v, "r", AnalyzeTest.FIELDS), "VendorServicePublicKey");
		OfferingTest.log(other, "/ip/x/bytes/1/day/100");
		// Counts that offering's bytes rows, one for each record that holds a bytes value.
		String bytes = "SELECT COUNT(*) FROM mmms_offering_data WHERE sid = '" + other + "' AND datakey = 'bytes'";
		assertEquals("1", MMMS.await(bytes, "1"));
		assertEquals("500", MMMS.code(MMMS.call("/offering/removemetric/name/" + v[0] + "/vpk/" + v[1] + "/sid/" + other + "/metric/bytes")));
		// Removing the metric also deletes its stored values, not just its place in the element
		// list.
		assertEquals("0", MMMS.queryOne(bytes));
		assertTrue(!MMMS.call("/offering/listelements/sid/" + other).contains(">bytes<"));
	}

	@Test
	public void countsAndWeighsTheOfferingsRecords() {
		// Only sid's two records with that ip count; sid2's three are left out.
		assertEquals("2", MMMS.tag(AnalyzeTest.analyze("counthits", "where", "ip", "is", "12.215.42.19"), "hits"));
		// (10 + 20 + 30 + 40 + 50) / 5 = 30.0.
		assertEquals("30.0", MMMS.tag(AnalyzeTest.analyze("ane", "element", "bytes"), "average"));
		String weighted = AnalyzeTest.analyze("weightedlist", "metric", "ip");
		assertTrue(weighted, weighted.contains("<value>12.215.42.19</value><hits>2</hits>") && !weighted.contains("9.9.9.9"));
		// The IP list adds the latitude and longitude for the address next to its hit count.
		assertTrue(AnalyzeTest.analyze("weightediplist", "ipMetric", "ip").contains("<ip>12.215.42.19</ip><latitude>40.1142</latitude><longitude>-88.2736</longitude><hits>2</hits>"));
	}

	@Test
	public void countsHitsPerTimeslot() throws Exception {
		// The range covers the slots of all five of sid's records.
		String range = "/datefield/day/start/0/end/" + (3 * AnalyzeTest.DAY);
		// Plain hits: three records in the first slot and two in the next.
		assertEquals("[{\"hits\":3,\"day\":0},{\"hits\":2,\"day\":86400000}]", AnalyzeTest.json(MMMS.call("/analyze/hits" + base + range)).toString());
		assertEquals("[{\"hits\":3,\"day\":0},{\"hits\":2,\"day\":86400000}]", AnalyzeTest.json(MMMS.call("/analyze/uniquehits" + base + range + "/uniqueMetric/ip")).toString());
		assertEquals("[{\"hits\":3,\"day\":0},{\"hits\":4,\"day\":86400000}]", AnalyzeTest.json(MMMS.call("/analyze/uniquegrowth" + base + range + "/uniqueMetric/ip")).toString());
	}

	@Test
	public void authorisesConsumersAndGroupsOnTheOfferingsRecords() {
		MMMS.call("/consumer/register" + vendor, "consumerxml", "<ConsumerRegistration>"
				+ ConsumerTest.consumer("a", ConsumerTest.limit(sid, "hits", "4"))
				+ ConsumerTest.consumer("b", ConsumerTest.limit(sid, "bytes", "71")) + "</ConsumerRegistration>");
		// a has three records in sid, under its four-hit limit; sid2's three records for a don't
		// count.
		assertTrue(MMMS.call("/consumer/auth/sid/" + sid + "/cid/a").contains("<used>3</used>"));
		// b has used 30 + 40 = 70 bytes, below 71, without sid2's 5.
		assertTrue(MMMS.call("/consumer/auth/sid/" + sid + "/cid/b").contains("<used>70</used>"));
		String hits = GroupTest.register(vendor, "hits", ConsumerTest.limit(sid, "hits", "6"));
		String size = GroupTest.register(vendor, "size", ConsumerTest.limit(sid, "bytes", "150"));
		MMMS.call("/consumer/registergroup" + vendor + "/cid/a/gid/" + hits);
		MMMS.call("/consumer/registergroup" + vendor + "/cid/b/gid/" + hits);
		String answer = MMMS.call("/group/auth/sid/" + sid + "/gid/" + hits);
		// With a and b in the six-hit group, the hits used are 3 + 2 = 5, so the answer is 310.
		assertTrue(answer, answer.contains("<value>310</value>") && answer.contains("<used>5</used>"));
		MMMS.call("/consumer/changegroup" + vendor + "/cid/a/oldgid/" + hits + "/newgid/" + size);
		MMMS.call("/consumer/changegroup" + vendor + "/cid/b/oldgid/" + hits + "/newgid/" + size);
		// In the bytes group, the two members' bytes add up to 150, the limit itself, so auth
		// answers 311.
		assertEquals("311", MMMS.code(MMMS.call("/group/auth/sid/" + sid + "/gid/" + size)));
	}

	@Test
	public void valuesPrunesAndDeletesTheOffering() throws Exception {
		// The formula adds the bytes and the hit count.
		String fid = MMMS.tag(MMMS.call("/formula/register" + vendor, "formulaxml", "<formulas><formula serviceId=\"" + sid
				+ "\" name=\"f\"><cdr>bytes</cdr><op>add</op><hits/></formula></formulas>"), "id");
		// 150 bytes + 5 hits = 155 over sid's records.
		assertTrue(MMMS.call("/offering/value/sid/" + sid + "/fid/" + fid).endsWith("<value>155</value></rita:response>"));
		assertTrue(MMMS.call("/offering/value/sid/" + sid + "/fid/" + fid + "/key/ip").contains("<groupId>12.215.42.19</groupId><value>62</value>"));
		assertTrue(MMMS.call("/offering/listelements/sid/" + sid + "/type/date").contains(">day<"));

		String[] v = MMMS.vendor("pruner");
		String other = MMMS.tag(OfferingTest.register(v, "p", AnalyzeTest.FIELDS), "VendorServicePublicKey");
		String owner = "/name/" + v[0] + "/vpk/" + v[1] + "/sid/" + other;
		OfferingTest.log(other, "/ip/x/bytes/1/day/100");
		OfferingTest.log(other, "/ip/y/bytes/2/day/200");
		OfferingTest.log(other, "/ip/z/bytes/3/day/300");
		String count = "SELECT COUNT(DISTINCT recordId) FROM mmms_offering_data WHERE sid = '" + other + "'";
		assertEquals("3", MMMS.await(count, "3"));
		// A day before 150 removes one record, then bytes = 2 removes another, which leaves one.
		assertEquals("1", MMMS.tag(MMMS.call("/offering/prune" + owner + "/datefield/day/start/150"), "RecordsPruned"));
		assertEquals("1", MMMS.tag(MMMS.call("/offering/prune" + owner + "/metric/bytes/is/=/value/2"), "RecordsPruned"));
		assertEquals("1", MMMS.queryOne(count));
		// Pruning and deleting the other vendor's offering leaves sid's and sid2's records
		// untouched.
		assertEquals("9", MMMS.queryOne(both()));
		MMMS.call("/offering/delete" + owner);
		assertEquals("0", MMMS.queryOne(count));
		assertEquals("9", MMMS.queryOne(both()));
	}
}
