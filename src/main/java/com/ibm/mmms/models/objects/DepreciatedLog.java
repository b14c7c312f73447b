/*
 * Records one call to an API by a vendor key at a timestamp, through plain setters and getters;
 * every instance returns the same empty identity key.
 */
package com.ibm.mmms.models.objects;

import java.io.Serializable;

/**
* <p>Description: Model of a deprecated API retrievals</p>
*/


public class DepreciatedLog implements ModelObject,Serializable{
    static final long serialVersionUID = 1L;
	static final String copyright(){return "\n\nLicensed Materials - Property of Acme\nPackage: com.ibm.mmms\n(C) Copyright Acme Ltd. 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Acme Ltd.\n\n";}
	/**
	 * 0 until setTimestamp is called; its unit is whatever the caller passes.
	 */
	private long timestamp;
	private String vpk;
	private String api;
	
	public DepreciatedLog(){
		
	}

	public void setTimestamp(long s){
		timestamp = s;
	}
	
	public void setVendorKey(String s){
		vpk = s;
	}

	public void setAPI(String s){
		api = s;
	}

	public long getTimestamp(){
		return timestamp;
	}

	public String getVendorKey(){
		return vpk;
	}

	public String getAPI(){
		return api;
	}

	@Override
	public String getIdentityKey() {
		return "";
	}
}
