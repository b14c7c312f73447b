/*
 * Tests the vendor endpoints end to end by building request paths, sending them through MMMS.call
 * and checking the result code or tag read back with MMMS.code and MMMS.tag. MMMS.vendor supplies
 * a registered vendor: the tests use its first element as the name in paths and its second as the
 * vendor key. Most calls that need a key pass it as the vpk segment, and the admin calls use the
 * name admin with MMMS.adminKey.
 */
package com.ibm.mmms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class VendorTest {

	/**
	 * Runs before every test, so each test starts from the state MMMS.install sets up.
	 */
	@Before
	public void install() throws Exception {
		MMMS.install();
	}

	@Test
	public void registersAuthenticatesAndChangesPassword() {
		String[] v = MMMS.vendor("acme");
		assertNotNull(v[1]);
		// The name is already registered by MMMS.vendor, so registering it again must answer 102;
		// the auth with "pw" below relies on that vendor having password pw.
		assertEquals("102", MMMS.code(MMMS.call("/vendor/register/name/" + v[0] + "/email/x@example.com/password/pw")));
		String auth = MMMS.call("/vendor/auth/name/" + v[0] + "/password/pw");
		assertEquals("110", MMMS.code(auth));
		assertEquals(v[1], MMMS.tag(auth, "vendorKey"));
		assertEquals("119", MMMS.code(MMMS.call("/vendor/auth/name/" + v[0] + "/password/wrong")));

		// A wrong current password must be refused with 119 and must leave the password unchanged.
		assertEquals("119", MMMS.code(MMMS.call("/vendor/updatepassword/name/" + v[0] + "/password/wrong/newpassword/pw2")));
		MMMS.call("/vendor/updatepassword/name/" + v[0] + "/password/pw/newpassword/pw2");
		assertEquals("110", MMMS.code(MMMS.call("/vendor/auth/name/" + v[0] + "/password/pw2")));
		assertEquals("119", MMMS.code(MMMS.call("/vendor/auth/name/" + v[0] + "/password/pw")));
	}

	@Test
	public void listsItsServicesConsumersAndGroups() {
		String[] v = MMMS.vendor("lister");
		String base = "/name/" + v[0] + "/vpk/" + v[1];
		MMMS.call("/consumer/register" + base, "consumerxml",
				"<ConsumerRegistration><consumer><Name>ann</Name><Email>ann@example.com</Email><ConsumerID>c-ann</ConsumerID></consumer></ConsumerRegistration>");
		MMMS.call("/group/register" + base, "groupxml", "<GroupRegistration><group><Name>team</Name><Description>a team</Description></group></GroupRegistration>");

		assertEquals("121", MMMS.code(MMMS.call("/vendor/listservices" + base)));
		String consumers = MMMS.call("/vendor/listconsumers" + base);
		assertTrue(consumers, consumers.contains("c-ann") && consumers.contains("ann@example.com"));
		assertTrue(MMMS.call("/vendor/listgroups" + base).contains("team"));
		assertEquals("119", MMMS.code(MMMS.call("/vendor/listconsumers/name/" + v[0] + "/vpk/wrong")));

		// the admin sees every vendor's consumers with their names and emails
		String all = MMMS.call("/vendor/listconsumers/name/admin/vpk/" + MMMS.adminKey);
		assertTrue(all, all.contains("<name>ann</name>") && all.contains("ann@example.com"));
	}

	@Test
	public void givesLongNamesTheirOwnKeys() {
		// The two names differ only in their last character, after a long shared prefix, and must
		// still get different keys.
		String name = "a-vendor-name-longer-than-the-key-" + System.nanoTime();
		String first = MMMS.tag(MMMS.call("/vendor/register/name/" + name + "1/email/x@example.com/password/pw"), "vendorKey");
		String second = MMMS.tag(MMMS.call("/vendor/register/name/" + name + "2/email/x@example.com/password/pw"), "vendorKey");
		assertNotNull(first);
		assertNotNull(second);
		assertTrue(!first.equals(second));
	}

	@Test
	public void onlyTheAdminDeletesVendors() {
		String[] v = MMMS.vendor("doomed");
		String[] other = MMMS.vendor("other");
		// Another vendor's name and key in the admin slots are refused with 119.
		assertEquals("119", MMMS.code(MMMS.call("/vendor/delete/adminname/" + other[0] + "/adminvpk/" + other[1] + "/vpk/" + v[1])));
		MMMS.call("/vendor/delete/adminname/admin/adminvpk/" + MMMS.adminKey + "/vpk/" + v[1]);
		// Once deleted, the vendor's auth answers 107 instead of 110.
		assertEquals("107", MMMS.code(MMMS.call("/vendor/auth/name/" + v[0] + "/password/pw")));
	}
}
