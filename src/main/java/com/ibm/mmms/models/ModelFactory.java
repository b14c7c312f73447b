package com.ibm.mmms.models;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.models.objects.CDRElement;
import com.ibm.mmms.models.standard.Consumer;
import com.ibm.mmms.models.standard.ConsumerLimit;
import com.ibm.mmms.models.standard.DepreciatedLog;
import com.ibm.mmms.models.standard.Formula;
import com.ibm.mmms.models.standard.Group;
import com.ibm.mmms.models.standard.GroupLimit;
import com.ibm.mmms.models.standard.Install;
import com.ibm.mmms.models.standard.Record;
import com.ibm.mmms.models.standard.Service;
import com.ibm.mmms.models.standard.Vendor;

import java.util.Vector;

import org.w3c.dom.Node;

/**
 * 
 * This is a standard factory that sits in front of the
 * different MMMS models.  Use this to get access to 
 * MMMS models, if a model is modified to extend a core
 * MMMS model, it will be returned automatically.
 *
 */
public class ModelFactory {
	
	// 0 = standard model, 1 = extended model
	private int structure;
	
	static final String copyright()
	{
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mmms\n(C) Copyright Example Corp. 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}
	
	/**
	 * Reads Config.structure once: "modified" selects the extended models, and any other value,
	 * including null, selects the standard ones.
	 */
	public ModelFactory()
	{
		if("modified".equals(Config.structure))
		{
			structure = 1;
		} else {
			structure = 0;
		}
	}
	
	/**
	 * This will verify the correct model structure and does not need
	 * to be directly called.  It will automatically be called before each
	 * model fetch to ensure the correct model is returned.
	 * 
	 */
	public void verify()
	{
		// The same check is repeated on every fetch of a switchable model, so a change to
		// Config.structure at runtime applies to the next fetch.
		if("modified".equals(Config.structure))
		{
			structure = 1;
		} else {
			structure = 0;
		}
	}
	
	/**
	 * Will return a standard consumer model
	 * 
	 * @param name
	 * @param email
	 * @param vpk
	 * @param groupid
	 * @param cid
	 * @param sid
	 * 
	 * @return
	 */
	public Consumer getConsumerModel(String name, String email, String vpk, int groupid, String cid, String sid)
	{
		// Consumer, DepreciatedLog, Formula, Group and Vendor have no extended variant here, so
		// these getters skip verify() and always build the standard class.
		return new Consumer(name, email, vpk, groupid, cid, sid);
	}
	
	/**
	 * This will return a consumer limit model
	 * 
	 * @param cid Consumer ID
	 * @param sid
	 * 
	 * @return
	 */
	public ConsumerLimit getConsumerLimitModel(String cid, String sid)
	{
		// verify() runs before the branch so that structure matches the current configuration, not
		// the value seen when this factory was built.
		verify();
		if(structure == 1)
		{
			return new com.ibm.mmms.models.modified.ConsumerLimit(cid, sid);
		}
		return new ConsumerLimit(cid, sid);
	}
	
	/**
	 * This will return a depreciated log model
	 * 
	 * @param timestamp
	 * @param vpk
	 * @param api
	 * 
	 * @return
	 */
	public DepreciatedLog getDepreciatedLogModel(long timestamp, String vpk, String api)
	{
		return new DepreciatedLog(timestamp, vpk, api);
	}
	
	/**
	 * This will return a formula model
	 * 
	 * @param fid
	 * @param form
	 * @param name
	 * @param sid
	 * 
	 * @return
	 */
	public Formula getFormulaModel(int fid, String form, String name, String sid)
	{
		return new Formula(fid, form, name, sid);
	}
	
	/**
	 * This will return a formula model
	 * 
	 * @param f
	 * @param sid
	 * @param name
	 *
	 * @return
	 */
	public Formula getFormulaModel(Node f, String sid, String name)
	{
		return new Formula(f, sid, name);
	}
	
	/**
	 * This will return a formula model
	 *
	 * @param fid
	 *
	 * @return
	 */
	public Formula getFormulaModel(int fid)
	{
		return new Formula(fid);
	}
	
	/**
	 * This will return an group model
	 * 
	 * @param name
	 * @param desc
	 * @param vpk
	 * @param gid
	 * 
	 * @return
	 */
	public Group getGroupModel(String name, String desc, String vpk, int gid)
	{
		return new Group(name, desc, vpk, gid);
	}
	
	/**
	 * This will return a group model
	 * 
	 * @param name
	 * @param desc
	 * @param vpk
	 * 
	 * @return
	 */
	public Group getGroupModel(String name, String desc, String vpk)
	{
		return new Group(name, desc, vpk);
	}
	
	/**
	 * This will return a group model
	 * 
	 * @param gid
	 * 
	 * @return
	 */
	public Group getGroupModel(int gid)
	{
		return new Group(gid);
	}
	
	/**
	 * This will return an group limit model
	 * 
	 * @param gid
	 * @param sid
	 * 
	 * @return
	 */
	public GroupLimit getGroupLimitModel(int gid, String sid)
	{
		verify();
		if(structure == 1)
		{
			return new com.ibm.mmms.models.modified.GroupLimit(gid, sid);
		}
		return new GroupLimit(gid, sid);
	}
	
	public Record getRecordModel(String sid, CDRElement[] data, String consumerid)
	{
		verify();
		if(structure == 1)
		{
			// The modified Record publishes itself to ThreadManager when it is constructed.
			return new com.ibm.mmms.models.modified.Record(sid, data, consumerid);
		}
		// The standard Record receives true as its fourth argument, where the modified subclass
		// passes false to the same constructor.
		return new Record(sid, data, consumerid, true);
	}
	
	/**
	 * This will return a service model
	 * 
	 * @param name
	 * @param vid Vendor Id
	 * @param sid Service Id
	 * @param elements CDRElement vector
	 * @param desc
	 * @param publish
	 * 
	 * @return
	 */
	public Service getServiceModel(String name, String vid, String sid, Vector<CDRElement> elements, String desc, boolean publish)
	{
		verify();
		if(structure == 1)
		{
			return new com.ibm.mmms.models.modified.Service(name, vid, sid, elements, desc, publish);
		}
		return new Service(name, vid, sid, elements, desc, publish);
	}
	
	/**
	 * This will return a service model config for sid
	 * 
	 * @param sid
	 * 
	 * @return
	 */
	public Service getServiceModel(String sid)
	{
		verify();
		if(structure == 1)
		{
			return new com.ibm.mmms.models.modified.Service(sid);
		}
		return new Service(sid);
	}
	
	/**
	 * This will return an empty standard service model
	 * 
	 * @return
	 */
	public Service getServiceModel()
	{
		verify();
		if(structure == 1)
		{
			return new com.ibm.mmms.models.modified.Service();
		}
		return new Service();
	}
	
	
	
	/**
	 * This will return a vendor model by name
	 * 
	 * @param name
	 * 
	 * @return
	 */
	public Vendor getVendorModel(String name)
	{
		return new Vendor(name);
	}
	
	/**
	 * This will return a vendor model
	 * 
	 * @param vpk
	 * 
	 * @return
	 */
	public Vendor getVendorModel(Object vpk)
	{
		// A String argument resolves to getVendorModel(String), so a string key reaches this
		// overload only when it is cast to Object.
		return new Vendor(vpk);
	}
	
	/**
	 * This will return a standard install model
	 * 
	 * @return
	 */
	public Install getInstallModel()
	{
		verify();
		if(structure == 1)
		{
			return new com.ibm.mmms.models.modified.Install();
		}
		return new Install();
	}
	
}
