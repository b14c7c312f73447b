package com.ibm.mmms.models.modified;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mmms.data.Config;
import com.ibm.mmms.data.Database;
import com.ibm.mmms.managers.CacheManager;
import com.ibm.mmms.models.objects.AdvancedLimit;
import com.ibm.mmms.models.objects.CDRElement;
import com.ibm.mmms.models.objects.IPBundle;
import com.ibm.mmms.models.objects.WeightedBundle;
import com.ibm.mmms.models.sql.Decimal;
import com.ibm.mmms.models.sql.IResultSet;
import com.ibm.mmms.models.sql.Int;
import com.ibm.mmms.models.sql.SQL;
import com.ibm.mmms.models.sql.Varchar;
import com.ibm.mmms.plugins.Geocoder;
import com.ibm.mmms.view.builders.Builder;
import com.ibm.mmms.view.builders.BuilderFactory;

import java.io.InputStream;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The {@link Service} class is used to modify the data
 * inside of a {@link com.ibm.mmms.models.standard.Service} object.
 */
public class Service extends com.ibm.mmms.models.standard.Service {
	
	/** Apache Commons Logger object */
	private static final Log log = LogFactory.getLog(Service.class);
	
	/** Flag for debug logging level */
	private static boolean isDebug = log.isDebugEnabled();
	
	/** Signifies that a view is being built in the process */
	private boolean buildViewInProcess = false;
	
	/** Builder type */
	private String buildType = "";
	
	/** The prepared view */
	private String preparedView = "";
	
	public Service(String name, String vid, String sid, 
			Vector<CDRElement> elements, String desc, boolean publish) {
		// The base constructor is told not to publish, so publishing happens once here, through
		// this class's publish, after the object is fully built.
		super(name, vid, sid, elements, desc, false);
		if(publish) {
			publish();
		}
	}
	
	/**
	 * Creates a new Service that can be modified.
	 * This method uses the same method of construction as
	 * the {@link com.ibm.mmms.models.standard.Service} object, which involves
	 * setting a service id.
	 * 
	 * @param sid The id of the service to modify
	 */
	public Service(String sid) {
		super(sid);
	}

	public Service() {
		
	}
	
	/**
	 * Signifies that a view is being build at the same time
	 * as this data processing and to keep track of the
	 * element names.
	 * 
	 * @param buildType Builder type
	 */
	@Override
	public void buildViewInProcess(String buildType) {
		// Once set, this flag is never cleared here, so every later combineResults call builds a
		// view with this builder type.
		buildViewInProcess = true;
		this.buildType = buildType;
	}

	/**
	 * Gets the prepared view.  This only works
	 * if the view was being builtin the process.
	 * 
	 * @return The prepared view
	 */
	@Override
	public String getPreparedView() {
		return preparedView;
	}
	
	/**
	 * The records' datefield values, and the metric's where one is
	 * given, between start and end, ordered by the datefield.
	 */
	@Override
	protected String timeslotQuery(String datefield, String metric, long start, long end) {
		// The datefield value is cast to an integer so BETWEEN compares numbers rather than
		// strings. Rows of the metric are joined on the same recordId. BETWEEN includes both ends,
		// so start=100 and end=200 keep 100 and 200.
		String query = "SELECT d." + datefield + (metric == null ? "" : ", m.datavalue AS " + metric) + 
			" FROM (SELECT recordId, CAST(datavalue AS " + bigint() + ") AS " + datefield + 
			" FROM mmms_offering_data WHERE sid = '" + s.getServiceId() + "' AND datakey = '" + datefield + "') d";
		if(metric != null) {
			query += ", mmms_offering_data m WHERE m.sid = '" + s.getServiceId() + "' AND m.datakey = '" + metric + 
				"' AND m.recordId = d.recordId AND";
		} else {
			query += " WHERE";
		}
		return query + " d." + datefield + " BETWEEN " + start + " AND " + end + " ORDER BY d." + datefield + " ASC";
	}
	
	/**
	 * The type a value is cast to for numeric comparisons on this database
	 */
	private static String bigint() {
		// MySQL's CAST has no BIGINT target; SIGNED gives the same 64-bit integer there.
		return "mysql".equals(Config.dbtype) ? "SIGNED" : "BIGINT";
	}
	/**
	 * Removes this Service from the system.  
	 * This will remove the entire data table for this service.
	 * 
	 * @return True if removed, false otherwise.
	 */
	@Override
	public boolean remove() {
		// remove backs up the data before deleting, through delete.
		return delete();
	}
	
	/**
	 * Gets the data in a vector with each element representing a column in 
	 * the result taken from the query and the arguments passed.
	 * 
	 * @param elements The elements in the query
	 * @param fullExport Indicates if this is a full export of all elements
	 * @return A vector with each element representing a column in 
	 * 	the result taken from the query and the arguments passed.
	 */
	@Override
	public Vector<String> getServiceData(Vector<CDRElement> elements, boolean fullExport) {
		/*
		 * Check that this exists.  If it does not, return null.
		 */
		if(!_exists) {
			// Callers get null both when the service does not exist and on any query error.
			return null;
		}
		
		// Build the query
		String query = "SELECT * FROM " 
			+ Database.buildServiceTableName(s.getServiceId()) + 
			" WHERE sid = ?";
		
		// A partial export reads the newest records first, so the row cap keeps the latest ones. A
		// full export is left unordered.
		if(!fullExport) {
			query += " ORDER BY recordId DESC";
		}
		
		SQL sql = new SQL(query,
				new Varchar(s.getServiceId()));
		
		// Execute the query
		try {
			/*
			 * The number of rows of data we parse through
			 * when this is not a full export.
			 */
			int size = elements.size();
			// numrows caps raw result rows, one per datakey and value, not records. Example: 6
			// elements give (6 - 2) * 500 = 2000 rows. Two or fewer elements give 0 or less.
			size = size - 2;
			int numrows = size * 500;
		
			ResultSet rs = null;
			if(fullExport) {
				rs = Database.queryResultSet(sql);
			} else {
				rs = Database.query(sql, numrows);
			}
			
			// Process the results
			Vector<Hashtable<String, String>> rowData = processResultSet(rs);
			return combineResults(rowData, elements);
		} catch (Exception e) {
			log.error("Error getting service data", e);
			return null;
		}
		
	}
	
