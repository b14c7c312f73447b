/*
 * Turns rows of an external SQL database into a consumer registration XML document. The
 * constructor parses the connection info and the column map, and keeps the offering key and limit.
 * execute then loads the JDBC driver, connects and runs the consumer query. It writes one consumer
 * element per row, each carrying the same offering key and limit, and closes the connection
 * however the run ends.
 */
package com.ibm.mmms.plugins.loaders.sql;

import com.ibm.mmms.plugins.Database;
import com.ibm.mmms.plugins.loaders.Loader;
import com.ibm.mmms.plugins.loaders.maps.SQLConnectionMap;
import com.ibm.mmms.plugins.loaders.maps.SQLSchemaMap;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads consumers from a SQL database: connects as the SourceInfo says, runs its
 * consumer query, and maps the result's columns as the SourceMap says into the
 * ConsumerRegistration xml of the consumer API, each consumer given the offering's limit.
 * 
 * Named loaders/sql/SQLLoader as an import's ConsumerPluginLoaderClass.
 */
public class SQLLoader implements Loader {

	static final String copyright() { return com.ibm.mmms.annotations.Copyright.NOTICE; }

	private static final Log log = LogFactory.getLog(SQLLoader.class);

	private SQLConnectionMap connection;
	private SQLSchemaMap schema;
	private String sid;
	private String limittype;
	private String limitvalue;

	public SQLLoader(String info, String mapDef, String sid, String limittype, String limitvalue) {
		this.connection = new SQLConnectionMap(info);
		this.schema = new SQLSchemaMap(mapDef);
		this.sid = sid;
		this.limittype = limittype;
		this.limitvalue = limitvalue;
	}

	/**
	 * Returns null when the query gives no result set or any step throws; a query with no rows
	 * yields a registration element with no consumers.
	 */
	public String execute() {
		Connection con = null;
		try {
			// Loading the driver class by name lets it register with DriverManager before a
			// connection is asked for.
			Class.forName(connection.getDriver());
			con = DriverManager.getConnection(connection.getUrl(), connection.getUsername(), connection.getPassword());
			ResultSet rs = Database.queryTempConnection(con, connection.getConsumerQuery());
			if (rs == null) {
				return null;
			}
			StringBuilder xml = new StringBuilder("<ConsumerRegistration>");
			while (rs.next()) {
				// Columns are read by their mapped names, so a mapped name missing from the result
				// makes getString throw and the whole load return null.
				xml.append("<consumer><Name>").append(escape(rs.getString(schema.getMappedConsumerName())))
					.append("</Name><Email>").append(escape(rs.getString(schema.getMappedConsumerEmail())))
					.append("</Email><ConsumerID>").append(escape(rs.getString(schema.getMappedConsumerId())))
					.append("</ConsumerID><service><Key>").append(escape(sid))
					.append("</Key><Limit><Type>").append(escape(limittype))
					.append("</Type><Value>").append(escape(limitvalue))
					.append("</Value></Limit></service></consumer>");
			}
			return xml.append("</ConsumerRegistration>").toString();
		} catch (Exception e) {
			log.error("Failed loading consumers", e);
			return null;
		} finally {
			// Errors while closing are swallowed so they cannot replace the value already
			// returned.
			try {
				if (con != null) con.close();
			} catch (Exception e) {}
		}
	}

	private static String escape(String s) {
		// Null column values become empty text; the ampersand is replaced first so the entities
		// added after it are not escaped twice.
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
