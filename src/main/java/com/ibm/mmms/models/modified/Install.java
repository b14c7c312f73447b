/*
 * Extends the standard installer with its own offering data table layout, where each data entry is
 * its own row keyed by sid, recordId, cid and datakey. init builds all tables in a fixed order and
 * stops at the first failure, then sets up the key generator and adds the admin account. update
 * runs the parent update and then rebuilds the data table by copying its rows out to a temporary
 * table and back in.
 */
package com.ibm.mmms.models.modified;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.data.Database;
import com.ibm.mmms.models.sql.IResultSet;
import com.ibm.mmms.models.sql.Int;
import com.ibm.mmms.models.sql.SQL;
import com.ibm.mmms.models.sql.Varchar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Install extends com.ibm.mmms.models.standard.Install
{
	private static final Log log = LogFactory.getLog(Install.class);
	
	@Override
	public boolean init(String username, String password, String keygen)
	{
		log.debug("Starting modified install");
		
		log.debug("Init tables for: " + Config.dbtype);
		// Each create step returns false on failure, and init then returns false at once, so
		// tables later in the sequence are not created.
		if(!vendorTable())
			return false;
		
		if(!serviceDataTable("mmms_offering_data"))
			return false;
			
		if(!serviceTable())
			return false;
		
		if(!consumerTable())
			return false;
		
		if(!consumerLimitTable())
			return false;
		
		if(!groupTable())
			return false;
		
		if(!groupLimitTable())
			return false;
		
		if(!formulaTable())
			return false;
		
		if(!depreciatedTable())
			return false;
		
		if(!blacklistTable(true))
			return false;
		
		if(!cdrelementsTable(true))
			return false;

		// generate key gen
		generateKeyGen(keygen);
		
		// add the admin account
		return addAdmin(username, password);
		
	}
	
	/**
	 * Drops and recreates the named data table, so any rows already in it are lost; returns false
	 * only if creating the table, or the Oracle sequence or trigger, fails.
	 */
	protected boolean serviceDataTable(String name)
	{
		String q = "";
		
		// drop the table
		try{
			// A failing drop is expected when the table doesn't exist yet, so it is only logged.
			q = "drop table " + name;
			Database.update(new SQL(q));
		} catch(Exception e)
		{
			log.debug("no pre-existing table '" + name + "'");
		}
		
		// create the table
		q = "create table " + name + "("
		 	+ "id" + " " + generatePrimaryString() + ", "
		 	+ "sid" + " " + varchar(255) + ", "
		 	+ "recordId" + " " + integer(38) + ", "
			+ "cid" + " " + varchar(255) + ", "
			+ "datakey" + " " + varchar(255) + ", "
			+ "datavalue" + " " + varchar(255) + ", "
			+ "PRIMARY KEY (" + "id" + "))";
		try{
			Database.update(new SQL(q));
		} catch(Exception e)
		{
			log.error("Error creating service data table", e);
			return false;
		}
		
		if("oracle".equals(Config.dbtype))
		{
			
			// Errors are ignored here because the sequence may not exist yet.
			q = "DROP SEQUENCE " + name + "_seq";
			try {
				Database.update(q);
			} catch (Exception e) {}

			q = "CREATE SEQUENCE " + name + "_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE";
			try {
				Database.update(q);
			} catch (Exception e) {
				log.error("Error creating service data table sequence for oracle", e);
				return false;
			}
			
			// On Oracle the trigger fills id from the sequence for each inserted row, which is why
			// the INSERT statements in update leave id out.
			q = "CREATE TRIGGER " + name + "_trigger " 
					+ "BEFORE INSERT ON " + name + " "
					+ "for each row " 
					+ "begin "
					+ "SELECT " + name + "_seq.nextval into :new." + "id" + " from dual; "
					+ "end;";
			try {
				Database.update(q);
			} catch (Exception e) {
				log.error("Error creating service data table trigger for oracle", e);
				return false;
			}
		}
		
		log.debug("created table '" + name + "'");
		
		// A failure to create the index is only logged and doesn't make the method return false.
		if(Config.structure.equals("modified"))
		{
			log.debug("Setting index of sid on data table");
			try {
				Database.execute("CREATE INDEX MMMS_DATA_IDX_SID ON MMMS_OFFERING_DATA(SID)");
			} catch (Exception e) {
				log.error("Failed to set index for data table", e);
			}
		}
		
		return true;
	}
	
	@Override
	public boolean update()
	{
		// The parent update must succeed first; if it fails, the data table is not touched.
		if(!super.update())
			return false;
		
		String q = "";
		
		// If the temporary table can't be created, the copy is skipped and update still reports
		// success.
		if(!serviceDataTable("mmms_offering_data_tmp"))
			return true;
		
		// this is a modification of the data table, copy all data into tmp
		// drop original data table
		// transpose data out of temp and into data table
		// drop temp table
		
		// get all data
		q = "SELECT * FROM mmms_offering_data ORDER BY id ASC";
		// Rows are copied in id order so their relative order survives, although new ids are
		// assigned on insert.
		try{
			IResultSet rs = Database.query(new SQL(q));
			String key = "", recordId = "", cid = "", dkey = "", value = "";
			while(rs.next())
			{
				dkey = rs.getString("datakey");
				value = rs.getString("datavalue");
				recordId = rs.getString("recordId");
				cid = rs.getString("cid");
				key = rs.getString("sid");
				q = "INSERT INTO mmms_offering_data_tmp (sid,recordId,cid,datakey,datavalue) VALUES(?,?,?,?,?)";
				// A null or non-numeric recordId throws here, which ends the copy and makes update
				// return false.
				if(Database.update(new SQL(q, new Varchar(key), new Int(Integer.parseInt(recordId)), new Varchar(cid), new Varchar(dkey), new Varchar(value))) != 1)
				{
					log.warn("failed to move a row");
				}
			}
		} catch(Exception e) {
			log.fatal("Error updating mmms_offering_data table", e);
			return false;
		}
		
		// This call drops the original table, so from here on the data exists only in the
		// temporary table until it is copied back.
		if(!serviceDataTable("mmms_offering_data"))
			return false;
		
		q = "SELECT * FROM mmms_offering_data_tmp ORDER BY id ASC";
		try{
			IResultSet rs = Database.query(new SQL(q));
			String key = "", recordId = "", cid = "", dkey = "", value = "";
			while(rs.next())
			{
				dkey = rs.getString("datakey");
				value = rs.getString("datavalue");
				recordId = rs.getString("recordId");
				cid = rs.getString("cid");
				key = rs.getString("sid");
				q = "INSERT INTO mmms_offering_data (sid,recordId,cid,datakey,datavalue) VALUES(?,?,?,?,?)";
				if(Database.update(new SQL(q, new Varchar(key), new Int(Integer.parseInt(recordId)), new Varchar(cid), new Varchar(dkey), new Varchar(value))) != 1)
				{
					log.warn("failed to move a row");
				}
			}
			
			// The temporary table is dropped only after every row has been copied back; an error
			// before this point leaves it in place.
			q = "drop table mmms_offering_data_tmp";
			Database.update(new SQL(q));
		} catch(Exception e) {
			log.fatal("Error updating mmms_offering_data table", e);
			return false;
		}
		
		return true;
	}
}
