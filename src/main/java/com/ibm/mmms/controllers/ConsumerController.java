package com.ibm.mmms.controllers;

import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.models.standard.ConsumerLimit;
import com.ibm.mmms.models.standard.Group;
import com.ibm.mmms.models.standard.GroupLimit;
import com.ibm.mmms.models.standard.Limit;
import com.ibm.mmms.models.standard.Service;
import com.ibm.mmms.models.standard.Vendor;
import com.ibm.mmms.plugins.loaders.LoaderFactory;
import com.ibm.mmms.utils.Helper;
import com.ibm.mmms.view.Consumer;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements the handlers for: /consumer/register, /consumer/import,
 * /consumer/auth, /consumer/listservices, /consumer/removeservice,
 * /consumer/removegroup, /consumer/changegroup, /consumer/registergroup,
 * /consumer/getgroup, /consumer/registerlimit, /consumer/removelimit,
 * /consumer/delete
 * 
 */

public class ConsumerController extends DefaultController
{
	/**
	 * Shadows the "Default" value in DefaultController; identity() below is overridden so it
	 * returns this one.
	 */
	public final String								self				= "Consumer";

	private static final Log							log					= LogFactory.getLog(ConsumerController.class);
	/**
	 * Read once when the class loads, so a later change to the log level does not switch the debug
	 * output on or off.
	 */
	private static boolean									isDebug				= log.isDebugEnabled();

	/**
	 * Field initializers run after the super constructor, so the view sees params and modelFactory
	 * already set.
	 */
	private Consumer										view				= new Consumer(this);

	public ConsumerController(Hashtable<String, String> params)
	{
		super(params);
	}

