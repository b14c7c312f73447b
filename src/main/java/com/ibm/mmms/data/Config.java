/*
 * Holds system-wide settings in static fields loaded from mmms.config.ini under META-INF/config
 * below an application path. init stores the path, trimmed of a trailing separator, and loads the
 * file; loadConfigFile parses it into the PropertiesConfigurator pc and copies each property into
 * its field. The path getters build log, backup and script locations from _path and env, so init
 * must run first. installed, uninstall, updateDB and writeKey each change one property in pc and
 * its field, then write the whole file back to _filePath.
 */
package com.ibm.mmms.data;

import com.ibm.mmms.utils.PropertiesConfigurator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Common configuration class
 * 
 * Holds the common configurations of the system
 */
public class Config {
	public static final long serialVersionUID = 105L;

	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp\n" + "Package: com.ibm.mmms\n"
				+ "(C) Copyright Example Corp. 2008. All Rights Reserved.\n"
				+ "US Government Users Restricted Rights - Use, duplication or\n"
				+ "disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	/** The <code>Log</code> instance for this class */
	private static final Log log = LogFactory.getLog(Config.class);

	// initialize properties configurator
	private static PropertiesConfigurator pc = null;

	/**
	 * These fields hold Java defaults (null or false) until loadConfigFile has read the
	 * properties.
	 */
	public static String dbtype;
	public static String dbname;
	public static String env;
	public static String structure;
	public static String memregion;
	public static String key;
	public static boolean installed;
	public static boolean debug;
	public static boolean cache;

	/**
	 * Base directory set by init, stored without a trailing separator so the getters can add one.
	 */
	public static String _path;
	
	/**
	 * Set by loadConfigFile; callers must check it, because load failures are only logged, never
	 * thrown.
	 */
	private static boolean isLoaded = false;

	/**
	 * Both the file read at init and the target of every write-back.
	 */
	private static String _filePath;
	
	/**
	 * Relative to _path.
	 */
	private static final String CONFIG_PATH = "META-INF" + File.separator
											+ "config";
	private static final String LOG_PATH = "META-INF" + File.separator
											+ "logs";
	private static final String JS_CUSTOM_FOLDER = "dev" + File.separator
											+ "custom";
	private static final String DATA_BACKUP_PATH = "META-INF" + File.separator
											+ "data_backup";
	private static final String DATA_BACKUP_PATH_MH = "META-INF" + File.separator
											+ "tracking_backup";

	/**
	 * Private so the class is used only through its static members.
	 */
	private Config() {

	}
	/**
	 * Initializes the configuration class
	 */
	public static void init(String path) {
		// Guards against reloading. pc is assigned before the stream is read, so a failed parse
		// still stops later init calls. A missing file fails before pc is set, so init can be
		// retried.
		if (Config.pc == null) {
			_path = path;
			
			// For example, "/app/" becomes "/app", giving "/app/META-INF/config/mmms.config.ini".
			if(_path.endsWith(File.separator))
				_path = _path.substring(0, _path.length() - 1);
			
			_filePath = _path + File.separator + Config.CONFIG_PATH + File.separator + "mmms.config.ini";

			loadConfigFile(_filePath);
		}
	}
	
	public static boolean isLoaded() {
		return Config.isLoaded;
	}
	
	/**
	 * Load Config file
	 */
	public static void loadConfigFile(String file) {
		// The missing-file case is logged separately from other errors; neither is rethrown.
		try {
			loadConfigFile(new FileInputStream(new File(file)));
		}catch (FileNotFoundException e) {
			log.fatal("Config file doesn't exists", e);
		} catch (Exception e) {
			log.fatal("Error reading config file", e);
		}
	}
	
