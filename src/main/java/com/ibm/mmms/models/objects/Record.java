package com.ibm.mmms.models.objects;

import java.io.Serializable;

/**
 * <pre>
 * This is used to store the records logged by users on Vendor's websites
 * </pre>
 */
public class Record implements ModelObject, Serializable {

  static final String copyright()
  {
      return "\n\nLicensed Materials - Property of Northwind Systems\nPackage: com.ibm.mmms\n(C) Copyright Northwind Systems 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Northwind Systems.\n\n";
  }
  
  /**
      Used for Serialization (Library).
      @see java.io.Serializable
  */
  static final long serialVersionUID = 1L;
  
  /**
   * Leaves every field null, so setData must run before toString.
   */
  public Record () { }
  
  public void setData(CDRElement[] data) { _data = data; } 
  public void setServiceId(String sid) { _sid = sid; }
  public void setCid(String cid) { _cid = cid; }

  public CDRElement[] getData() {return _data;}
  public String getServiceId() {return _sid; }
  public String getCid(){return _cid; } 
  
  public String toString()
  {
      String ret = "SID: " + _sid + " / CID: "+_cid;
      // Throws NullPointerException if no data array was set.
      int size = _data.length;
      for(int i = 0; i < size; i++)
      {
          CDRElement e = _data[i];
          // Each element adds " / name : value : type".
          ret += " / "+e.getName() + " : " + e.getValue() + " : " + e.getType();
      }
      
      return ret;
  }
  
  /**
   * Always empty, so every record has the same identity key.
   */
  public String getIdentityKey() {
    return "";
  }
  
  /**
      The field names and their values in an array
  */
  private CDRElement[] _data;
  
  /**
      The service ID
  */
  private String _sid;
  
  /**
      The CID (session ID)
  */
  private String _cid;
  
}
