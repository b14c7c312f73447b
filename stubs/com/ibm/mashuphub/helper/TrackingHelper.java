/*
 * Plain stand-in for IBM Mashup Hub's com.ibm.mashuphub.helper.TrackingHelper. Mashup Hub is a
 * host program and is not rebuilt here; outside it no object has a policy feed.
 */
package com.ibm.mashuphub.helper;

public class TrackingHelper {

	/** The URL of the policy feed of the tracked object, or null where it has none. */
	public static String getPolicyFeedUrl(String objectId) {
		return null;
	}
}