	/**
	 * Handler for /consumer/register
	 * 
	 * @return
	 */
	public Response registerAction()
	{
		// Get & Validate all params passed to this service
		String name = getParam("name");
		String vpk = getParam("vpk");
		String cdrdata = getParam("consumerxml");
		if (!Helper.validate(name))
		{
			return view.error(101);
		}
		if (!Helper.validate(vpk))
		{
			return view.error(105);
		}
		if (!Helper.validate(cdrdata))
		{
			return view.error(205);
		}

		// Check that the Vendor exists
		Vendor v = modelFactory.getVendorModel(name);
		if (!v._exists)
		{
			return view.error(107);
		}

		// Check that the Vendor is accessing this service with the correct VPK
		if (!v.authenticateVendorKey(vpk))
		{
			return view.error(119);
		}

		// Transform the passed CRD Data into an XML document
		Document xml = loadXml(cdrdata);
		if (xml == null)
		{
			return view.error(0);
		} // for now rather than throw exception we send back an error

		// Two payload shapes are accepted. ConsumerRegistration creates new consumers.
		// ConsumerServiceRegistration adds services to consumers that already exist.
		NodeList root = xml.getElementsByTagName("ConsumerRegistration");
		if (root.getLength() > 0)
		{
			// Get the list of consumers contained in this xml
			NodeList nl = xml.getElementsByTagName("consumer");
			int length = nl.getLength();
			if (length < 1)
			{
				return view.error(206);
			}

			// Now iterate through each consumer
			Vector<com.ibm.mmms.models.standard.Consumer> consumers = new Vector<com.ibm.mmms.models.standard.Consumer>();
			for (int i = 0; i < length; i++)
			{
				// Get all of the data about this consumer
				Element consumer = (Element) nl.item(i);
				// getElementsByTagName searches all descendants, and only the first match is used.
				// A consumer with no Name or Email element throws here, because only ConsumerID
				// and GroupID are guarded.
				Element consumername = (Element) consumer.getElementsByTagName("Name").item(0);
				String cname = consumername.getTextContent();
				if (!Helper.validate(cname))
				{
					return view.error(201);
				}
				Element consumeremail = (Element) consumer.getElementsByTagName("Email").item(0);
				String cemail = consumeremail.getTextContent();
				if (!Helper.validate(cemail))
				{
					return view.error(208);
				}
				// If ConsumerID is missing, item(0) is null and the exception is swallowed, so cid
				// stays null and the model is left to supply an id.
				String cid = null;
				try
				{
					Element consumerid = (Element) consumer.getElementsByTagName("ConsumerID").item(0);
					cid = consumerid.getTextContent();
				}
				catch (Exception e)
				{
				}
				// A missing or non-numeric GroupID becomes -1. authAction treats -1 as "not in a
				// group".
				int groupint;
				try
				{
					Element group = (Element) consumer.getElementsByTagName("GroupID").item(0);
					String groupid = group.getTextContent();
					groupint = Integer.parseInt(groupid);
				}
				catch (Exception e)
				{
					groupint = -1;
				}

				// Setup the consumer model for creation/update
				com.ibm.mmms.models.standard.Consumer c = modelFactory.getConsumerModel(cname, cemail, vpk, groupint, cid,
						null);

				// An existing consumer that is not freshly created rejects the whole request.
				// Consumers handled before it are not returned in any response.
				if (c._exists && !c._new)
				{
					return view.error(202);
				}

				// The model's id is checked rather than cid, since cid may be null here.
				if (!Helper.validate(c.getConsumerId()))
				{
					return view.error(209);
				}

				// Get the list of services provided to this consumer
				NodeList servicelist = consumer.getElementsByTagName("service");
				int serviceCount = servicelist.getLength();
				// A consumer with no service entries is still registered, just without limits.
				if (serviceCount < 1)
				{
					consumers.add(c);
					continue;
				}

				for (int j = 0; j < serviceCount; j++)
				{
					// Get the service information out of the text
					Element service = (Element) servicelist.item(j);
					Element servicekey = (Element) service.getElementsByTagName("Key").item(0);
					String servicekey_name = servicekey.getTextContent();

					// Validate that the service exists
					Service s = modelFactory.getServiceModel(servicekey_name);
					if (!s._exists)
					{
						return view.error(210);
					}
					if (!s.vendorAccess(v))
					{
						return view.error(568);
					}

					Element limit = (Element) service.getElementsByTagName("Limit").item(0);
					Element type = (Element) limit.getElementsByTagName("Type").item(0);
					String type_name = type.getTextContent();
					Element value = (Element) limit.getElementsByTagName("Value").item(0);
					String value_name = value.getTextContent();

					// For type "-1" the Value text in the XML is ignored and replaced by "-1".
					if (type_name.equals("-1")) // -1 means "give indefinite access"
					{
						value_name = "-1";
					}
					// Unlike the service-registration branch, an existing limit is not removed
					// first.
					ConsumerLimit l = modelFactory.getConsumerLimitModel(c.getConsumerId(), servicekey_name);
					l.setKey(type_name);
					l.setValue(value_name);
				}

				if (isDebug)
				{
					log.debug("Found name: " + cname + "\n" + " AND email: " + cemail);
				}

				consumers.add(c);
			}
			return view.registerSuccess(consumers);
		}
		// Reached only when the payload has no ConsumerRegistration element.
		root = xml.getElementsByTagName("ConsumerServiceRegistration");
		if (root.getLength() > 0)
		{
			// An active consumer is required

			NodeList nl = xml.getElementsByTagName("consumer");
			int length = nl.getLength();
			if (length < 1)
			{
				return view.error(206);
			}

			Vector<com.ibm.mmms.models.standard.Consumer> consumers = new Vector<com.ibm.mmms.models.standard.Consumer>();
			for (int i = 0; i < length; i++)
			{
				Element consumer = (Element) nl.item(i);
				Element consumerid = (Element) consumer.getElementsByTagName("ConsumerID").item(0);
				String cid = consumerid.getTextContent();
				if (!Helper.validate(cid))
				{
					return view.error(203);
				}

				// Name, email and group are null or -1 because this looks up an existing consumer
				// by cid only.
				com.ibm.mmms.models.standard.Consumer c = modelFactory.getConsumerModel(null, null, vpk, -1, cid, null);

				if (!c._exists)
				{
					return view.error(0);
				}

				NodeList servicelist = consumer.getElementsByTagName("service");
				int serviceCount = servicelist.getLength();
				// Here every consumer must list at least one service, unlike in new registration.
				if (serviceCount < 1)
				{
					return view.error(206);
				}

				for (int j = 0; j < serviceCount; j++)
				{
					// Get the service information out of the text
					Element service = (Element) servicelist.item(j);
					Element servicekey = (Element) service.getElementsByTagName("Key").item(0);
					String servicekey_name = servicekey.getTextContent();
					Service s = modelFactory.getServiceModel(servicekey_name);
					if (!s._exists)
					{
						return view.error(210);
					}
					if (!s.vendorAccess(v))
					{
						return view.error(568);
					}

					Element limit = (Element) service.getElementsByTagName("Limit").item(0);
					Element type = (Element) limit.getElementsByTagName("Type").item(0);
					String type_name = type.getTextContent();
					Element value = (Element) limit.getElementsByTagName("Value").item(0);
					String value_name = value.getTextContent();

					if (type_name.equals("-1")) // -1 means "give indefinite access"
					{
						value_name = "-1";
					}

					ConsumerLimit l = modelFactory.getConsumerLimitModel(c.getConsumerId(), servicekey_name);
					// An existing limit is removed and looked up again. If it still exists, the
					// removal did not take, and the request stops with error 0.
					if (l._exists)
					{
						l.remove();
						l = modelFactory.getConsumerLimitModel(c.getConsumerId(), servicekey_name);
						if (l._exists)
						{
							return view.error(0);
						}
					}

					l.setKey(type_name);
					l.setValue(value_name);
				}
				consumers.add(c);
			}
			return view.registerSuccess(consumers);
		}
		// Neither root element was found.
		return view.error(999);
	}

