/*
 * Exercises consumer registration, limits, group membership, deletion and SQL import on an
 * installed app, going through MMMS.call and reading the response code that MMMS.code pulls from
 * each answer. setUp makes sure the app is installed, then creates a fresh vendor and registers
 * one offering; every limit element and auth path uses that offering's sid. Consumer ids end in
 * System.nanoTime, so runs on the shared database don't collide. Usage is built by logging records
 * and then polling the offering table with logAndWait before each auth.
 */
package com.ibm.mmms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Before;
import org.junit.Test;

public class ConsumerTest {

	/**
	 * Two optional fields, a string ip and an int size; size is what the size-limit tests log and
	 * sum. GroupTest reuses it.
	 */
	static final String FIELDS = "<fields><field><name>ip</name><type>string</type><required>false</required></field>"
			+ "<field><name>size</name><type>int</type><required>false</required></field></fields>";

	private String vendor;
	private String sid;

	@Before
	public void setUp() throws Exception {
		MMMS.install();
		// A fresh vendor per test keeps each test's consumers and limits apart from every other
		// test's.
		String[] v = MMMS.vendor("shop");
		vendor = "/name/" + v[0] + "/vpk/" + v[1];
		// The sid is read from the VendorServicePublicKey element of the register answer.
		sid = MMMS.tag(OfferingTest.register(v, "files", FIELDS), "VendorServicePublicKey");
	}

	/**
	 * Name, email and ConsumerID all derive from cid; services is spliced in as given, so an empty
	 * string yields a consumer with no service element.
	 */
	static String consumer(String cid, String services) {
		return "<consumer><Name>" + cid + "</Name><Email>" + cid + "@example.com</Email><ConsumerID>" + cid + "</ConsumerID>"
				+ services + "</consumer>";
	}

	/** The service element of a registration, for the test's offering */
	static String limit(String sid, String type, String value) {
		// The tests pass a Type of "-1" with a Value of 0 for indefinite access.
		return "<service><Key>" + sid + "</Key><Limit><Type>" + type + "</Type><Value>" + value + "</Value></Limit></service>";
	}

	private String limit(String type, String value) {
		return limit(sid, type, value);
	}

	private String register(String... consumers) {
		// Every consumer passed goes into one ConsumerRegistration; the raw answer is returned so
		// callers can read its code.
		return MMMS.call("/consumer/register" + vendor, "consumerxml", "<ConsumerRegistration>" + String.join("", consumers) + "</ConsumerRegistration>");
	}

	private String auth(String cid) {
		return MMMS.code(MMMS.call("/consumer/auth/sid/" + sid + "/cid/" + cid));
	}

	/**
	 * Logs one record of the given size for cid, then waits until the table holds rows records for
	 * that cid, so the next auth sees the new usage; the assertion fails if MMMS.await's ten
	 * seconds pass first.
	 */
	private void logAndWait(String cid, int size, int rows) throws Exception {
		OfferingTest.log(sid, "/cid/" + cid + "/size/" + size);
		assertEquals("" + rows, MMMS.await("SELECT COUNT(*) FROM mmms_offeringtable_" + sid + " WHERE cid = '" + cid + "'", "" + rows));
	}

	@Test
	public void authorisesWithinAHitsLimit() throws Exception {
		String c = "hits" + System.nanoTime();
		// A first registration with a two-hit limit answers 200; registering the same id again
		// answers 202.
		assertEquals("200", MMMS.code(register(consumer(c, limit("hits", "2")))));
		assertEquals("202", MMMS.code(register(consumer(c, ""))));
		// No records yet, so 0 of 2 hits are used and auth answers 210.
		assertEquals("210", auth(c));
		logAndWait(c, 1, 1);
		String answer = MMMS.call("/consumer/auth/sid/" + sid + "/cid/" + c);
		// The auth answer reports the usage so far, here one hit.
		assertTrue(answer, answer.contains("<used>1</used>"));
		logAndWait(c, 1, 2);
		// Two hits now equal the limit of two, so auth answers 211.
		assertEquals("211", auth(c));
		// An id that was never registered answers 204.
		assertEquals("204", auth("nobody"));
	}