	/**
	 * Gets the data in a vector with each element representing a column in 
	 * the result taken from the query and the arguments passed.
	 * 
	 * @param elements The elements in the query
	 * @param groupBy The element to group the data by
	 * @return A vector with each element representing a column in 
	 * 	the result taken from the query and the arguments passed.
	 */
	@Override
	public Vector<String> getCombinedServiceData(Vector<CDRElement> elements, String groupBy) {
		/*
		 * Check that this exists.  If it does not, return null.
		 */
		if(!_exists) {
			return null;
		}
		
		if(groupBy == null) {
			return null;
		}
		
		int size = elements.size();
		CDRElement el = null;
		// Build the query
		String name = "";
		String count = "";
		// The last element whose name contains "SUM(" supplies the summed key through its
		// nickname. With none, count stays empty and the queries count records instead of summing.
		for(int i=0; i<size; i++) {
			el = elements.get(i);
			name = el.getName();
			if(name.contains("SUM(")) {
				count = el.getNickname();
			}
		}
		
		String query = "";
		
		if("mysql".equals(Config.dbtype) && !"recordId".equals(groupBy)) {
			// Grouping by cid uses the cid column with no datakey filter. Any other key groups by
			// that datakey's value.
			String group = "cid".equals(groupBy) ? "tmp.cid" : "tmp.datavalue";
			String key = "cid".equals(groupBy) ? "" : " AND tmp.datakey = '" + groupBy + "'";
			query = "select " + group + " as " + groupBy + ", " + 
				("".equals(count) ? "count(tmp2.recordId) as count" : "sum(cast(tmp2.datavalue as signed)) as sum") + 
				" from mmms_offering_data tmp, mmms_offering_data tmp2 where tmp.sid = '" + s.getServiceId() + "'" + key + 
				" AND tmp2.sid = tmp.sid AND tmp2.recordId = tmp.recordId" + 
				("cid".equals(groupBy) ? " AND tmp2.datakey = tmp.datakey" : "") + 
				("".equals(count) ? "" : " AND tmp2.datakey = '" + count + "'") + " group by " + group;
		} else if(!"cid".equals(groupBy) && !"recordId".equals(groupBy)) {
			// The alias lists name the derived columns after groupBy and count, so the result has
			// a column called groupBy that processResultSet reads by name.
			if(!"".equals(count)) {
				query = "select " + 
					groupBy + 
					",sum(cast(" + 
					 count + 
					 " as BIGINT)) as sum " +
					 "from (select cast(recordId as BIGINT), " +
					 "datavalue from " +
					 "mmms_offering_data where sid = '" + 
					 s.getServiceId() + 
					 "' AND datakey='" + 
					 groupBy + "') as tmp(rid," + 
					 groupBy + 
					 "), (select cast(recordId as BIGINT)," +
					 "datavalue from " +
					 "mmms_offering_data where sid = '" + 
					 s.getServiceId() +
					 "' AND datakey='" + 
					 count + "') as tmp2(rec," + 
					 count + ") where rec=rid group by " + 
					 groupBy;
			} else {
				query = "select " + 
				groupBy + 
				",COUNT(cast(recordId as BIGINT)) as count " +
				 "from (select cast(recordId as BIGINT), " +
				 "datavalue from " +
				 "mmms_offering_data where sid = '" + 
				 s.getServiceId() + 
				 "' AND datakey='" + 
				 groupBy + "') as tmp(rid," + 
				 groupBy + 
				 "), (select cast(recordId as BIGINT)," +
				 "datavalue from " +
				 "mmms_offering_data where sid = '" + 
				 s.getServiceId() +
				 "') as tmp2(rec,recordId) where rec=rid group by " + 
				 groupBy;
			}
		} else if("cid".equals(groupBy)) {
			if(!"".equals(count)) {
				// distinct(cid), recordId yields one row per record, which is then paired with
				// that record's rows.
				query = "select cid, sum(cast(" + count + " as BIGINT)) as sum from (select distinct(cid), recordId from " + 
						"mmms_offering_data" + 
						" where sid = '" + s.getServiceId() + "') as tmp(cid, rec1), (select recordId, datavalue from " + 
						"mmms_offering_data" + 
						" where sid = '" + s.getServiceId() + 
						"' AND datakey = '" + count + 
						"') as tmp2(rec2, " + count + ") where rec1=rec2 group by cid";
			} else {
				query = "select cid, count(rec1) as count from (select distinct(cid), recordId from " + 
						"mmms_offering_data" + 
						" where sid = '" + s.getServiceId() + "') as tmp(cid, rec1), (select recordId from " + 
						"mmms_offering_data" + 
						" where sid = '" + s.getServiceId() + 
						"') as tmp2(rec2) where rec1=rec2 group by cid";
			}
		} else {
			// This is reached only for groupBy "recordId", on any database, and leaves the query
			// empty.
			query = "";
		}
		// Execute the query
		try {
			ResultSet rs = Database.queryResultSet(query);
			
			// Process the results
			Vector<Hashtable<String, String>> rowData = processResultSet(rs, groupBy, count);
			return combineResults(rowData, elements);
		} catch (Exception e) {
			log.error("Error getting combined service data", e);
			return null;
		}
		
	}
	
