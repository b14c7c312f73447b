package com.ibm.mmms.models.objects;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <pre>
 * This class holds information about each Service registered through MMMS. The information this class
 * contains includes any row in the service_list table and the blacklist of each metric. Data manipulation
 * happens in the respective DAO's. For more information about the DAO's check the abstract  class
 * definition
 * </pre>
 */

public class Service implements ModelObject, Serializable {

	 static final String copyright()
     {
         return "\n\nLicensed Materials - Property of Northwind Systems\nPackage: com.ibm.mmms\n(C) Copyright Northwind Systems 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Northwind Systems.\n\n";
     }
	 
	/**
	 * Used for Serialization (Library).
	 * @see java.io.Serializable
	 */
	static final long serialVersionUID = 1L;

	public void setName (String name) { _name = name; }
	public void setVendorId (String vid) { _vid = vid; }
	public void setServiceId (String sid) { _sid = sid; }
	/**
	 * Keeps the given vector itself, so later changes by the caller show here. _full gets recordId
	 * and cid first, then the elements, which gives the export column order.
	 */
	public void setElements (Vector<CDRElement> elements) {
	  _elements = elements;
	  
	  // fill hash too
	  for(int i=0; i<_elements.size(); i++) {
	    CDRElement e = _elements.get(i);
	    _elementsByName.put(e.getName(), e);
	  }
	  
	  _full.add(new CDRElement("recordId:int"));
    _full.add(new CDRElement("cid:text"));
	  for(int i=0; i<_elements.size(); i++) {
	    _full.add(_elements.get(i));
	  }
	}
	public void addToBlacklist (String metric, String value) {
		this._blacklist.add(metric, value);
	}
	public boolean isBlackListed (String metric, String value) {
		return this._blacklist.isBlacklisted(metric, value);
	}
	public Hashtable<String, Vector<String>> getBlacklistList () {
		return this._blacklist.getBlacklist();
	}
	public boolean removeFromBlacklist (String metric, String value) {
		return this._blacklist.remove(metric, value);
	}
	
	/**
	 * Matches by name, not identity, in all three collections.
	 */
	public void removeElement(CDRElement e) {
	  for(int i=0; i<_elements.size(); i++) {
      if(_elements.get(i).getName().equals(e.getName())) {
        _elements.remove(i);
      }
    }
	  for(int i=0; i<_full.size(); i++) {
      if(_full.get(i).getName().equals(e.getName())) {
        _full.remove(i);
      }
    }
	  _elementsByName.remove(e.getName());
	}
	
	/**
	 * A match is replaced by moving e to the end of the vector, so the column order changes.
	 */
	public void updateElement(CDRElement e) {
    for(int i=0; i<_elements.size(); i++) {
      if(_elements.get(i).getName().equals(e.getName())) {
        _elements.remove(i);
        _elements.add(e);
      }
    }
    for(int i=0; i<_full.size(); i++) {
      if(_full.get(i).getName().equals(e.getName())) {
        _full.remove(i);
        _full.add(e);
      }
    }
    _elementsByName.put(e.getName(), e);
  }
	
	/**
	 * Appends to both vectors. An existing name is replaced only in the map.
	 */
	public void addElement(CDRElement e) {
	  // add to elements, full and elementsByName
	  _elements.add(e);
	  _full.add(e);
    _elementsByName.put(e.getName(), e);
	}
	
	public void setDescription(String desc) {this._desc = desc; }
	
	public String getName() { return this._name; }
	
	public String getVendorId() { return this._vid; }
	
	public String getServiceId() { return this._sid; }
	
	public Vector<CDRElement> getElements() { return _elements; }
	public Vector<CDRElement> getElementsForExport() { return _full; }
	
	/**
	 * recordId and cid live only in _full, so they are answered with fresh elements. Unknown keys
	 * give null.
	 */
	public CDRElement getElement(String key) { 
	  if(key.equals("recordId"))
	    return new CDRElement("recordId:int");
	  else if(key.equals("cid"))
	    return new CDRElement("cid:text");
	  else
	    return _elementsByName.get(key);
	}
	
	public String getDescription() { return this._desc; }

	/**
	 * Joins the toString values with commas, so two elements give "A,B". The result is empty when
	 * there are none.
	 */
	public String getElementsString() {
	  String ret = "";
	  for(int i=0; i<_elements.size(); i++) {
	    ret += _elements.get(i).toString() + ",";
	  }
	  // Strips the trailing comma the loop always leaves.
	  if(ret.length() > 1)
	    return ret.substring(0, ret.length()-1);
	  else
	    return ret;
	}
	
	/**
	 * A human-readable string that represents the service in clear-text.
	 */
	private String _desc;

	/**
	 * A human readable string that represents the service name.
	 * The alias assigned to the service with which the vendor wants to reference the service later.
	 */
	private String _name;

	/**
	 * The ID of the Vendor this service was registered with.
	 */
	private String _vid;
	/**
	 * The identifier assigned to the service.
	 */
	private String _sid;
	/**
	 * The column names and their types in an ordered array
	 */
	private Vector<CDRElement> _elements;
	/**
	 * Export columns: recordId, cid, then the elements.
	 */
	private Vector<CDRElement> _full;
	private Hashtable<String, CDRElement> _elementsByName;
	
	/**
	 * Blacklist per field.
	 */
	private Blacklist _blacklist;
	public Service () {
		this._elements = new Vector<CDRElement>();
		this._full = new Vector<CDRElement>();
		this._elementsByName = new Hashtable<String, CDRElement>();
		this._blacklist = new Blacklist();
	}
	
  /**
   * A null id yields "sid_null".
   */
  public String getIdentityKey() {
    return "sid_" + this._sid;
  }
	
}
