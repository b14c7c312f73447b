package com.ibm.mmms.plugins;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * This class is called by plugins or loaders to run queries against
 * a database connection they supply.
 * 
 * @package com.ibm.mmms.plugins
 *
 */
public class Database {
	/**
	 * 
	 * @return copyright information
	 */
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Examplesoft\nPackage: com.ibm.mmms\n(C) Copyright Examplesoft 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Examplesoft.\n\n";
	}
	
	private static final Log log = LogFactory.getLog(Database.class);
	private static boolean isDebug = log.isDebugEnabled();

	/**
	 * Synchronized on the class, so queries from every plugin and loader run one at a time.
	 * Returns the ResultSet from the first attempt that succeeds, or null when both attempts
	 * throw, so callers must check for null.
	 */
	public synchronized static ResultSet queryTempConnection(Connection con, String query) {
		// isDebug is read once when the class loads, so raising the log level later does not turn
		// this message on.
		if(isDebug) log.debug("Execute query: " + query);
		
		ResultSet rs = null;
		try {
			Statement s = con.createStatement();
			rs = s.executeQuery(query);
		} catch(SQLException e) {
			log.error("Failed executing query", e);
			//Retry the query once on the same connection
			log.error("Attempting a secondary db connection");
			try {
				Statement s = con.createStatement();
				rs = s.executeQuery(query);
			} catch(Exception e0) {
				log.fatal("Renewing DB connection failed... uncorrectable db problem.  /me dies", e0);
				return null;//retrying the query failed
			}
		}
		
		return rs;
	}
}