	/**
	 * Combines the rows of data by ordering it by
	 * column and placing the data inside of the row.
	 * Data is separated by the set field terminator.
	 * 
	 * @param rowData The rows of data
	 * @param elements The elements used to gather the data
	 * @return A vector of the data combined into rows
	 */
	private Vector<String> combineResults(Vector<Hashtable<String, String>> rowData, Vector<CDRElement> elements) {
		
		/*
		 * The return vector of data
		 */
		Vector<String> results = new Vector<String>();
		
		/*
		 * The line of data
		 */
		String line = null;
		
		/**
		 * The column in the row
		 */
		Hashtable<String, String> cols = null;
		
		/*
		 * Iterate through the data and build the export data
		 */
		int size = rowData.size();
		CDRElement e = null;
		Builder builder = BuilderFactory.getBuilder(this.buildType);
		// Headers are set once, before any row. A row is then reset and prepared before its values
		// are written.
		if(buildViewInProcess) {
			builder.setHeaders(elements);
		}
		for(int i=0; i<size; i++) {
			line = "";
			if(buildViewInProcess) {
				builder.resetRowAdder();
				builder.prepareRow();
			}
			cols = rowData.get(i);
			for(int j=0; j<elements.size(); j++) {
				e = elements.get(j);
				// Values are written into the caller's own CDRElement objects. After the loop each
				// element holds the last row's value.
				e.setValue(cols.get(e.getName()));
				if(buildViewInProcess) {
					builder.writeRowValue(e);
				} else {
					// Without a view builder, fields are joined with "@ritadata@". With a builder,
					// the line stays empty and an empty string is still added per row, so results
					// keep one entry per row.
					line += e.getValue() + "@ritadata@";
				}
			}
			if(buildViewInProcess) {
				builder.endRow();
			}
			// This drops the trailing separator. Example: "a@ritadata@b@ritadata@" becomes
			// "a@ritadata@b".
			if(line.length() > 0) {
				line = line.substring(0, line.length() - 
						"@ritadata@".length());
			}
			results.add(line);
		}
		
		if(buildViewInProcess) {
			// preparedView is replaced only when a view was built. Otherwise it keeps its earlier
			// value, "" by default.
			preparedView = builder.getPrepared();
		}
		
		return results;
	}
	
	/**
	 * Processes a rowset grabbed from this service by moving
	 * the result set into a vector of Hashtables.  Each vector
	 * element represents a row of data, and the Hashtable
	 * represents the columns associated with that row.
	 * 
	 * @param rs The result set associated with this service
	 * @return A vector of hash tables with each vector representing
	 * a single row of data and the hashtable being the columns.
	 */
	public Vector<Hashtable<String, String>> processResultSet(ResultSet rs) {
		Vector<Hashtable<String, String>> results = new Vector<Hashtable<String, String>>();
		String lastTrans = "";
		String currTrans = "";
		String lastCid = "";
		
		Hashtable<String, String> col = new Hashtable<String, String>();
		try {
			while(rs.next()) {
				currTrans = rs.getString("recordId");
				// Rows must arrive grouped by recordId. A record is closed whenever the id
				// changes, so rows of one record that are split by another record's rows become
				// two entries.
				if(!currTrans.equals(lastTrans)) {
					if(col != null && col.size() != 0) {
						// recordId and cid are put after the data keys, so they replace any
						// datakey of the same name. cid comes from the record's last row.
						col.put("recordId", lastTrans);
						col.put("cid", lastCid);
						results.add(col);
					}
					col = new Hashtable<String, String>();
				}
				
				try {
					// Hashtable rejects a null value with NullPointerException, so a null
					// datavalue is stored as an empty string instead.
					col.put(rs.getString("datakey"), rs.getString("datavalue"));
				} catch(Exception e) {
					col.put(rs.getString("datakey"), "");
				}
				
				lastTrans = rs.getString("recordId");
				lastCid = rs.getString("cid");
			}
			
			// lastTrans is still empty only when the result set had no rows. An empty result
			// therefore gives an empty vector rather than one blank record.
			if(!"".equals(lastTrans)) {
				col.put("recordId", lastTrans);
				col.put("cid", lastCid);
				results.add(col);
			}
			return results;
		} catch (Exception e) {
			log.fatal("Error processing data for export", e);
		}
		// On an error, the records completed so far are returned and the record being built is
		// dropped.
		return results;
	}
	
	/**
	 * Processes a rowset grabbed from this service by moving
	 * the result set into a vector of Hashtables.  Each vector
	 * element represents a row of data, and the Hashtable
	 * represents the columns associated with that row.
	 * 
	 * @param rs The result set associated with this service
	 * @return A vector of hash tables with each vector representing
	 * a single row of data and the hashtable being the columns.
	 */
	public Vector<Hashtable<String, String>> processResultSet(ResultSet rs, String grouped, String sumed) {
		Vector<Hashtable<String, String>> results = new Vector<Hashtable<String, String>>();
		Hashtable<String, String> col = null;
		
		int cnt = 0;
		int total = 0;
		
		try {
			while(rs.next()) {
				col = new Hashtable<String, String>();
				col.put(grouped, rs.getString(grouped));
				
				if(!"".equals(sumed)) {
					// "SUM(x)" and "COUNT(*)" are the element names combineResults looks up, so
					// these keys must match the names of the requested elements.
					col.put("SUM(" + sumed + ")", rs.getString("sum"));
				} else {
					// The count queries give one row per datakey of each record, so dividing by
					// the element count turns the count back into records. This is integer
					// division: 40 / 4 and 43 / 4 both give 10.
					cnt = Integer.parseInt(rs.getString("count"));
					total = getCDRElements().size();
					col.put("COUNT(*)", (cnt/total) + "");
				}
				
				results.add(col);
			}
			return results;
		} catch (Exception e) {
			log.fatal("Error processing data for export", e);
		}
		return results;
	}
	
