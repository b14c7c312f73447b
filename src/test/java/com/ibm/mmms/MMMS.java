package com.ibm.mmms;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.framework.InternalControllerEngine;
import com.ibm.mmms.framework.models.objects.Response;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs MMMS as the program joins it, through InternalControllerEngine (Request,
 * ClassConstructor, controller, view), in the "test" environment, against the
 * MariaDB database mmms_test (see README).
 */
public final class MMMS {

	public static final File APP = new File("target/test-webapp").getAbsoluteFile();
	public static final String DB_URL = "jdbc:mysql://localhost:3306/mmms_test?useSSL=false";
	/**
	 * Set by install(); admin calls such as vendor deletion need it.
	 */
	public static String adminKey;
	/**
	 * The settings of the last install joined by commas; null after reset.
	 */
	private static String installed;

	private MMMS() {}

	/** A new webapp folder with the shipped settings, env "test", an empty database, not installed. */
	public static synchronized void reset(String... settings) throws Exception {
		Path meta = APP.toPath().resolve("META-INF");
		Files.createDirectories(meta.resolve("config"));
		Files.createDirectories(meta.resolve("data_backup"));
		Files.createDirectories(APP.toPath().resolve("dev/custom"));
		Path src = new File("src/main/webapp/META-INF").toPath();
		String context = new String(Files.readAllBytes(src.resolve("context.xml")), StandardCharsets.UTF_8);
		// The copied context.xml points at mmms_test instead of mmms.
		Files.write(meta.resolve("context.xml"), context.replace("/mmms?", "/mmms_test?").getBytes(StandardCharsets.UTF_8));
		String ini = new String(Files.readAllBytes(src.resolve("config/mmms.config.ini")), StandardCharsets.UTF_8);
		// Each "key=value" replaces the whole line of that key. The key is used as a regex, and a
		// key with no line in the ini changes nothing.
		for (String setting : settings) ini = ini.replaceAll("(?m)^" + setting.split("=")[0] + "=.*$", setting);
		Files.write(meta.resolve("config/mmms.config.ini"), ini.replace("mmms.environment=tomcat", "mmms.environment=test").getBytes(StandardCharsets.UTF_8));
		try (Connection c = connect(); Statement s = c.createStatement()) {
			// Names are read first, since running another statement on the same Statement closes
			// the open ResultSet.
			List<String> tables = new ArrayList<String>();
			ResultSet rs = s.executeQuery("SELECT table_name FROM information_schema.tables WHERE table_schema = DATABASE()");
			while (rs.next()) tables.add(rs.getString(1));
			for (String t : tables) s.execute("DROP TABLE " + t);
		}
		// Config must reload from the new ini before any call.
		Config.init(APP.getPath());
		Config.loadConfigFile(meta.resolve("config/mmms.config.ini").toString());
		installed = null;
	}

	/** Installs once with these settings (admin "admin" / "secret") and keeps the admin's key. */
	public static synchronized void install(String... settings) throws Exception {
		// Reinstalling only when the settings differ or install state was lost lets tests with the
		// same settings share one database; other settings wipe it.
		if (String.join(",", settings).equals(installed) && Config.installed) return;
		reset(settings);
		String r = call("/install/init/adminusername/admin/adminpassword/secret");
		if (!r.contains("Install Successful")) throw new IllegalStateException(r);
		adminKey = tag(call("/vendor/auth/name/admin/password/secret"), "vendorKey");
		installed = String.join(",", settings);
	}

	public static Connection connect() throws Exception {
		Class.forName("com.mysql.jdbc.Driver");
		return DriverManager.getConnection(DB_URL, "mmms", "mmms");
	}

	/** Calls the URL with the given post parameters (name, value, name, value, ...). */
	public static Response invoke(String url, String... post) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		// Parameters come in name/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < post.length; i += 2) params.put(post[i], post[i + 1]);
		return new InternalControllerEngine(APP.getPath()).invoke(url, params);
	}

	public static String call(String url, String... post) {
		return invoke(url, post).getBody();
	}

	/** The text of the first element with this name. */
	public static String tag(String xml, String tag) {
		// Allows a namespace prefix such as rita:value; only text with no child elements matches,
		// and no match gives null.
		Matcher m = Pattern.compile("<(?:\\w+:)?" + tag + ">([^<]*)</").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	/** The response code of an XML answer. */
	public static String code(String xml) {
		// Null for a plain-text answer with no value element.
		return tag(xml, "value");
	}

	/** A new vendor with a unique name; returns {name, key}. */
	public static String[] vendor(String prefix) {
		String name = prefix + System.nanoTime();
		String key = tag(call("/vendor/register/name/" + name + "/email/" + name + "@example.com/password/pw"), "vendorKey");
		return new String[] { name, key };
	}

	/** The first column of the first row of a query on the test database. */
	public static String queryOne(String sql) throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** Waits up to ten seconds for a query's first value to equal the expected one. */
	public static String await(String sql, String expected) throws Exception {
		String v = null;
		// 100 tries 100 ms apart, about ten seconds. The last value is returned even without a
		// match, so the assertion shows it.
		for (int i = 0; i < 100; i++) {
			v = queryOne(sql);
			if (expected.equals(v)) break;
			Thread.sleep(100);
		}
		return v;
	}
}
