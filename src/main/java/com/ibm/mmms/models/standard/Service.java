/*
 * Manages one metered service: a row in mmms_services, one mmms_cdrelements row per element,
 * blacklist rows in mmms_blacklist, and a per-service data table whose columns mirror the
 * elements, with the model object kept in a shared cache. Constructors publish a new service
 * (element rows, table, service row), load one by id through retrieve, or stay empty so
 * lookupServiceByName can fill them. Most reads first check _exists and return null or 0 when it
 * is false, so a load or publish must succeed before them. Row queries go through combineResults,
 * which either joins values into strings or, after buildViewInProcess, drives a Builder whose
 * output getPreparedView returns. Several mutators write the database first and then put the
 * changed model back into the cache.
 */
package com.ibm.mmms.models.standard;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mmms.Constants;
import com.ibm.mmms.data.Config;
import com.ibm.mmms.data.Database;
import com.ibm.mmms.managers.CacheManager;
import com.ibm.mmms.models.ModelFactory;
import com.ibm.mmms.models.objects.AdvancedLimit;
import com.ibm.mmms.models.objects.CDRElement;
import com.ibm.mmms.models.objects.IPBundle;
import com.ibm.mmms.models.objects.WeightedBundle;
import com.ibm.mmms.models.sql.Decimal;
import com.ibm.mmms.models.sql.IResultSet;
import com.ibm.mmms.models.sql.Param;
import com.ibm.mmms.models.sql.SQL;
import com.ibm.mmms.models.sql.Varchar;
import com.ibm.mmms.plugins.Geocoder;
import com.ibm.mmms.utils.Helper;
import com.ibm.mmms.view.builders.Builder;
import com.ibm.mmms.view.builders.BuilderFactory;
import com.ibm.mmms.view.builders.JSON;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Service {

	/**
	 * The model that the getters and element methods delegate to; retrieve replaces it with the
	 * object returned by the cache on a hit.
	 */
	public com.ibm.mmms.models.objects.Service s = null;
	
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Sample Vendor\nPackage: com.ibm.mmms\n(C) Copyright Sample Vendor Corp. 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Sample Vendor Corp.\n\n";
	}
	/**
	 * Set to true only when a service row was found by retrieve or lookupServiceByName, or when
	 * publish reached its end; most query methods refuse to run while it is false.
	 */
	public boolean _exists = false;
	/**
	 * Set by buildViewInProcess and never reset, so every later combineResults call on this
	 * instance runs in builder mode and overwrites preparedView.
	 */
	private boolean buildViewInProcess = false;
	private String buildType = "";
	private String preparedView = "";
	private ModelFactory modelFactory = new ModelFactory();
	private static final Log log = LogFactory.getLog(Service.class);
	/**
	 * Read once when the class loads, so later changes to the log level do not change which debug
	 * calls run.
	 */
	private static boolean isDebug = log.isDebugEnabled();
	
	/**
	 * With publish true the tables and metadata rows are created at once; afterwards _exists tells
	 * whether publish got through every step.
	 */
	public Service (String name, String vid, String sid, Vector<CDRElement> elements, String desc, boolean publish) {
		this.s = new com.ibm.mmms.models.objects.Service();
		this.s.setName(name);
		this.s.setVendorId(vid);
		this.s.setServiceId(sid);
		this.s.setElements(elements);
		this.s.setDescription(desc);
		if (publish) {
			this.publish();
		}
	}

	/**
	 * Loads from the cache or the database; callers check _exists afterwards, since a missing id
	 * leaves the instance empty but not null.
	 */
	public Service (String sid) {
		this.s = new com.ibm.mmms.models.objects.Service();
		this.s.setServiceId(sid);
		this.retrieve();
	}
	
	/**
	 * Leaves only an empty model, for callers that then call lookupServiceByName.
	 */
	public Service () {
		this.s = new com.ibm.mmms.models.objects.Service();
	}
	
	/**
	 * Must be called before a data query: combineResults then feeds rows to a Builder of this
	 * type, and the result is read with getPreparedView.
	 */
	public void buildViewInProcess(String type) {
		this.buildViewInProcess = true;
		this.buildType = type;
	}
	
	public String getPreparedView() {
		return this.preparedView;
	}
	
	/**
	 * Reads a JSON array of row objects and builds one column list from the export elements, then
	 * runs one single-row INSERT per object. For elements a, b and two objects, "INSERT INTO t
	 * (a,b) VALUES (?,?)" runs twice with new parameters. A row count other than 1 is only logged;
	 * an exception stops the loop, keeps rows already inserted and returns false.
	 */
	public boolean importdata(InputStream in) {
		try {
			JSONArray obj = JSONArray.parse(in);
			
			int size = obj.size();
			String query = "INSERT INTO " + Database.buildServiceTableName(this.s.getServiceId()) + " (";

			Vector<CDRElement> elements = getCDRElementsForExport();
			int j = elements.size();
			for (int m = 0; m < j; m++) {
				CDRElement e = elements.get(m);
				query += e.getName() + ",";
			}
			// Drops the comma left after the last column name.
			query = query.substring(0,query.length()-1);
			query += ") VALUES ";
			
			for (int i = 0; i < size; i++) {
				JSONObject row = (JSONObject)obj.get(i);
				String tmp = "(";
				Vector<Param> params = new Vector<Param>();
				for (int m = 0; m < j; m++) {
					CDRElement e = elements.get(m);
					tmp += "?,";
					// A key missing from the object is concatenated as the string "null" before
					// being converted by Helper.buildInsertForData.
					params.add(Helper.buildInsertForData(e, (row.get(e.getName()) +"")));
				}
				tmp = tmp.substring(0,tmp.length()-1) + ")";
				if (Database.update(new SQL(query + tmp, params.toArray(new Param[0]))) != 1) {
					log.error("Problem handling import data");
				}
			}
		} catch (Exception e) {
			log.error("Problem handling import data", e);
			return false;
		}
		return true;
	}
	
	/**
	 * Finds the service by name and vendor key, then fills id, elements, vendor and description
	 * and caches the model. Unlike retrieve it does not read blacklist rows. Returns true only
	 * when a matching row was found and no exception occurred.
	 */
	public boolean lookupServiceByName(String name, String vpk) {
		try {
			String q = "SELECT * FROM mmms_services WHERE name = ? AND vid = ?";
			IResultSet rs = Database.query(new SQL(q, new Varchar(name), new Varchar(vpk)));
			IResultSet elementRows = null;
			if (rs.next()) {
				// collect all of the information on this service
				this.s.setName(rs.getString("name"));
				this.s.setServiceId(rs.getString("sid"));
				q = "SELECT * FROM mmms_cdrelements WHERE sid = '" + this.s.getServiceId() + "'";
				elementRows = Database.query(q);
				CDRElement e = null;
				Vector<CDRElement> elements = new Vector<CDRElement>();
				String enums = null;
					while (elementRows.next()) {
						e = new CDRElement();
						e.setName(elementRows.getString("name"));
						e.setType(elementRows.getString("cdrtype"));
						// The flag is stored as "1" for required; any other value, including null,
						// means optional.
						if ("1".equals(elementRows.getString("required"))) {
							e.setRequired(true);
						} else {
							e.setRequired(false);
						}
						enums = elementRows.getString("enums");
						// Null or empty enums leave the element without an enumeration.
						if (enums != null && !"".equals(enums)) {
							e.setEnum(enums);
						}
						elements.add(e);
					}
				this.s.setElements(elements);
				this.s.setVendorId(rs.getString("vid"));
				this.s.setDescription(rs.getString("rdesc"));

				// Add to cache
				try {
					// A cache failure is logged only when caching is configured on; the lookup
					// still counts as successful.
					CacheManager.getCache().put(this.s);
				} catch (Exception ex) {
					if (Config.cache) {
						log.warn("Error adding model to cache: " + this.s.getIdentityKey(),ex);
					}
				}
				this._exists = true;
			}
		} catch (Exception e) {
			log.error("Problem looking service up by name", e);
			return false;
		}
		if (this._exists) {
			return true;
		} else {
			return false;
		}
	}
	
	public String getName() {
		return this.s.getName();
	}
	
	public String getVendorId() {
		return this.s.getVendorId();
	}
	
	public String getServiceId() {
		return this.s.getServiceId();
	}
	
	public Vector<CDRElement> getCDRElements() {
		return this.s.getElements();
	}
	
	public Vector<CDRElement> getCDRElementsForExport() {
		return this.s.getElementsForExport();
	}
	
	public CDRElement getElement(String key) {
		return this.s.getElement(key);
	}
	
	public void updateElement(CDRElement e) {
		this.s.updateElement(e);
	}
	
	public void addElement(CDRElement e) {
		this.s.addElement(e);
	}
	
	public void removeElement(CDRElement e) {
		this.s.removeElement(e);
	}
	
	public String getDescription() {
		return this.s.getDescription();
	}
	
	/**
	 * The model gets the new description before the update runs, so it keeps it even when the
	 * update fails or touches no row; true only when exactly one row changed. The cache is not
	 * refreshed here.
	 */
	public boolean updateDescription(String desc) {
		this.s.setDescription(desc);
		String update = "UPDATE mmms_services SET rdesc = ? WHERE sid = ?";
		try {
			int res = Database.update(new SQL(update, new Varchar(desc), new Varchar(this.s.getServiceId())));
			if (res != 1) {
				return false;
			}
		} catch (Exception e) {
			log.error("Error updating description", e);
			return false;
		}
		return true;
	}
	
	/**
	 * Groups the data table by column ipel and weights each value by its share of all rows counted
	 * by countHits(null): weight = floor(10 * hits / total). With 30 of 120 rows, 30/120 = 0.25,
	 * times 10 is 2.5, giving weight 2. Each value is also geocoded into latitude and longitude.
	 * Any exception returns null instead of a partial list.
	 */
	public Vector<IPBundle> getWeightedIps(String ipel) {
		Vector<IPBundle> list = new Vector<IPBundle>();
		long total = countHits(null);
		
		String query = "SELECT " + ipel + ", COUNT(recordId) AS sum FROM " + Database.buildServiceTableName(this.s.getServiceId()) + " GROUP BY " + ipel;
		
		try {
			ResultSet rs = Database.queryResultSet(query);
			String ip = null;
			int num_of_hits = 0;
			double percent = 0;
			int weight = 0;
			Geocoder geo = null;
			
			while (rs.next()) {
				ip = rs.getString(ipel);
				num_of_hits = rs.getInt("sum");
				percent = (double)num_of_hits/(double)total;
				percent *= 10;
				weight = (int)Math.floor(percent);
				try {
					geo = new Geocoder(ip);
				} catch (Exception e) {
					geo = null;
				}
				list.add(new IPBundle(num_of_hits, weight, ip, geo.getLat(), geo.getLong()));
			}
		} catch (Exception e) {
			log.error("Problem getting weighted ips", e);
			return null;
		}
		return list;
	}

	/**
	 * Weights each value of column el against the most frequent value: weight = floor(10 * hits /
	 * maxHits). Counts 50, 20 and 4 give weights 10, 4 (0.4 * 10) and 0 (0.08 * 10 = 0.8). Returns
	 * null on any error.
	 */
	public Vector<WeightedBundle> getWeightedList(String el) {
		Vector<WeightedBundle> list = new Vector<WeightedBundle>();
		String query = "SELECT " + el + ", COUNT(recordId) AS sum FROM " + Database.buildServiceTableName(this.s.getServiceId()) + " GROUP BY " + el + " ORDER BY sum DESC";
		try {
			ResultSet rs = Database.queryResultSet(query);
			String metric = null;
			int num_of_hits = 0;
			long most_popular = 0;
			double percent = 0;
			int weight = 0;
			
			while (rs.next()) {
				metric = rs.getString(el);
				num_of_hits = rs.getInt("sum");
				// Rows come ordered by count descending, so the first row holds the largest count
				// and becomes the reference for all the others.
				if (most_popular == 0) {
					most_popular = num_of_hits;
				}
				percent = (double)num_of_hits/(double)most_popular;
				percent *= 10;
				weight = (int)Math.floor(percent);
				list.add(new WeightedBundle(el, metric, num_of_hits, weight));
			}
		} catch (Exception e) {
			log.error("Problem getting weights", e);
			return null;
		}
		return list;
	}
	
	/**
	 * Joins element names into a slash-delimited path: elements a and b give "/a/b/", and no
	 * elements give "/".
	 */
	public String getSample() {
		Vector<CDRElement> elements = this.s.getElements();
		int size = elements.size();
		String sample = "/";
		for (int i = 0; i < size; i++) {
			CDRElement e = elements.get(i); 
			sample += e.getName() + "/";
		}
		return sample;
	}
	
	/**
	 * One Formula per mmms_formulas row of this service, built by the model factory; null when the
	 * service is not loaded or the query fails.
	 */
	public Vector<Formula> getFormulas() {
		if (!this._exists) {
			return null;
		}
		Vector<Formula> f = new Vector<Formula>();
		String query = "SELECT * FROM mmms_formulas WHERE sid = '" + this.s.getServiceId() + "'";
		try {
			IResultSet rs = Database.query(query);
			while (rs.next()) {
				f.add(this.modelFactory.getFormulaModel(rs.getInt("id"), rs.getString("formula"), rs.getString("name"), rs.getString("sid")));
			}
		} catch (Exception e) {
			log.error("Error getting formulas for a service", e);
			return null;
		}
		return f;
	}
	
	/**
	 * Access is granted when the vendor's key equals this service's vendor id, or when the vendor
	 * has ADMIN permission.
	 */
	public boolean vendorAccess(Vendor v) {
		// if allowed to view and manage this service, return true
		if (!(v.getKey().equals(this.s.getVendorId())) && v.getPermission() != Constants.ADMIN) {
			return false;
		}
		return true;
	}
	
	public boolean remove() {
		return this.delete();
	}
	
	/**
	 * Any known element whose type is neither string nor text counts as numeric, date included;
	 * getNumericElements excludes dates. Unknown names give false.
	 */
	public boolean isNumericField(String fieldName) {
		CDRElement e = this.s.getElement(fieldName);
		if (e != null && !"string".equals(e.getType()) && !"text".equals(e.getType())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Keeps the elements whose type is not string, text or date; getDateElements and
	 * getNonNumericElements return the string/text and date groups.
	 */
	public Vector<CDRElement> getNumericElements() {
		if (!this._exists) {
			return null;
		}
		Vector<CDRElement> elements = this.s.getElements();
		Vector<CDRElement> returnFields = new Vector<CDRElement>();
		for (int i = 0; i < elements.size(); i++) {
			CDRElement e = elements.get(i);
			if (!"string".equals(e.getType()) && !"text".equals(e.getType()) && !"date".equals(e.getType())) {
				returnFields.add(e);
			}
		}
		return returnFields;
	}
	
	public Vector<CDRElement> getDateElements() {
		if (!this._exists) {
			return null;
		}
		Vector<CDRElement> elements = this.s.getElements();
		Vector<CDRElement> returnFields = new Vector<CDRElement>();
		for (int i = 0; i < elements.size(); i++) {
			CDRElement e = elements.get(i);
			if ("date".equals(e.getType())) {
				returnFields.add(e);
			}
		}
		return returnFields;
	}
	
	public Vector<CDRElement> getNonNumericElements() {
		if (!this._exists) {
			return null;
		}
		Vector<CDRElement> elements = this.s.getElements();
		Vector<CDRElement> returnFields = new Vector<CDRElement>();
		for (int i = 0; i < elements.size(); i++) {
			CDRElement e = elements.get(i);
			if ("string".equals(e.getType()) || "text".equals(e.getType())) {
				returnFields.add(e);
			}
		}
		return returnFields;
	}
	
	/**
	 * Each element name is placed in the select list as is, so names may be aggregate expressions.
	 * Those containing COUNT( or SUM( get the aliases count or sum so combineResults can read them
	 * back under those names. Rows are grouped by groupBy; a null groupBy or an unloaded service
	 * returns null.
	 */
	public Vector<String> getCombinedServiceData(Vector<CDRElement> elements, String groupBy) {
		if (!this._exists) {
			return null;
		}
		if (groupBy == null) {
			return null;
		}
		String query = "SELECT ";
		if (isDebug) {
			log.debug(new Integer(query.length()).toString());
		}
		String name = null;
		for (int i = 0; i < elements.size(); i++) {
			// "SELECT " is 7 characters long, so a length of 7 means nothing has been appended
			// yet; every later name gets a leading comma. Names a and COUNT(b) give "SELECT
			// a,COUNT(b) AS count".
			if (query.length() != 7) {
				query += ",";
			}
			name = elements.get(i).getName();
			if (name.contains("COUNT(")) { 
				name += " AS count";
			} else if (name.contains("SUM(")) { 
				name += " AS sum";
			}
			query += name;
		}
		query += " FROM " + Database.buildServiceTableName(this.s.getServiceId()) + " GROUP BY " + groupBy;
		try {
			ResultSet rs = Database.queryResultSet(query);
			return this.combineResults(rs, elements);
		} catch (Exception e) {
			log.error("Problem getting combined service data", e);
			return null;
		}
	}
	
	private Vector<String> combineResults(ResultSet rs, Vector<CDRElement> elements) {
		Vector<String> results = new Vector<String>();
		Builder builder = BuilderFactory.getBuilder(this.buildType);
		try {
			String s = null;
			String name = null;
			CDRElement e = null;
			
			if (this.buildViewInProcess) {
				builder.setHeaders(elements);
			}
			while (rs.next()) {
				s = "";
				if (this.buildViewInProcess) {
					builder.resetRowAdder();
					builder.prepareRow();
				}
				for (int i = 0; i < elements.size(); i++) {
					e = elements.get(i);
					name = e.getName();
					if (name.contains("COUNT(")) {
						name = "count";
					} else if (name.contains("SUM(")) {
						name = "sum";
					}
					e.setValue(rs.getString(name));
					if (this.buildViewInProcess) {
						builder.writeRowValue(e);
					} else {
						s += e.getValue() + "@ritadata@";
					}
				}
				if (this.buildViewInProcess) {
					builder.endRow();
				}	
				if (s.length() > 0) {
					// Removes the final separator, which is 10 characters long: values x and y
					// give "x@ritadata@y@ritadata@", which becomes "x@ritadata@y".
					s = s.substring(0, s.length() - 10);
				}
				results.add(s);
			}
		} catch (Exception e) {
			log.error("Error getting service field data " + e);
			return null;
		}
		if (this.buildViewInProcess) {
			this.preparedView = builder.getPrepared();
		}
		return results;		
	}
	
	/**
	 * True only for known elements typed string or text; unknown names give false.
	 */
	public boolean isNonNumericField(String fieldName) {
		CDRElement e = this.s.getElement(fieldName);
		if (e != null && ("string".equals(e.getType()) || "text".equals(e.getType()))) {
			return true;
		}
		return false;
	}
	
	/**
	 * A full export reads the whole table in no set order; otherwise rows are ordered by recordId
	 * descending and read through Database.query(query, 500). Either result set then goes through
	 * combineResults.
	 */
	public Vector<String> getServiceData(Vector<CDRElement> elements, boolean fullExport) {
		if (!this._exists) {
			return null;
		}
		String query = "SELECT * FROM " + Database.buildServiceTableName(this.s.getServiceId());
		if (!fullExport) {
			query += " ORDER BY recordId DESC";
		}
		try {
			ResultSet rs = fullExport ? Database.queryResultSet(query) : Database.query(query, 500);
			return combineResults(rs, elements);
		} catch (Exception e) {
			log.error("Problem getting service data", e);
			return null;
		}
	}
	
	/**
	 * Combines all limits with AND: an "int" limit adds BETWEEN with its start and end written
	 * into the text, and any other type adds LIKE with its pattern bound as a parameter. Limits x
	 * int 1..5 and y "a%" give "WHERE x BETWEEN 1 AND 5 AND y LIKE ?".
	 */
	public Vector<String> getServiceDataByAdvancedLimit(Vector<CDRElement> elements, Vector<AdvancedLimit> limits) {
		if (!this._exists) {
			return null;
		}
		String query = "SELECT * FROM " + Database.buildServiceTableName(this.s.getServiceId()) + " WHERE";
		AdvancedLimit l = null;
		Vector<Param> params = new Vector<Param>();
		for (int i = 0; i < limits.size(); i++) {
			l = limits.get(i);
			if (l.getType().equals("int")) {
				query += " " + l.getMetric() + " BETWEEN " + l.getStart() + " AND " + l.getEnd() + " AND";
			} else {
				query += " " + l.getMetric() + " LIKE ? AND";
				params.add(new Varchar(l.getRegex()));
			}
		}
		// Cuts the trailing " AND", which is 4 characters long, left by the loop.
		query = query.substring(0, query.length() - 4);
		try {
			ResultSet rs = Database.queryResultSet(new SQL(query, params.toArray(new Param[0])));
			return combineResults(rs, elements);
		} catch (Exception e) {
			log.error("Problem with advanced limit", e);
			return null;
		}
		
	}
	
	/**
	 * BETWEEN includes both ends, so rows equal to start or end are returned.
	 */
	public Vector<String> getServiceDataByLimit(Vector<CDRElement> elements, String limitby, double start, double end) {
		if (!this._exists) {
			return null;
		}
		String query = "SELECT * FROM " + Database.buildServiceTableName(this.s.getServiceId()) + " WHERE " + limitby + " BETWEEN ? AND ?";
		try {
			ResultSet rs = Database.queryResultSet(new SQL(query, new Decimal(start), new Decimal(end)));
			return combineResults(rs, elements);
		} catch (Exception e) {
			log.error("Problem with get service data by number limit", e);
			return null;
		}
	}
	
	/**
	 * Matched with SQL LIKE, so % and _ in toMatch act as wildcards.
	 */
	public Vector<String> getServiceDataByLimit(Vector<CDRElement> elements, String limitby, String toMatch) {
		if (!this._exists) {
			return null;
		}
		String query = "SELECT * FROM " + Database.buildServiceTableName(this.s.getServiceId()) + " WHERE " + limitby + " LIKE ?";
		try {
			ResultSet rs = Database.queryResultSet(new SQL(query, new Varchar(toMatch)));
			return combineResults(rs, elements);
		} catch (Exception e) {
			log.error("Problem with get service data by string limit", e);
			return null;
		}
	}
	
	/**
	 * Counts rows with a non-null cid, optionally only those where the element's column equals its
	 * current value; string and text values are quoted, others are written as they are. Returns 0
	 * when the service is not loaded, no row comes back or the query fails, so callers cannot tell
	 * these cases apart.
	 */
	public long countHits(CDRElement whereElement) {
		if (!this._exists) {
			return 0;
		}
		String query = "";
		if (whereElement != null) {
			String is = whereElement.getValue();
			if (whereElement.getType().equals("string") || whereElement.getType().equals("text")) {
				is = "'" + is + "'";
			}
			query = "SELECT COUNT(cid) hits FROM " + Database.buildServiceTableName(this.s.getServiceId()) + " WHERE " + whereElement.getName() + " = " + is;
		} else {
			query = "SELECT COUNT(cid) hits FROM " + Database.buildServiceTableName(this.s.getServiceId());
		}
		try {
			IResultSet rs = Database.query(query);
			if (rs.next()) {
				return rs.getInt("hits");
			}
		} catch (Exception e) {
			log.error("Error counting service rows", e);
			return 0;
		}
		return 0;
	}
	
	// looks at a timestamp column and outputs hits per timeslot
	public Builder hitsPerTimeslot(String datefield, long start, long end, long timeslot) {
		// Relies on timeslotQuery returning rows sorted by datefield ascending. Slots are timeslot
		// wide from start; a row at or past the current slot's end moves the slot forward, first
		// emitting the slot's count if non-zero. With start 0, timeslot 10 and times 1, 3, 12, 35,
		// rows are 0:2, 10:1 and 30:1; the empty slot at 20 is skipped.
		if (!this._exists) {
			return null;
		}
		String query = timeslotQuery(datefield, null, start, end);
		
		try {
			ResultSet rs = Database.queryResultSet(query);
			JSON builder = new JSON();

			int hits = 0;
			double pos = start;
			double increment = timeslot;
			double prevIncrement = pos;
			double nextIncrement = start + timeslot;
			
			DecimalFormat f = new DecimalFormat();
			String timestamp = "";
			
			while (rs.next()) {
				pos = Double.parseDouble(rs.getString(datefield));

				// A loop rather than a single test, so a gap spanning several empty slots is
				// crossed in one row.
				while (pos >= nextIncrement) {
					if (hits > 0) {
						// Strips the comma grouping that DecimalFormat's default pattern adds in
						// comma-grouping locales, so 1,234,567 becomes 1234567 and stays a JSON
						// number.
						timestamp = f.format(prevIncrement).replace(",", "");
						builder.writeRow("\"" + datefield + "\": " + timestamp + ", \"hits\": " + hits);
					}
					prevIncrement = nextIncrement;
					nextIncrement += increment;
					hits = 0;
				}
				hits++;
			}
			// The last slot has no later row to close it, so its count is written here.
			if (hits > 0) {
				timestamp = f.format(prevIncrement).replace(",", "");
				builder.writeRow("\"" + datefield + "\": " + timestamp + ", \"hits\": " + hits);
			}
			return builder;
		} catch (Exception e) {
			log.error("Error getting service field data " + e);
			return null;
		}
	}
	
	// returns the number of unique values of uniqueMetric per timeslot of datefield
	// uniques are counted per timeslot
	public Builder uniqueHitsPerTimeslot(String uniqueMetric, String datefield, long start, long end, long timeslot) {
		// Same slot walk as hitsPerTimeslot, but a row counts only if its metric value is new
		// within the slot. Values a, a, b in one slot give 2.
		if (!this._exists) {
			return null;
		}
		String query = timeslotQuery(datefield, uniqueMetric, start, end);
		try {
			ResultSet rs = Database.queryResultSet(query);
			JSON builder = new JSON();
			int hits = 0;
			double pos = start;
			double increment = timeslot;
			double prevIncrement = pos;
			double nextIncrement = start + timeslot;
			HashSet<String> uniqueValues = new HashSet<String>();
			String metricValue = "";
			DecimalFormat f = new DecimalFormat();
			String timestamp = "";
			
			while (rs.next()) {
				metricValue = rs.getString(uniqueMetric);
				pos = Double.parseDouble(rs.getString(datefield));
				while (pos >= nextIncrement) {
					if (hits > 0) {
						timestamp = f.format(prevIncrement).replace(",", "");
						builder.writeRow("\"" + datefield + "\": " + timestamp + ", \"hits\": " + hits);
					}
					prevIncrement = nextIncrement;
					nextIncrement += increment;
					// Clearing at every boundary makes uniqueness per slot: a value seen in an
					// earlier slot counts again in a later one.
					uniqueValues.clear();
					hits = 0;
				}
				// HashSet.add returns false for a value already present, so only the first
				// occurrence in the slot counts.
				if (uniqueValues.add(metricValue)) {
					hits++;
				}	
			}
			if (hits > 0) {
				timestamp = f.format(prevIncrement).replace(",", "");
				builder.writeRow( "\"" + datefield + "\": " + timestamp + ", \"hits\": " + hits);
			}
			return builder;
		} catch (Exception e) {
			log.error("Error getting service field data " + e);
			return null;
		}
	}

	// returns the running count of unique metric values per timeslot
	public Builder uniqueGrowthPerTimeslot(String metric, String datefield, long start, long end, long timeslot) {
		// The set is never cleared, so the count is cumulative over the whole range. Each slot
		// boundary crossed writes the running total if it is non-zero, even for slots with no
		// rows. With start 0, timeslot 10 and rows (1,a), (12,b), (35,a), rows are 0:1, 10:2 and
		// 20:2; the slot at 30 adds nothing new and is not written.
		if (!this._exists) {
			return null;
		}
		String query = timeslotQuery(datefield, metric, start, end);
		try {
			ResultSet rs = Database.queryResultSet(query);
			JSON builder = new JSON(); 
			double increment = timeslot;
			double prevIncrement = start;
			double nextIncrement = start + increment;
			double pos = 0;
			int rowsWritten = 0;
			int lastCountWritten = 0;
			int uniqueMetricsCount = 0;
			HashSet<String> uniqueMetrics = new HashSet<String>();
			String metricValue = "";
			DecimalFormat f = new DecimalFormat();
			String timestamp = "";
			while (rs.next()) {
				pos = Double.parseDouble(rs.getString(datefield));
				metricValue = rs.getString(metric);
					while (pos >= nextIncrement) {
						if (uniqueMetricsCount > 0) {
							timestamp = f.format(prevIncrement).replace(",", "");
							builder.writeRow( "\"" + datefield + "\": " + timestamp + ", \"hits\": " + uniqueMetricsCount);
							lastCountWritten = uniqueMetricsCount;
							rowsWritten++;
						}
						prevIncrement = nextIncrement;
						nextIncrement += increment;
					}
				if (uniqueMetrics.add(metricValue)) {
					uniqueMetricsCount++;
				}
			}
			// The final slot is written only when the total grew after the last written row.
			if (lastCountWritten < uniqueMetricsCount) {
				timestamp = f.format(prevIncrement).replace(",", "");
				builder.writeRow("\"" + datefield + "\": " + timestamp + ", \"hits\": " + uniqueMetricsCount);
			}
			return builder;
		} catch (Exception e) {
			log.error("Problem with get unique growth", e);
			return null;
		}
	}
	// the records' datefield (and metric) values between start and end, ordered by datefield
	protected String timeslotQuery(String datefield, String metric, long start, long end) {
		// BETWEEN includes both bounds; the timeslot loops only move forward, so they need the
		// ascending order.
		return "SELECT " + datefield + (metric == null ? "" : ", " + metric) + " FROM " + Database.buildServiceTableName(this.s.getServiceId()) + " WHERE " + datefield + " BETWEEN " + start + " AND " + end + " ORDER BY " + datefield + " ASC";
	}
	
	/**
	 * Averages the element's column over all rows or over those where whereElement's column equals
	 * its value, quoted for string and text. Returns 0 when the service is not loaded, no row
	 * comes back or the query fails.
	 */
	public double averageElement(String element, CDRElement whereElement) {
		if (!this._exists) {
			return 0;
		}
		String query = "";
		if (whereElement != null) {
			String is = whereElement.getValue();
			if (whereElement.getType().equals("string") || whereElement.getType().equals("text")) {
				is  = "'" + is + "'";
			}
			query = "SELECT AVG(" + element + ") AS average FROM " + Database.buildServiceTableName(this.s.getServiceId()) + " WHERE " + whereElement.getName() + " = " + is;
		} else {
			query = "SELECT AVG(" + element + ") AS average FROM " + Database.buildServiceTableName(this.s.getServiceId());
		}
		try {
			IResultSet rs = Database.query(query);
			if (rs.next()) {
				return rs.getDouble("average");
			}
		} catch (Exception e) {
			log.error("Error average element: " + element, e);
			return 0;
		}
		return 0;
	}
	
	/**
	 * For a known element, only required and enums can change: the rebuilt element keeps the
	 * stored type and replaces the old one when their string forms differ, then the metadata rows
	 * are resynced. An unknown name is added to the model, gets a new table column, and
	 * alterOfferingColumn then inserts its metadata row. False only when one of those two steps
	 * fails.
	 */
	public boolean updateCDR(String name, String type, String required, String enums) {
		CDRElement e = this.s.getElement(name);
		if (e != null) {	// element exists in the cdr
			// The type argument is ignored here, so an existing column's type cannot change
			// through this path.
			CDRElement tmp = new CDRElement(name + ":" + e.getType() + ":" + required + ":" + enums);
			if (!tmp.toString().equals(e.toString())) {
				if (isDebug) {
					log.debug("Updating offering column");
				}
				// update cdr, alter column
				updateElement(tmp);
				this.alterOfferingColumn();
				try {
					CacheManager.getCache().put(this.s);
				} catch (Exception ex) {
					if (Config.cache) {
						log.warn("Error putting model: " + this.s.getIdentityKey(),ex);
					}
				}
			}
		} else {
			CDRElement tmp = new CDRElement(name + ":" + type + ":" + required + ":" + enums);
			this.addElement(tmp);
			if (!addNewOfferingColumn(tmp)) {
				return false;
			}
			if (!alterOfferingColumn()) {
				return false;
			}
		}
		try {
			CacheManager.getCache().put(this.s);
		} catch (Exception ex) {
			if (Config.cache) {
				log.warn("Error putting model: " + this.s.getIdentityKey(),ex);
			}
		}
		return true;
	}
	
	/**
	 * For each element, first tries to update its required flag in mmms_cdrelements; when exactly
	 * one row changes, the element is done. Otherwise, on no matching row or an error, a new row
	 * with type and enums is inserted, which is how newly added elements get their metadata. Type
	 * and enums of existing rows are not rewritten. False only when an insert throws.
	 */
	public boolean alterOfferingColumn() {
		// get all of the cdr elements
		Vector<CDRElement> elements = getCDRElements();
		int req = 0;
		String enums = "";
		int size = elements.size();
		String q = "";
		for (int i = 0; i < size; i++) {
			CDRElement e = elements.get(i);
			req = e.isRequired() ? 1 : 0; 
			q = "UPDATE mmms_cdrelements SET required = " + req + " WHERE sid = '" + this.s.getServiceId() + "' AND name = '" + e.getName() + "'";
			try {
				if (Database.update(q) == 1) {
					continue;
				}
			} catch (Exception ex) {
				log.error("Error updating cdr element table", ex);
			}
			// Commas in the enumeration are stored as @, e.g. "a,b,c" becomes "a@b@c".
			enums = e.isEnumerated() ? e.getEnum().replace(",", "@") : "";
			q = "INSERT INTO mmms_cdrelements (sid, name,cdrtype,required,enums,format) VALUES('" + this.s.getServiceId() + "', '" + e.getName() + "', '" + e.getType() + "', " + req + ", '" + enums + "', '')";
			try {
				Database.update(q);
			} catch (Exception ex) {
				log.error("Error updating cdr elements for service: " + this.s.getServiceId(), ex);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Drops the data column first; if that throws, nothing else changes and false is returned.
	 * Then the metadata row and the model element are removed, the remaining rows are resynced and
	 * the model is cached.
	 */
	public boolean deletemetric(String metric) {
		CDRElement e = this.getElement(metric);
		try {
			this.deleteMetricData(metric);
			Database.update(new SQL("DELETE FROM mmms_cdrelements WHERE sid = ? AND name = ?", new Varchar(this.s.getServiceId()), new Varchar(metric)));
			this.removeElement(e);
			this.alterOfferingColumn();
			try {
				CacheManager.getCache().put(this.s);
			} catch (Exception ex) {
				if (Config.cache) {
					log.warn("Error adding model to cache: " + this.s.getIdentityKey(),ex);
				}
			}
			return true;
		} catch (Exception ex) {
			log.error("Error removing metric", ex);
		}
		return false;
	}
	
	/** Removes the metric's values: its column of the offering's table */
	protected void deleteMetricData(String metric) throws Exception {
		Database.update("ALTER TABLE " + Database.buildServiceTableName(this.s.getServiceId()) + " DROP COLUMN " + metric);
	}
	
	// Date field specificies date/timefield. 
	// Start is the date cutoff point in EPOCH format
	// removes data BEFORE start
	public int prune(String datefield, long start) {
		// The cutoff is written into the statement as a number; returns the number of deleted
		// rows, or 0 after a logged error.
		String prune = "DELETE FROM " + Database.buildServiceTableName(this.s.getServiceId()) + " WHERE " + datefield + " < " + start;
		int removed = 0;
		try {
			removed = Database.update(prune);
		} catch (Exception e) {
			log.error("Error pruning data", e);
		}
		return removed;
	}
	
	// Date field specifies date/timefield.
	// Start and end are dates in EPOCH format. 
	// removes data that is either before start or after end
	public int prune(String datefield, long start, long end) {
		// Rows whose value equals start or end are kept; returns the deleted row count, or 0 on
		// error.
		String prune = "DELETE FROM " + Database.buildServiceTableName(this.s.getServiceId()) + " WHERE " + datefield + " < " + start + " OR " + datefield + " > " + end;
		int removed = 0;
		try {
			removed = Database.update(prune);
		} catch (Exception e) {
			log.error("Error pruning data", e);
		}
		return removed;
	}
	
	/**
	 * The operator string goes between column and parameter as written, so ("age", ">", "30")
	 * gives "WHERE age > ?" with 30.0 bound. Only string and text elements bind the value as text;
	 * anything else, unknown metrics included, is parsed as a double, and a non-numeric value
	 * makes the parse throw, which returns 0.
	 */
	public int pruneByMetric(String metric, String is, String value) {
		boolean numeric = true;
		CDRElement e = this.s.getElement(metric);
		if (e != null && (e.getType().equals("string") || e.getType().equals("text"))) {
			numeric = false;
		}
		String prune = "DELETE FROM " + Database.buildServiceTableName(this.s.getServiceId()) + " WHERE " + metric + " " + is + " ?";
		int removed = 0;
		try {
			removed = Database.update(new SQL(prune, numeric ? new Decimal(Double.parseDouble(value)) : new Varchar(value)));
		} catch (Exception ex) {
			log.error("Error pruning data", ex);
		}
		return removed;
	}

	/**
	 * The model and cache change only after the database insert added exactly one row; otherwise
	 * false and the model is untouched.
	 */
	public boolean blackListMetricValue(String metric, String value) {
		String q = "INSERT INTO mmms_blacklist (sid,metric,identifier) VALUES(?,?,?)";
		try {
			int res = Database.update(new SQL(q, new Varchar(this.s.getServiceId()), new Varchar(metric), new Varchar(value)));
			if (res != 1) {
				return false;
			}
			this.s.addToBlacklist(metric, value);
			try {
				CacheManager.getCache().put(this.s);
			} catch (Exception e) {
				if (Config.cache) {
					log.warn("Error adding model to cache: " + this.s.getIdentityKey(),e);
				}
			}
		} catch (Exception e) {
			log.error("Error adding blacklist rule", e);
			return false;
		}
		return true;
	}
	
	/**
	 * The model entry is removed and the cache refreshed only when the delete removed at least one
	 * row; an error is logged and counts as no rows removed.
	 */
	public boolean deleteBlacklist(String metric, String value) {
		String q = "DELETE FROM mmms_blacklist WHERE sid = ? AND metric = ? AND identifier = ?";
		int removed = 0;
		try {
			removed = Database.update(new SQL(q, new Varchar(this.s.getServiceId()), new Varchar(metric), new Varchar(value)));
		} catch (Exception e) {
			log.error("Error pruning data", e);
		}
		
		if (removed != 0) {
			this.s.removeFromBlacklist(metric, value);
			try {
				CacheManager.getCache().put(this.s);
			} catch (Exception ex) {
				if (Config.cache) {
					log.warn("Error putting model: " + this.s.getIdentityKey(),ex);
				}
			}
		}
		if (removed != 0) {
			return true;
		}
		return false;
	}
	
	public boolean isBlackListed(String metric, String value) {
		return this.s.isBlackListed(metric, value);
	}
	
	public Hashtable<String, Vector<String>> getBlacklistList() {
		return this.s.getBlacklistList();
	}
	
	/**
	 * Maps int and date to BIGINT, text and string to VARCHAR(255), and decimal to DECIMAL(15,5),
	 * the same as publish. DB2 gets the COLUMN keyword and a null default. Any other type gets no
	 * column type in the statement.
	 */
	private boolean addNewOfferingColumn(CDRElement e) {
		String update = "ALTER TABLE " + Database.buildServiceTableName(this.s.getServiceId()) + " ADD ";
		if ("db2".equals(Config.dbtype)) {
			update += "COLUMN ";
		}
		update += e.getName() + " ";
		if ("int".equals(e.getType()) || "date".equals(e.getType())) {
			update += "BIGINT";
		} else if ("text".equals(e.getType()) || "string".equals(e.getType())) {
			update += "VARCHAR(255)";
		} else if ("decimal".equals(e.getType())) {
			update += "DECIMAL(15,5)";
		}
		if ("db2".equals(Config.dbtype)) { 
			update += " WITH DEFAULT null";
		}
		try {
			Database.update(update);
		} catch (Exception e2) {
			log.error("Error altering table", e2);
			return false;
		}
		return true;
	}
	
	/**
	 * Backup a service's data to the filesystem as a CSV...
	 * 
	 * 1. Get list of fields in for service 2. CSV format 3. Output to file on
	 * the filesystem
	 */
	protected boolean backupData() {
		// Puts this instance into csv builder mode for good, runs a full export over the export
		// elements, and writes the prepared view; false when the service is not loaded, the export
		// fails or writing fails.
		if (this._exists) {
			this.buildViewInProcess("csv");
			if (this.getServiceData(this.getCDRElementsForExport(), true) == null) {
				return false;
			}
			String prepared = this.getPreparedView();
			try {
				writeToFile(prepared);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * The file is named after the service plus the current millisecond time with .csv, and any
	 * existing file is truncated rather than appended. The backup path is prepended without a
	 * separator, so it must end with one. An IOException is logged only in debug mode and rethrown
	 * as a generic Exception.
	 */
	private void writeToFile(String query) throws Exception {
		try {
			// Create file
			String name = this.s.getName() + "_" + System.currentTimeMillis() + ".csv";
			FileWriter fstream = new FileWriter(Config.getDataBackupPath() + name, false);
			BufferedWriter out = new BufferedWriter(fstream);
			out.write(query);
			out.newLine();
			// Close the output stream
			out.close();
			fstream.close();
		} catch (IOException e) {
			if (isDebug) {
				log.debug("Problem dumping tracked data to filesystem.", e);
			}
			throw new Exception("Data backup error");
		}
	}
	
	/**
	 * Nothing is deleted unless the backup succeeds. The table drop and the service row delete
	 * abort with false on error; the limit, blacklist and element cleanups only log failures. The
	 * whole cache is cleared, not just this service's entry, and _exists is left as it was.
	 */
	private boolean delete() {
		if (this._exists) {
			if (!this.backupData()) {
				log.error("Error backing up the service data; the service is kept");
				return false;
			}
			// drop the service table first
			String query = "DROP TABLE " + Database.buildServiceTableName(this.s.getServiceId());
			try {
				Database.update(query);
			} catch (Exception e) {
				log.error("Error dropping service table", e);
				return false;
			}
			
			query = "DELETE FROM mmms_services WHERE sid = '" + this.s.getServiceId() + "'"; 
			try {
				Database.update(query);
			} catch (Exception e) {
				log.error("Error removing service info from service table", e);
				return false;
			}

			query = "DELETE FROM mmms_consumerlimits WHERE sid = '" + this.s.getServiceId() + "'"; 
			try {
				Database.update(query);
			} catch (Exception e) {
				log.error("Error removing consumer limits for deleted service", e);
			}	
			
			query = "DELETE FROM mmms_grouplimits WHERE sid = '" + this.s.getServiceId() + "'"; 
			try {
				Database.update(query);
			} catch (Exception e) {
				log.error("Error removing group limits for deleted service", e);
			}	
			
			query = "DELETE FROM mmms_blacklist WHERE sid = '" + this.s.getServiceId() + "'";
			try {
				Database.update(query);
			} catch (Exception e) {
				log.error("Error removing blacklists for deleted service", e);
			}
			
			query = "DELETE FROM mmms_cdrelements WHERE sid = '" + this.s.getServiceId() + "'";
			try {
				Database.update(query);
			} catch (Exception e) {
				log.warn("Error removing cdr elements for deleted service", e);
			}
			try {
				CacheManager.getCache().clear();
			} catch (Exception ex) {
				if (Config.cache) {
					log.warn("Error clearing cache",ex);
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Looks in the cache first using the model that holds only the id; a hit replaces s and marks
	 * the service as existing. On a miss the service row fills the fields and the model is cached
	 * before its elements and blacklist are loaded. The element and blacklist queries still run
	 * when no service row matched, leaving _exists false.
	 */
	private void retrieve() {
		com.ibm.mmms.models.objects.Service tmp = null;
		try {
			tmp = (com.ibm.mmms.models.objects.Service) CacheManager.getCache().get(this.s);
		} catch (Exception e) {
			if (Config.cache) {
				log.warn("Error getting model: " + this.s.getIdentityKey(), e);
			}
		}
		// get a service. No data
		if (tmp != null) {
			this.s = tmp;
			this._exists = true;
		} else {
			IResultSet rs = null;
			try {
				rs = Database.query("SELECT * FROM mmms_services WHERE sid = '" + this.s.getServiceId() + "'");
				if (rs.next()) {
					this.s.setName(rs.getString("name"));
					this.s.setVendorId(rs.getString("vid"));
					this.s.setDescription(rs.getString("rdesc"));
					try {
						CacheManager.getCache().put(this.s);
					} catch (Exception e) {
						if (Config.cache) {
							log.warn("Error adding model to cache: " + this.s.getIdentityKey(), e);
						}
					}
					this._exists = true;
				}
			} catch (Exception e) {
				log.error("Error getting service data ", e);
				return;
			}

			try {
				IResultSet elementRows = Database.query(new SQL("SELECT * FROM mmms_cdrelements WHERE sid = ?", new Varchar(this.s.getServiceId())));
				CDRElement e = null;
				Vector<CDRElement> elements = new Vector<CDRElement>();
				String enums = null;
				while (elementRows.next()) {
					e = new CDRElement();
					e.setName(elementRows.getString("name"));
					e.setType(elementRows.getString("cdrtype"));
					if ("1".equals(elementRows.getString("required"))) {
						e.setRequired(true);
					} else {
						e.setRequired(false);
					}
					enums = elementRows.getString("enums");
					if (enums != null && !"".equals(enums)) {
						e.setEnum(enums);
					}
					elements.add(e);
				}
				this.s.setElements(elements);
			} catch (Exception e) {
				log.error("Error getting cdr elements ", e);
				// A failed element query stops here, so the blacklist is not loaded.
				return;
			}
			
			try {
				rs = Database.query("SELECT * FROM mmms_blacklist WHERE sid = '" + this.s.getServiceId() + "'");
				String badMetric = "";
				String badValue = "";
				while (rs.next()) {
					badMetric = rs.getString("metric");
					badValue = rs.getString("identifier");
					this.s.addToBlacklist(badMetric, badValue);
				}
			} catch (Exception e) {
				log.error("Error getting black list info for service", e);
			}

		}
	}

	private void publish() {
		String update = "CREATE TABLE " + Database.buildServiceTableName(this.s.getServiceId()) + " (";

		Vector<CDRElement> elements = this.s.getElements();
		String type = null;
		CDRElement e = null;
		int len = elements.size();
		String update_fields = "";
		String cdrq = "";
		for (int j = 0; j < len; j++) {
			e = elements.get(j);
			if (e.getType().equals("int")) {
				type = " BIGINT, ";
			} else if (e.getType().equals("text") || e.getType().equals("string")) {
				type = " VARCHAR(255), ";
			} else if (e.getType().equals("decimal")) {
				type = " DECIMAL(15,5), ";
			} else if (e.getType().equals("date")) {
				type = " BIGINT, ";
			}
			update_fields += Database.buildServiceColumnNames(e.getName()) + type;
			int req = e.isRequired() ? 1 : 0; 
			String enums = e.isEnumerated() ? e.getEnum().replace(",", "@") : "";
			cdrq = "INSERT INTO mmms_cdrelements (sid, name,cdrtype,required,enums,format) VALUES('" + this.s.getServiceId() + "', '" + e.getName() + "', '" + e.getType() + "', " + req + ", '" + enums + "', '')";
			try {
				Database.update(cdrq);
			} catch (Exception e2) {
				log.error("Error saving cdr elements", e2);
				return;
			}
		}
		
		// Removes the ", " after the last column definition: "a BIGINT, b VARCHAR(255), " becomes
		// "a BIGINT, b VARCHAR(255)".
		if (update_fields.length() > 2) {
			update_fields = update_fields.substring(0, (update_fields.length() - 2));
		}

		update += Database.buildServiceColumnNames("cid") + " VARCHAR(255), " + Database.buildServiceColumnNames("recordId");
		// MySQL makes recordId an AUTO_INCREMENT primary key; other databases use an identity
		// column generated by default.
		if (Config.dbtype.equals("mysql")) {
			update += " INTEGER NOT NULL PRIMARY KEY AUTO_INCREMENT, ";
		} else {
			update += " INTEGER NOT NULL GENERATED BY DEFAULT AS IDENTITY, ";
		}
		update += update_fields + ")";

		try {
			Database.update(update);
		} catch (Exception e2) {
			log.error("Error creating service table", e2);
			return;
		}
		
		// Values are positional: the first column takes its default, then name, vendor id, service
		// id, an empty string and the description.
		update = "INSERT INTO mmms_services VALUES(default, ?, ?, ?, '', ?)";
		try {
			Database.update(new SQL(update, new Varchar(this.s.getName()), new Varchar(this.s.getVendorId()), new Varchar(this.s.getServiceId()), new Varchar(this.s.getDescription())));
		} catch (Exception e2) {
			log.error("Error saving service info to service table", e2);
			try {
				Database.update("DROP TABLE " + Database.buildServiceTableName(this.s.getServiceId()));
			} catch (Exception ex) {}
			return;
		}
		this._exists = true;
	}
}