	@Override
	public Vector<String> getServiceDataByAdvancedLimit(Vector<CDRElement> elements, Vector<AdvancedLimit> limits) {
		/*
		 * Check that this exists.  If it does not, return null.
		 */
		if(!_exists) {
			return null;
		}
		
		// Build the query
		String query = "SELECT * FROM " + 
		Database.buildServiceTableName(s.getServiceId()) + 
		" WHERE sid = '" + s.getServiceId() + "'";
		
		String sub = "";
		
		/*
		 * Each limit is one group of the recordIds it matches; a record
		 * must be in every group.  A group that matches nothing is 1=2.
		 */
		AdvancedLimit limit = null;
		// When limits is empty the loop runs zero times and the final query gets 1=2, so no
		// records are returned rather than all of them.
		for(int i=0; i<limits.size(); i++) {
			sub += " AND (";
			limit = limits.get(i);
			// "int" limits compare the numeric cast of the value with start and end inclusively.
			// Every other type matches the value with LIKE against getRegex, so % and _ act as
			// wildcards.
			if(limit.getType().equals("int")) {
				String subquery = "SELECT recordId FROM " + Database.buildServiceTableName("mmms_offering_data") + 
				" WHERE sid = ? AND datakey = ? AND " + 
				"CAST(datavalue as " + bigint() + ") BETWEEN " + limit.getStart() + " AND " + limit.getEnd();
				query = "SELECT * FROM " + Database.buildServiceTableName("mmms_offering_data") + 
				" WHERE sid = '" + s.getServiceId() + "'";
				
				ResultSet tmp = null;
				try {
					tmp = Database.queryResultSet(new SQL(subquery, new Varchar(s.getServiceId()), 
							new Varchar(limit.getMetric())));
					while(tmp.next()) {
						sub += "recordId = " + tmp.getString("recordId") + " OR ";
					}
				} catch(Exception e) {
					log.error("Problem with get data for advanced limit", e);
					return null;
				}
				
			} else {
				String matchQuery = "SELECT * FROM " + 
							Database.buildServiceTableName("mmms_offering_data") + 
							" WHERE sid = ? AND datakey = ? AND " + 
							"datavalue LIKE ?";
				ResultSet rs;
				try {
					rs = Database.queryResultSet(new SQL(matchQuery, new Varchar(s.getServiceId()), new Varchar(limit.getMetric()), 
							new Varchar(limit.getRegex())));
					while(rs.next()) {
						if(Config.dbtype.equals("mysql")) {
							sub += "recordId = " + rs.getString("recordId") + " OR ";
						} else {
							sub += "CAST(recordId AS BIGINT) = " + rs.getString("recordId") + " OR ";
						}
					}
				} catch (Exception e) {
					log.error("Problem with get data for advanced limit, with second query", e);
					return null;
				}
			}
			// Closing each group with 1=2 completes the trailing OR. Example: matches 3 and 7 give
			// " AND (recordId = 3 OR recordId = 7 OR 1=2)".
			sub += "1=2)";
		}
		
		/*
		 * Forms the query and runs it
		 */
		query += limits.isEmpty() ? " AND 1=2" : sub;
		
		ResultSet rs;
		try {
			rs = Database.queryResultSet(query);
			// Process the results
			Vector<Hashtable<String, String>> rowData = processResultSet(rs);
			return combineResults(rowData, elements);
		} catch (Exception e) {
			log.error("Problem with advanced limit final query", e);
		}		
		return null;
	}

	/**
	 * Gets the data of this service limited by the given values.  
	 * The Vector returned contains each column specified in the order of the 
	 * elements vector.  A null element means no data.
	 * 
	 * @param elements The elements to return
	 * @param limitby The element to limit by
	 * @param start The start value
	 * @param end The end value
	 * @return The element data limited by the NVPs
	 */
	@Override
	public Vector<String> getServiceDataByLimit(Vector<CDRElement> elements, String limitby, double start, double end) {
		
		/*
		 * Check that this exists.  If it does not, return null.
		 */
		if(!_exists) {
			return null;
		}
		
		/*
		 * The limit query
		 */
		String query = "";
		
		/*
		 * If the limiter is not the recordId, the recordIds whose
		 * limitby value is between start and end are looked up
		 * first and used to limit the query.
		 */
		if(!limitby.equals("recordId")) {
			String subquery = "SELECT recordId FROM " + Database.buildServiceTableName("mmms_offering_data") + 
				" WHERE sid = ? AND datakey = ? AND " + 
				"CAST(datavalue as " + bigint() + ") BETWEEN ? AND ?";
			
			query = "SELECT * FROM " + Database.buildServiceTableName("mmms_offering_data") + 
			" WHERE sid = '" + s.getServiceId() + "'";
			
			ResultSet tmp;
			try {
				tmp = Database.queryResultSet(new SQL(subquery, new Varchar(s.getServiceId()), new Varchar(limitby), new Decimal(start), new Decimal(end)));
				String sub = " AND (";
				
				// prefixLength is 6, the length of " AND (" before any recordId is appended.
				int prefixLength = sub.length();
				while(tmp.next()) {
					sub += "recordId = " + tmp.getString("recordId") + " OR ";
				}
				
				/*
				 * Forms the query and runs it
				 */
				sub = sub.substring(0, sub.length()-4);
				
				// The trim above removes the trailing " OR " (4 chars) when ids were added. With
				// no ids it cuts the 6-char " AND (" down to " A", which is shorter than
				// prefixLength, so 1=2 is used and no rows match.
				if(sub.length() > prefixLength) {
					query += sub + ")";
				} else {
					query += " AND 1=2";
				}
			} catch(Exception e) {
				log.error("Problem getting data", e);
				return null;
			}
		} else {
			/*
			 * If the limitby is 'recordId', the records are
			 * selected by their recordId between start and end.
			 */
			if(Config.dbtype.equals("mysql")) {
				// start and end are doubles, so they appear as for example "1.0" and "50.0".
				// BETWEEN includes both.
				query = "SELECT * FROM " +
				Database.buildServiceTableName("mmms_offering_data") + 
				" WHERE sid = '" + s.getServiceId() + 
				"' AND recordId BETWEEN " + start + " AND " + end;
			} else {
				query = "SELECT * FROM " +
				Database.buildServiceTableName("mmms_offering_data") + 
				" WHERE sid = '" + s.getServiceId() + 
				"' AND CAST(recordId AS BIGINT) BETWEEN " + start + " AND " + end;
			}
		}
		
		/*
		 * Run the query
		 */
		ResultSet rs;
		try {
			rs = Database.queryResultSet(query);
			// Process the results
			Vector<Hashtable<String, String>> rowData = processResultSet(rs);
			return combineResults(rowData, elements);
		} catch (Exception e) {
			log.error("Problem getting data", e);
		}
		return null;
	}
	
