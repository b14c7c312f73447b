/*
 * Describes one record field by name, type, required flag and an optional set of allowed values,
 * built through setters or by parsing a colon-separated spec. setEnum fills the allowed-value
 * table that validateEnum checks, and toString writes the spec back out. A value can be attached
 * with setValue, kept apart from the spec.
 */
package com.ibm.mmms.models.objects;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CDRElement implements ModelObject, Serializable{
    static final long serialVersionUID = 1L;
	static final String copyright(){return "\n\nLicensed Materials - Property of Acme\nPackage: com.ibm.mmms\n(C) Copyright Acme Ltd. 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Acme Ltd.\n\n";}
	
	public CDRElement(){
		super();
	}
	/**
	 * Parses an element of the form name:type:required:enum1@enum2...
	 * @param element
	 */
	public CDRElement(String element) {
		super();
		// split drops trailing empty parts, so "id:int:" yields two parts and required keeps its
		// default of true.
		String[] args = element.split(":");
		try{
		if(args.length > 0){
			setName(args[0]);
			if(args.length > 1){
				setType(args[1]);
				if(args.length > 2 ){
					// Only the exact text "false" clears required; any other third part leaves it
					// true.
					if(args[2].equals("false")){
						setRequired(false);
					}
					if(args.length > 3){
						// Example: "status:string:true:on@off" gives name status, type string,
						// required, allowed values on and off.
						setEnum(args[3]);
					}
				}
			}
		}
		}
		catch(Exception e){
			// Fields set before the failure keep their values, and the object is still created.
			log.fatal("Failed to create internal cdr element");
		}
	}
	
	public void setName(String s){
		name = s;
	}
	public void setType(String s){
		type = s;
	}
	public void setRequired(boolean s){
		required = s;
	}
	public void setNickname(String s){
		nickname = s;
	}
	public String getNickname(){
		return this.nickname;
	}
	public void setEnum(String s){
		en = s;
		// An empty string is stored but leaves isEnumerated false; a second call adds to the table
		// rather than replacing it.
		if(s.length()>0){
			String[] part = s.split("@");
			for(int i = 0;i < part.length;i++)
				enumeration.put(part[i],"1");
			isEnumerated  = true;
		}
	}
	public String getEnum(){
		// Example: a stored "on@off" comes back as "on,off"; empty when no enum was set.
		return en == null ? "" : en.replace("@",",");
	}
	public boolean validateEnum(String s){
		// The required flag makes no difference: any value passes unless an enum was set, and then
		// only listed values pass.
		if((!required)&&(!isEnumerated)){
			return true;
		}
		else if(!isEnumerated){
			return true;
		}
		else{
			String tmp = enumeration.get(s);
			if(tmp != null){
				return true;
			}
		}
		return false;
	}
	public String getName(){
		return name;
	}
	public String getType(){
		return type;
	}
	public void setValue(String s){
		value = s;
	}
	public String getValue(){
		return value;
	}
	public boolean isRequired(){
		return required;
	}
	public boolean isEnumerated(){
		return isEnumerated;
	}
	
	@Override
	public String toString() {
		String ex = "";
		if(!isRequired()){
			ex = "false";
		}
		else{
			ex = "true";
		}
		if(isEnumerated()){
			ex += ":";
			// Hashtable key order need not match the given order, so values may come out
			// reordered.
			Enumeration<String> en = enumeration.keys();
			while(en.hasMoreElements()){
				String key = en.nextElement();
				ex += key+"@";
			}
			//removes last '@'
			if(ex.length()>1){
				ex = ex.substring(0,ex.length()-1);
			}
		}
		// Example: "status:string:true:on@off"; without an enum the result ends at the required
		// flag, as in "id:int:true".
		return getName()+":"+getType()+":"+ex;
	}
	
	public String getIdentityKey() {
		return "";
	}
	
	private String name;
	private String type;
	private String value;
	private String en;
	private String nickname;
	private Hashtable<String,String> enumeration = new Hashtable<String,String>();
	private boolean isEnumerated = false;
	/**
	 * Defaults to true, so a parsed spec with fewer than three parts is required.
	 */
	private boolean required = true;
	private final static Log log = LogFactory.getLog(CDRElement.class);
}
