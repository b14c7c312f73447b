/*
 * Holds a limit key and value for one group on one service, with an optional consumer id, set
 * separately or from one key=value string. A flag set by setValue or setLimit makes isLimited
 * true; otherwise the result depends on Helper.validate passing both key and value.
 */
package com.ibm.mmms.models.objects;

import com.ibm.mmms.utils.Helper;

import java.io.Serializable;

public class GroupLimit implements ModelObject,Serializable{
    static final long serialVersionUID = 1L;
	static final String copyright(){return "\n\nLicensed Materials - Property of Acme\nPackage: com.ibm.mmms\n(C) Copyright Acme Ltd. 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Acme Ltd.\n\n";}
	
	public void setGroupId(int gid){
		_gid = gid;
	}
	
	public void setConsumerId(String cid){
		_cid = cid;
	}
	
	public void setServiceId(String sid){
		_sid = sid;
	}
	
	public void setKey(String key){
		_key = key;
	}
	
	public void setValue(String value){
		_value = value;
		// Marks the object limited even when the value is null.
		_limited = true;
	}
	
	public void setLimit(String limit){
		// A rejected string leaves all fields and the flag untouched.
		if(!Helper.validate(limit)){
			return;
		}
		
		// Example: "calls=100" sets key calls and value 100; "calls" sets only the key, yet the
		// object still counts as limited.
		String[] args = limit.split("=");
		if(args.length > 0){
			_key = args[0];
			if(args.length == 2){
				_value = args[1];
			}
		}
		_limited = true;
	}
	
	public int getGroupId(){
		return _gid;
	}
	
	public String getServiceId(){
		return _sid;
	}
	
	public String getKey(){
		return _key;
	}
	
	public String getValue(){
		return _value;
	}
	
	public String getConsumerId(){
		return _cid;
	}
	
	public boolean isLimited(){
		if(_limited){
			return true;
		}
		if(Helper.validate(_key)&&Helper.validate(_value)){
			return true;
		}
		return false;
	}
	
	@Override
	public String getIdentityKey() {
		// Built from group and service ids only; the consumer id is not part of it, so group 4 and
		// service "s1" give "gid_4_sid_s1".
		return "gid_"+_gid+"_sid_"+_sid;
	}
	
	
	private String _sid;
	private String _key;
	private String _value;
	private String _cid;
	/**
	 * 0 until setGroupId is called, which shows as "gid_0" in the key.
	 */
	private int _gid;
	private boolean _limited = false;

}
