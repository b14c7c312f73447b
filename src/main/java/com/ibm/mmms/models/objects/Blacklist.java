package com.ibm.mmms.models.objects;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
* <p>Description: Model of a blacklist of values per metric</p>
*/


public class Blacklist implements Serializable{
    static final long serialVersionUID = 1L;
	static final String copyright(){return "\n\nLicensed Materials - Property of Acme\nPackage: com.ibm.mmms\n(C) Copyright Acme Ltd. 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Acme Ltd.\n\n";}
	
	/**
	 * Maps a metric name to its blacklisted values. Hashtable rejects null keys and values, so
	 * neither metric nor value may be null when adding.
	 */
	private Hashtable<String,Vector<String>> _blacklist;
	
	public Blacklist() {
		super();
		_blacklist = new Hashtable<String, Vector<String>>();
	}


	/**
	 * This function adds a value
	 * to the current blacklist
	 * @param metric
	 * @param value
	 */
	public void add(String metric, String value){
		// Checking first keeps each value at most once per metric; a repeated add is ignored.
		if(!isBlacklisted(metric,value)){
			Vector<String> tmp = _blacklist.get(metric);
			if(tmp == null){
				tmp = new Vector<String>();
				tmp.add(value);
				_blacklist.put(metric,tmp);
			}
			else{
				tmp.add(value);
				_blacklist.put(metric,tmp);
			}
		}
	}
	
	/**
	 * This function tells you if
	 * a value is on a blacklist
	 * @param metric
	 * @param value
	 * @return
	 */
	public boolean isBlacklisted(String metric, String value){
		// An unknown metric has nothing blacklisted.
		Vector<String> tmp = _blacklist.get(metric);
		if(tmp == null){
			return false;
		}
		for(int i = 0;i < tmp.size();i++){
			String s = tmp.get(i);
			if(s.equals(value)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * This function removes a value from
	 * a blacklist
	 * @param metric
	 * @param value
	 * @return
	 */
	public boolean remove(String metric, String value){
		Vector<String> tmp = _blacklist.get(metric);
		if(tmp == null){
			return false;
		}
		// Removes the first equal entry; since add avoids duplicates, that clears the value. An
		// emptied list stays in the table.
		return tmp.remove(value);
	}

	

	/**
	 * @return the blacklist
	 */
	public Hashtable<String, Vector<String>> getBlacklist() {
		// Returns the live table, so changes made through it skip the duplicate check in add.
		return _blacklist;
	}
	

}
