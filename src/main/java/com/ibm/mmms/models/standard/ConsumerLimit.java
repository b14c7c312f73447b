/*
 * Manages one consumer's limit on one service, stored in mmms_consumerlimits under csk and sid,
 * with rlimit holding the text key=value. The constructor looks the limit up in the cache, then in
 * the database. setKey and setValue each publish, which updates when _exists is set and inserts
 * otherwise. hasAccess compares the limit with usage counted from the service's own table.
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

public class ConsumerLimit implements Limit
{
  public com.ibm.mmms.models.objects.ConsumerLimit limit;

  static final String copyright() {
      return "\n\nLicensed Materials - Property of Example Holdings\nPackage: com.ibm.mmms\n(C) Copyright Example Holdings 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Holdings.\n\n";
  }


  /**
   * Set only by hasAccess, so it reads 0 until hasAccess has run.
   */
  public long _used;

  /**
   * Decides between UPDATE and INSERT, and whether remove does anything.
   */
  public boolean _exists = false;
  private static final Log log = LogFactory.getLog(ConsumerLimit.class);
  private static boolean isDebug = log.isDebugEnabled();
  public ConsumerLimit(String cid,String sid)
  {
    limit = new com.ibm.mmms.models.objects.ConsumerLimit();
    limit.setConsumerId(cid);
    limit.setServiceId(sid);
    lookupLimit();
  }
    
  public void setKey(String key)
  {
    limit.setKey(key);
    publish();
  }

  public void setValue(String value)
  {
    limit.setValue(value);
    publish();
  }

  public String getKey() { return limit.getKey(); }

  public String getValue() { return limit.getValue(); }

  public String getServiceId() { return limit.getServiceId(); }

  public String getId() { return limit.getConsumerId(); }

  /**
   * For key schedule, the value is an expiry in epoch seconds: value 1000 grants at second 999 and
   * denies at 1000. Any other key parses the value as an int, and -1 or key unlimited grants
   * outright. Key hits counts this consumer's rows. Any other key sums that column over those
   * rows. Access holds while the total is below the limit: with limit 5, four rows grant and five
   * deny.
   */
  public boolean hasAccess() {
    // This function calculates whether the user hasn't exceeds their limit

    if ("schedule".equals(limit.getKey()))
    {
      long current = System.currentTimeMillis()/1000;
      // This fallback is used only if the value fails to parse. It lies one second ahead, so the
      // check grants access.
      long lim = System.currentTimeMillis()/1000+1;
      try { lim = Long.parseLong(limit.getValue()); } catch (Exception e)
      { log.error("Failed to extract long from value limit"); }
      if (isDebug)
      {
        log.debug("Current date: "+current+" Expires on: "+limit);
      }
      if (current < lim)
        return true;
    }
    else
    {
      long total = 0;
      // If the value is not an integer, the limit stays 1, so access holds only while the total is
      // 0.
      long lim = total+1;
      try { lim = Integer.parseInt(limit.getValue()); } catch (Exception e)
      { log.error("Failed to extract integer from value limit"); }
      
      //Unlimited
      if (lim == -1)
        return true;

      //Has rights explicitly set, so they get free access irrespective of any limit
      if ("unlimited".equals(limit.getKey())) 
      { _used = 0; return true; }

      if ("hits".equals(limit.getKey())) {
        // The table name comes from buildServiceTableName. Only the cid is a bound parameter.
        String query = "SELECT * FROM "+
          	  com.ibm.mmms.data.Database.buildServiceTableName(limit.getServiceId())+
          	" WHERE "+
        	  "cid = ?";
      	try {
          ResultSet rs = Database.queryResultSet(new SQL(query,
        	  new Varchar(limit.getConsumerId())
      	    ));
          while (rs.next())
            total++;
        }
      	catch (Exception e) { log.error("error getting hit total ",e); return false; }
      }
      else // any other total
      {
        String query = "SELECT * FROM "+
          	  com.ibm.mmms.data.Database.buildServiceTableName(limit.getServiceId())+
          	" WHERE "+
        	  "cid = ?";
            if (isDebug) log.debug(limit.getKey());
        try {
          ResultSet rs = Database.queryResultSet(new SQL(query,
        	  new Varchar(limit.getConsumerId())
      	    ));
          // The limit key is used as the column name. A column that does not exist makes getInt
          // throw, which denies access.
          while (rs.next())
            total += rs.getInt(limit.getKey());
        }
        catch (Exception e) { log.error("error getting a numeric total ",e); return false; }
      }

      if (isDebug)
      {
        log.debug("Counted: "+total+" Limit is: "+limit.getValue());
      }
      _used = total;
      if (total < lim)
          return true;
  }

  return false;
  }

  public long getUsed() { return _used; }

  public String getType() { return limit.getKey(); }
  
  /**
   * Counts rows only for key hits. Other keys and query errors return 0.
   */
  public int count()
  {
    int total=0;
    if ("hits".equals(limit.getKey()))
    {
      String query = "SELECT * FROM "+
      	  com.ibm.mmms.data.Database.buildServiceTableName(limit.getServiceId())+
      	" WHERE "+
      	  "cid = ?";
      try {
        ResultSet rs = Database.queryResultSet(new SQL(query,
          new Varchar(limit.getConsumerId())
        ));
   
      	while (rs.next())
      	  total++;
      } catch (Exception e)
      { log.error("Error counting rows ",e); return 0; }
    }
    return total;
  }

  public String getLimitType() { return "Consumer"; }
  
  public boolean remove() { 
    if(_exists)
     return delete(); 
     else
    return false;
  }

  /**
   * _exists is left unchanged, so callers fetch a fresh model after removal, as Consumer.addLimit
   * does.
   */
  private boolean delete()
  {	  
	  String q = "DELETE FROM mmms_consumerlimits WHERE csk = ? AND sid = ?";
	  try{
      Database.update(new SQL(q,
            new Varchar(limit.getConsumerId()),
            new Varchar(limit.getServiceId())));

    try{
        CacheManager.getCache().remove(limit);
        }
    catch (Exception e) { if (Config.cache) {log.warn("Error removing model from cache: "+limit.getIdentityKey(),e); } }

    return true;
	  		} catch (Exception e) { log.error("Error deleting consumer limit",e); }
	    	  return false;
  }

  /**
   * Writes only when isLimited holds. Key hits with value 100, for example, is stored as
   * "hits=100". After a successful write, _exists becomes true and the object is cached. On an
   * error, _exists is left as it was.
   */
  private void publish()
  {
    if (limit.isLimited())
    {
      try {
        if (_exists)
          Database.update(new SQL("UPDATE mmms_consumerlimits SET rlimit = ? WHERE sid = ? AND csk = ?",
            new Varchar(limit.getKey()+"="+limit.getValue()),
            new Varchar(limit.getServiceId()),
            new Varchar(limit.getConsumerId())
            ));
        else
        Database.update(new SQL("INSERT INTO "+
          "mmms_consumerlimits (sid,csk,rlimit) VALUES(?,?,?)",
          new Varchar(limit.getServiceId()),
          new Varchar(limit.getConsumerId()),
          new Varchar(limit.getKey()+"="+limit.getValue())
          ));
       
        _exists = true;

        try{
        CacheManager.getCache().put(limit);
        }
        catch (Exception e) { if (Config.cache) {  log.warn("Error adding model to cache: "+limit.getIdentityKey(),e); } }
        
      } catch (Exception e) { log.error("Error saving consumer limit",e); return; }  
    }
  }

  private void lookupLimit()
  {
  com.ibm.mmms.models.objects.ConsumerLimit tmp =null;

  try{tmp = (com.ibm.mmms.models.objects.ConsumerLimit)CacheManager.getCache().get(limit);}
  catch (Exception e) { if (Config.cache) {log.warn("Error getting model: "+limit.getIdentityKey(),e); } }
  
  if (tmp == null){
	  IResultSet rs = null;
      String query = "SELECT * FROM mmms_consumerlimits"+
        " WHERE csk = ? AND sid = ?";
      
      try {
    	rs = Database.query(new SQL(query,
              new Varchar(limit.getConsumerId()),
           	  new Varchar(limit.getServiceId())
             ));
    	if (rs.next())
    	     {
    	      _exists = true;
              // setLimit takes the whole key=value text that publish writes.
              limit.setLimit(rs.getString("rlimit"));

              try{
                CacheManager.getCache().put(limit);
                }
                catch (Exception e) { if (Config.cache) {  log.warn("Error adding model to cache: "+limit.getIdentityKey(),e); } }
           }
       }
        catch (Exception e){ log.error("Error getting consumer Info from db",e); return; }
       
    } else {
    //If the limit was in cache mark it as existing and assign it to be used.
  	_exists=true;
  	// On a cache hit, the database is not read.
  	limit=tmp;
    }
  
   }

}
