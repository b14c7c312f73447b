/*
 * Base controller that keeps the request parameter table, a ModelFactory and a View, and gives
 * subclasses parameter access, fixed error responses and XML parsing. Subclasses read parameters
 * with getParam and can rewrite them with putParam before calling another handler. Unknown
 * commands get error 999, processing errors 997 and inactive controllers 998. The active and
 * depreciated flags start as true and false and change only through setInactive and depreciate.
 * loadXml turns a string into a DOM Document and returns null instead of throwing when the parser
 * cannot be built or the input fails to parse.
 */
package com.ibm.mmms.controllers;

import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.models.ModelFactory;
import com.ibm.mmms.models.standard.Service;
import com.ibm.mmms.utils.Helper;
import com.ibm.mmms.view.View;

import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DefaultController implements Controller
{
	final static String	copyright() {
		   return "\n\n"+
		   "Licensed Materials - Property of Example Corp\n"+  
		   "Package: com.ibm.mmms\n"+
		   "(C) Copyright Example Corp. 2008. All Rights Reserved.\n"+
		   "US Government Users Restricted Rights - Use, duplication or\n"+
		   "disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n"+
		   "\n\n";
		   }
	
	
	private static final Log	log			= LogFactory.getLog(DefaultController.class);
	public final String			self		= "Default";

	private boolean				active		= true;
	private boolean				depreciated	= false;
	protected ModelFactory		modelFactory;
	private View				view;
	private Hashtable<String, String>			params;

	public DefaultController(Hashtable<String, String> params)
	{
		// The caller's table itself is stored, so putParam writes are visible to the caller and to
		// later getParam calls.
		this.params = params;
		this.view = new View(this);
		this.modelFactory = new ModelFactory();
	}

	public String getParam(String s)
	{
		return params.get(s);
	}

	protected void putParam(String key, String s)
	{
		// Handlers use this to forward to another handler with changed inputs, for example setting
		// "gid" and then calling a group handler.
		params.put(key, s);
	}

	public Hashtable<String, String> getParams()
	{
		return params;
	}

	public Response defaultAction()
	{
		return view.error(999);
	}

	public Response processerrorAction()
	{
		return view.error(997);
	}

	public String identity()
	{
		return self;
	}

	public boolean active()
	{
		return active;
	}

	protected void setInactive()
	{
		this.active = false;
	}

	public Response inactive()
	{
		return view.error(998);
	}

	protected void depreciate()
	{
		// The vendor id comes from the vpk parameter if it validates. Otherwise it is the vendor
		// of the service named by sid, or "" if sid is invalid or names no service.
		String vpk = params.get("vpk");
		if (!Helper.validate(vpk))
		{
			String sid = params.get("sid");
			if (!Helper.validate(sid))
			{
				vpk = "";
			}
			else
			{
				Service s = modelFactory.getServiceModel(sid);
				if (!s._exists)
				{
					vpk = "";
				}
				else
				{
					vpk = s.getVendorId();
				}
			}
		}
		// Records the current time, the resolved vendor id and the "fullpath" parameter before the
		// depreciated flag is set.
		modelFactory.getDepreciatedLogModel(System.currentTimeMillis(), vpk, params.get("fullpath"));
		this.depreciated = true;
	}

	public boolean isDepreciated()
	{
		return this.depreciated;
	}

	/**
	 * Returns a generic xml document from a string
	 * 
	 * @param xmlIn
	 * @return
	 */
	protected Document loadXml(String xmlIn)
	{

		// Get an XML builder
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		// Do not resolve external entities or DTDs from the passed data
		try
		{
			// These features go on the factory before newDocumentBuilder, because builders take
			// the factory settings that exist when they are created. If setting them fails, only a
			// warning is logged.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException e)
		{
			log.warn("Can't disable external entities");
		}
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);

		DocumentBuilder builder = null;
		try
		{
			builder = factory.newDocumentBuilder();
		}
		catch (ParserConfigurationException e1)
		{
			log.fatal("Can't create a builder");
		}

		// Transform a string of XML into an XML document
		Document xml = null;
		// A failed builder leaves builder null, so the method returns null without parsing.
		if (builder != null)
		{
			try
			{
				// SAX or IO failures are logged and leave xml null. Callers check for null and
				// return an error response.
				xml = builder.parse(new InputSource(new StringReader(xmlIn)));
			}
			catch (SAXException e)
			{
				log.fatal("not valid XML?!?");
			}
			catch (IOException e)
			{
				log.fatal("some IO prblm");
			}
		}
		return xml;
	}

}