	/**
	 * Handler for /consumer/import
	 * 
	 * @return
	 */
	public Response importAction()
	{
		// Get and validate params
		String name = getParam("name");
		String vpk = getParam("vpk");
		String importXml = getParam("importDefinitionXML");
		if (!Helper.validate(name))
		{
			return view.error(101);
		}
		if (!Helper.validate(vpk))
		{
			return view.error(105);
		}
		if (!Helper.validate(importXml))
		{
			return view.error(0);
		}

		// Confirm that the vendor exists
		Vendor v = modelFactory.getVendorModel(name);
		if (!v._exists)
		{
			return view.error(107);
		}

		// Confirm that the vendor is authenticated to this request
		if (!v.authenticateVendorKey(vpk))
		{
			return view.error(119);
		}

		// Convert the passed import XML data into an XML Document
		Document xml = loadXml(importXml);
		if (xml == null)
		{
			return view.error(0);
		} // for now rather than throw exception we send back an error

		// Look for the service reference in the data
		NodeList nl = xml.getElementsByTagName("service");
		int length = nl.getLength();

		// We are only currently interested in one service
		if (length < 1)
		{
			return view.error(0);
		}

		// Retrieve the service information
		Element node = (Element) nl.item(0);
		// Empty defaults let the lookup below run even if the Limit block is malformed. Key is
		// read first, so a missing Limit still leaves sid set.
		String sid = "";
		String limittype = "";
		String limitvalue = "";
		Response res = new Response();

		try
		{
			Element servicekey = (Element) node.getElementsByTagName("Key").item(0);
			sid = servicekey.getTextContent();
			Element limit = (Element) node.getElementsByTagName("Limit").item(0);
			Element type = (Element) limit.getElementsByTagName("Type").item(0);
			limittype = type.getTextContent();
			Element value = (Element) limit.getElementsByTagName("Value").item(0);
			limitvalue = value.getTextContent();

			if (limittype.equals("-1")) // -1 means "give indefinite access"
			{
				limitvalue = "-1";
			}
		}
		catch (Exception e)
		{
			// Parse problems are only logged. The service check below decides whether the request
			// continues.
			log.warn("Problems getting offering limit data out of xml", e);
		}

		// Check that the service exists
		Service s = modelFactory.getServiceModel(sid);
		if (!s._exists)
		{
			return view.error(210);
		}
		nl = xml.getElementsByTagName("connection");
		length = nl.getLength();
		if (length < 1)
		{
			return view.error(0);
		}
		// Only the first connection element is used.
		node = (Element) nl.item(0);

		// Retrieve the consumer plugin, source info, and source map
		String pluginLoader = "";
		String connectInfo = "";
		String mapDef = "";
		try
		{
			pluginLoader = node.getElementsByTagName("ConsumerPluginLoaderClass").item(0).getTextContent();
			connectInfo = node.getElementsByTagName("SourceInfo").item(0).getTextContent();
			mapDef = node.getElementsByTagName("SourceMap").item(0).getTextContent();

			// Fork to the selected plugin to retrieve the consumer data
			// and register the consumers to the service
			String loadXml = LoaderFactory.getLoaderInstance(pluginLoader, connectInfo, mapDef, sid, limittype,
					limitvalue).execute();
			// The loader output replaces the consumerxml param and is handled by registerAction.
			// It must use one of that method's two root elements, and it reuses this request's
			// name and vpk.
			if (loadXml != null)
			{
				putParam("consumerxml", loadXml);
				return registerAction();
			}
			else
			{
				// A null loader result gives a plain "Failed" body rather than a view error.
				res.setBody("Failed");
			}

		}
		catch (Exception e)
		{
			log.error("Error getting datasource info out of import xml", e);
			return view.error(0);
		}
		return res;
	}