	/**
	 * Gets the data of this service limited by the given values.  
	 * The Vector returned contains each column specified in the order of the 
	 * elements vector.  A null element means no data.
	 * 
	 * @param elements The elements to return
	 * @param limitby The element to limit by
	 * @param toMatch The string to match
	 * @return The element data limited by the NVPs
	 */
	@Override
	public Vector<String> getServiceDataByLimit(Vector<CDRElement> elements, String limitby, String toMatch) {
		
		/*
		 * Check that this exists.  If it does not, return null.
		 */
		if(!_exists) {
			return null;
		}
		
		/*
		 * The limit query
		 */
		String query = "";
		
		/*
		 * Generate the query for the limit.
		 */
		query = "SELECT * FROM " + 
		Database.buildServiceTableName("mmms_offering_data") + 
		" WHERE sid = ? AND datakey = ? AND " + 
		"datavalue LIKE ?";
		
		String ids = "";
		ResultSet rs = null;
		try {
			// toMatch is a LIKE pattern, so % and _ act as wildcards.
			rs = Database.queryResultSet(new SQL(query, new Varchar(s.getServiceId()), new Varchar(limitby), new Varchar(toMatch)));
			while(rs.next()) {
				if(Config.dbtype.equals("mysql")) {
					ids += "recordId = " + rs.getString("recordId") + " OR ";
				} else {
					ids += "CAST(recordId AS BIGINT) = " + rs.getString("recordId") + " OR ";
				}
			}
		} catch (Exception e) {
			log.error("Problem with get data by limit", e);
			return null;
		}
		
		// When nothing matches, null is returned rather than an empty vector. The trim removes the
		// trailing " OR ".
		if(!"".equals(ids)) {
			ids = ids.substring(0, ids.length()-4);
			query = "SELECT * FROM " + 
			Database.buildServiceTableName("mmms_offering_data") + 
			" WHERE sid = '" + s.getServiceId() + "' AND (" + ids + ")";
			try {
				rs = Database.queryResultSet(query);
				// Process the results
				Vector<Hashtable<String, String>> rowData = processResultSet(rs);
				return combineResults(rowData, elements);
			} catch (Exception e) {
				log.error("Problem selecting all data for limit by", e);
			}
		}
		return null;
	}
	
	/**
	 * Counts the number of times a particular element has been hit
	 * on this service.
	 * 
	 * @param whereElement The element to match
	 * @return The number of times it has been hit
	 */
	@Override
	public long countHits(CDRElement whereElement) {
		
		/*
		 * Check that this exists.  If it does not, return 0.
		 */
		if(!_exists) {
			return 0;
		}
		
		long recordid = 0;
		
		if(whereElement != null) {
			// With a whereElement, this is the number of records whose value for that key equals
			// the element's value exactly.
			String sql = "SELECT COUNT(recordId) as count" + 
			" FROM " +
			"mmms_offering_data" + 
			" WHERE sid = ? AND " + 
			"datakey = ? AND datavalue = ?";
			
			SQL s = new SQL(sql, new Varchar(this.s.getServiceId()), new Varchar(whereElement.getName()),
					new Varchar(whereElement.getValue()));
			
			try {
				IResultSet rs = Database.query(s);
				if(rs.next()) {
					recordid = rs.getInt("count");
				}
			} catch (Exception e) {
				log.error("Problem getting recordId for record", e);
				return 0;
			}
		} else {
			// Using the GUID cache
			recordid = CacheManager.getInstance().getNextRecordId(this.s.getServiceId());
			
			// -1 means the cache has no entry. The highest recordId stored for the service is used
			// instead, or 0 when there is none.
			if(recordid == -1) {
				recordid = 0;
			
				String sql = "SELECT DISTINCT(recordId) FROM mmms_offering_data" + 
				" WHERE sid = ? ORDER BY recordId DESC";
				
				SQL s = new SQL(sql, new Varchar(this.s.getServiceId()));
				
				try {
					IResultSet rs = Database.query(s);
					if(rs.next()) {
						recordid = rs.getInt("recordId");
					}
				} catch (Exception e) {
					log.error("Problem getting recordId for record", e);
					return 0;
				}
			} else {
				// The cache holds the next id to assign, so one less is the last id used. Example:
				// a next id of 101 returns 100. In this branch the result is a record id, not a
				// row count.
				recordid--;
			}
		}
		
		return recordid;
	}
	
