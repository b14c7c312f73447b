package com.ibm.mmms.controllers;

import com.ibm.mmms.framework.models.objects.Response;

/**
 * Contract for request controllers. identity names it, active and inactive gate blacklisted
 * callers, and defaultAction answers unknown commands.
 */
public interface Controller
{
	/**
	 * Should describe what the Controller does
	 * 
	 * @return
	 */
	public String identity();

	/**
	 * Will return if the Controller is active or blacklisted
	 * 
	 * @return boolean
	 */
	public boolean active();

	/**
	 * What to do if called by a blacklisted Controller
	 * 
	 * @return
	 */
	public Response inactive();

	/**
	 * Returns true if current model is no longer recommended to use
	 * 
	 * @return boolean
	 */
	public boolean isDepreciated();

	/**
	 * What to do if an unknown command is sent to the Controller
	 * 
	 * @return
	 */
	public Response defaultAction();
}
