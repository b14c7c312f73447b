/*
 * Holds a limit rule for a metric under a type, given either as a pattern string or as a numeric
 * start-to-end range, fixed at construction and read back through getters.
 */
package com.ibm.mmms.models.objects;

import java.io.Serializable;

public class AdvancedLimit implements ModelObject,Serializable {
    static final long serialVersionUID = 1L;
		static final String copyright(){return "\n\nLicensed Materials - Property of Acme\nPackage: com.ibm.mmms\n(C) Copyright Acme Ltd. 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Acme Ltd.\n\n";}
	
	private String type;
	private String metric;
	private String regex;
	
	private long start;
	private long end;
	
	/**
	 * Pattern form: start and end keep their default of 0.
	 */
	public AdvancedLimit(String type, String metric, String regex) {
		super();
		this.type = type;
		this.metric = metric;
		this.regex = regex;
	}
	
	/**
	 * Range form: regex stays null, and nothing checks that start is not greater than end.
	 */
	public AdvancedLimit(String type, String metric, long start, long end) {
		super();
		this.type = type;
		this.metric = metric;
		this.start = start;
		this.end = end;
	}



	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return the metric
	 */
	public String getMetric() {
		return metric;
	}

	/**
	 * @return the regex
	 */
	public String getRegex() {
		return regex;
	}

	/**
	 * @return the start
	 */
	public long getStart() {
		return start;
	}

	/**
	 * @return the end
	 */
	public long getEnd() {
		return end;
	}

	/* (non-Javadoc)
	 * @see com.ibm.mmms.models.objects.ModelObject#getIdentityKey()
	 */
	@Override
	public String getIdentityKey() {
		// Every instance returns the same empty key, so the key does not tell instances apart.
		return "";
	}

}
