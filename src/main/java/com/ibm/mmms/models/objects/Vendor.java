package com.ibm.mmms.models.objects;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.utils.MD5;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <pre>
 * This class holds information about each Vendor (user) registered through MMMS.
 * This is serialized and used to store vendor information for the entire application. This information
 * is later used to validate user requests and dispatch the correct service handler that will 
 * correctly handle some of the information processing. 
 * </pre>
 */

public class Vendor implements ModelObject, Serializable {

	static final String copyright()
    {
        return "\n\nLicensed Materials - Property of Northwind Systems\nPackage: com.ibm.mmms\n(C) Copyright Northwind Systems 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Northwind Systems.\n\n";
    }
	/**
	 * Used for Serialization (Library).
	 * @see java.io.Serializable
	 */
	static final long serialVersionUID = 1L;
	
	/**
	 * Recomputes the key from the name, replacing any key set earlier, so call setKey afterwards
	 * to keep a stored key.
	 */
	public void setName (String name) 
	{ 
	  this._name = name;
	  this._key = generateKey(name);
  }
	public void setEmail (String email) { this._email = email; }
	public void setPass (String pass) { this._pass = pass; }
	public void setId (int id) { this._id = id; }
  public void setKey (String key) { this._key = key;}
	public void setPermission(int perm) { this._perm = perm; }
	
	public String getName() { return this._name; }
	public String getEmail() { return this._email; }
	public int getId() { return this._id; } 
	public String getKey() { return this._key; }
	
public int getPermission() { return this._perm;} 
	public String getPassword() { return this._pass; }
	
	private static final Log log = LogFactory.getLog(Vendor.class);
	
	/**
	 * Without a configured key the name alone is hashed. Otherwise name and key characters
	 * alternate until the key runs out, then the rest of the name follows: "abc" with "XY" gives
	 * "aXbYc". Extra key characters are dropped.
	 */
	private String generateKey(String name) {
	  String hashkey = Config.key;
	  
    if(hashkey == null || hashkey.length() == 0)
      return MD5.hash(name);
    
    // interleave the characters of the name with those of the configured key
    String prep = "";
    try {
	  int keyLength = hashkey.length(), nameLength = name.length();
	  for(int i=0; i<nameLength; i++) {
	    if(i < keyLength) {
	      prep += name.charAt(i) + "" + hashkey.charAt(i);
	    } else {
	      prep += name.charAt(i);
	    }
	  }
    } catch (Exception e) {
      log.error("Problem with generateKey() function, reverting to secondary method",e);
      prep = name + hashkey;
    }
	  
    return MD5.hash(prep);
	}
	
	public String _name;
	public String _email;

	public String _pass;
	public int _id;
  public String _key;
  public int _perm;
  /**
   * Built from the hash, so vendors with the same name under the same configured key get the same
   * identity key.
   */
  public String getIdentityKey() {
    return "vpk_" + this._key;
  }
  
}
