/*
 * Overrides the consumer limit access check with two modes. A "schedule" key compares the current
 * time with a stored expiry. Any other key compares a usage count, read from the offering data
 * table, against a numeric maximum and records that count in _used.
 */
package com.ibm.mmms.models.modified;

import com.ibm.mmms.data.Database;
import com.ibm.mmms.models.sql.SQL;
import com.ibm.mmms.models.sql.Varchar;

import java.sql.ResultSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConsumerLimit extends com.ibm.mmms.models.standard.ConsumerLimit {

	private static final Log log = LogFactory.getLog(ConsumerLimit.class);
	
	private static boolean isDebug = log.isDebugEnabled();
	
	public ConsumerLimit(String cid, String sid) {
		super(cid, sid);
	}
	
	@Override
	public boolean hasAccess()
	{
		if("schedule".equals(limit.getKey()))
		{
			// Both values are epoch seconds; if the stored value fails to parse, date stays about
			// one second ahead of cdate, so the check below passes.
			long cdate = System.currentTimeMillis() / 1000;
			long date = (System.currentTimeMillis() / 1000) + 1;
			try{
				date = Long.parseLong(limit.getValue());
			} catch(Exception e){
				log.error("Failed to extract long from value limit");
			}
			if(isDebug)
				log.debug("Current date: " + cdate + " Expires on: " + limit);
			if(cdate < date)
				return true;

		} else {
		
			int count = 0;
			// Defaults to 1 when the value doesn't parse, so a single counted use is enough to
			// deny access.
			int max = count + 1;
			String q = "";
			ResultSet rs = null;
			try{
				max = Integer.parseInt(limit.getValue());
			} catch(Exception e){
				log.error("Failed to extract integer from value limit");
			}

			// A maximum of -1 grants access before any query runs, and _used is left unchanged.
			if(max == -1)
				return true;
			
			if("hits".equals(limit.getKey()))
		    {
				// GROUP BY recordId returns one row per distinct record, so counting rows counts
				// records rather than data entries.
				q = "SELECT COUNT(recordId) hits FROM " + Database.buildServiceTableName("mmms_offering_data") + " WHERE sid = ? AND cid = ? GROUP BY recordId";
				try{
					rs = Database.queryResultSet(new SQL(q, new Varchar(limit.getServiceId()), new Varchar(limit.getConsumerId())));
					while(rs.next())
					{
						count ++;
					}
				} catch(Exception e){
					log.error("error getting hit total", e);
					return false;
				}

		    } else if("unlimited".equals(limit.getKey()))
		    {
		    	// Marks the usage as unbounded for callers that read _used.
		    	_used = -1;
		    	return true;
		    } else {
		    	// For any other key, the usage is the sum of the datavalue column over all rows
		    	// whose datakey equals the limit key.
		    	q = "SELECT datavalue FROM " + Database.buildServiceTableName("mmms_offering_data") + " WHERE sid = ? AND cid = ? AND datakey = ?";
			
		    	if(isDebug)
		    		log.debug(limit.getKey());
		    	try{
		    		rs = Database.queryResultSet(new SQL(q, new Varchar(limit.getServiceId()), new Varchar(limit.getConsumerId()), new Varchar(limit.getKey())));
		    		while(rs.next())
					{
		    			count += rs.getInt("datavalue");
					}
		    	} catch(Exception e){
					log.error("error getting a numeric total", e);
					return false;
				}
		    }
			
			if(isDebug)
				log.debug("Counted: " + count + " Limit is: " + limit.getValue());
			
			// Only set when the query succeeds; a query error returns false and leaves _used as it
			// was.
			_used = count;
			
			// Strictly less than: with max 5 and five records counted, access is denied.
			if(count < max)
				return true;
			
		}
		return false;
	}

}
