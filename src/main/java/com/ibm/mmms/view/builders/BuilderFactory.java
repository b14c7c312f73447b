/*
 * Picks a Builder by type name. Only the exact, case-sensitive "csv" gives CSV; any other value,
 * including "CSV", gives JSON, and a null type throws NullPointerException.
 */
package com.ibm.mmms.view.builders;

public class BuilderFactory {
	
  final static String copyright()
  {
    return "\n\nLicensed Materials - Property of Example Corp\n"+
    "Package: com.ibm.mmms\n"+
    "(C) Copyright Example Corp. 2008. All Rights Reserved.\n"+
    "US Government Users Restricted Rights - Use, duplication or\n"+
    "disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
  }
  
	public static Builder getBuilder(String type) {
		if (type.equals("csv")) return new CSV();
		return new JSON();
	}
	
}
