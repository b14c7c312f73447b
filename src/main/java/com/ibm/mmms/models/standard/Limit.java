package com.ibm.mmms.models.standard;

/**
 * Common view over limit models; in GroupLimit, getUsed reflects the most recent hasAccess call.
 */
public interface Limit {

	/**
	 * Return the key/type of this limit
	 */
	public String getKey();
	
	/**
	 * Return the value of this limit
	 */
	public String getValue();
	
	/**
	 * Return the associated serviceid
	 */
	public String getServiceId();
	
	/**
	 * Return the count of value used
	 */
	public long getUsed();
	
	/**
	 * Return the key/type of this limit
	 */
	public String getType();
	
	/**
	 * Ask the Limit model if the limit is true/still available
	 * @return true/false
	 */
	public boolean hasAccess();

		
	/**
	 * Return a string representing the type of Limit model
	 * @return a name such as "Group"
	 */
	public String getLimitType();
	
	/**
	 * Return a string representing the id of the target object
	 * Groups will return the groupid
	 */
	public String getId();
	
}
