/*
 * Resets to an uninstalled app and walks through one install. It checks the refusals for missing
 * parameters, a successful install, the rewritten settings file, admin login with the new
 * password, the type of the dlog timestamp column and the refusal of a second install.
 */
package com.ibm.mmms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

public class InstallTest {

	@Test
	public void installsOnceAndRewritesTheSettings() throws Exception {
		MMMS.reset();
		assertEquals("MMMS has not been installed yet.", MMMS.call("/vendor/auth/name/admin/password/admin"));

		// the admin's name and password must be given
		assertEquals("101", MMMS.code(MMMS.call("/install/init")));
		// A name without a password answers 103; the call with no parameters above answers 101.
		assertEquals("103", MMMS.code(MMMS.call("/install/init/adminusername/admin")));
		assertTrue(MMMS.call("/install/init/adminusername/admin/adminpassword/secret").contains("Install Successful"));
		String ini = new String(Files.readAllBytes(MMMS.APP.toPath().resolve("META-INF/config/mmms.config.ini")), "UTF-8");
		assertTrue(ini.contains("mmms.service.installed=true"));
		// The generated mmms.key is 32 word characters long.
		assertEquals(32, ini.replaceAll("(?s).*mmms.key=(\\w*).*", "$1").length());
		// The old password is refused with 119, and the one given at install is accepted with 110.
		assertEquals("119", MMMS.code(MMMS.call("/vendor/auth/name/admin/password/admin")));
		assertEquals("110", MMMS.code(MMMS.call("/vendor/auth/name/admin/password/secret")));
		// mmms_dlog.timestamp holds milliseconds
		assertEquals("bigint", MMMS.queryOne("SELECT data_type FROM information_schema.columns WHERE table_schema = DATABASE() AND table_name = 'mmms_dlog' AND column_name = 'timestamp'"));

		// Any further install answers 998.
		assertEquals("998", MMMS.code(MMMS.call("/install/init")));
	}
}
