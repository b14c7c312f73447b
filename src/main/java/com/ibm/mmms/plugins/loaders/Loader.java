package com.ibm.mmms.plugins.loaders;

/**
 * 
 * Interface implementation needed by MMMS loaders
 * 
 * @package com.ibm.mmms.plugins.loaders
 *
 */
public interface Loader {
	/**
	 * LoaderFactory creates implementations through a constructor taking five String arguments.
	 */
	public String execute();
}