	/**
	 * Handler for /consumer/auth
	 * 
	 * @return
	 */
	public Response authAction()
	{
		// Get and validate required params
		String sid = getParam("sid");
		String cid = getParam("cid");

		if (!Helper.validate(sid))
		{
			return view.error(501);
		}
		if (!Helper.validate(cid))
		{
			return view.error(203);
		}

		// Confirm that the service exists
		Service s = modelFactory.getServiceModel(sid);
		if (!s._exists)
		{
			return view.error(505);
		}

		// Confirm that the consumer exists
		com.ibm.mmms.models.standard.Consumer c = modelFactory.getConsumerModel(null, null, null, 0, cid, sid);
		if (!c._exists)
		{
			return view.error(204);
		}

		// Check to see if this consumer is blacklisted from this service
		if (s.isBlackListed("cid", cid))
		{
			return view.error(211);
		}

		// Check to see if the consumer is attached to a group to perform the
		// authentication
		int gid = c.getGroupId();
		// Group membership takes precedence: when gid is not -1, the consumer's own limit is never
		// consulted.
		if (gid != -1)
		{
			GroupLimit gl = modelFactory.getGroupLimitModel(gid, sid);
			// The last argument tells the caller which kind of limit granted access.
			return ((gl._exists && gl.hasAccess()) ? view.authSuccess(gl.getKey(), gl.getValue(), gl.getUsed(),
					"Group") : view.error(211));
		}

		// Authenticate the consumer
		ConsumerLimit l = c.authenticateToService(sid);
		return ((l != null && l.hasAccess()) ? view.authSuccess(l.getKey(), l.getValue(), l.getUsed(), "Consumer")
				: view.error(211));
	}

