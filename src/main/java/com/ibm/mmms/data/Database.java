package com.ibm.mmms.data;

import com.ibm.mmms.managers.CacheManager;
import com.ibm.mmms.models.ModelFactory;
import com.ibm.mmms.models.exception.DatabaseException;
import com.ibm.mmms.models.objects.CDRElement;
import com.ibm.mmms.models.objects.Record;
import com.ibm.mmms.models.sql.IResultSet;
import com.ibm.mmms.models.sql.SQL;
import com.ibm.mmms.models.standard.Install;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Database Connectivity and abstraction layer
 */
public class Database {
	/**
	 * One connection is shared by every caller; each method that touches it is synchronized on the
	 * class, so database work is serialized.
	 */
	private static Connection _conn 		= null;
	public static boolean	_installStatus 	= false;
	//Logger
	private static final Log log = LogFactory.getLog(Database.class);
	/**
	 * Read once at class load, so a later change of log level does not switch the debug output on
	 * or off.
	 */
	private static boolean isDebug = log.isDebugEnabled();
	
	private static ModelFactory modelFactory = new ModelFactory();
	
	/**
	 * Time of the last successful connection check, in milliseconds; 0 until a connection has been
	 * checked.
	 */
	private static long _freshness = 0;
	/**
	 * One hour: 60 * 60 * 1000 = 3,600,000 ms.
	 */
	private static final long _stale = 60 * 60 * 1000;
	
	
	//--------------------------- Database Setup Operations ------------------------

	/**
	 * Initialize the database checking for tables and tries to create if necessary
	 * 
	 */
	public static synchronized void init(String username, String password, String keygen) {
		// Failures are logged only when caching is enabled, and they never stop the install.
		try {
			CacheManager.getCache().clear();
		} catch(Exception e) {
			if (Config.cache) {
				log.warn("Error clearing the cache",e);
			}
		}

		Install install = modelFactory.getInstallModel();
		// Config.dbtype is aligned first, so the install model works against the right database
		// type.
		if (Config.env.equals("mashuphub")) {
			updateDBFromMH();
		}
		
		_installStatus = install.init(username, password, keygen);
	}

	public static synchronized boolean updateDatabase() {
		try {
			CacheManager.getCache().clear();
		} catch(Exception e) {
			if (Config.cache) {
				log.warn("Error clearing the cache",e);
			}
		}

		Install install = modelFactory.getInstallModel();
		if (Config.env.equals("mashuphub")) {
			updateDBFromMH();
		}

		return install.update();
	}
	
	//--------------------------- Generic Database Operations ------------------------
	/**
	 * Get a connection to the database
	 * 
	 * @return {@link Connection} a connection to the database
	 */
	private static synchronized Connection getConnection() {
		try {
			// A connection checked more than an hour ago is closed and reopened; one checked at t
			// is replaced on the first call after t + 3,600,000 ms.
			if (isConnected() && (System.currentTimeMillis() - _freshness) > _stale) {
				if (isDebug) log.debug("Old connection, we want a new one.");
				
				closeConnection();
			}
			
			if ( _conn == null || _conn.isClosed() ) {
				if (isDebug) log.debug("Attempting to establish db connection");
				if (!Config.env.equals("mashuphub")) {
					if ( Config.env.equals("test") ) {
						//Use for testing
						if (isDebug) log.debug("Using temp connection driver");
						_conn = new TempConnectionDriver(Config._path).getConnection();
					} else {
						DataSource ds = null;
												
						// Tomcat names sit under java:comp/env/, while WAS and WAS CE look the
						// name up directly. Any other env leaves ds null, the exception is logged
						// below, and _conn stays unset.
						if ( Config.env.equals("tomcat")) {
				        	Context initContext = new InitialContext();
				        	Context envContext  = (Context)initContext.lookup("java:comp/env/");
				        	ds = (DataSource)envContext.lookup(Config.dbname);
			        	} else if ( Config.env.equals("wasce") || Config.env.equals("was")) {
			    			InitialContext ctx = new InitialContext();
			    			ds = (DataSource)ctx.lookup(Config.dbname);
			        	}
						
						_conn = ds.getConnection();
					}
				}
				
				// A throwaway statement proves the connection works. The freshness time is reset
				// only when it succeeds.
				try {
					Statement statement = _conn.createStatement();
					statement.close();
					
					if (isDebug) {
						log.debug("Database connection successful");
					}
					
					_freshness = System.currentTimeMillis();
				} catch (Exception e) {
					log.error("Connection error: " + e);
				}
			}
		} catch (Exception e) {
			log.fatal("Failed to create connection" + e);
		}
		
		// Can be null or unusable when opening failed; callers then fail on createStatement and
		// wrap the error in DatabaseException.
		return _conn;
	}
	
