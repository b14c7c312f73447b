package com.ibm.mmms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.mmms.managers.CacheManager;

import org.junit.Before;
import org.junit.Test;

/** The jobs with mmms.cache=true: models kept in the JCS region, never served stale. */
public class CacheTest {

	@Before
	public void install() throws Exception {
		// Cache on. Tests with the same settings share one install and database, so every name
		// below is made unique.
		MMMS.install("mmms.cache=true");
	}

	@Test
	public void servesChangedAndDeletedModelsFresh() throws Exception {
		String[] v = MMMS.vendor("cached");
		String vendor = "/name/" + v[0] + "/vpk/" + v[1];
		// Changing the password must take effect at once: the old one then answers 119 and the new
		// one 110, not a cached vendor's answers.
		assertEquals("110", MMMS.code(MMMS.call("/vendor/auth/name/" + v[0] + "/password/pw")));
		MMMS.call("/vendor/updatepassword/name/" + v[0] + "/password/pw/newpassword/pw2");
		assertEquals("119", MMMS.code(MMMS.call("/vendor/auth/name/" + v[0] + "/password/pw")));
		assertEquals("110", MMMS.code(MMMS.call("/vendor/auth/name/" + v[0] + "/password/pw2")));

		String sid = MMMS.tag(OfferingTest.register(v, "web", OfferingTest.FIELDS), "VendorServicePublicKey");
		assertEquals("400", OfferingTest.log(sid, "/cid/c1/ip/1"));
		com.ibm.mmms.models.objects.Service key = new com.ibm.mmms.models.objects.Service();
		key.setServiceId(sid);
		// A Service with only its id set is the region key; this holds only if the offering is in
		// the region by now.
		assertEquals("web", ((com.ibm.mmms.models.objects.Service) CacheManager.getCache().get(key)).getName());
		MMMS.call("/offering/edit" + vendor + "/sid/" + sid, "description", "changed");
		assertTrue(MMMS.call("/offering/getdetails" + vendor + "/sid/" + sid).contains("<description>changed</description>"));
		MMMS.call("/offering/removemetric" + vendor + "/sid/" + sid + "/metric/plan");
		// An edit and a metric removal must both show in later reads, not the cached model.
		assertTrue(!MMMS.call("/offering/listelements/sid/" + sid).contains(">plan<"));

		MMMS.call("/consumer/register" + vendor, "consumerxml", "<ConsumerRegistration>"
				+ ConsumerTest.consumer("c1", ConsumerTest.limit(sid, "hits", "5")) + "</ConsumerRegistration>");
		assertEquals("210", MMMS.code(MMMS.call("/consumer/auth/sid/" + sid + "/cid/c1")));
		String g = GroupTest.register(vendor, "team", ConsumerTest.limit(sid, "hits", "5"));
		assertEquals("310", MMMS.code(MMMS.call("/group/auth/sid/" + sid + "/gid/" + g)));

		MMMS.call("/consumer/delete" + vendor + "/cid/c1");
		assertEquals("204", MMMS.code(MMMS.call("/consumer/auth/sid/" + sid + "/cid/c1")));
		MMMS.call("/group/delete" + vendor + "/gid/" + g);
		assertEquals("311", MMMS.code(MMMS.call("/group/auth/sid/" + sid + "/gid/" + g)));
		assertEquals("307", MMMS.code(MMMS.call("/group/removeservice" + vendor + "/gid/" + g + "/sid/" + sid)));
		MMMS.call("/offering/delete" + vendor + "/sid/" + sid);
		assertEquals("505", OfferingTest.log(sid, "/ip/1"));
		// Deleting the offering must also drop its entry from the region, not only its rows.
		assertEquals(null, CacheManager.getCache().get(key));
		MMMS.call("/vendor/delete/adminname/admin/adminvpk/" + MMMS.adminKey + "/vpk/" + v[1]);
		assertEquals("107", MMMS.code(MMMS.call("/vendor/auth/name/" + v[0] + "/password/pw2")));
	}
}