	/**
	 * Handler for /consumer/listservices
	 * 
	 * @return
	 */
	public Response listservicesAction()
	{
		// Get and validate the required params
		String name = getParam("name");
		String vpk = getParam("vpk");
		String cid = getParam("cid");
		if (!Helper.validate(name))
		{
			return view.error(101);
		}
		if (!Helper.validate(vpk))
		{
			return view.error(105);
		}
		if (!Helper.validate(cid))
		{
			return view.error(203);
		}

		// Confirm that the vendor exists
		Vendor v = modelFactory.getVendorModel(name);
		if (!v._exists)
		{
			return view.error(107);
		}

		// Confirm that the vendor is allowed to use this service
		if (!v.authenticateVendorKey(vpk))
		{
			return view.error(119);
		}

		// Confirm that the consumer exists
		com.ibm.mmms.models.standard.Consumer c = modelFactory.getConsumerModel(null, null, vpk, 0, cid, null);
		if (!c._exists)
		{
			return view.error(204);
		}

		// Check that this vendor has access to the consumers data
		if (!c.vendorAccess(v))
		{
			return view.error(111);
		}

		// Get the list of service limits for the consumer
		Vector<Limit> limits = c.getLimits();
		if (limits == null)
		{
			return view.error(0);
		}
		else
		{
			// The auth URL is built from the ritaurl request param.
			return view.listservicesSuccess(cid, limits, getParam("ritaurl") + "/api/consumer/auth");
		}
	}

	/**
	 * Handler for /consumer/removeservice
	 * 
	 * @return
	 */
	public Response removeserviceAction()
	{
		// Get and validate the required params
		String name = getParam("name");
		String vpk = getParam("vpk");
		String cid = getParam("cid");
		String sid = getParam("sid");
		if (!Helper.validate(name))
		{
			return view.error(101);
		}
		if (!Helper.validate(vpk))
		{
			return view.error(105);
		}
		if (!Helper.validate(cid))
		{
			return view.error(203);
		}
		if (!Helper.validate(sid))
		{
			return view.error(504);
		}

		// Confirm that the vendor exists
		Vendor v = modelFactory.getVendorModel(name);
		if (!v._exists)
		{
			return view.error(107);
		}

		// Confirm that the Vendor is authorized to access this service
		if (!v.authenticateVendorKey(vpk))
		{
			return view.error(119);
		}

		// Confirm the service exists
		Service s = modelFactory.getServiceModel(sid);
		if (!s._exists)
		{
			return view.error(541);
		}

		// Check that this vendor has access to this services data
		if (!s.vendorAccess(v))
		{
			return view.error(568);
		}

		// Confirm that the consumer exists
		com.ibm.mmms.models.standard.Consumer c = modelFactory.getConsumerModel(null, null, null, 0, cid, sid);
		if (!c._exists)
		{
			return view.error(207);
		}

		// Check that the vendor has access to this consumers data
		if (!c.vendorAccess(v))
		{
			return view.error(111);
		}

		// Remove this services limits from the Consumer model
		return ((c.removeServiceAccess()) ? view.removeServiceSuccess(c, s) : view.error(0));
	}

	/**
	 * Handler for /consumer/removegroup
	 * 
	 * @return
	 */
	public Response removegroupAction()
	{
		// Get and validate the required parameters
		String name = getParam("name");
		String vpk = getParam("vpk");
		String cid = getParam("cid");
		String sgid = getParam("gid");

		if (!Helper.validate(name))
		{
			return view.error(101);
		}
		if (!Helper.validate(vpk))
		{
			return view.error(105);
		}
		if (!Helper.validate(cid))
		{
			return view.error(203);
		}
		if (!Helper.validate(sgid))
		{
			return view.error(0);
		}

		// A non-numeric gid ends the request with error 0 before any lookup.
		int gid = 0;
		try
		{
			gid = Integer.parseInt(sgid);
		}
		catch (Exception e)
		{
			return view.error(0);
		}

		// Confirm that the vendor exists
		Vendor v = modelFactory.getVendorModel(name);
		if (!v._exists)
		{
			return view.error(107);
		}

		// Authenticate the vendor
		if (!v.authenticateVendorKey(vpk))
		{
			return view.error(119);
		}

		// Confirm that the consumer exists
		com.ibm.mmms.models.standard.Consumer c = modelFactory.getConsumerModel(null, null, vpk, gid, cid, null);
		if (!c._exists)
		{
			return view.error(207);
		}

		// Check that the vendor has access to this consumer
		if (!c.vendorAccess(v))
		{
			return view.error(111);
		}

		// Confirm the group exists
		Group g = modelFactory.getGroupModel(gid);

		if (!g._exists)
		{
			return view.error(307);
		}

		// Check that the vendor has access to this group
		if (!g.vendorAccess(v))
		{
			return view.error(0);
		}

		// removeGroupAccess takes no gid. The group reaches it only through the gid passed to the
		// consumer model above.
		return ((c.removeGroupAccess()) ? view.removeGroupSuccess(c, g) : view.error(0));
	}