	/**
	 * Drops the reference without closing the connection.
	 */
	public static synchronized void resetConnection() {
		_conn = null;
	}
	
	/**
	 * Determine if there is a connection (Might not have a close connection)
	 * 
	 * @return <b>true</b> if connected <br>
	 * 		   <b>false</b> if not connected
	 */
	private static synchronized boolean isConnected() {
		// Only a null check: a closed but non-null connection still counts as connected.
		return ( _conn == null ) ? false : true;
	}
		
	/**
	 * Drop the connection to the database
	 */
	private static synchronized void disconnect() {
		_conn = null;
	}
	
	/**
	 * Execute a Database Query {@link Statement}
	 * 
	 * @param query <b>{@link String}</b>
	 * @return {@link IResultSet} - The results of the query
	 */
	public static synchronized IResultSet query(String query) throws DatabaseException {
		if (isDebug) log.debug("Execute query: "+query);
		long start = System.currentTimeMillis();

		IResultSet rs = null;
		Statement s = null;

		try {
			// If this fails, s stays null and the empty catch below also absorbs the close.
			s = getConnection().createStatement();
			rs = new IResultSet(s.executeQuery(query));
		} catch (Exception e) {
			throw new DatabaseException(e);
		} finally {
			try {
				s.close();
			} catch (Exception e) {}
		}

		if (isDebug) {
			log.debug("Query took: "+(System.currentTimeMillis()-start)+" ms");
		}

		return rs;
	}

	/**
	 * Execute a Database Query {@link Statement}
	 * 
	 * @param query <b>{@link String}</b>
	 * @return {@link ResultSet} - The results of the query
	 */
	public static synchronized ResultSet queryResultSet(String query) throws DatabaseException {
		if (isDebug) log.debug("Execute query: "+query);
		long start = System.currentTimeMillis();

		ResultSet rs = null;
		Statement s = null;

		try {
			s = getConnection().createStatement();
			rs = s.executeQuery(query);
		} catch (Exception e) {
			throw new DatabaseException(e);
		}

		if (isDebug) {
			log.debug("Query took: "+(System.currentTimeMillis()-start)+" ms");
		}

		return rs;
	}

	
	/**
	 * Execute a Database Query {@link Statement}
	 * 
	 * @param query <b>{@link String}</b>
	 * @return {@link ResultSet} - The results of the query
	 */
	public static synchronized ResultSet query(String query, int limit) throws DatabaseException {
		if (isDebug) log.debug("Execute query: "+query+" with limit "+limit);
		long start = System.currentTimeMillis();
		
		ResultSet rs = null;
		
		try {
			Statement s = getConnection().createStatement();
			// JDBC treats 0 as no row limit.
			s.setMaxRows(limit);			
			rs = s.executeQuery(query);
		} catch (Exception e) {
			throw new DatabaseException(e);
		}
		
		if (isDebug) {
			log.debug("Query took: "+(System.currentTimeMillis()-start)+" ms");
		}
		
		return rs;
	}
	
