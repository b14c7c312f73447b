package com.ibm.mmms.framework;

import com.ibm.mmms.framework.models.objects.Response;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The class constructor loads controllers and plugins by name into the current runtime
 * and executes a method on them through reflection.
 * 
 * Any class named XXXXController in the controllers package
 * must provide a constructor taking a Hashtable of parameters.
 * 
 * Must set accessibility methods (defines if the controller is API serviceable) 
 * 
 * active() 
 * inactive() 
 */

public class ClassConstructor {

	static final String copyright() { return "\n\nLicensed Materials - Property of Example Corp\n" + "Package: com.ibm.mmms\n" + "(C) Copyright Example Corp. 2008. All Rights Reserved.\n" + "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; }

	private static final Log log = LogFactory.getLog(ClassConstructor.class);

	/**
	 * Read once when the class loads, so a later change to the log level does not turn these debug
	 * messages on or off.
	 */
	private static boolean isDebug = log.isDebugEnabled();
	
	/**
	 * This will look up the constructor of a processing plugin. The class name is built from the package
	 * and the given name, with the first letter upper-cased and the rest lower-cased.
	 * 
	 * @param pack package prefix of the plugin class
	 * @param constructor plugin class name
	 * @param parameterTypes parameter types of the wanted constructor
	 * @return the constructor, or null if it could not be found
	 */
	
	public static Constructor<?> constructPlugin (String pack, String constructor, Class<?>... parameterTypes) {
		if (isDebug) log.debug("Constructing plugin object");
		
		// Capitalize the first letter and lower-case the rest of the class name

		try {
			// For example "myPLUGIN" becomes "Myplugin". An empty or null name throws here and is
			// left as given.
			constructor = constructor.substring(0, 1).toUpperCase() + constructor.substring(1, constructor.length()).toLowerCase();
		} catch (Exception err) {}

		// The package is prepended as is, so it must end with a dot, as in "com.x.plugins." +
		// "Myplugin".
		constructor = pack + constructor;

		Class<?> cl = null;
		try {
			cl = Class.forName(constructor);
			return (cl.getConstructor(parameterTypes));
		} catch (Exception err) {
			log.error("Class invoke failed", err);
			// A missing class or no public constructor matching parameterTypes yields null, so
			// callers must check for it.
			return null;
		} 
	}
	
	/**
	 * Execute a no-argument method on the plugin
	 * 
	 * @param cl plugin object
	 * @param method name of the method to invoke
	 * @return the method's result, or null if the invocation failed
	 */
	
	public static Object executePlugin (Object cl, String method) {
		Class[] arguements = null;
		Method objMethod = null;
		Object result = null;
		// cl must not be null, since this call sits outside the try.
		Class<?> c = cl.getClass();
		
		try {
			// An empty type array means only a public no-argument method matches.
			arguements = new Class[0];
			objMethod = c.getMethod(method, arguements);
			result = objMethod.invoke(cl, arguements);
			return result;
		} catch (Exception err) {			
			log.error("Method invoke failed on " + method);
			return null;
		} 
	}
	
	/**
	 * This will construct a controller through its constructor taking a hashstructure that represents variables,
	 * then execute the method specified if the controller is active, or inactive() otherwise.
	 * 
	 * If the controller cannot be constructed, DefaultController is used. If the method does not exist,
	 * defaultAction() is executed; if processing fails otherwise, processerrorAction() is executed.
	 * 
	 * @param construct controller class name
	 * @param method name of the method to invoke
	 * @param params request parameters passed to the controller
	 * @return the method's result, or null if nothing could be invoked
	 */
	
	public static Object invoke (String construct, String method, Hashtable<String, String> params) {
		// The controller name is a simple class name resolved in the controllers package.
		construct = "com.ibm.mmms.controllers." + construct;
		Class<?> cl = null; 
		Constructor<?> con = null; 
		Object invoker = null;
		
		try {
			cl = Class.forName(construct); 
			con = cl.getConstructor(new Class[]{Hashtable.class}); 
			invoker = con.newInstance(new Object[]{params});
		} catch (Exception err) {
            log.error("Class invoke failed",err);
            
            // Fall back to the default controller
            construct = "com.ibm.mmms.controllers.DefaultController";

            try {
            	cl = Class.forName(construct); 
    			con = cl.getConstructor(new Class[]{Hashtable.class}); 
    			invoker = con.newInstance(new Object[]{params});
            } catch (Exception e) {
            	log.error("Default constructor failed to initialize",e);
            }
		}
			// Class has been defined, constructor from str is used, params passed- now lets invoke a method
				
			Class[] arguements = null;
			Method objMethod = null;
			Object result = null;
			
			try {
				
				arguements = new Class[0];
				objMethod = cl.getMethod("active", arguements);
				
				if (isDebug) log.debug("Testing API availablity");
				result = objMethod.invoke(invoker, arguements);
				if (isDebug) log.debug(result.toString());
				// Any active() result whose text is "true", in any case, enables the call. A null
				// result throws here and is handled by processerrorAction().
				if (Boolean.parseBoolean(result.toString())) {
					arguements = new Class[0];
					objMethod = cl.getMethod(method, arguements);
					// Only public no-argument methods named "...Action" that return Response can
					// be reached by name. Anything else counts as missing and falls back to
					// defaultAction().
					if (!method.endsWith("Action") || !Response.class.equals(objMethod.getReturnType())) {
						throw new NoSuchMethodException(method);
					}
					if (isDebug) log.debug("Constructed " + construct + " and executing " + method);
					result = objMethod.invoke(invoker, arguements);	
				} else {
					arguements = new Class[0];
					objMethod = cl.getMethod("inactive", arguements);
					if (isDebug) log.debug("Constructed " + construct + " and executing " + method);
					result = objMethod.invoke(invoker, arguements);
				}
				return result;
			} catch (NoSuchMethodException ne) {
				log.error("Method invoke failed on " + method, ne);
			
				
				// Lets throw some defaults up here
				method = "defaultAction";
				
				try {
					arguements = new Class[0];
					objMethod = cl.getMethod(method, arguements);
					result = objMethod.invoke(invoker, arguements);
					return result;
				} catch (Exception de) {
					log.error("Default method for " + construct + " failed to invoke", de);
					return null;
				} 		

				
			} catch (Exception err) {			
				log.error("Processing failed on " + method, err);
				// Lets throw some defaults up here
				method = "processerrorAction";

				try {
					arguements = new Class[0];
					objMethod = cl.getMethod(method, arguements);
					result = objMethod.invoke(invoker, arguements);
					return result;
				} catch (Exception de) {
					log.error("Default process failed method for " + construct + " failed to invoke", de);
					return null;
				}

			} 
		
	}
	
}
