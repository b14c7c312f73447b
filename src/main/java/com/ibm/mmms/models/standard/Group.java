package com.ibm.mmms.models.standard;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.data.Database;
import com.ibm.mmms.managers.CacheManager;
import com.ibm.mmms.models.ModelFactory;
import com.ibm.mmms.models.sql.IResultSet;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Group wrapper model. Used to mimic a group object / database object interchange.
 */
public class Group {

    static final String copyright() {
        return "\n\nLicensed Materials - Property of Acme Systems\n"
                + "Package: com.ibm.mmms\n"
                + "(C) Copyright Acme Systems Inc. 2008. All Rights Reserved.\n"
                + "US Government Users Restricted Rights - Use, duplication or\n"
                + "disclosure restricted by GSA ADP Schedule Contract with Acme Systems Inc.\n\n";
        

    }
    /**
     * Existence flag. Maps to database
     */
	public boolean _exists;
	
	/**
	 * Set when this instance has just created its record in the database
	 */
	public boolean _new = false;

	private static final Log log = LogFactory.getLog(Group.class);

	// Flyweight object.
	private com.ibm.mmms.models.objects.Group g;	
    /**
     * Pointer to factory. Used to do getModels for sub-models from within model
     */
    private ModelFactory modelFactory = new ModelFactory();	
	
	/**
	 * 
	 * @param name - group's name
	 * @param desc - desc 
	 * @param vpk - vendor id
	 * @param gid - id
	 */
	public Group(String name, String desc, String vpk, int gid)
	{
		// Marks the group as existing without reading the database, so the caller must pass a
		// stored gid. _new stays false.
		g = new com.ibm.mmms.models.objects.Group();
		this.g.setName(name);
		this.g.setDescription(desc);
		this.g.setVendorId(vpk);
		this.g.setId(gid);
		
		_exists = true;
	}
	
	/**
	 * 
	 * @param name - name 
	 * @param desc - description
	 * @param vpk - vendor
	 */
	public Group(String name, String desc, String vpk)
	{
		// Inserts at once; _exists stays false if the insert or the id read-back fails.
		g = new com.ibm.mmms.models.objects.Group();
		g.setName(name); 
		g.setDescription(desc); 
		g.setVendorId(vpk);
		
		publish();
	}
	
	/**
	 * 
	 * Looks up the group in the database based on id
	 * 
	 * @param gid - Group identifier in database. NOT KEY IN VENDOR
	 */
	public Group(int gid)
	{
		// _exists stays false when no row has this id or the query fails. The cache is not
		// consulted here.
		g = new com.ibm.mmms.models.objects.Group();
		this.g.setId(gid);
		this.lookupById();
	}
	
	/**
	 * 
	 * @return the database identifier for this group. NOT THE KEY
	 */
	public int getId()
	{
		return g.getId();
	}
	
	/**
	 * @return name
	 */
	public String getName()
	{
		return g.getName();
	}
	
	/**
	 * @return description
	 */
	public String getDescription()
	{
		return g.getDescription();
	}
	/**
	 * Does the passed in vendor model have access to modify this group.
	 * 
	 * @param v Vendor model
	 * @return does vendor have ability to modify group?
	 */
	public boolean vendorAccess(Vendor v)
	{
		if (v.getKey().equals(g.getVendorId()))
			return true;
		else
			return false;
	}
	
	/**
	 *
	 * @return the group limit models for each service limited for this group, or null on error or if the group doesn't exist
	 */
	public Vector<Limit> getLimits()
	{
		if(_exists)
    	{
    		// An existing group with no limits yields an empty vector, unlike the null returned on
    		// error or for a missing group.
    		Vector<Limit> limits = new Vector<Limit>();
    		
    		String query = "SELECT sid FROM mmms_grouplimits WHERE gid = " + g.getId();		
    		
    		try
    		{
    			IResultSet rs = Database.query(query);
    			
    			while(rs.next())
    			{
    				String sid = rs.getString("sid");
    				
    				limits.add(modelFactory.getGroupLimitModel(g.getId(), sid));
    			}
    			return limits;
    		}
    		catch (Exception e)
    		{
    			log.error("Error retrieving services for consumer ", e);
    			return null;
    		}    		
    	}
		else
			return null;
	}
	
	/**
	 *
	 * Replaces the group's limit for a service with the given type and value.
	 * The "unlimited" type stores an empty value.
	 * 
	 * @param sid - service id
	 * @param limitType - keys from limit model.
	 * @param limitValue - value associated with key 
	 * @return always true
	 */
	public boolean addLimit(String sid, String limitType, String limitValue)
	{
		// Any existing limit for this service is removed first and a new model fetched for the
		// same group and service. The key and value are then set on that new model. _exists is not
		// checked.
		GroupLimit l = modelFactory.getGroupLimitModel(this.g.getId(), sid);
		
		if(l._exists)
		{
			l.remove();
			l = modelFactory.getGroupLimitModel(this.g.getId(), sid);
		}
		
		if (limitType.equals("unlimited")) limitValue = "";
		
		l.setKey(limitType);
		l.setValue(limitValue);
		return true;
	}
	