	/**
	 * Execute a Database Query {@link SQL}
	 * 
	 * @param sql <b>{@link SQL}</b>
	 * @return {@link ResultSet}
	 */
	public static synchronized ResultSet query(SQL sql, int limit) throws DatabaseException {
		//Create
		if (isDebug) log.debug("Execute query: "+sql.text());
		long start = System.currentTimeMillis();
		ResultSet rs = null;
		
		try {
			PreparedStatement ps = getConnection().prepareStatement(sql.text());
			// Parameters are bound before the row limit is set and the query runs.
			sql.prepare(ps);
			ps.setMaxRows(limit);
			rs = ps.executeQuery();
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
		
		if (isDebug) {
			log.debug("Query took: "+(System.currentTimeMillis()-start)+" ms");
		}
		
		return rs;
	}

	/**
	 * Execute a Database Query {@link SQL}
	 * 
	 * @param sql <b>{@link SQL}</b>
	 * @return {@link IResultSet}
	 */
	public static synchronized IResultSet query(SQL sql) throws DatabaseException {
		//Create
		if (isDebug) log.debug("Execute query: "+sql.text());
		long start = System.currentTimeMillis();

		PreparedStatement ps = null;
		IResultSet rs = null;

		try {
			ps = getConnection().prepareStatement(sql.text());
			sql.prepare(ps);
			rs = new IResultSet(ps.executeQuery());
		} catch (SQLException e) {
			throw new DatabaseException(e);
		} finally {
			try {
				ps.close();
			} catch (Exception e) {}
		}
			

		if (isDebug) {
			log.debug("Query took: "+(System.currentTimeMillis()-start)+" ms");
		}

		return rs;
	}

	/**
	 * Execute a Database Query {@link SQL}
	 * 
	 * @param sql <b>{@link SQL}</b>
	 * @return {@link ResultSet}
	 */
	public static synchronized ResultSet queryResultSet(SQL sql) throws DatabaseException {
		//Create
		if (isDebug) log.debug("Execute query: "+sql.text());
		long start = System.currentTimeMillis();
		
		ResultSet rs = null;
		
		try {
			PreparedStatement ps = getConnection().prepareStatement(sql.text());
			sql.prepare(ps);
			rs = ps.executeQuery();
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
		
		if (isDebug) {
			log.debug("Query took: "+(System.currentTimeMillis()-start)+" ms");
		}
		
		return rs;
	}

	
	/**
	 * Insert a record into its own service table
	 * 
	 * @param record {@link Record}
	 * @return <b>int = 1</b> if it all went well
	 * @throws DatabaseException if there was a problem
	 */
	public static synchronized int prepareRecordStandalone(Record record) throws DatabaseException {
		try {
			// Builds "INSERT INTO t (cid, a, b) VALUES(?,?, ?)" for elements a and b; the trailing
			// ", " is cut from both halves.
			CDRElement[] elements = record.getData();
			int size = elements.length;
			
			//0-----INSERT INTO---
			String q = "INSERT INTO "+Database.buildServiceTableName(record.getServiceId())+" (cid, ";
			String q2= " VALUES(?,";
			
			CDRElement el;
			
			for ( int i=0; i<size; i++) {
				el = elements[i];
				q += columnName(el.getName()) + ", ";
				q2 += "?, ";
			}
			
			//1-----Take the end off the query-----
			q = q.substring(0, q.length()-2) + ")";
			q2 = q2.substring(0, q2.length()-2)+")";
			q += q2;
			//1----End of query
			
			//2----Prepare to execute
			PreparedStatement ps = Database.getConnection().prepareStatement(q);
			
			// cid takes parameter 1, so element i binds to parameter i+2.
			ps.setString(1, record.getCid());
			
			for( int i=0; i<size; i++ ) {
				el = elements[i];
				
				// "string" and "text" are bound as strings, "date" and "int" as longs, and any
				// other type as a double.
				if ( el.getType().equals("string") || el.getType().equals("text") ) {
					ps.setString(i+2, el.getValue());
				} else if ( el.getType().equals("date") || el.getType().equals("int") ) {
					try {
						ps.setLong(i+2, Long.parseLong(el.getValue()));
					} catch (Exception e) {
						// Unparsable numbers are stored as -1 instead of aborting the insert.
						ps.setLong(i+2, -1);
					}
				} else {
					try {
						ps.setDouble(i+2, Double.parseDouble(el.getValue()));
					} catch (Exception e) {
						ps.setDouble(i+2, -1d);
					}
				}
			}
			
			//3----Execute query
			if (isDebug) log.debug(q+" :: "+ps.toString());
			
			ps.execute();
			ps.close();

			return 1;
		} catch (SQLException e) {
			throw new DatabaseException(e);
		} catch (Exception e) {
			log.fatal("Problems with prepareStatement", e);
			throw new DatabaseException(e);
		}
	}

	
	/**
	 * Prepare a record which fits into the modified structure
	 * 
	 * @param record {@link Record}
	 * @return <b>int = 1</b> if it all went well
	 * @throws DatabaseException if there was a problem
	 */
	public static synchronized int prepareRecordModified(Record record) throws DatabaseException {
		// -1 from the cache means no known next id; the table maximum plus one is used instead.
		// MAX 41 gives 42, and MAX over no rows reads as 0 through getInt, which gives 1.
		long recordid = CacheManager.getInstance().getNextRecordId(record.getServiceId());
		
		if (recordid == -1) {
			recordid = 1;
			
			String countq = "SELECT MAX(recordId) as recordId FROM mmms_offering_data WHERE sid = ?";
			
			try {
				PreparedStatement ps = getConnection().prepareStatement(countq);
				ps.setString(1, record.getServiceId());
				if (isDebug) {
					log.debug(countq+" :: "+ps.toString());
				}
				
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					int lastId = rs.getInt("recordId");
					lastId++;
					recordid = lastId;
				}
				ps.close();
			} catch (Exception e) {
				log.error("Problem getting recordId for record",e);
				throw new DatabaseException(e);
			}
		}
		
		// In the modified structure, each element becomes one key/value row, and all rows of a
		// record share sid, recordId and cid.
		String q = "INSERT INTO "+Database.buildServiceTableName(record.getServiceId())+" (sid,recordId,cid,datakey,datavalue) "+
					"VALUES (?, ?, ?, ?, ?)";
		
		try {
			CDRElement[] elements = record.getData();
			int size = elements.length;
			
			for ( int i=0; i<size; i++) {
				PreparedStatement ps = getConnection().prepareStatement(q);
				CDRElement el = elements[i];
				
				ps.setString(1, record.getServiceId());
				ps.setLong(2, recordid);
				ps.setString(3, record.getCid());
				ps.setString(4, el.getName());
				// Values are stored as text whatever their declared type.
				ps.setString(5, el.getValue());
				
				if (isDebug) {
					log.debug(q+" :: "+ps.toString());
				}
				
				ps.execute();
				ps.close();
			}
		} catch (Exception e) {
			throw new DatabaseException(e);
		}
		
		try {
			// The cache moves on only after every row is inserted. A cache failure is ignored and
			// the rows stay.
			CacheManager.getInstance().putNextRecordId(record.getServiceId(), recordid+1);
		} catch (Exception e) {
			//ignore
		}
		
		return 1;
	}
	
	/**
	 * Commit the changes to the database
	 * @throws DatabaseException 
	 */
	public static synchronized void commit() throws DatabaseException {
		try {
			// With auto-commit on, each statement is already committed, so there is nothing to
			// commit.
			if (!getConnection().getAutoCommit()) {
				if (isDebug) {
					log.debug("Commiting database changes");
				}
				
				getConnection().commit();
			}
		} catch (Exception e) {
			throw new DatabaseException(e);
		}
	}

	public static synchronized void setAutoCommit(boolean b) {
		Connection conn = getConnection();

		if (conn != null) {
			try {
				// The setting is changed only when it differs from the current value.
				if ((b==true && conn.getAutoCommit()==false)
					||
					(b==false && conn.getAutoCommit()==true))
				{
					if (isDebug) log.debug("Setting connection auto-commit: "+b);
					conn.setAutoCommit(b);
				}
			} catch (Exception e) {
				log.warn("Unable to set connection auto-commit to "+b,e);
			}
		}
	}

	/**
	 * Update the database with a new string
	 * 
	 * @param query The query to be ran {@link String}
	 * @return the number of rows affected
	 * @throws DatabaseException 
	 */
	public static synchronized int update(String query) throws DatabaseException {
		if (isDebug) log.debug("Execute update: "+query);

		int rs = 0;
		try {
			Statement s = getConnection().createStatement(); 
			rs = s.executeUpdate(query);
			s.close();
		} catch (Exception e) {
			throw new DatabaseException(e);
		}
		
		return rs;
	}

	/**
	 * Update the database with a {@link SQL}
	 * 
	 * @param sql {@link SQL}
	 * @return the number of rows affected
	 * @throws DatabaseException 
	 */
	public static synchronized int update(SQL sql) throws DatabaseException {
		if (isDebug) log.debug("Execute update: "+sql.text());
		long start = System.currentTimeMillis();

		int rs = 0;
		PreparedStatement ps = null;
		try {
			ps = getConnection().prepareStatement(sql.text());
			sql.prepare(ps);
			rs = ps.executeUpdate();
		} catch (SQLException e) {
			throw new DatabaseException(e);
		} finally {
			try {
				ps.close();
			} catch (Exception e) {}
		}
			

		if (isDebug) {
			log.debug("Query took: "+(System.currentTimeMillis()-start)+" ms");
		}

		return rs;
	}

	//--------------------------- Generic Database Operations End ------------------------
	
	//--------------------------- Data Base Operations Start -----------------------------
	
	/**
	 * Execute a query on the database
	 * 
	 * @param sql to execute on the database
	 * @return {@link boolean}
	 * @throws DatabaseException
	 */
	public static synchronized boolean execute(String sql) throws DatabaseException {
		if (isDebug) log.debug("Execute: "+sql);
		
		boolean ret;
		try {
			Statement s = getConnection().createStatement();
			// True when the first result is a ResultSet, false for an update count or no result.
			ret = s.execute(sql);
			s.close();
		} catch (Exception e) {
			throw new DatabaseException(e);
		}
		
		return ret;
	}

	
	/**
	 * Determine if the connection is closed
	 * 
	 * @return boolean <br>
	 * 		   <b>TRUE</b> connection is closed <br>
	 * 		   <b>FALSE</b> connection is open
	 */
	public static synchronized boolean isClosed() {
		// Only checks for null, so a closed but non-null connection reports false.
		return (_conn == null) ? true : false ;
	}
	
	/**
	 * Close the connection to the database, if there is one
	 */
	public static synchronized void closeConnection() {
		if ( isConnected() ) {
			try {
				if (isDebug) log.debug("Attempting to close the connection");
				
				// The reference is cleared only after close succeeds; on SQLException _conn stays
				// set.
				_conn.close();
				disconnect();
			} catch (SQLException e) {
				log.error("Failed closing db connection" + e);
			}
		} else if(isDebug) {
			log.debug("No Connection to close");
		}
	}
	
	public static synchronized void updateDBFromMH() {
		//Make sure that if we are using mashup hub to use that database
		String driver = getMHDbType();
		
		// Any driver name not matched here falls through to db2. Config.updateDB is called only
		// when the type actually changes.
		if (driver.equals("MYSQL")) {
			if (!Config.dbtype.equals("mysql")) {
				Config.updateDB("mysql");
			}
		} else if (driver.equals("IDS")) {
			if (!Config.dbtype.equals("ids")) {
				Config.updateDB("ids");
			}
		} else if (driver.equals("Oracle")) {
			if (!Config.dbtype.equals("oracle")) {
				Config.updateDB("oracle");
			}
		} else if (driver.equals("MSSQL")) {
			if (!Config.dbtype.equals("mssql")) {
				Config.updateDB("mssql");
			}
		} else {
			//DB2
			if (!Config.dbtype.equals("db2")) {
				Config.updateDB("db2");
			}
		}
		
	}

	private static synchronized String getMHDbType() {
		return "";
	}

	/**
	 * Checks to see if all tables are installed correctly
	 * 
	 * @return <b>true</b> if the validation query returned rows
	 */
	public static synchronized boolean validateInstall() {
		try {
			//Make sure vendors exist
			IResultSet rs = Database.query("SELECT * FROM mmms_venders");
			if (!rs.next()) {
				return false;
			}
		} catch (Exception e) {
			log.error("Error with validation query",e);
			return false;
		}		
		
		return true;
	}

	/**
	 * Builds the service table name, depending on whether the modified structure is used.
	 */
	public static synchronized String buildServiceTableName(String sid) {
		// The modified structure keeps all services in one table; otherwise each sid gets its own
		// table.
		if ("modified".equals(Config.structure)) {
			return "mmms_offering_data";
		}
		
		String table = "mmms_offeringtable_" + sid;
		if (!"mysql".equals(Config.dbtype)) {
			// The name is quoted and embedded quotes are doubled. Sid 12 gives
			// "mmms_offeringtable_12", or `mmms_offeringtable_12` on MySQL.
			return "\"" + table.replace("\"", "\"\"") + "\"";
		}
		return "`" + table.replace("`", "``") + "`";
	}
	
	public static synchronized String buildServiceColumnNames(String col) {
		// Only MySQL names are quoted; other databases get the name unchanged.
		if ("mysql".equals(Config.dbtype)) {
			col = "`"+col.replace("`", "``")+"`";
		}
		
		return col;
	}
	
	private static String columnName(String name) throws DatabaseException {
		if ("mysql".equals(Config.dbtype)) {
			return buildServiceColumnNames(name);
		}
		// Unquoted names allow only letters, digits and _$#@, so "a-b" is rejected before any SQL
		// is built.
		for (char c : name.toCharArray()) {
			if (!Character.isLetterOrDigit(c) && "_$#@".indexOf(c) < 0) {
				throw new DatabaseException(new SQLException("Invalid column name: " + name));
			}
		}
		return name;
	}
	
	
	public static synchronized boolean isInstalledSuccessfully() {
		return _installStatus;
	}

	/**
	 * Shutdown 
	 */
	public static synchronized void shutdown() {
		if (isDebug) log.debug("MMMS Database Shutdown");
		
		closeConnection();
	}
	
	/**
	 * On load
	 */
	public static synchronized void onLoad() {
		if (isDebug) log.debug("MMMS Database Loaded");
		// Taken from Config at load; init later replaces it with the install result.
		_installStatus = Config.installed;
	}

}
