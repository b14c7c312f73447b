/*
 * Binds a plugin controller to the base view, adding no response methods.
 */
package com.ibm.mmms.view;

import com.ibm.mmms.controllers.PluginController;

public class Plugin extends View {
	
	public Plugin(PluginController controller){
		super(controller);
	}
}