	@Test
	public void authorisesWithinASizeLimitAddedByServiceRegistration() throws Exception {
		String c = "size" + System.nanoTime();
		register(consumer(c, ""));
		// A consumer with no service element is refused with 211.
		assertEquals("211", auth(c));
		assertEquals("200", MMMS.code(MMMS.call("/consumer/register" + vendor, "consumerxml",
				"<ConsumerServiceRegistration><consumer><ConsumerID>" + c + "</ConsumerID>" + limit("size", "10") + "</consumer></ConsumerServiceRegistration>")));
		// 4 + 4 = 8 stays under the size limit of 10, so auth still answers 210.
		logAndWait(c, 4, 1);
		logAndWait(c, 4, 2);
		assertEquals("210", auth(c));
		// The third record raises the sum to 12, past 10, giving 211.
		logAndWait(c, 4, 3);
		assertEquals("211", auth(c));
	}

	@Test
	public void givesIndefiniteAccess() throws Exception {
		String c = "always" + System.nanoTime();
		// With limit type -1 and value 0, auth still answers 210 after a record is logged.
		register(consumer(c, limit("-1", "0")));
		logAndWait(c, 1, 1);
		assertEquals("210", auth(c));
	}

	@Test
	public void managesServicesLimitsAndDeletion() {
		String c = "m" + System.nanoTime();
		register(consumer(c, limit("hits", "5")));
		String listed = MMMS.call("/consumer/listservices" + vendor + "/cid/" + c);
		assertEquals("220", MMMS.code(listed));
		assertTrue(listed.contains(sid));
		// Removing the service drops the limit, so auth falls to 211; registerlimit restores a
		// three-hit limit (280) and removelimit takes it away again.
		assertEquals("240", MMMS.code(MMMS.call("/consumer/removeservice" + vendor + "/cid/" + c + "/sid/" + sid)));
		assertEquals("211", auth(c));
		assertEquals("280", MMMS.code(MMMS.call("/consumer/registerlimit" + vendor + "/cid/" + c + "/sid/" + sid + "/limittype/hits/limitvalue/3")));
		assertEquals("210", auth(c));
		assertEquals("240", MMMS.code(MMMS.call("/consumer/removelimit" + vendor + "/cid/" + c + "/sid/" + sid)));
		assertEquals("211", auth(c));
		// After delete (230) the consumer answers 204, the same as an id that was never
		// registered.
		assertEquals("230", MMMS.code(MMMS.call("/consumer/delete" + vendor + "/cid/" + c)));
		assertEquals("204", auth(c));
	}

	@Test
	public void keepsOtherVendorsConsumersAndOfferingsApart() {
		String c = "twin" + System.nanoTime();
		register(consumer(c, limit("hits", "5")));
		String[] o = MMMS.vendor("rival");
		String rival = "/name/" + o[0] + "/vpk/" + o[1];
		// The rival registers a consumer with the same id under its own vendor.
		MMMS.call("/consumer/register" + rival, "consumerxml", "<ConsumerRegistration>" + consumer(c, "") + "</ConsumerRegistration>");
		// the rival's consumer of the same id gets no limit on this vendor's offering
		assertEquals("568", MMMS.code(MMMS.call("/consumer/register" + rival, "consumerxml",
				"<ConsumerServiceRegistration><consumer><ConsumerID>" + c + "</ConsumerID>" + limit("-1", "0") + "</consumer></ConsumerServiceRegistration>")));
		assertEquals("568", MMMS.code(MMMS.call("/consumer/register" + rival, "consumerxml",
				"<ConsumerRegistration>" + consumer("new" + c, limit("-1", "0")) + "</ConsumerRegistration>")));
		// and deleting it leaves this vendor's consumer and its limit
		assertEquals("230", MMMS.code(MMMS.call("/consumer/delete" + rival + "/cid/" + c)));
		// This vendor's consumer is still listed and still authorised on its five-hit limit.
		assertEquals("220", MMMS.code(MMMS.call("/consumer/listservices" + vendor + "/cid/" + c)));
		assertEquals("210", auth(c));
	}