	/**
	 * NOTE: Warning, taking the average of any element that
	 * would return characters will not work.  The value
	 * must be numeric, because the average will use
	 * math for casting.
	 * 
	 * @param element Name of the element to average, in reference to the set element
	 * @param whereElement The element to match
	 * @return The average of the element where it matches whereElement, or 0 if invalid
	 */
	@Override
	public double averageElement(String element, CDRElement whereElement) {
		
		/*
		 * Check that this exists.  If it does not, return 0.0.
		 */
		if(!_exists) {
			return 0.0;
		}
		
		String fill = "datavalue";
		// These databases get an explicit BIGINT cast. MySQL averages the stored column as it is.
		if("db2".equals(Config.dbtype) || "ids".equals(Config.dbtype) || "mssql".equals(Config.dbtype)) {
			fill = "CAST(datavalue AS BIGINT)";
		}
		
		/*
		 * The query passed to the database
		 */
		SQL sql = null;
		
		/*
		 * If whereElement is not null, then we build the
		 * sql for filling in the ResultSet from a desired set.
		 * Otherwise, build it normally
		 */
		if(whereElement != null) {
			/*
			 * Recall what the last record was, then
			 * we use 500 below that for syntax use.
			 */
			long recordid = CacheManager.getInstance().getNextRecordId(this.s.getServiceId());
			// -1 means the cache has no next id. The next id then becomes MAX(recordId) + 1, and a
			// value of 1 is taken to mean there are no records.
			if(recordid == -1) {
				recordid = 1;
				String countq = "SELECT MAX(recordId) as recordId FROM mmms_offering_data WHERE sid = ?";
				SQL sqlstmt = new SQL(countq, new Varchar(this.s.getServiceId()));
				try {
					IResultSet rs = Database.query(sqlstmt);
					if(rs.next()) {
						int lastId = rs.getInt("recordId");
						lastId++;
						recordid = lastId;
					}
				} catch (Exception e) {
					log.error("Problem getting recordId for record", e);
					return 0.0;
				}
			}
			
			/*
			 * If there are no records, there is
			 * nothing to average, so we return 0.
			 */
			if(recordid == 1) {
				return 0.0;
			}
			
			long lowerlimit = 0;

			/*
			 * Only the last 500 records are averaged.
			 */
			if(recordid > 500) {
				// The window counts record ids, not matches. With a next id of 1200, ids 701 to
				// 1199 are searched (both bounds strict, 499 ids), and only those whose
				// whereElement value matches are averaged.
				lowerlimit = recordid - 500;
			}
			
			/*
			 * The sql query for this type of call
			 */
			sql = new SQL("SELECT AVG(" + fill + ") AS average FROM " +
					"mmms_offering_data WHERE sid" + 
					" = ? AND datakey = ? AND " + 
					"recordId" + 
					" IN (SELECT recordId" + 
					" FROM mmms_offering_data" + 
					" WHERE sid = ? AND datakey" + 
					" = ? AND datavalue = ? AND " + 
					"recordId < ? AND " + 
					"recordId > ?)", 
					new Varchar(this.s.getServiceId()), new Varchar(element), 
					new Varchar(this.s.getServiceId()), new Varchar(whereElement.getName()), 
					new Varchar(whereElement.getValue()), new Int(recordid), new Int(lowerlimit));
		} else {
			// Without a whereElement, every record of the service is averaged, with no 500-record
			// window.
			sql = new SQL("SELECT AVG(" + fill + ") AS average FROM " +
					"mmms_offering_data WHERE sid" + 
					" = ? AND datakey = ?", 
					new Varchar(this.s.getServiceId()), new Varchar(element));
		}
		
		/*
		 * Run the query to fill in the ResultSet
		 */
		try {
			IResultSet rs = Database.query(sql);
			if(rs.next()) {
				return rs.getDouble("average");
			}
		} catch (Exception e) {
			log.error("Error average element: " + element, e);
			return 0.0;
		}
		
		return 0.0;
	}
	
	/**
	 * Updates the CDR element for this Service.  This
	 * automatically adds the element to the service.
	 * 
	 * @param name Name of the element
	 * @param type Type of the element
	 * @param required If the element is required
	 * @param enums The enumerated elements
	 * @return True if updated, false otherwise
	 */
	@Override
	public boolean updateCDR(String name, String type, String required, String enums) {
		/*
		 * Update the element if it exists, otherwise
		 * add it to the service.
		 */
		CDRElement e = s.getElement(name);
		if(e != null) {
			/*
			 * Only update if the element definition changed.
			 */
			CDRElement tmp = new CDRElement(name + ":" + 
					e.getType() + 
					":" + required + ":" + enums);
			// Definitions are compared by their string form, so an unchanged element causes no
			// column alter.
			if(!tmp.toString().equals(e.toString())) {
				if(isDebug) {
					log.debug("Updating offering column");
				}
				updateElement(tmp);
				// On this path the alter result is not checked; the method goes on to the cache
				// and returns true.
				alterOfferingColumn();
			}
		} else {
			/*
			 * Else we add the element and alter the data table
			 */
			CDRElement tmp = new CDRElement(name + ":" + 
					type + 
					":" + required + ":" + enums);
			
			addElement(tmp);
			
			/*
			 * if the alter to the data table fails, we
			 * return false
			 */
			if(!alterOfferingColumn()) {
				return false;
			}
		}

		try {
			// The cache is refreshed after an update or an add. A cache failure is logged only
			// when caching is enabled, and true is still returned.
			CacheManager.getCache().put(s);
		} catch (Exception ex) {
			if(Config.cache) {
				log.warn("Error putting model in cache: " + s.getIdentityKey(), ex);
			}
		}
		return true;
	}
	
	/**
	 * Removes a metric's values: its datakey rows
	 * of this Service's records.
	 * 
	 * @param metric Name of the element
	 */
	@Override
	protected void deleteMetricData(String metric) throws Exception {
		Database.update(new SQL("DELETE FROM " + Database.buildServiceTableName("mmms_offering_data") + 
				" WHERE sid = ? AND datakey = ?", new Varchar(s.getServiceId()), new Varchar(metric)));
	}
	
	/**
	 * Imports a JSON array of records.  Each row becomes
	 * one record of datakey/datavalue rows, as the record
	 * thread writes them.
	 * 
	 * @param in The JSON array
	 * @return True if imported, false otherwise
	 */
	@Override
	public boolean importdata(InputStream in) {
		// Import is not atomic. Rows passed to prepareRecordModified before a failing row stay
		// written, and false is returned.
		try {
			JSONArray rows = JSONArray.parse(in);
			Vector<CDRElement> elements = getCDRElements();
			for(int i=0; i<rows.size(); i++) {
				JSONObject row = (JSONObject)rows.get(i);
				// Each row gets fresh CDRElement copies, so setting values does not touch the
				// service's own elements. A key missing from the row gives a null value.
				CDRElement[] data = new CDRElement[elements.size()];
				for(int m=0; m<data.length; m++) {
					data[m] = new CDRElement(elements.get(m).toString());
					Object value = row.get(data[m].getName());
					data[m].setValue(value == null ? null : value.toString());
				}
				com.ibm.mmms.models.objects.Record r = new com.ibm.mmms.models.objects.Record();
				r.setServiceId(s.getServiceId());
				// String.valueOf of a missing cid gives the string "null".
				r.setCid(String.valueOf(row.get("cid")));
				r.setData(data);
				Database.prepareRecordModified(r);
			}
		} catch (Exception e) {
			log.error("Problem handling import data", e);
			return false;
		}
		return true;
	}
	
