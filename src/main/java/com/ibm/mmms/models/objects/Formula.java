/*
 * Holds a named formula text tied to a service id and a formula id, with its identity key built
 * from the service and formula ids.
 */
package com.ibm.mmms.models.objects;

import java.io.Serializable;

public class Formula implements ModelObject,Serializable {
    static final long serialVersionUID = 1L;
	static final String copyright(){return "\n\nLicensed Materials - Property of Acme\nPackage: com.ibm.mmms\n(C) Copyright Acme Ltd. 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Acme Ltd.\n\n";}
	private String _f;
	private String _name;
	private String _sid;
	/**
	 * -1 until setFormulaId is called, so an unset formula's key ends in "_fid_-1".
	 */
	private int _fid = -1;
	

	public Formula() {
		super();
	}
	

	public void setFormula(String f){
		_f = f;
	}
	
	public void setName(String name){
		_name = name;
	}
	
	public void setServiceId(String sid){
		_sid = sid;
	}
	
	public void setFormulaId(int fid){
		_fid = fid;
	}
	
	
	public String getFormula(){
		return _f;
	}
	
	public String getName(){
		return _name;
	}
	
	public String getServiceId(){
		return _sid;
	}
	
	public int getFormulaId(){
		return _fid;
	}



	@Override
	public String getIdentityKey() {
		// Example: service "s1" with formula id 3 gives "sid_s1_fid_3"; name and text do not
		// change it.
		return "sid_"+_sid+"_fid_"+_fid;
	}
}