	public static void loadConfigFile(InputStream istream) {
		// Each call replaces the previous configurator, so later writes save only what this stream
		// held.
		pc = new PropertiesConfigurator();
		
		try {
			pc.readProperties(istream);
			// Set as soon as readProperties returns without an exception, before the fields are
			// copied.
			isLoaded = true;
			
			// parseBoolean yields true only for "true" in any letter case; an absent or other
			// value gives false.
			setInstalled(Boolean.parseBoolean(pc
					.getProperty("mmms.service.installed")));
			setDBType(pc.getProperty("mmms.db.type"));
			setDBName(pc.getProperty("mmms.db.name"));
			setEnvironment(pc.getProperty("mmms.environment"));
			setStructure(pc.getProperty("mmms.db.structure"));
			setCache(Boolean.parseBoolean(pc.getProperty("mmms.cache")));
			setCacheRegion(pc.getProperty("mmms.cache.region"));
			setDebug(Boolean.parseBoolean(pc.getProperty("mmms.log.debug")));
			setKey(pc.getProperty("mmms.key"));
		} catch (Exception e) {
			log.fatal("Error reading config file", e);
		}
	}
	
	/**
	 * Get backup path for files
	 */
	public static String getFileBackupPath() {
		// Calls equals on env, so env must already be loaded. "mashuphub" selects tracking_backup;
		// every other value selects data_backup.
		if (env.equals("mashuphub"))
			return _path + File.separator + DATA_BACKUP_PATH_MH + File.separator + "failedqueries.sql";
		else
			return _path + File.separator + DATA_BACKUP_PATH + File.separator + "failedqueries.sql";
	}
	
	/**
	 * Get log file path
	 */
	public static String getLogPath(){
		return _path + File.separator + LOG_PATH + File.separator + "mmms.log";
	}
	
	/**
	 * Get custom javascript path
	 */
	public static String getCustomJSPath() {
		return _path + File.separator + JS_CUSTOM_FOLDER + File.separator;
	}
	
	/**
	 * Get backup path
	 */
	public static String getDataBackupPath() {
		// Same env rule as getFileBackupPath, returning the folder with a trailing separator.
		if (env.equals("mashuphub"))
			return _path + File.separator + DATA_BACKUP_PATH_MH + File.separator;
		else
			return _path + File.separator + DATA_BACKUP_PATH + File.separator;
	}
	
	/**
	 * Needs pc from a prior load. The field is changed before the file is written, so if the write
	 * throws, memory and pc keep the new value while the file does not.
	 */
	public static void installed() {
		try {
			pc.setProperty("mmms.service.installed", "true");
			Config.installed = true;
			pc.writeProperties(_filePath);
		} catch (Exception e) {
			log.fatal("Error reading config file", e);
		}
	}
	
	public static void uninstall() {
		try {
			pc.setProperty("mmms.service.installed", "false");
			Config.installed = false;
			pc.writeProperties(_filePath);
		} catch (Exception e) {
			log.fatal("Error reading config file", e);
		}
	}
	
	/**
	 * Same order as installed(): pc and dbtype change first, then the file is written.
	 */
	public static void updateDB(String type) {
		try {
			pc.setProperty("mmms.db.type", type);
			Config.dbtype = type;
			pc.writeProperties(_filePath);
		} catch (Exception e) {
			log.fatal("Error reading config file");
			e.printStackTrace();
		}
	}
	
	/**
	 * Same order as installed(): pc and key change first, then the file is written.
	 */
	public static void writeKey(String value) {
		try {
			pc.setProperty("mmms.key", value);
			Config.key = value;
			pc.writeProperties(_filePath);
		} catch (Exception e) {
			log.fatal("Error reading config file");
			e.printStackTrace();
		}
	}

	/**
	 * These private setters are called only from loadConfigFile.
	 */
	private static void setStructure(String value) {
		Config.structure = value;
	}

	private static void setInstalled(boolean value) {
		Config.installed = value;
	}

	private static void setDBType(String value) {
		Config.dbtype = value;
	}

	private static void setDBName(String value) {
		Config.dbname = value;
	}

	private static void setEnvironment(String value) {
		Config.env = value;
	}

	private static void setDebug(boolean value) {
		Config.debug = value;
	}

	private static void setCache(boolean value) {
		Config.cache = value;
	}

	private static void setCacheRegion(String value) {
		Config.memregion = value;
	}

	private static void setKey(String value) {
		Config.key = value;
	}

}
