/*
 * Checks how the controller engine answers unknown routes, that the JavaScript library is built,
 * and that plugins are invoked, each through MMMS.call on an installed app.
 */
package com.ibm.mmms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.mmms.framework.ClassConstructor;
import com.ibm.mmms.framework.models.objects.Response;

import java.io.File;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

public class FrameworkTest {

	@Before
	public void install() throws Exception {
		MMMS.install();
	}

	@Test
	public void answersUnknownControllersAndActionsWith999() {
		// An unknown controller and an unknown action on a known controller both answer 999.
		assertEquals("999", MMMS.code(MMMS.call("/nosuch/thing")));
		assertEquals("999", MMMS.code(MMMS.call("/vendor/nosuch")));
		// only actions answer
		assertTrue(ClassConstructor.invoke("VendorController", "identity", new Hashtable<String, String>()) instanceof Response);
	}

	@Test
	public void buildsTheJavascriptLibrary() {
		String name = MMMS.call("/jsbuilder/build");
		// The build answers with the name of the file it wrote, which must be non-empty under
		// dev/custom.
		assertTrue(name, name.matches("mmms_lib_\\d+\\.js"));
		assertTrue(new File(MMMS.APP, "dev/custom/" + name).length() > 0);
	}

	@Test
	public void invokesPlugins() {
		assertEquals("Hello World", MMMS.call("/plugin/invoke/class/helloworld"));
		// An unknown plugin class yields an error element rather than an exception.
		assertTrue(MMMS.call("/plugin/invoke/class/nosuchplugin").contains("rita:error"));
	}
}
