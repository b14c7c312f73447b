/*
 * Checked exception for service failures: the message constructor prefixes a fixed label to the
 * given text, while the throwable constructor wraps a cause, whose string form becomes the
 * message.
 */
package com.ibm.mmms.models.exception;

public class ServiceException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	static final String copyright()
	{
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mmms\n(C) Copyright Example Corp. 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}
	
	public ServiceException(String message)
	{
		super("MMMS Service Exception - " + message);
	}
	
	public ServiceException(Throwable throwable)
	{
		super(throwable);
	}

}
