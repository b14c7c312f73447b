/*
 * Models one group's usage limit on one service. The constructor loads the stored limit from the
 * cache or from the mmms_grouplimits table, and the setters write changes back. The limit key
 * picks the mode for hasAccess: "unlimited", "schedule" (the value is an expiry time in epoch
 * seconds), or a metric. For a metric, "hits" counts the service-table rows of the group's
 * consumers, and any other key sums that column. hasAccess stores the counted usage in _used for
 * getUsed. publish chooses UPDATE or INSERT from _exists and stores the limit as "key=value" text.
 */
package com.ibm.mmms.models.standard;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.data.Database;
import com.ibm.mmms.managers.CacheManager;
import com.ibm.mmms.models.sql.IResultSet;
import com.ibm.mmms.models.sql.SQL;
import com.ibm.mmms.models.sql.Varchar;

import java.sql.ResultSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GroupLimit implements Limit{
		
	/**
	 * Replaced by the cached instance when lookupLimit finds one, so every accessor reads
	 * whichever object that lookup settled on.
	 */
	private com.ibm.mmms.models.objects.GroupLimit limit;
	/**
	 * Usage from the last hasAccess call: 0 for the unlimited and empty-group cases, -1 after a
	 * query failure, otherwise the counted total. The schedule branch leaves it unchanged.
	 */
	private long _used;

	static final String copyright(){ return "\n\nLicensed Materials - Property of Example Corp.\nPackage: com.ibm.mmms\n(C) Copyright Example Corp. 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; }	
	
	/**
	 * Set when a row is found in the cache or database, or after a successful write. It chooses
	 * UPDATE over INSERT in publish and gates remove.
	 */
	public boolean _exists=false;
	private static final Log log=LogFactory.getLog(GroupLimit.class);
	/**
	 * Read once at class load, so later changes to the log level do not change it.
	 */
	private static boolean isDebug=log.isDebugEnabled();

	
	/**
	 * Group id and service id must be set before lookupLimit, because both the cache key and the
	 * SQL parameters come from them.
	 */
	public GroupLimit (int gid, String sid){
		this.limit=new com.ibm.mmms.models.objects.GroupLimit();
		this.limit.setGroupId(gid);
		this.limit.setServiceId(sid); 
		this.lookupLimit();
	}
	
	
	/**
	 * Set the limit key and publish it to the backend
	 */
	public void setKey(String key){
		this.limit.setKey(key);
		// publish writes only when limit.isLimited() is true; otherwise the change stays in
		// memory.
		this.publish();
	}
	
	/**
	 * Set the limit value and publish it to the backend
	 */
	public void setValue(String value){
		this.limit.setValue(value);
		this.publish();
	}
	
	/**
	 * Bind this limit check to a specific consumerid
	 */
	public void bindConsumerId(String cid){
		// Kept in memory only and never published; count uses it.
		this.limit.setConsumerId(cid);
	}
	/**
	 * Return the key
	 */
	public String getKey(){
		return this.limit.getKey();
	}
	/**
	 * Return the value
	 */
	public String getValue(){
		return this.limit.getValue();
	}
	
	public String getServiceId(){
		return this.limit.getServiceId();
	}
	
	public String getConsumerId(){
		return this.limit.getConsumerId();
	}
	public String getId(){
		return this.limit.getGroupId()+"";
	}
	
	public String getType(){
		return this.limit.getKey();
	}
	
	public boolean hasAccess() {
		/*
		 * Check for an unlimited limit
		 */
		if("unlimited".equals(this.limit.getKey())){
			this._used=0;
			return true;
		}
		
		/*
		 * Check for a scheduled limit
		 */
		if("schedule".equals(this.limit.getKey())){
			// If the value does not parse, lim stays at least one second past now, so access is
			// granted. For example, with now 1000 and a bad value, lim is 1001 and the check
			// passes.
			long current=System.currentTimeMillis()/1000;
			long lim=(System.currentTimeMillis()/1000)+1;
			try{
				lim=Long.parseLong(this.limit.getValue());
			}catch(Exception e){
				log.error("Failed to extract long from value limit");
			}
			if(isDebug)
				log.debug("Current date: "+current+" Expires on: "+this.limit);
			// Access ends at the stored second: with a value of 2000 and now at 2000, the result
			// is false.
			if(current<lim){
				return true;
			}
			return false;
		}
		
		/*
		 * Start processing a normal limit
		 */
		long total=0;
		// An unparsable value falls back to 1, which allows access only while nothing has been
		// counted.
		long lim=total+1;
		/*
		 * Try to get the limit
		 */
		try{
			// The value is parsed as an int, so numbers outside the int range fall back to 1.
			lim=Integer.parseInt(this.limit.getValue());
		}catch(Exception e){
			log.error("Failed to extract integer from value limit");
		}
		
		/*
		 * Check to see if the user is on unlimited plan
		 */
		if(lim==-1) {
			return true;
		}
		
		// Collects the cid of each group member to build an OR clause for the service table.
		String q="SELECT * FROM mmms_consumers WHERE groupId = "+this.limit.getGroupId();
		String where="";
		try{
			ResultSet rs=Database.queryResultSet(q);

			/*
			 * Build a query'able list
			 */
			while(rs.next()){
				where +="cid = '"+rs.getString("cid")+"' OR ";
			}
			/*
			 * Remove the trailing OR
			 */
			if(where.length()>4)
				where=where.substring(0,where.length()-4);
		}catch(Exception e){
			log.error("Problem getting list of consumers in the group",e);
			this._used=-1;
			return false;
		}
		// A group with no consumers has nothing to count, so usage is 0 and access is granted.
		if("".equals(where)){
			if(isDebug)
				log.debug("No consumers in group to count");
			this._used=0;
			return true;
		}
		try{
			total=total(where);
		}catch(Exception e){
			log.error("Problem getting hits or numeric value of consumers in group",e);
			this._used=-1;
			return false;
		}
		if(isDebug)
			log.debug("Counted: "+total+" Limit is: "+this.limit.getValue());
		this._used=total;
		// The comparison is strict: with a limit of 10 and 10 counted, access is denied.
		if(total<lim){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * The hits, or the sum of the limit's metric, of the offering's records that where selects
	 */
	protected long total(String where) throws Exception{
		long total=0;
		ResultSet rs=Database.queryResultSet("SELECT * FROM "+Database.buildServiceTableName(this.limit.getServiceId())+" WHERE "+where);
		while(rs.next()){
			// "hits" adds 1 per row; any other key is read as a long column of that name. For
			// example, key "bytes" over rows with 100 and 250 gives 350.
			total+="hits".equals(this.limit.getKey()) ? 1 : rs.getLong(this.limit.getKey());
		}
		return total;
	}
	
	public long getUsed() {
		return this._used;
	}
	
	/**
	 * Counts rows only for "hits" keys and only for the bound consumer id; other keys return 0. On
	 * a query error it returns the rows counted so far.
	 */
	public int count() {
		int total=0;
		if("hits".equals(this.limit.getKey())){
			String query = "SELECT * FROM "+Database.buildServiceTableName(this.limit.getServiceId())+" WHERE "+
						   "cid = '"+this.limit.getConsumerId()+"'";
            try {
                ResultSet rs = Database.queryResultSet(query);
                while (rs.next()) {
                    total+=1;
                }
                return total;
            } catch (Exception e) {
            	log.error("Error counting rows",e);
            }
            return total; 
		}
		return total; 
	}
	

	/**
	 * Returns false without touching the database when no stored row is known.
	 */
	public boolean remove() {
		if(_exists)
			return delete();
		return false;
	}
	
	
	private boolean delete() {
		String q="DELETE FROM mmms_grouplimits WHERE gid = ? AND sid = ?";
		try{
			Database.update(new SQL(q, new Varchar(String.valueOf(this.limit.getGroupId())),
									   new Varchar(this.limit.getServiceId())));
		}catch(Exception e){
			log.error("Error deleting group limit",e);
			return false;
		}
		/*
		 * Remove model from the cache
		 */
		try {
			(CacheManager.getCache()).remove(this.limit);
		} catch (Exception e) {
			// Cache failures are logged only when caching is enabled, and the delete still reports
			// success.
			if(Config.cache)
				log.warn("Error removing model: "+this.limit.getIdentityKey() ,e);
		}
		return true;
	}
	
	private void publish() {
		if(this.limit.isLimited()){
			try{
				if(this._exists)
					Database.update(new SQL("UPDATE mmms_grouplimits SET rlimit = ? WHERE sid = ? AND gid = ?",
							new Varchar(this.limit.getKey()+"="+this.limit.getValue()), new Varchar(this.limit.getServiceId()),
							new Varchar(String.valueOf(this.limit.getGroupId()))));
				else
				Database.update(new SQL("INSERT INTO mmms_grouplimits VALUES(default, ?, ?, ?)",
						new Varchar(this.limit.getServiceId()), new Varchar(String.valueOf(this.limit.getGroupId())),
						new Varchar(this.limit.getKey()+"="+this.limit.getValue())));
			}catch(Exception e){
				log.error("Error saving group limit",e);
				return;
			}
			// Set only after a successful write, so a failed INSERT is tried again by the next
			// setter.
			this._exists=true;
			/*
			 * Add model to the cache
			 */
			try {
				(CacheManager.getCache()).put(this.limit);
			} catch (Exception e) {
				if(Config.cache)
					log.warn("Error putting model: "+this.limit.getIdentityKey() ,e);
			}
		}
	}
	
	/**
	 * Checks the cache first and the database only on a miss. If there is no row, _exists stays
	 * false and the key and value stay unset.
	 */
	private void lookupLimit(){
		com.ibm.mmms.models.objects.GroupLimit tmp=null;

		/*
		 * Check for model in the cache
		 */
		try {
			tmp = (com.ibm.mmms.models.objects.GroupLimit) (CacheManager.getCache()).get(limit);
		} catch (Exception e) {
			if(Config.cache)
				log.warn("Error getting model: "+this.limit.getIdentityKey() ,e);
		}

		/*
		 * Check to see if we got a model from cache, if not go to database
		 */
		if (tmp==null) { // not found, getting from db layer
			IResultSet rs=null;
			String query="SELECT * FROM mmms_grouplimits WHERE gid = ? AND sid = ?";
			try {
				rs=Database.query(new SQL(query, new Varchar(String.valueOf(this.limit.getGroupId())),
												 new Varchar(this.limit.getServiceId())));
				if(rs.next()){
					this._exists=true;
					this.limit.setLimit(rs.getString("rlimit"));
					/*
					 *Add model to the cache
					 */
					try {
						(CacheManager.getCache()).put(this.limit);
					} catch (Exception e) {
						if(Config.cache)
							log.warn("Error adding model to cache: "+this.limit.getIdentityKey() ,e);
		            }
				}
			} catch (Exception e) {
				log.error("Error getting limit Info from db ",e);
			}
		}else{ // we found model in cache
			this.limit=tmp;
			this._exists=true;
		}
	}


	public String getLimitType() {
		return "Group";
	}

	

}
