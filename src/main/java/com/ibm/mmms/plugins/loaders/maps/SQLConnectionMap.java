/*
 * Parses a JSON connection description at construction and exposes its fields: a driver class
 * chosen from dbType, the JDBC URL, the credentials and a consumer query.
 */
package com.ibm.mmms.plugins.loaders.maps;

import com.ibm.json.java.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SQLConnectionMap {
	
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Examplesoft\nPackage: com.ibm.mmms\n(C) Copyright Examplesoft 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Examplesoft.\n\n";
	}
	
	private static final Log log = LogFactory.getLog(SQLConnectionMap.class);
	private String connectionInfo = "";
	/**
	 * Stays null when parsing fails, since prepare only logs the error.
	 */
	private JSONObject mapped;
	
	public static final String MYSQL = "mysql";
	public static final String MYSQL_DRIVER = "com.mysql.jdbc.Driver";
	
	public static final String DB2 = "db2";
	public static final String DB2_DRIVER = "com.ibm.db2.jcc.DB2Driver";
	
	public SQLConnectionMap(String info) {
		connectionInfo = info;
		prepare();
	}
	
	public void prepare() {
		try {
			// Parses connectionInfo again on each call, replacing the previous map.
			mapped = JSONObject.parse(connectionInfo);
		} catch(Exception e) {
			log.error("Error parsing connection info", e);
		}
	}
	
	public String getDriver() {
		// Only an exact, case-sensitive "mysql" selects the MySQL driver; any other dbType, such
		// as "db2" or "MySQL", selects DB2. dbType must be present, because equals is called on
		// its value.
		if(((String)mapped.get("dbType")).equals(MYSQL)) {
			return MYSQL_DRIVER;
		} else {
			return DB2_DRIVER;
		}
	}
	
	public String getUrl() {
		return (String)mapped.get("url");
	}
	
	public String getUsername() {
		return (String)mapped.get("username");
	}
	
	public String getPassword() {
		return (String)mapped.get("password");
	}
	
	public String getConsumerQuery() {
		return (String)mapped.get("consumerQuery");
	}
}
