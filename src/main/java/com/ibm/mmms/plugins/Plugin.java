package com.ibm.mmms.plugins;

import com.ibm.mmms.framework.models.objects.Response;

/**
 * 
 * Interface needed for any MMMS plugin
 * 
 * @package com.ibm.mmms.plugins
 */
public interface Plugin {
	/**
	 * The shown plugins build their body inside this call, not at construction.
	 */
	public Response getResponse();
}