	/**
	 * Handler for /consumer/changegroup
	 * 
	 * @return
	 */
	public Response changegroupAction()
	{
		// Remove the ID from the old group
		// and register it to the new group
		String oldgid = getParam("oldgid");
		String newgid = getParam("newgid");
		// putParam overwrites "gid" in the shared table, so the removal must run with oldgid
		// before newgid is written. Only the registergroup response is returned.
		putParam("gid", oldgid);
		removegroupAction();
		putParam("gid", newgid);
		return registergroupAction();
	}

	/**
	 * Handler for /consumer/registergroup
	 * 
	 * @return
	 */
	public Response registergroupAction()
	{
		// Get and validate the required parameters
		String name = getParam("name");
		String vpk = getParam("vpk");
		String cid = getParam("cid");
		String sgid = getParam("gid");
		if (!Helper.validate(name))
		{
			return view.error(101);
		}
		if (!Helper.validate(vpk))
		{
			return view.error(105);
		}
		if (!Helper.validate(cid))
		{
			return view.error(203);
		}
		if (!Helper.validate(sgid))
		{
			return view.error(0);
		}

		int gid = 0;
		try
		{
			gid = Integer.parseInt(sgid);
		}
		catch (Exception e)
		{
			return view.error(0);
		}

		// Confirm that the vendor exists
		Vendor v = modelFactory.getVendorModel(name);
		if (!v._exists)
		{
			return view.error(107);
		}

		// Authenticate the vendor
		if (!v.authenticateVendorKey(vpk))
		{
			return view.error(119);
		}

		// Confirm that the consumer exists
		com.ibm.mmms.models.standard.Consumer c = modelFactory.getConsumerModel(null, null, vpk, gid, cid, null);
		if (!c._exists)
		{
			return view.error(207);
		}

		// Check that the vendor has access to this consumer's data
		if (!c.vendorAccess(v))
		{
			return view.error(111);
		}

		// Confirm the group exists
		Group g = modelFactory.getGroupModel(gid);
		if (!g._exists)
		{
			return view.error(307);
		}

		// Check that the vendor has access to this group
		if (!g.vendorAccess(v))
		{
			return view.error(0);
		}

		// Error 212 is reported only when setGroupId itself returns false, after all existence and
		// access checks pass.
		return (c.setGroupId(gid) ? view.registergroupSuccess(c, g) : view.error(212));
	}

	/**
	 * Handler for /consumer/getgroup
	 * 
	 * @return
	 */
	public Response getgroupAction()
	{
		// Get and validate the required params
		String name = getParam("name");
		String vpk = getParam("vpk");
		String cid = getParam("cid");
		if (!Helper.validate(name))
		{
			return view.error(101);
		}
		if (!Helper.validate(vpk))
		{
			return view.error(105);
		}
		if (!Helper.validate(cid))
		{
			return view.error(203);
		}

		// Confirm that the vendor exists
		Vendor v = modelFactory.getVendorModel(name);
		if (!v._exists)
		{
			return view.error(107);
		}

		// Authenticate the vendor
		if (!v.authenticateVendorKey(vpk))
		{
			return view.error(119);
		}

		// Confirm that the consumer exists
		com.ibm.mmms.models.standard.Consumer c = modelFactory.getConsumerModel(null, null, vpk, 0, cid, null);
		if (!c._exists)
		{
			return view.error(207);
		}

		// Check that the vendor has access to this consumer's data
		if (!c.vendorAccess(v))
		{
			return view.error(111);
		}

		// Get the groupID for this consumer
		int gid = c.getGroupId();

		// Confirm that the group exists
		Group g = modelFactory.getGroupModel(gid);
		if (!g._exists)
		{
			return view.error(307);
		}

		// Check that the vendor has access to the group
		if (!g.vendorAccess(v))
		{
			return view.error(0);
		}

		return view.getgroupSuccess(c, g);
	}

