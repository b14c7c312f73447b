package com.ibm.mmms.plugins.loaders;

import com.ibm.mmms.framework.ClassConstructor;

import java.lang.reflect.Constructor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class allows for the creation of data loaders.
 * It loads and initializes whatever loader class is named,
 * then returns it to the caller.
 *
 */
public class LoaderFactory {
	/**
	 * 
	 * @return copyright information
	 */
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Examplesoft\nPackage: com.ibm.mmms\n(C) Copyright Examplesoft 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Examplesoft.\n\n";
	}
	
	private static final Log log = LogFactory.getLog(LoaderFactory.class);
	
	/**
	 * pluginClass is a path below com.ibm.mmms.plugins with "/" as separator, so "loaders/Foo"
	 * becomes "com.ibm.mmms.plugins.loaders.Foo". Returns null when the class cannot be built.
	 */
	public static Loader getLoaderInstance(String pluginClass, String info, String mapDef, String sid, String limittype, String limitvalue) {
		String fullClass = "com.ibm.mmms.plugins.";
		
		//Parse the plugin name, if not just a class name
		String[] parsed = pluginClass.split("/");
		// Only a string made entirely of slashes splits into zero parts.
		if(parsed.length > 0) {
			fullClass = fullClass + String.join(".", parsed);
		}
		
    	try {
			// The target needs a five-String constructor, called with info, mapDef, sid,
			// limittype, limitvalue in that order.
			Constructor<?> cls = ClassConstructor.constructPlugin(fullClass,"",String.class,String.class,String.class,String.class,String.class);
			return (Loader) cls.newInstance(info,mapDef,sid,limittype,limitvalue);
	    } catch(Exception e) {
			log.fatal("Failed to create loader plugin class", e);
			return null;
		}
	}
}