	/**
	 * 
	 * Removes a per service limit record from the mmms_grouplimits table
	 * 
	 * NOTE: Does not check if you are a vendor! Do that before you use this!
	 * 
	 * This closes the entry point for this type of service
	 * 
	 * @param sid ServiceID
	 */
	public boolean removeServiceAccess(String sid)
	{
		if(!_exists)
			return false;
		else
		{			
			String query = "DELETE FROM mmms_grouplimits WHERE sid = '" + escapeSql(sid) + "' AND gid = '" + g.getId() + "'";
			
			try
			{
				Database.update(query);
				// Built only to carry the group and service id that address the cached limit for
				// eviction.
				com.ibm.mmms.models.objects.GroupLimit tmpcl = new com.ibm.mmms.models.objects.GroupLimit();
				tmpcl.setGroupId(this.g.getId());
				tmpcl.setServiceId(sid);
				
				try { CacheManager.getCache().remove(tmpcl); } catch (Exception e) { if (Config.cache) log.warn("Error removing model from cache: " + tmpcl.getIdentityKey(), e); }
				return true;
			}
			catch(Exception e)
			{
				log.error("Error removing a groups's access to service", e);
				return false;
			}
		}
	}
	
	/**
	 * 
	 * Removes ourself from the database.
	 * 
	 * 
	 * @return true if successful, false otherwise
	 * 
	 */
	public boolean remove()
	{
		if(!_exists)
			return false;
		else
		{
			return delete();
		}
	}
	
	/**
	 * 
	 * Publish ourself to the database. Doesn't remove anything.
	 * Sets _exists and _new on success.
	 */
	private void publish()
	{
		// Skipped once _exists is set, so this instance never inserts a second row. No validation
		// happens here; escapeSql only doubles quotes.
		if (!this._exists)
        {
            // we assume that the data has been tested for validity by the calling method!!!!
            
            String query = "INSERT INTO mmms_groups VALUES(default, '" + escapeSql(g.getName()) 
                                                         + "', '" + escapeSql(g.getDescription())
                                                         + "', '" + escapeSql(g.getVendorId())
                                                         + "')";
            
            try
            {
                Database.update(query);
            }
            catch (Exception e)
            {
                log.error("Error saving group", e);
                return;
            }
            
            try
            {            
                // Rows with the same name, description and vendor may already exist; ORDER BY id
                // DESC takes the highest id as the row just inserted.
                IResultSet rs = Database.query("SELECT * FROM mmms_groups WHERE name = '" + escapeSql(g.getName()) 
                                                                          + "' AND rdesc = '" + escapeSql(g.getDescription()) 
                                                                          + "' AND vpk = '" + escapeSql(g.getVendorId()) + "' ORDER BY id DESC");
                
                if (rs.next())
                {
                    String identifier = rs.getString("id");
                    g.setId(Integer.parseInt(identifier));
                }
                else
                {
                    // The row was inserted, but this instance stays non-existing, so remove() will
                    // not delete it.
                    log.error("Saved but yet could not find record");
                    this._exists = false;
                    return;
                }
            }
            catch (Exception e)
            {
                log.error("Saved but yet could not find record", e);
                this._exists = false;
                return;
            }
            
            this._exists = true;
            // _new marks only instances that created their record here.
            this._new = true;
            
            try { CacheManager.getCache().put(g); } catch (Exception e) { if (Config.cache) log.warn("Error putting model: " + g.getIdentityKey(), e); }
        }
	}
	
	/**
	 * Will attempt to lookup / populate the instance variables. Assumes the identifier field has a valid value.
	 * Sets _exists if the id was found in the database.
	 */
	private void lookupById()
	{
		try
        {
            IResultSet rs = Database.query("SELECT * FROM mmms_groups WHERE id = " + g.getId());
            
            if (rs.next())
            {                
                this.g.setVendorId(rs.getString("vpk"));
                this.g.setName(rs.getString("name"));
                this.g.setDescription(rs.getString("rdesc"));
                _exists = true;
            }
        }
        catch (Exception e)
        {
            log.error("Group lookup error", e);
            return;
        }
	}
	
	private boolean delete()
	{
		try
        {
			// The group row is deleted first; if that fails, nothing else is touched. If the limit
			// step fails afterwards, the group row is already gone yet false is returned.
			Database.update("DELETE FROM mmms_groups WHERE id = '" + g.getId() + "'");
        }
        catch (Exception e)
        {
            log.error("Error deleting group", e);
            return false;
        }
	    
	    try
        {
            // Each limit model's remove() runs while the rows can still be listed; the bulk DELETE
            // then clears any rows for the group that remain.
            IResultSet rs = Database.query("SELECT sid FROM mmms_grouplimits WHERE gid = '" + g.getId() + "'");
            while (rs.next()) modelFactory.getGroupLimitModel(g.getId(), rs.getString("sid")).remove();
            Database.update("DELETE FROM mmms_grouplimits WHERE gid = '" + g.getId() + "'");
        }
        catch (Exception e)
        {
            log.error("Error deleting group limit", e);
            return false;
        }
        
        // The cache entry is evicted only after both deletes succeeded; _exists is not reset.
        try { CacheManager.getCache().remove(g); } catch (Exception e) { if (Config.cache) log.warn("Error removing model from cache: " + g.getIdentityKey(), e); }
	    
        return true;
	}
	
	/**
	 * Doubles single quotes so the value can be placed inside an SQL string literal.
	 */
	private static String escapeSql(String s)
	{
		// null stays null, and string concatenation then places the text null between the quotes.
		return s == null ? null : s.replace("'", "''");
	}
	
}