	/**
	 * Prunes the data for this service.  Records whose
	 * datefield value is below start are deleted.
	 * 
	 * @param datefield The name of the date field
	 * @param start The start date
	 * @return The number of times a record was removed
	 */
	@Override
	public int prune(String datefield, long start) {
		
		SQL sql = null;
		// MySQL compares datavalue with the bound integer. Other databases cast datavalue to
		// BIGINT first. Either way, only values strictly below start are pruned.
		if(Config.dbtype.equals("mysql")) {
			sql = new SQL("SELECT * FROM " + Database.buildServiceTableName("mmms_offering_data") + 
			" WHERE sid = ? AND datakey = ? AND datavalue < ?",
			new Varchar(s.getServiceId()), new Varchar(datefield), new Int(start));
		} else {
			sql = new SQL("SELECT recordId from (SELECT recordId,datavalue FROM " + 
			Database.buildServiceTableName("mmms_offering_data") + " WHERE sid = ? AND datakey = ?) t where " + 
			"CAST(t.datavalue as BIGINT) < " + start,
			new Varchar(s.getServiceId()), new Varchar(datefield));
		}
		int removed = 0;
		try {
			IResultSet rs = Database.query(sql);
				while(rs.next()) {
					String prune = "DELETE FROM " + 
					Database.buildServiceTableName("mmms_offering_data") + 
					" WHERE sid = ? AND recordId = ?";
					// Each matching row deletes its whole record, every datakey of it. removed
					// counts deletes issued, and on an error the count so far is returned.
					SQL premove = new SQL(prune, new Varchar(s.getServiceId()), new Int(rs.getInt("recordId")));
					Database.update(premove);
					removed++;
				}
		} catch (Exception e) {
			log.error("Error with prune", e);
		}
		
		return removed;
	}
	
	/**
	 * Prune this data from a specified metric.
	 * 
	 * @param metric The metric name
	 * @param is How to compare
	 * @param value The value of the metric to compare to
	 * @return The number of records pruned
	 */
	@Override
	public int pruneByMetric(String metric, String is, String value) {
		
		boolean numeric = true;
		CDRElement e = s.getElement(metric);
		
		// A metric is treated as numeric unless it is known as string or text, so an unknown
		// metric is numeric too.
		if(e != null) {
			if(e.getType().equals("string") ||
					e.getType().equals("text")) {
				numeric = false;
			}
		}
		
		/*
		 * Gets the list of records to prune
		 */
		String prune = "SELECT DISTINCT(recordId) FROM " +
		Database.buildServiceTableName(s.getServiceId()) + 
				" WHERE sid = ? AND " + 
				"datakey = ? AND datavalue " + is;
		
		SQL select = null;
		
		/*
		 * if it is numeric, do not apply quotes
		 */
		if(numeric) {
			prune += " ?";
			// parseDouble runs before the try, so a non-numeric value for a numeric metric throws
			// NumberFormatException out of this method.
			select = new SQL(prune, new Varchar(s.getServiceId()), new Varchar(metric), new Decimal(Double.parseDouble(value)));
		} else {
			prune += " ?";
			select = new SQL(prune, new Varchar(s.getServiceId()), new Varchar(metric), new Varchar(value));
		}
		int removed = 0;
		/*
		 * Generate a delete statement for each list of records
		 */
		try {
			ResultSet rs = Database.queryResultSet(select);

			prune = "DELETE FROM " +
			Database.buildServiceTableName(s.getServiceId()) + " WHERE sid = '" + s.getServiceId() + "' AND (";
			
			while(rs.next()) {
				prune += "recordId = " + rs.getString("recordId") + " OR ";
				removed++;
			}
			
			// With no matches no delete runs. Otherwise the trailing " OR " is trimmed. Example:
			// ids 4 and 9 give "(recordId = 4 OR recordId = 9)". removed counts distinct records
			// and is returned even if the delete fails.
			if(removed > 0) {
				prune = prune.substring(0, prune.length()-4) + ")";
				Database.update(prune);
			}
		} catch (Exception ex) {
			log.error("Error getting prune list", ex);
		}
		return removed;
	}
	
	/**
	 * Gets the weighted list and length for the given element.
	 * 
	 * @param ipel The ip element
	 * @return The weighted list for this element
	 */
	@Override
	public Vector<IPBundle> getWeightedIps(String ipel) {
		/*
		 * Add the element to find the entry for the ip
		 * metric in the reference data.
		 */
		String query = "SELECT DISTINCT(datavalue) datakey" + 
				", datavalue,recordId,cid, " +
				"COUNT(*) AS count";
		
		query += " FROM " +
				Database.buildServiceTableName(s.getServiceId()) + 
				" WHERE sid = ? AND datakey = ? GROUP BY datavalue"; 
		
		/*
		 * The total number of records used in the
		 * percentage comparison.
		 */
		long total = countHits(null);
		
		/*
		 * Vector to hold all of the weighted objects
		 */
		Vector<IPBundle> list = new Vector<IPBundle>();
		
		try {
			ResultSet rs = Database.queryResultSet(new SQL(query, new Varchar(s.getServiceId()), new Varchar(ipel)));
			while(rs.next()) {
				String ip = rs.getString("datavalue");
				/*
				 * The weight is the hit rate of this value
				 * over the total number of records, scaled by 10.
				 */
				int num_of_hits = rs.getInt("count");
				
				double count = num_of_hits;

				double percent = count/total;
				
				percent *= 10; 
				
				/*
				 * Convert to integer, wrap the number
				 */
				int weight = (int)Math.floor(percent);
				
				Geocoder geo = null;
				try {
					geo = new Geocoder(ip);
				} catch(Exception e) {}
				
				list.add(new IPBundle(num_of_hits, weight, ip, geo.getLat(), 
						geo.getLong())); 
			}
			return list;
		} catch (Exception e) {
			log.error("error getting weighted ip list", e);
		}
		return null;
	}
	
