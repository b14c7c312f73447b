/*
 * Wraps a double as a SQL parameter. prepare binds it with setDouble at the given index.
 */
package com.ibm.mmms.models.sql;

import java.sql.PreparedStatement;

public class Decimal implements Param {

  private double value;

  static final String copyright() {
      return "\n\nLicensed Materials - Property of Example Holdings\nPackage: com.ibm.mmms\n(C) Copyright Example Holdings 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Holdings.\n\n";
  }

  public Decimal(double d) { value = d; }

  public void prepare(PreparedStatement ps,int index)
  {
    // A binding failure is printed and swallowed, so the caller gets no sign that the slot was
    // left unbound.
    try {
      ps.setDouble(index,value);
    } catch (Exception e) { e.printStackTrace(); }
  }

}
