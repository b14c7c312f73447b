/*
 * Holds a consumer's name, vendor key, email, group id, consumer id and bound service id, filled
 * by setters and read by getters. Its identity key combines only the consumer id and vendor key.
 */
package com.ibm.mmms.models.objects;

import java.io.Serializable;

/**
* <p>Description: Model of a valid consumer</p>
*/


public class Consumer implements ModelObject,Serializable{
    static final long serialVersionUID = 1L;
	static final String copyright(){return "\n\nLicensed Materials - Property of Acme\nPackage: com.ibm.mmms\n(C) Copyright Acme Ltd. 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Acme Ltd.\n\n";}
	
	
	public Consumer(){
		
	}
	
	public void setName(String name){
		_name = name;
	}
	
	public void setVendorKey(String vpk){
		_vpk = vpk;
	}
	
	public void setEmail(String email){
		_email = email;
	}
	
	public void setGroupId(int groupid){
		_groupid = groupid;
	}
	
	public void setConsumerId(String cid){
		_cid = cid;
	}
	
	/**
	 * Stores the id read by getServiceId; it is not part of the identity key.
	 */
	public void bindServiceId(String sid){
		_sid = sid;
	}
	
	
	public String getServiceId(){
		return _sid;
	}
	
	public String getConsumerId(){
		return _cid;
	}
	
	
	public String getName(){
		return _name;
	}
	
	public String getVendorKey(){
		return _vpk;
	}
	
	public String getEmail(){
		return _email;
	}
	
	public int getGroupId(){
		return _groupid;
	}
	
	@Override
	public String getIdentityKey() {
		// Example: consumer id "c1" and vendor key "v9" give "cid_c1_vpk_v9"; an unset field shows
		// as "null".
		return "cid_"+_cid+"_vpk_"+_vpk;
	}
	
	private String _name;
	private String _vpk;
	private String _email;
	private String _cid;
	/**
	 * 0 until setGroupId is called.
	 */
	private int _groupid;
	private String _sid;

}
