/*
 * Pairs a query text with its parameter objects; the arguments must be given in the order of the ?
 * marks, because prepare binds each one by its position.
 */
package com.ibm.mmms.models.sql;

import java.sql.PreparedStatement;

/**
 * A query text with its parameters, bound in order to the ? marks.
 */
public class SQL {

  private String text;
  private Param[] params;

  static final String copyright() {
      return "\n\nLicensed Materials - Property of Example Holdings\nPackage: com.ibm.mmms\n(C) Copyright Example Holdings 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Holdings.\n\n";
  }

  public SQL(String text, Param... params) { this.text = text; this.params = params; }

  public String text() { return text; }

  public void prepare(PreparedStatement ps)
  {
    // JDBC counts markers from 1, so the parameter at array position 0 goes to marker 1; with no
    // parameters nothing is bound.
    for (int i = 0; i < params.length; i++)
      params[i].prepare(ps, i + 1);
  }

}