	/**
	 * Handler for /consumer/registerlimit
	 * 
	 * @return
	 */
	public Response registerlimitAction()
	{
		// Get and validate the consumer params
		String name = getParam("name");
		String vpk = getParam("vpk");
		String cid = getParam("cid");
		String sid = getParam("sid");
		String limitType = getParam("limittype");
		String limitValue = getParam("limitvalue");

		if (!Helper.validate(name))
		{
			return view.error(101);
		}
		if (!Helper.validate(vpk))
		{
			return view.error(105);
		}
		if (!Helper.validate(cid))
		{
			return view.error(203);
		}
		if (!Helper.validate(sid))
		{
			return view.error(504);
		}
		if (!Helper.validate(limitType))
		{
			return view.error(0);
		}
		// Only type "unlimited" may omit limitvalue. Every other type needs it.
		if (!Helper.validate(limitValue) && !limitType.equals("unlimited"))
		{
			return view.error(0);
		}

		// Confirm that the vendor exists
		Vendor v = modelFactory.getVendorModel(name);
		if (!v._exists)
		{
			return view.error(107);
		}

		// Authenticate the vendor
		if (!v.authenticateVendorKey(vpk))
		{
			return view.error(119);
		}

		// Confirm that the consumer exists
		com.ibm.mmms.models.standard.Consumer c = modelFactory.getConsumerModel(null, null, vpk, 0, cid, null);
		if (!c._exists)
		{
			return view.error(207);
		}

		// Check that the vendor has access to the consumer
		if (!c.vendorAccess(v))
		{
			return view.error(111);
		}

		// Setup the consumer limit with the data provided
		return (c.addLimit(sid, limitType, limitValue) ? view.registerlimitSuccess(c) : view.error(0));
	}

	/**
	 * Handler for /consumer/removelimit
	 * 
	 * @return
	 */
	public Response removelimitAction()
	{
		// Just forward to removeservice
		return removeserviceAction();
	}

	/**
	 * Handler for /consumer/delete
	 * 
	 * @return
	 */
	public Response deleteAction()
	{
		// Get and validate the required parameters
		String name = getParam("name");
		String vpk = getParam("vpk");
		String cid = getParam("cid");
		if (!Helper.validate(name))
		{
			return view.error(101);
		}
		if (!Helper.validate(vpk))
		{
			return view.error(105);
		}
		if (!Helper.validate(cid))
		{
			return view.error(203);
		}

		// Confirm that the vendor exists
		Vendor v = modelFactory.getVendorModel(name);
		if (!v._exists)
		{
			return view.error(107);
		}

		// Authenticate the vendor
		if (!v.authenticateVendorKey(vpk))
		{
			return view.error(119);
		}

		// Confirm that the consumer exists
		com.ibm.mmms.models.standard.Consumer c = modelFactory.getConsumerModel(null, null, vpk, 0, cid, null);
		if (!c._exists)
		{
			return view.error(0);
		}

		// Check that the vendor has access to this consumer's data
		if (!c.vendorAccess(v))
		{
			return view.error(111);
		}

		// Delete the consumer
		return ((c.remove()) ? view.deleteSuccess() : view.error(239));
	}

	@Override
	public String identity()
	{
		return self;
	}
}