	/**
	 * This method will gather the weights of a particular element
	 * to, in most cases, appear on the map.
	 * 
	 * @param el The element to get weights for
	 * @return The weighted list
	 */
	@Override
	public Vector<WeightedBundle> getWeightedList(String el) {
		
		/*
		 * Vector to hold the bundles
		 */
		Vector<WeightedBundle> list = new Vector<WeightedBundle>();
		
		/*
		 * The total number of records used in the
		 * percentage comparison.
		 */
		long total = countHits(null);
		
		/*
		 * Build the query and execute it to enumerate through it
		 */
		String query = "SELECT DISTINCT(datavalue) datakey" + 
						", datavalue,recordId,cid, COUNT(*) AS count";
		
		query += " FROM " +
				Database.buildServiceTableName(s.getServiceId()) + 
				" WHERE sid = ? AND datakey = ? GROUP BY datavalue"; 
		
		try {
			ResultSet rs = Database.queryResultSet(new SQL(query, new Varchar(s.getServiceId()), new Varchar(el)));
			while(rs.next()) {
				String metric = rs.getString("datavalue");
				
				/*
				 * The weight is the hit rate of this value
				 * over the total number of records, scaled by 10.
				 */
				int num_of_hits = rs.getInt("count");
				
				double count = num_of_hits;

				double percent = count/total;
				
				percent *= 10; 
				
				/*
				 * Convert to integer, wrap the number
				 */
				int weight = (int)Math.floor(percent);
				
				list.add(new WeightedBundle(el, metric, num_of_hits, weight));
			}
			return list;
		} catch (Exception e) {
			log.error("Problem getting weights", e);
		}	
		return null;
	}
	
	/*****************************************************************
	 * Helper methods 												 *
	 *****************************************************************/
	/**
	 * Save this service to the master service table,
	 * along with its CDR elements.
	 */
	private void publish() {
		/*
		 * Save this service to the master service table
		 */
		String update = "INSERT INTO mmms_services" +
		"(name,vid,sid,rfields,rdesc" + 
		") VALUES(?, ?, ?, ?, ?)";
		
		/*
		 * Build the query to run
		 */
		SQL sql = new SQL(update, new Varchar(s.getName()), 
				new Varchar(s.getVendorId()), new Varchar(s.getServiceId()), 
				new Varchar(""), new Varchar(s.getDescription())); 
		
		try {
			Database.update(sql);
		} catch (Exception e) {
			log.error("Problem saving service", e);
			// If the service row fails, nothing else is written and _exists stays false.
			return;
		}
		
		/*
		 * Enumerate the CDR Elements in this Service
		 */
		Vector<CDRElement> elements = s.getElements();
		int size = elements.size();
		
		CDRElement e = null;
		String cdrq = "";
		
		/*
		 * ENUMERATE
		 */
		for(int i=0; i<size; i++) {
			e = elements.get(i);
			
			// Get required
			
			int req = e.isRequired() ? 1 : 0;
			
			// Get enums
			
			String enums = e.isEnumerated() ? 
					e.getEnum().replace(",", "@") : "";
			
			// Save to CDR Elements table
			
			cdrq = "INSERT INTO mmms_cdrelements" +
			" (sid, name,cdrtype,required,enums,format)" +
			" VALUES(?, ?, ?, ?, ?, ?)";
			
			sql = new SQL(cdrq, 
					new Varchar(s.getServiceId()), 
					new Varchar(e.getName()), 
					new Varchar(e.getType()),
					new Int(req), 
					new Varchar(enums), 
					new Varchar(""));
			
			try {
				Database.update(sql);
			} catch (Exception e2) {
				log.error("Error saving cdr elements", e2);
				// Element rows inserted before a failure stay in the table, but _exists stays
				// false.
				return;
			}
		}
		// _exists becomes true only after the service row and every element row were saved.
		_exists = true;
	}
	
	/**
	 * Works in conjunction with the remove method
	 * to remove a service and its data from the system.
	 * 
	 * @return True if deleted, false otherwise
	 */
	private boolean delete() {
		if(_exists) {
			// Data is backed up before anything is deleted. If the backup fails, the service and
			// its data are left in place.
			if(!backupData()) {
				log.error("Error backing up the service data; the service is kept");
				return false;
			}
			/*
			 * Removes the service data
			 */
			String query = "DELETE FROM " + 
							Database.buildServiceTableName(
									"mmms_offering_data") +
			" WHERE sid = ?";
			SQL sql = new SQL(query, new Varchar(s.getServiceId()));
			try {
				// Data rows go first. A failure here, or on the service row, returns false. Later
				// table cleanups only log their failures, and true is still returned.
				Database.update(sql);
			} catch (Exception e) {
				log.error("Error deleting service table", e);
				return false;
			}
			
			/*
			 * Removes the service
			 */
			query = "DELETE FROM mmms_services" + 
			" WHERE sid = ?";
			sql = new SQL(query, new Varchar(s.getServiceId()));
			try {
				Database.update(sql);
			} catch (Exception e) {
				log.error("Error deleting service info from service table", e);
				return false;
			}
			
			/*
			 * Clean up the records in other tables
			 * that reference this service.
			 */
			
			// Remove consumer limits
			query = "DELETE FROM mmms_consumerlimits" +
			" WHERE sid = ?";
			sql = new SQL(query, new Varchar(s.getServiceId()));
			try {
				Database.update(sql);
			} catch (Exception e) {
				log.error("Error removing consumer limits for deleted service", e);
			}
			
			// Remove group limits
			query = "DELETE FROM mmms_grouplimits" +
			" WHERE sid = ?";
			sql = new SQL(query, new Varchar(s.getServiceId()));
			try {
				Database.update(sql);
			} catch (Exception e) {
				log.error("Error removing group limits for deleted service", e);
			}
			
			// Remove blacklists
			query = "DELETE FROM mmms_blacklist" +
			" WHERE sid = ?";
			sql = new SQL(query, new Varchar(s.getServiceId()));
			try {
				Database.update(sql);
			} catch(Exception e) {
				log.error("Error removing blacklists for deleted service", e);
			}
			
			// Remove CDR elements
			query = "DELETE FROM mmms_cdrelements" +
			" WHERE sid = ?";
			sql = new SQL(query, new Varchar(s.getServiceId()));
			try {
				Database.update(sql);
			} catch(Exception e) {
				log.error("Error removing cdr elements for deleted service", e);
			}
			
			try {
				// The whole cache is cleared, not only this service's entry.
				CacheManager.getCache().clear();
			} catch (Exception e) {
				if(Config.cache) {
					log.warn("Error clearning cache", e);
				}
			}
			return true;
		}
		// A service that does not exist is not deleted, and false is returned.
		return false;
	}
	
}
