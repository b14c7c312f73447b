/*
 * Gives group limits their total by reading the offering's data rows, stored one row per datakey
 * and datavalue pair, that match the caller's where clause.
 */
package com.ibm.mmms.models.modified;

import com.ibm.mmms.data.Database;
import com.ibm.mmms.models.sql.SQL;
import com.ibm.mmms.models.sql.Varchar;

import java.sql.ResultSet;
import java.util.HashSet;

public class GroupLimit extends com.ibm.mmms.models.standard.GroupLimit {

	public GroupLimit(int gid, String sid) {
		super(gid, sid);
	}

	/**
	 * The hits, or the sum of the limit's metric, of the offering's
	 * datakey/datavalue rows that where selects
	 */
	@Override
	protected long total(String where) throws Exception {
		ResultSet rs = Database.queryResultSet(new SQL("SELECT recordId, datakey, datavalue FROM mmms_offering_data WHERE sid = ? AND (" + where + ")",
				new Varchar(getServiceId())));
		// Hits count distinct recordIds, not rows: two records of three keys each match six rows
		// but give 2; any other key sums datavalue over its own rows only.
		HashSet<String> records = new HashSet<String>();
		long sum = 0;
		while(rs.next()) {
			records.add(rs.getString("recordId"));
			if(getKey().equals(rs.getString("datakey"))) {
				sum += rs.getLong("datavalue");
			}
		}
		return "hits".equals(getKey()) ? records.size() : sum;
	}
}
