package com.ibm.mmms.models.objects;

import java.io.Serializable;

/**
* <p>Description: Model of an IP bundle object</p>
*/


public class IPBundle implements ModelObject,Serializable{
    static final long serialVersionUID = 1L;
		static final String copyright(){return "\n\nLicensed Materials - Property of Acme\nPackage: com.ibm.mmms\n(C) Copyright Acme Ltd. 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Acme Ltd.\n\n";}
	
	/**
	 * All fields are set here and have no setters; lat and lon are kept as the strings given.
	 */
	public IPBundle(int hits, int weight, String ip, String lat, String lon) {
		super();
		this.hits = hits;
		this.weight = weight;
		this.ip = ip;
		this.lat = lat;
		this.lon = lon;
	}

	private int hits;
	private int weight;
	private String ip;
	private String lat;
	private String lon;
	
	/**
	 * @return the hits
	 */
	public int getHits() {
		return hits;
	}

	/**
	 * @return the weight
	 */
	public int getWeight() {
		return weight;
	}

	/**
	 * @return the ip
	 */
	public String getIp() {
		return ip;
	}

	/**
	 * @return the lat
	 */
	public String getLat() {
		return lat;
	}

	/**
	 * @return the lon
	 */
	public String getLong() {
		return lon;
	}

	/* (non-Javadoc)
	 * @see com.ibm.mmms.models.objects.ModelObject#getIdentityKey()
	 */
	@Override
	public String getIdentityKey() {
		// Every bundle returns the same empty key.
		return "";
	}

}
