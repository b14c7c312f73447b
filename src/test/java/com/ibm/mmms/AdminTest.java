package com.ibm.mmms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class AdminTest {

	private String admin;

	@Before
	public void install() throws Exception {
		MMMS.install();
		admin = "/name/admin/vpk/" + MMMS.adminKey;
	}

	@Test
	public void pingsOnlyForTheAdmin() {
		assertTrue(MMMS.call("/admin/ping" + admin).contains("<value>000</value>"));
		String[] v = MMMS.vendor("notadmin");
		assertTrue(MMMS.call("/admin/ping/name/" + v[0] + "/vpk/" + v[1]).contains("authentication failure"));
	}

	@Test(timeout = 30000)
	public void reportsRestartsAndFlushesTheThreads() {
		assertEquals("Thread is alive.", MMMS.call("/admin/thread" + admin + "/status/alive"));
		assertEquals("Thread appears to be healthy.", MMMS.call("/admin/thread" + admin + "/status/error"));
		assertTrue(MMMS.call("/admin/thread" + admin + "/restart/true").endsWith("Record thread restarted and ready."));
		assertEquals("Thread is alive.", MMMS.call("/admin/thread" + admin + "/status/alive"));
		assertEquals("", MMMS.call("/admin/thread" + admin + "/flush/queue"));
		assertEquals("", MMMS.call("/admin/thread" + admin + "/flush/failed"));
		assertEquals("999", MMMS.code(MMMS.call("/admin/thread" + admin)));
	}

	@Test
	public void updatesTheDatabaseForTheAdmin() {
		assertEquals("Successfully updated database with new tables", MMMS.call("/update/init" + admin));
		String[] v = MMMS.vendor("notadmin");
		assertTrue(MMMS.call("/update/init/name/" + v[0] + "/vpk/" + v[1]).contains("authentication"));
	}
}
