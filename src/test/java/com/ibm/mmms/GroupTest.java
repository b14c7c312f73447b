/*
 * Tests group registration, limits and auth against one vendor's offering, reusing ConsumerTest's
 * fields and element builders. A group gains usage only through its members: member registers a
 * consumer with no services and puts it in the group, and records logged for that consumer count
 * toward the group's limit. setUp makes sure the app is installed and gives each test a fresh
 * vendor and offering.
 */
package com.ibm.mmms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class GroupTest {

	private String vendor;
	private String sid;

	/** Registers a group with these service elements; returns its id. */
	static String register(String vendor, String name, String services) {
		// The register answer is ignored; the id is read back from the vendor's group list
		// instead.
		MMMS.call("/group/register" + vendor, "groupxml", "<GroupRegistration><group><Name>" + name + "</Name><Description>" + name
				+ "</Description>" + services + "</group></GroupRegistration>");
		String groups = MMMS.call("/vendor/listgroups" + vendor);
		// The greedy pattern takes the id just before the last group listed with this name. If no
		// group has that name, replaceAll returns the whole listing unchanged, so names must be
		// unique within the vendor.
		return groups.replaceAll("(?s).*<id>(\\d+)</id><name>" + name + "</name>.*", "$1");
	}

	@Before
	public void setUp() throws Exception {
		MMMS.install();
		String[] v = MMMS.vendor("club");
		vendor = "/name/" + v[0] + "/vpk/" + v[1];
		sid = MMMS.tag(OfferingTest.register(v, "files", ConsumerTest.FIELDS), "VendorServicePublicKey");
	}

	private String auth(String gid) {
		return MMMS.code(MMMS.call("/group/auth/sid/" + sid + "/gid/" + gid));
	}

	/**
	 * The consumer gets no services of its own before it joins the group.
	 */
	private void member(String gid, String cid) {
		MMMS.call("/consumer/register" + vendor, "consumerxml", "<ConsumerRegistration>" + ConsumerTest.consumer(cid, "") + "</ConsumerRegistration>");
		MMMS.call("/consumer/registergroup" + vendor + "/cid/" + cid + "/gid/" + gid);
	}

	@Test
	public void authorisesWithinHitsAndSizeLimits() throws Exception {
		String g = register(vendor, "hitters", ConsumerTest.limit(sid, "hits", "3"));
		String answer = MMMS.call("/group/register" + vendor, "groupxml",
				"<GroupRegistration><group><Name>sizers</Name><Description>d</Description>" + ConsumerTest.limit(sid, "size", "10") + "</group></GroupRegistration>");
		// Registering directly answers 300 and the answer carries the new GroupId.
		assertEquals("300", MMMS.code(answer));
		String s = MMMS.tag(answer, "GroupId");
		member(g, "a" + g);
		member(g, "b" + g);
		member(s, "c" + s);
		OfferingTest.log(sid, "/cid/a" + g + "/size/6");
		OfferingTest.log(sid, "/cid/b" + g + "/size/6");
		OfferingTest.log(sid, "/cid/c" + s + "/size/6");
		// The offering is new, so the count covers only this test's three records.
		assertEquals("3", MMMS.await("SELECT COUNT(*) FROM mmms_offeringtable_" + sid, "3"));
		// Group g has used 2 of its 3 hits and group s 6 of its 10 bytes, so both answer 310.
		assertEquals("310", auth(g));
		assertEquals("310", auth(s));
		OfferingTest.log(sid, "/cid/a" + g + "/size/6");
		OfferingTest.log(sid, "/cid/c" + s + "/size/6");
		assertEquals("5", MMMS.await("SELECT COUNT(*) FROM mmms_offeringtable_" + sid, "5"));
		// g now has 3 hits, which reaches its limit of 3, and s has 6 + 6 = 12 bytes, past 10, so
		// both answer 311.
		assertEquals("311", auth(g));
		assertEquals("311", auth(s));
	}

	@Test
	public void givesIndefiniteAccessAndRefusesGroupsWithoutALimit() {
		// A -1 limit gives 310; a group with no service, or with a schedule limit of 1000, answers
		// 311.
		assertEquals("310", auth(register(vendor, "forever", ConsumerTest.limit(sid, "-1", "0"))));
		assertEquals("311", auth(register(vendor, "none", "")));
		assertEquals("311", auth(register(vendor, "expired", ConsumerTest.limit(sid, "schedule", "1000"))));
	}

	@Test
	public void keepsGroupsApart() {
		String twin = "<GroupRegistration><group><Name>twin</Name><Description>d</Description>" + ConsumerTest.limit(sid, "-1", "0") + "</group></GroupRegistration>";
		String first = MMMS.tag(MMMS.call("/group/register" + vendor, "groupxml", twin), "GroupId");
		String second = MMMS.tag(MMMS.call("/group/register" + vendor, "groupxml", twin), "GroupId");
		// The same registration posted twice makes two groups with different ids.
		assertTrue(first + " " + second, first != null && !first.equals(second));
		String[] o = MMMS.vendor("rival");
		// Another vendor may not place a limit on this vendor's offering, so the answer is 568.
		assertEquals("568", MMMS.code(MMMS.call("/group/register/name/" + o[0] + "/vpk/" + o[1], "groupxml", twin)));
	}

	@Test
	public void managesLimitsServicesAndDeletion() {
		String g = register(vendor, "managed", "");
		// registerlimit answers 380 and gives the group a four-hit limit it did not have.
		assertEquals("380", MMMS.code(MMMS.call("/group/registerlimit" + vendor + "/gid/" + g + "/sid/" + sid + "/limittype/hits/limitvalue/4")));
		assertEquals("310", auth(g));
		String listed = MMMS.call("/group/listservices" + vendor + "/gid/" + g);
		assertEquals("320", MMMS.code(listed));
		assertTrue(listed.contains(sid));
		assertEquals("340", MMMS.code(MMMS.call("/group/removeservice" + vendor + "/gid/" + g + "/sid/" + sid)));
		assertEquals("311", auth(g));
		assertEquals("330", MMMS.code(MMMS.call("/group/delete" + vendor + "/gid/" + g)));
		// Once deleted (330), the group is unknown and removeservice answers 307.
		assertEquals("307", MMMS.code(MMMS.call("/group/removeservice" + vendor + "/gid/" + g + "/sid/" + sid)));
	}
}
