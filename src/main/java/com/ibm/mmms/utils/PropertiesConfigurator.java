/*
 * Keeps one Properties table: readProperties loads entries from a stream, getProperty and
 * setProperty read and change them, and writeProperties saves the whole table to a file path.
 */
package com.ibm.mmms.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Reads, changes and writes back the service's configuration file.
 */
public class PropertiesConfigurator {

	static final String copyright() { return com.ibm.mmms.annotations.Copyright.NOTICE; }

	private Properties props = new Properties();

	public void readProperties(InputStream in) throws IOException {
		try {
			// The stream is closed even when loading fails, so the caller gives up the stream on
			// passing it in.
			props.load(in);
		} finally {
			in.close();
		}
	}

	public String getProperty(String key) {
		return props.getProperty(key);
	}

	public void setProperty(String key, String value) {
		props.setProperty(key, value);
	}

	public void writeProperties(String file) throws IOException {
		// The file is overwritten, and the stream is closed even if storing throws.
		OutputStream out = new FileOutputStream(file);
		try {
			props.store(out, "MMMS configuration");
		} finally {
			out.close();
		}
	}
}
