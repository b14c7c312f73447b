/*
 * Keeps one consumer, identified by consumer id and vendor key, in step across an in-memory
 * object, the mmms_consumers table and the shared cache. The constructor picks a lookup path from
 * which arguments are non-null, trying the cache before the database. Setters change the object
 * and then call publish. The _exists flag, set by lookupConsumer or by an insert, decides whether
 * publish updates or inserts.
 */
package com.ibm.mmms.models.standard;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.data.Database;
import com.ibm.mmms.managers.CacheManager;
import com.ibm.mmms.models.ModelFactory;
import com.ibm.mmms.models.exception.DatabaseException;
import com.ibm.mmms.models.sql.IResultSet;
import com.ibm.mmms.models.sql.Int;
import com.ibm.mmms.models.sql.SQL;
import com.ibm.mmms.models.sql.Varchar;
import com.ibm.mmms.utils.Helper;
import com.ibm.mmms.utils.MD5;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Consumer
{
  /**
   * lookupConsumer may replace this object with the instance found in the cache.
   */
  private com.ibm.mmms.models.objects.Consumer c;

  static final String copyright() {
      return "\n\nLicensed Materials - Property of Example Holdings\nPackage: com.ibm.mmms\n(C) Copyright Example Holdings 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Holdings.\n\n";
  }

  /**
   * Holds the result of checkVPK. It is cleared whenever the vendor key changes.
   */
  private boolean _validVPK = false;
  /**
   * _exists becomes true once a row is known. _new becomes true only when this instance inserted
   * the row.
   */
  public boolean _exists;
  public boolean _new = false;
  private ModelFactory modelFactory = new ModelFactory();
  private static final Log log = LogFactory.getLog(Consumer.class);
  private static boolean isDebug = log.isDebugEnabled();

  /**
   * With name, email and vpk given and cid null, the id becomes MD5.hash(name), and a row is
   * inserted if the lookup finds none. With only cid and sid, the key comes from the service's
   * vendor id. With only cid and vpk, that key is used directly. Neither of those two paths
   * inserts a row.
   */
  public Consumer(String name,String email,String vpk,int groupid,String cid,String sid)
  {
    c = new com.ibm.mmms.models.objects.Consumer();
    // The service id is bound before lookup so that a cached instance can take it over in
    // lookupConsumer.
    if (sid != null)
      c.bindServiceId(sid);
    if (groupid > 0)
      c.setGroupId(groupid);
    if (name != null && email != null && vpk != null)
    {
      c.setName(name);
      if (cid != null)
        c.setConsumerId(cid);
      else
        c.setConsumerId(MD5.hash(name));
      c.setEmail(email);
      c.setVendorKey(vpk);
      // This set is unconditional, so a groupid of zero or below, skipped above, is stored on this
      // path.
      c.setGroupId(groupid);
      lookupConsumer();
      if (!_exists) 
        publish();
    }
    else if (name == null && email == null && vpk == null && cid != null && sid != null)
    {
      c.setConsumerId(cid);
      Service s = modelFactory.getServiceModel(sid);
      c.setVendorKey(s.getVendorId());
      lookupConsumer();
    }
    else if (name == null && email == null && sid == null && cid != null && vpk != null)
    {
      c.setConsumerId(cid);
      c.setVendorKey(vpk);
      lookupConsumer();
    }
  }
    
  /**
   * For an existing consumer, validation runs against the new key. The row is then renamed,
   * guarded by the old key. If validation fails, the update throws, or the update does not report
   * exactly one row, the old key is restored and false is returned. On success, the cache entry
   * under the old key is evicted before publish caches the object under the new key.
   */
  public boolean setVendorKey(String vpk)
  {
    String old = c.getVendorKey();
    c.setVendorKey(vpk);
    // Clearing the flag forces checkVPK to query mmms_venders for the new key.
    _validVPK = false;
    if (_exists)
    {
      try {
        if (!validate() || Database.update(new SQL("UPDATE mmms_consumers SET vpk = ? WHERE cid = ? AND vpk = ?",
          new Varchar(vpk), new Varchar(c.getConsumerId()), new Varchar(old))) != 1)
        { c.setVendorKey(old); return false; }
      } catch (Exception e) { log.error("Error updating consumer",e); c.setVendorKey(old); return false; }
      // A throwaway object carrying the old key is built only to name the stale cache entry.
      com.ibm.mmms.models.objects.Consumer tmp = new com.ibm.mmms.models.objects.Consumer();
      tmp.setConsumerId(c.getConsumerId());
      tmp.setVendorKey(old);
      // Cache errors never fail the operation. They are logged only when Config.cache is set.
      try { CacheManager.getCache().remove(tmp); }
      catch (Exception e) { if (Config.cache) {log.warn("Error removing model from cache: "+tmp.getIdentityKey(),e); } }
    }
    return publish();
  }

  public boolean setEmail(String email)
  {
    c.setEmail(email);
    return publish();
  }

  public boolean setGroupId(int groupid)
  {
    c.setGroupId(groupid);
    return publish();
  }

  public String getConsumerId() { return c.getConsumerId(); }

  public String getEmail() { return c.getEmail(); }

  public String getName() { return c.getName(); }

  public int getGroupId() { return c.getGroupId(); }

  /**
   * Checks the four fields with Helper.validate, then checks that the vendor key exists. The first
   * failure returns false.
   */
  public boolean validate()
  {
    if (!Helper.validate(c.getConsumerId())) return false;
    if (!Helper.validate(c.getEmail())) return false;
    if (!Helper.validate(c.getName())) return false;
    if (!Helper.validate(c.getVendorKey())) return false;
    return checkVPK();
  }

  public boolean vendorAccess(Vendor v)
  { return v.getKey().equals(c.getVendorKey()); }
    
  /**
   * Returns the limit only if a row for it exists, otherwise null. Usage is judged separately by
   * the limit's hasAccess.
   */
  public ConsumerLimit authenticateToService(String sid)
  {
    ConsumerLimit l = lookupLimitForService(sid);
    if (!l._exists)
      return null;
    return l;
  }

  /**
   * Collects a limit model for each sid in mmms_consumerlimits, then appends the group's limits.
   * Returns null if the consumer does not exist or the query fails, which callers must tell apart
   * from an empty vector.
   */
  public Vector <Limit> getLimits()
  {
    if (_exists) {
      Vector <Limit> limits = new Vector <Limit> ();
      String query = "SELECT sid FROM mmms_consumerlimits WHERE csk = ?";
      try {
        IResultSet rs = Database.query(new SQL(query,
          new Varchar(c.getConsumerId())));
        while (rs.next())
        {
          String sid = rs.getString("sid");
          limits.add(modelFactory.getConsumerLimitModel(c.getConsumerId(),sid));
        }
      }
      catch (Exception e) { log.error("Error retrieving services for consumer ",e); return null; }
      // -1 is the value removeGroupAccess writes to mean no group.
      if (c.getGroupId() != -1)
      {
        Group g = modelFactory.getGroupModel(c.getGroupId());
        Vector <Limit> glimits = g.getLimits(); 
        for (int i=0;i < glimits.size(); i++)
        { limits.add(glimits.get(i)); }
        return limits;
      } else { return limits; } 
    } else { return null; }
  }

  /**
   * An existing limit is removed and a fresh model fetched, so that setKey and setValue insert a
   * new row. Type "unlimited" forces an empty value. Returns true whenever it completes.
   */
  public boolean addLimit(String sid,String limitType,String limitValue)
  {
    ConsumerLimit l = modelFactory.getConsumerLimitModel(c.getConsumerId(),sid);
    if (l._exists)
    { l.remove(); l = modelFactory.getConsumerLimitModel(c.getConsumerId(),sid); }
    if (limitType.equals("unlimited")) limitValue = "";
    l.setKey(limitType);
    l.setValue(limitValue);
    return true;
  }

  public boolean remove() { return delete(); }

  /**
   * Deletes only the limit for the bound service id and evicts it from the cache. Returns true
   * whenever the delete runs without an exception, whatever row count it reports.
   */
  public boolean removeServiceAccess()
  {
    if (_exists && (c.getServiceId() != null && !"".equals(c.getServiceId())))
    {
      String query = "DELETE FROM mmms_consumerlimits WHERE csk = ? AND sid = ?";
      try {
        Database.update(new SQL(query,new Varchar(c.getConsumerId()),
          new Varchar(c.getServiceId())));
        com.ibm.mmms.models.objects.ConsumerLimit tmpcl;
        tmpcl = new com.ibm.mmms.models.objects.ConsumerLimit();
        tmpcl.setConsumerId(c.getConsumerId());
        tmpcl.setServiceId(c.getServiceId());

        try {
          CacheManager.getCache().remove(tmpcl);
        }
        catch (Exception e) { if (Config.cache) {log.warn("Error removing model from cache: "+tmpcl.getIdentityKey(),e); } }

        return true;
      } catch (Exception e)
      { log.error("Error removing a consumer's access to service",e); }
    }
    return false;
  }

  /**
   * Stores -1 as the group id in both the row and the object, then caches the object again.
   */
  public boolean removeGroupAccess()
  {
    if (_exists && (c.getServiceId() != null || !"".equals(c.getServiceId())))
    {
      String query = "UPDATE mmms_consumers"+
        " SET groupId = ? WHERE cid = ? AND vpk = ?";
      try {
        Database.update(new SQL(query,
          new Int(-1),
          new Varchar(c.getConsumerId()),
          new Varchar(c.getVendorKey())
        ));
      
        c.setGroupId(-1); 

        try{
          CacheManager.getCache().put(c);
        }
        catch (Exception e) { if (Config.cache) {log.warn("Error adding model to cache: "+c.getIdentityKey(),e); } }

        return true;
      } catch (Exception e)
      { log.error("Error removing consumer from group",e); }
    }
    return false;
  }

  /**
   * Deletes the consumer row and then its limits. If either step throws, false is returned and the
   * cache is left untouched.
   */
  private boolean delete()
  {
    if (_exists)
    {
      try {
        Database.update(new SQL("DELETE FROM mmms_consumers WHERE cid = ? AND vpk = ?",
          new Varchar(c.getConsumerId()), new Varchar(c.getVendorKey())));
      } catch (Exception e) { log.error("Error deleting consumer",e); return false; }
      try {
        // The subquery limits removal to services whose vid equals this vendor key.
        Database.update(new SQL("DELETE FROM mmms_consumerlimits WHERE csk = ? AND sid IN (SELECT sid FROM mmms_services WHERE vid = ?)",
          new Varchar(c.getConsumerId()), new Varchar(c.getVendorKey())));
      } catch (Exception e) { log.error("Error deleting consumer limit",e); return false; }

      try{
        CacheManager.getCache().remove(c);
      }
      catch (Exception e) { if (Config.cache) {log.warn("Error removing model from cache: "+c.getIdentityKey(),e); } }
      
      return true;
    }
    return false;
  }

  private ConsumerLimit lookupLimitForService(String sid) { return modelFactory.getConsumerLimitModel(c.getConsumerId(),sid); }

  /**
   * An existing consumer gets name, email and group updated by cid and vpk, and is cached again
   * only if exactly one row changed. Otherwise a row is inserted with vcid -1.
   */
  private boolean publish()
  {
    if (validate()) {
      if (_exists)
      {
    String update = "UPDATE mmms_consumers"+
      " SET name = ?, email = ?, groupId = ?"+
      " WHERE cid = ? AND vpk = ?";
    int result=0;
  
    try {
      result = Database.update(new SQL(update,
        new Varchar(getName()),
        new Varchar(getEmail()),
        new Int(getGroupId()),
        new Varchar(getConsumerId()),
        new Varchar(c.getVendorKey())
        )); 
       }
       catch (DatabaseException e) { log.error("Error updating consumer",e); return false; }
   
      if (result == 1)
      {
          try{
          CacheManager.getCache().put(c);
          }
          catch (Exception ex) { if (Config.cache) {log.warn("Error putting model: "+c.getIdentityKey(),ex); } }
      }
      else
        return false;
      }
      else {
      String query = "INSERT INTO mmms_consumers (name,cid,email,vpk,groupId,vcid)"+
        " VALUES(?,?,?,?,?,?)";
      try {
        Database.update(new SQL(query,
          new Varchar(c.getName()),
          new Varchar(c.getConsumerId()),
          new Varchar(c.getEmail()),
          new Varchar(c.getVendorKey()),
          new Int(c.getGroupId()),
          new Int(-1)
        ));
        // From here on, setters take the UPDATE branch instead of inserting again.
        _exists = true;
        _new = true;
        try { CacheManager.getCache().put(c);
        }
        catch (Exception e) { if (Config.cache) {log.warn("Error adding model to cache: "+c.getIdentityKey(),e); } }
      } catch (Exception e) { log.error("Error saving consumer",e); return false; }
    }}

    return true;
  }

  /**
   * A found vendor row is remembered, so later calls skip the query. A miss or an error returns
   * false and leaves the flag clear, so the next call queries again.
   */
  private boolean checkVPK()
  {
    if (!_validVPK) {
      IResultSet rs = null;
      String query = "SELECT * FROM mmms_venders"+
        " WHERE vkey = ?";

      try {
        rs = Database.query(new SQL(query,
          new Varchar(c.getVendorKey())
        ));
        if (rs.next())
          _validVPK = true;
        else
          return false;
      } catch (Exception e) { if (isDebug) { log.debug("Couldnt validate vpk ",e); } return false; }
    }
    return _validVPK;
  }

  /**
   * On a cache hit, the cached instance replaces c. On a miss, the row for cid and vpk is copied
   * in and the object is cached. With no row, _exists stays false.
   */
  private void lookupConsumer()
  {
  com.ibm.mmms.models.objects.Consumer tmp = null;
  try{tmp = (com.ibm.mmms.models.objects.Consumer)CacheManager.getCache().get(c);}
  catch (Exception e) { if (Config.cache) {log.warn("Error getting model: "+c.getIdentityKey(),e); } }
  
  if (tmp == null){

    IResultSet rs = null;
    String query = "SELECT * FROM mmms_consumers"+
        " WHERE cid = ? AND vpk = ?";
      
    try {
        rs = Database.query(new SQL(query,
            new Varchar(c.getConsumerId()),
            new Varchar(c.getVendorKey())
          ));

        //Get initial data from database
        if (rs.next())
          {
          //If we have a hit, mark it as existing
            _exists = true;
            c.setName(rs.getString("name"));
            c.setEmail(rs.getString("email"));
            c.setVendorKey(rs.getString("vpk"));
            // IResultSet matches keys case-insensitively, so "groupId" finds the lower-cased
            // column.
            c.setGroupId(Integer.parseInt(rs.getString("groupId")));
            try{
              CacheManager.getCache().put(c);
             }
            catch (Exception e) { if (Config.cache) {log.warn("Error adding model to cache: "+c.getIdentityKey(),e); } }
           }
        
     } catch (Exception e)
       { log.error("Error getting consumer Info from db ",e); return;}
       
    } else {
        // This keeps the service id passed to the constructor, since the cached copy may not carry
        // it.
        tmp.bindServiceId(c.getServiceId());
           //If the consumer was in cache mark it as existing and assign it to be used.
        _exists=true;
         c=tmp;
        }
    
   }

}
