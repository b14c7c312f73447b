package com.ibm.mmms.annotations;

/**
 * The copyright notice that the classes' copyright() methods return.
 */
public final class Copyright {
	public static final String NOTICE = "\n\nLicensed Materials - Property of Example Corp\n" + "Package: com.ibm.mmms\n" + "(C) Copyright Example Corp. 2008. All Rights Reserved.\n" + "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";

	private Copyright() {}
}
