package com.ibm.mmms.data;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * The connection of the test environment, made without a container: it reads the
 * JNDI DataSource that META-INF/context.xml under the webapp path declares for
 * Tomcat (driverClassName, url, username, password) and connects to it directly.
 */
public class TempConnectionDriver {

	static final String copyright() { return com.ibm.mmms.annotations.Copyright.NOTICE; }

	private String path;

	public TempConnectionDriver(String path) {
		this.path = path;
	}

	public Connection getConnection() throws Exception {
		File context = new File(path, "META-INF" + File.separator + "context.xml");
		Element resource = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(context).getElementsByTagName("Resource").item(0);
		Class.forName(resource.getAttribute("driverClassName"));
		return DriverManager.getConnection(resource.getAttribute("url"),
				resource.getAttribute("username"), resource.getAttribute("password"));
	}
}
