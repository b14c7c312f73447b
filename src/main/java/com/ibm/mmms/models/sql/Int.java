/*
 * Binds a long value to one numbered marker of a prepared statement, for use as a query parameter.
 */
package com.ibm.mmms.models.sql;

import java.sql.PreparedStatement;

public class Int implements Param {

  private long value;

  static final String copyright() {
      return "\n\nLicensed Materials - Property of Example Holdings\nPackage: com.ibm.mmms\n(C) Copyright Example Holdings 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Holdings.\n\n";
  }

  public Int(long l) { value = l; }

  public void prepare(PreparedStatement ps, int index)
  {
    try {
      // An exception from the bind is printed here and not passed on to the caller.
      ps.setLong(index,value);
    } catch (Exception e) { e.printStackTrace(); }
  }

}