	@Test
	public void movesBetweenGroups() {
		String c = "g" + System.nanoTime();
		register(consumer(c, limit("hits", "5")));
		// GroupTest.register returns the id it finds by group name in the vendor's group list.
		String g1 = GroupTest.register(vendor, "first", limit("hits", "5"));
		String g2 = GroupTest.register(vendor, "second", limit("hits", "5"));
		// Joining, changing and leaving a group are each checked through getgroup; after
		// removegroup, getgroup answers 307.
		assertEquals("270", MMMS.code(MMMS.call("/consumer/registergroup" + vendor + "/cid/" + c + "/gid/" + g1)));
		assertTrue(MMMS.call("/consumer/getgroup" + vendor + "/cid/" + c).contains("<GroupId>" + g1 + "</GroupId>"));
		assertEquals("270", MMMS.code(MMMS.call("/consumer/changegroup" + vendor + "/cid/" + c + "/oldgid/" + g1 + "/newgid/" + g2)));
		assertTrue(MMMS.call("/consumer/getgroup" + vendor + "/cid/" + c).contains("<GroupId>" + g2 + "</GroupId>"));
		assertEquals("250", MMMS.code(MMMS.call("/consumer/removegroup" + vendor + "/cid/" + c + "/gid/" + g2)));
		assertEquals("307", MMMS.code(MMMS.call("/consumer/getgroup" + vendor + "/cid/" + c)));
	}

	@Test
	public void refusesAGroupMemberWhenItsGroupHasNoLimit() {
		String c = "nolimit" + System.nanoTime();
		register(consumer(c, limit("hits", "5")));
		String g = GroupTest.register(vendor, "empty", "");
		MMMS.call("/consumer/registergroup" + vendor + "/cid/" + c + "/gid/" + g);
		// The consumer's own five-hit limit does not carry it: once it is in a group with no
		// service limit, it is refused.
		assertEquals("211", auth(c));
	}

	@Test
	public void importsConsumersFromASqlTable() throws Exception {
		String table = "people" + System.nanoTime();
		// The source table is created in the test database itself, and one name holds an ampersand
		// to check escaping through the import.
		try (Connection con = MMMS.connect(); Statement s = con.createStatement()) {
			s.execute("CREATE TABLE " + table + " (id VARCHAR(40), full_name VARCHAR(40), mail VARCHAR(40))");
			s.execute("INSERT INTO " + table + " VALUES ('" + table + "a', 'Ann & Co', 'ann@example.com'), ('" + table + "b', 'Bob', 'bob@example.com')");
		}
		// The definition pairs a ten-hit limit for every imported consumer with a loader class, a
		// JSON SourceInfo holding the query and a JSON SourceMap from consumer fields to column
		// names.
		String xml = "<import>" + limit("hits", "10") + "<connection>"
				+ "<ConsumerPluginLoaderClass>loaders/sql/SQLLoader</ConsumerPluginLoaderClass>"
				+ "<SourceInfo>{\"dbType\": \"mysql\", \"url\": \"" + MMMS.DB_URL + "\", \"username\": \"mmms\", \"password\": \"mmms\", "
				+ "\"consumerQuery\": \"SELECT * FROM " + table + "\"}</SourceInfo>"
				+ "<SourceMap>{\"consumerId\": \"id\", \"consumerName\": \"full_name\", \"consumerEmail\": \"mail\"}</SourceMap>"
				+ "</connection></import>";
		// Ampersands are escaped only after the whole XML is built, so the ampersand in the
		// table's data does not break the XML that is posted.
		String answer = MMMS.call("/consumer/import" + vendor, "importDefinitionXML", xml.replace("&", "&amp;"));
		assertEquals(answer, "200", MMMS.code(answer));
		// The imported name comes back escaped in the answer.
		assertTrue(answer, answer.contains("Ann &amp; Co"));
		// Both rows became consumers holding the ten-hit limit.
		assertEquals("210", auth(table + "a"));
		assertEquals("210", auth(table + "b"));
	}
}
