/*
 * Holds a group's name, description, key, vendor id and numeric id through setters and getters;
 * its identity key combines the name and vendor id.
 */
package com.ibm.mmms.models.objects;

import java.io.Serializable;

/**
* <p>Description: Model of a valid group</p>
*/


public class Group implements ModelObject,Serializable{
    static final long serialVersionUID = 1L;
	static final String copyright(){return "\n\nLicensed Materials - Property of Acme\nPackage: com.ibm.mmms\n(C) Copyright Acme Ltd. 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Acme Ltd.\n\n";}
	
	
	public Group(){
		
	}

	public void setName(String s){
		name = s;
	}
	public void setDescription(String s){
		desc = s;
	}
	public void setKey(String s){
		key = s;
	}
	public void setVendorId(String s){
		// Stored in the field that getVendorId reads and the identity key uses.
		vpk = s;
	}
	public void setId(int s){
		id = s;
	}
	public int getId(){
		return id;
	}
	
	public String getName(){
		return name;
	}
	public String getDescription(){
		return desc;
	}
	public String getKey(){
		return key;
	}
	public String getVendorId(){
		return vpk;
	}
	

	@Override
	public String getIdentityKey() {
		// Example: name "gold" with vendor id "v9" gives "name_gold_vpk_v9"; id, key and
		// description are left out, so groups differing only there share a key.
		return "name_"+name+"_vpk_"+vpk;
	}
	
	private String name; 
	private String desc;
	private String key;
	private String vpk;
	/**
	 * 0 until setId is called.
	 */
	private int id;	
}
