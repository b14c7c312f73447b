/*
 * Models a vendor account. Both constructors run vendorLookup, which loads the vendor by key from
 * the cache or from mmms_venders and sets _exists. The setters change one field and call publish,
 * which inserts the vendor once name, email and password are all non-empty. Passwords are kept as
 * MD5 hashes. getServices, getConsumers and getGroups return null for an unknown vendor and widen
 * their queries from the vendor's own rows to all rows depending on permission.
 */
package com.ibm.mmms.models.standard;

import com.ibm.mmms.Constants;
import com.ibm.mmms.data.Config;
import com.ibm.mmms.data.Database;
import com.ibm.mmms.managers.CacheManager;
import com.ibm.mmms.models.ModelFactory;
import com.ibm.mmms.models.objects.CDRElement;
import com.ibm.mmms.models.sql.IResultSet;
import com.ibm.mmms.models.sql.Int;
import com.ibm.mmms.models.sql.SQL;
import com.ibm.mmms.models.sql.Varchar;
import com.ibm.mmms.utils.MD5;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Vendor {
		
	/**
	 * Replaced by the cached instance on a cache hit in vendorLookup.
	 */
	public com.ibm.mmms.models.objects.Vendor v;
 
	static final String copyright(){ return "\n\nLicensed Materials - Property of Example Corp.\nPackage: com.ibm.mmms\n(C) Copyright Example Corp. 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; }	
	
	
	/**
	 * Set by a successful lookup or insert and cleared by delete. It gates publish and the list
	 * methods.
	 */
	public boolean _exists=false;
	
	private ModelFactory modelFactory=new ModelFactory();
	
	private static final Log log=LogFactory.getLog(Vendor.class);
	
	public Vendor(String name){		
		this.v=new com.ibm.mmms.models.objects.Vendor();
		this.v.setName(name);
		this.vendorLookup();
	}
	/**
	 * The argument is cast to String, so any other type throws ClassCastException.
	 */
	public Vendor(Object vpk){
		this.v=new com.ibm.mmms.models.objects.Vendor();
		this.v.setKey((String) vpk);
		this.vendorLookup();
	}
	
	public void setEmail(String email){
		this.v.setEmail(email);
		this.publish();
	}
	
	
	public void setPass(String pass){
		// Hashed before storing, so authenticatePassword compares hashes rather than plain text.
		this.v.setPass(MD5.hash(pass));
		this.publish();
	}
	
	public String getKey(){
		return this.v.getKey();
	}
	
	public int getPermission(){
		return this.v.getPermission();
	}
	
	/**
	 * Two passes: the first builds Service models with empty element lists, and the second queries
	 * each sid's CDR elements and rebuilds the model. Returns null for an unknown vendor, no
	 * services, or any query error.
	 */
	public Vector<Service> getServices(){
		if(!_exists)
			return null;
		Vector<Service> services=null,servicesWithElements=null;
		IResultSet rs=null;
		String query="";
		SQL sql=null;
		/*
		 * First get a list of services/sids associated with the vendorId
		 * permission 1 sees all services
		 */
		if(this.v.getPermission()==Constants.ADMIN){
			query="SELECT * FROM mmms_services";
			sql = new SQL(query);	
		}else{
			query="SELECT * FROM mmms_services WHERE vid = ?";
			sql = new SQL(query, new Varchar(this.v.getKey()));
		}
		int count=0;
		try {
			rs=Database.query(sql);
			String name,sid,desc="";
			services=new Vector<Service>();
			servicesWithElements=new Vector<Service>();
			while(rs.next()){
				name=rs.getString("name");
				sid=rs.getString("sid");
				desc=rs.getString("rdesc");
				// A placeholder; only its name, sid and description are reused in the second pass.
				services.add(modelFactory.getServiceModel(name, this.v.getKey(), sid, new Vector<CDRElement>(), desc, false));
				count+=1;
			}
			rs=null;
			/*
			 * For each service found/created, collect the CDR elements 
			 */
			Service s;
			int sizeofs=services.size();
			CDRElement e;
			String enums="";
			Vector<CDRElement> elements;
			for(int i=0; i<sizeofs; i++){
				s=services.get(i);
				rs=Database.query(new SQL("SELECT * FROM mmms_cdrelements WHERE sid = ?", new Varchar(s.getServiceId())));
				elements=new Vector<CDRElement>();
				while(rs.next()){
					e=new CDRElement();
					e.setName(rs.getString("name"));
					e.setType(rs.getString("cdrtype"));
					// Only the string "1" marks an element as required; null or any other value
					// means optional.
					if("1".equals(rs.getString("required"))){
						e.setRequired(true);
					}else{
						e.setRequired(false);
					}
					enums=rs.getString("enums");
					// A null or empty enums column leaves the element's enum unset.
					if(enums!=null && !"".equals(enums)){
						e.setEnum(enums);
					}
					elements.add(e);
				}
				servicesWithElements.add(modelFactory.getServiceModel(s.getName(), this.v.getKey(), s.getServiceId(), elements, s.getDescription(), false));
			}
		} catch (Exception e) {
			log.error("Error getting vender Info from db ",e);
			return null;
		}
		// No services gives null rather than an empty vector.
		if(count==0)
			return null;
		else{
			/*
			 * Return data
			 */
			return servicesWithElements;
		}
	}
	
	/**
	 * Return the list of all cid associated with this vendor
	 * @return Vector<Consumer>
	 */
	public Vector<Consumer> getConsumers(){
		if(!_exists)
			return null;
		Vector<Consumer> c=new Vector<Consumer>();
		String query="";
		SQL sql=null;
		/*
		 * Get list of consumers registered based on permissions
		 */
		if(this.v.getPermission()==Constants.USER){
			query="SELECT cid FROM mmms_consumers WHERE vpk = ?";
			sql = new SQL(query, new Varchar(this.v.getKey()));	
		}else{
			query="SELECT * FROM mmms_consumers";
			sql = new SQL(query);
		}
		try {
			IResultSet rs=Database.query(sql);
			while(rs.next()){
				c.add(modelFactory.getConsumerModel(null, null, this.v.getPermission()==Constants.USER ? this.v.getKey() : rs.getString("vpk"),0, rs.getString("cid"),null));
			}
			return c;
		} catch (Exception e) {
			log.error("Error getting consumers of a vender ",e);
		}
		return null;
	}
	
	/**
	 * Return the list of all groups associated with this vendor
	 * @return Vector<Group>
	 */
	public Vector<Group> getGroups(){
		if(!_exists)
			return null;
		Vector<Group> g=new Vector<Group>();
		String query="";
		SQL sql=null;
		/*
		 * Get list of groups registered based on permissions
		 */
		if(this.v.getPermission()==Constants.USER){
			query="SELECT * FROM mmms_groups WHERE vpk = ?";
			sql = new SQL(query, new Varchar(this.v.getKey()));	
		}else{
			query="SELECT * FROM mmms_groups";
			sql = new SQL(query);
		}
		try {
			IResultSet rs=Database.query(sql);
			while(rs.next()){
				g.add(modelFactory.getGroupModel(rs.getString("name"),rs.getString("rdesc"),rs.getString("vpk"),rs.getInt("id")));
			}
			return g;
		} catch (Exception e) {
			log.error("Error getting consumers of a vender ",e);
		}
		return null;
	}
	
	
	/**
	 * Hashes the new password and updates by vkey without checking _exists. It returns false only
	 * when the update throws.
	 */
	public boolean updatePassword(String newpw){
		this.v.setPass(MD5.hash(newpw));
		String query = "UPDATE mmms_venders SET pass = ? WHERE vkey = ?";
        SQL sql = new SQL(query, new Varchar(this.v.getPassword()), new Varchar(this.v.getKey()));
        try {
			Database.update(sql);
			/*
			 * Add model to the cache
			 */
			try {
				(CacheManager.getCache()).put(this.v);
			} catch (Exception e) {
				if(Config.cache)
		    		log.warn("Error adding model to cache: "+this.v.getIdentityKey() ,e);
            }
			return true;
		} catch (Exception e) {
			log.error("Error updating password",e);
			return false;
		}
	}
	
	private void publish(){
		// Inserts only once, and only when all three fields are non-empty. For example, setEmail
		// before any password writes nothing; the later setPass does the insert. New vendors get
		// USER permission.
		if(this.v.getName()!=null && this.v.getEmail()!=null && this.v.getPassword()!=null &&
		   !"".equals(this.v.getName()) && !"".equals(this.v.getEmail()) && !"".equals(this.v.getPassword()) && !this._exists){
			String query="INSERT INTO mmms_venders (name,email,vkey,pass,permissions) VALUES(?,?,?,?,?)";
            SQL sql = new SQL(query, new Varchar(this.v.getName()), new Varchar(this.v.getEmail()),
            						 new Varchar(this.v.getKey()),new Varchar(this.v.getPassword()),
            						 new Int(Constants.USER));
            int result;
			try {
				result = Database.update(sql);
				// The cache is filled and _exists set only when exactly one row was inserted.
				if(result==1){
					try {
						(CacheManager.getCache()).put(this.v);
					} catch (Exception e) {
						if(Config.cache)
			    			log.warn("Error adding model to cache: "+this.v.getIdentityKey() ,e);
	                }
					this._exists=true;
				}
			} catch (Exception e) {
				log.error("Error saving vendor info",e);
				return;
			}
		}
	}
	
	
	public void delete(){
		if(this._exists){
			String query="DELETE FROM mmms_venders WHERE vkey = ?";
            SQL sql = new SQL(query, new Varchar(this.v.getKey()));
            int result;
			try {
				result = Database.update(sql);
				// The cache entry and the flag are cleared only when exactly one row was deleted.
				if(result==1){
					try {
						(CacheManager.getCache()).remove(this.v);
					} catch (Exception e) {
						if(Config.cache)
							log.warn("Error removing model from cache: "+this.v.getIdentityKey() ,e);
	                }
					this._exists=false;
				}
			} catch (Exception e) {
				log.error("Error deleting vendor",e);
				return;
			}
		}
	}

	public boolean authenticatePassword(String pass){
		return (this.v.getPassword().equals(MD5.hash(pass)));
	}
	
	public boolean authenticateVendorKey(String vpk){
		return (this.v.getKey().equals(vpk));
	}
	
	private void vendorLookup(){
		com.ibm.mmms.models.objects.Vendor tmp=null;
		
		/*
		 * Check for model in the cache
		 */
		try {
			// A cache hit replaces v outright and skips the database.
			tmp = (com.ibm.mmms.models.objects.Vendor) (CacheManager.getCache()).get(this.v);
		} catch (Exception e) {
			if(Config.cache)
	    		log.warn("Error getting model: "+this.v.getIdentityKey() ,e);
		}
		
		/*
		 * We found the model in cache, use it
		 */
		if (tmp!=null) {
			this.v=tmp;
			this._exists=true;
		}else{ // we didn't find the model, getting from database
			String query="SELECT * FROM mmms_venders WHERE vkey = ?";
            SQL sql = new SQL(query, new Varchar(this.v.getKey()));
			try {
				IResultSet rs=Database.query(sql);
				if(rs.next()){
					this.v.setName(rs.getString("name"));
					this.v.setEmail(rs.getString("email"));
					this.v.setPass(rs.getString("pass"));
					// A non-numeric id or permissions column throws here. The outer catch logs it,
					// leaving _exists false while name, email and password are already set.
					this.v.setId(Integer.parseInt(rs.getString("id")));
					this.v.setKey(rs.getString("vkey"));
					this.v.setPermission(Integer.parseInt(rs.getString("permissions")));
					/*
		             * Add model to the cache
		             */
		            try {
		                (CacheManager.getCache()).put(this.v);
		            } catch (Exception e) {
		            	if(Config.cache)
		            		log.warn("Error adding model to cache: "+this.v.getIdentityKey() ,e);
		            }
					/* 
					 * flag object as existing
					 */
					this._exists=true;
				}
			} catch (Exception e) {
				log.error("Error getting vender Info from db ",e);
			}
		}
	}

}
