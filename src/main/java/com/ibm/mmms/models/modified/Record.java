/*
 * Builds a standard record, passing false as the last argument, and at the end of the constructor
 * hands the inherited r field to ThreadManager.pushRecord.
 */
package com.ibm.mmms.models.modified;

import com.ibm.mmms.managers.ThreadManager;
import com.ibm.mmms.models.objects.CDRElement;

public class Record extends com.ibm.mmms.models.standard.Record {
	
	public Record(String sid, CDRElement[] data, String consumerid)
	{
		super(sid, data, consumerid, false);
		
		publish();
		
	}
	
	private void publish()
	{
		// push record to thread handler
		ThreadManager.pushRecord(r);
	}

	

}
