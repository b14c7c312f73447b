/*
 * Wraps a usage record holding the service id, the CDR element data and the consumer id. The
 * constructor resolves the service model through ModelFactory and, when publish is true, hands the
 * record to ThreadManager.pushRecord.
 */
package com.ibm.mmms.models.standard;

import com.ibm.mmms.managers.ThreadManager;
import com.ibm.mmms.models.ModelFactory;
import com.ibm.mmms.models.objects.CDRElement;

public class Record {
		
	public  com.ibm.mmms.models.objects.Record r;

	static final String copyright(){ return "\n\nLicensed Materials - Property of Example Corp.\nPackage: com.ibm.mmms\n(C) Copyright Example Corp. 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; }	
	
	
	private ModelFactory modelFactory=new ModelFactory();
	public Service s;
	public String cid;
		
	public Record(String sid, CDRElement[] data,String consumerid,boolean publish){
		this.r=new com.ibm.mmms.models.objects.Record();
		this.r.setServiceId(sid);
		this.r.setData(data);
		this.s=(modelFactory.getServiceModel(sid));
		this.cid=consumerid;
		this.r.setCid(cid);
		// Runs last, so the pushed record already carries its service id, data and cid.
		if(publish)
			this.publish();
	}
	
	public String getServiceId(){
		return this.r.getServiceId();
	}
	
	public CDRElement[] getData(){
		return this.r.getData();
	}
	
	private void publish(){
		ThreadManager.pushRecord(this.r);
	}

}
