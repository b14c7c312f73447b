package com.ibm.mmms.models.standard;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.data.Database;
import com.ibm.mmms.models.objects.CDRElement;
import com.ibm.mmms.models.sql.IResultSet;
import com.ibm.mmms.models.sql.Int;
import com.ibm.mmms.models.sql.SQL;
import com.ibm.mmms.models.sql.Varchar;
import com.ibm.mmms.utils.MD5;

import java.security.SecureRandom;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Install class creates all the MMMS tables. Contains functionality for updating
 * existing installs with newly added tables.
 *
 */
public class Install {

	static final String copyright(){
		return "\n\nLicensed Materials - Property of Example Corp\n" +
				"Package: com.ibm.mmms\n" +
				"(C) Copyright Example Corp. 2008. All Rights Reserved.\n" +
				"US Government Users Restricted Rights - Use, duplication or\n" +
				"disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	
	private static final Log log = LogFactory.getLog(Install.class);
	protected boolean deleteSomeServices = true;
	/**
	 * Entry point for creating the service table, as well as other tables such as the consumer,
	 * vendor and group table.
	 * 
	 * @param username The username of the initial admin
	 * @param password The plain text password of the initial admin
	 * @param keygen The key to write, or <code>null</code> to generate one
	 * @return <code>true</code> if all the tables were created successfully,
	 * else <code>false</code>
	 */
	public boolean init(String username,String password,String keygen){
		log.debug("Starting traditional install");
		log.debug("Init tables for: " + Config.dbtype);
		// The vendor table goes first because its drop attempt decides deleteSomeServices. A
		// failed drop is taken as a fresh install, so there are no service tables to remove.
		if(!vendorTable()){
			return false;
		}
		// Must run before serviceTable(), which drops mmms_services, the only list of service ids
		// whose per-service tables need dropping.
		if(deleteSomeServices){
			deleteServices();
		}
		// Each step stops the install at its first failure. Tables already dropped and recreated
		// by earlier steps stay as they are, with nothing rolled back.
		if(!serviceTable()){
			return false;
		}
		if(!consumerTable()){
			return false;
		}
		if(!consumerLimitTable()){
			return false;
		}
		if(!groupTable()){
			return false;
		}
		if(!groupLimitTable()){
			return false;
		}
		if(!formulaTable()){
			return false;
		}
		if(!depreciatedTable()){
			return false;
		}
		if(!blacklistTable(true)){
			return false;
		}
		if(!cdrelementsTable(true)){
			return false;
		}
		// Runs only after every table exists. The admin row is inserted last, so a failed install
		// leaves an empty vendor table.
		generateKeyGen(keygen);
		return addAdmin(username,password);
	}

	/**
	 * Writes the given key, or auto-generates a new one when none is given
	 * 
	 */
	protected void generateKeyGen(String keygen){
		if(keygen != null){
			Config.writeKey(keygen);
			return;
		}
		String env = Config._path;
		// Fallback key source: characters of the configured path, each kept when a random int is
		// even, then hashed with the hashed clock and a random long. A 20-character path keeps
		// about 10 characters, varying from run to run.
		String now = System.currentTimeMillis() + "";
		String prep = "";
		SecureRandom rng = new SecureRandom();
		int length = env.length();
		for(int i=0; i<length; i++){
			// nextInt() can be negative, so an odd value gives -1 or 1 here; only even values,
			// about half, keep the character.
			if(rng.nextInt()%2 == 0){
				prep += env.charAt(i);
			}
		}
		prep = MD5.hash(prep+MD5.hash(now)+rng.nextLong());
		Config.writeKey(prep);
	}
	
	/**
	 * Creates the vendor table in the database
	 * 
	 * <p><table border=1>
	 * <tr><td>name</td><td>Name associated with the vendor</td></tr>
	 * <tr><td>email</td><td>Email address for the vendor</td></tr>
	 * <tr><td>vkey</td><td>The vendor API and username, generated when the vendor is created in the table</td></tr>
	 * <tr><td>pass</td><td>MD5 hash of their password</td></tr>
	 * <tr><td>permissions</td><td>1 = admin, 0 = just a vendor</td></tr>
	 * </table></p>
	 * 
	 * @return <code>true</code> if the table was created successfully,
	 * else <code>false</code>
	 */
	protected boolean vendorTable(){
		String q = "";
		try{
			Database.update("drop table mmms_venders");
		}catch(Exception ex){
			// Any exception from the drop is treated as "table absent", which disables
			// deleteServices() for this instance.
			deleteSomeServices = false;
			log.debug("no pre-existing table 'mmms_venders'");
		}
		q += "create table mmms_venders(";
		q += "id " + generatePrimaryString() + ", ";
		q += "name " + varchar(255) + ", ";
		q += "email " + varchar(255) + ", ";
		q += "vkey " + varchar(255) + ", ";
		q += "pass " + varchar(255) + ", ";
		q += "permissions " + integer(1) + ", ";
		q += "PRIMARY KEY (id))";
		try{
			Database.update(q);
			
		}catch(Exception e){
			log.error("Error creating vendor table",e);
			return false;
		}
		log.debug("Setting index of vkey on venders table");
		try{
			// A missing index is logged but does not fail the install; only table, sequence and
			// trigger errors return false.
			Database.execute("CREATE INDEX MMMS_VENDER_IDX_VPK ON MMMS_VENDERS(VKEY)");
		}catch(Exception e){
			log.error("Failed to set index for venders table",e);
		}
		// On Oracle the id column is a plain NUMBER(38) with no auto-increment (see
		// generatePrimaryString), so a sequence plus a BEFORE INSERT trigger fills id.
		if("oracle".equals(Config.dbtype)){
			q = "DROP SEQUENCE mmms_venders_seq";
			try{
				// Errors are ignored here because the sequence may not exist yet.
				Database.update(q);
			}catch(Exception e){}
			q = "CREATE SEQUENCE mmms_venders_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE";
			try{
				Database.update(q);
				// q becomes the trigger statement only after the sequence was created, so the next
				// block never runs with a half-built setup.
				q = "CREATE TRIGGER mmms_venders_trigger BEFORE INSERT ON mmms_venders for each row " +
				"begin SELECT mmms_venders_seq.nextval into :new.id from dual; end;";
			}catch(Exception e){
				log.error("Error creating vendor table sequence for oracle",e);
				return false;
			}
			try{
				Database.update(q);
			}catch(Exception e){
				log.error("Error creating vendor table trigger for oracle",e);
				return false;
			}
		} 
		log.debug("created table 'mmms_venders'");
		return true;
	}
	
	/**
	 * Drops the table of every service listed in the services table
	 */
	protected void deleteServices(){
		log.debug("Have some service tables to delete");
		String sid = "";
		try{
			// A failure here, such as mmms_services not existing, is logged with the last sid
			// read, which is still empty if no row was reached.
			IResultSet rs = Database.query("SELECT * FROM mmms_services");
			while(rs.next()){
				sid = rs.getString("sid");
				log.debug("Attempting to delete: " + sid);
				try{
					Database.update("drop table " + Database.buildServiceTableName(sid));
					log.debug(sid + " Table deleted");
				}catch(Exception e){
					log.error("Failed to delete " + sid, e);
				}
			}
			
		}catch(Exception e){
			log.error("Failed to delete " + sid, e);
		}
	}
	
	/**
	 * Creates the service list table where all service names are stored
	 * 
	 * <p><table border=1>
	 * <tr><td>name</td><td>Name of the service</td></tr>
	 * <tr><td>vid</td><td>The vendor associated with the service</td></tr>
	 * <tr><td>sid</td><td>The generated key associated with the table</td></tr>
	 * <tr><td>rfields</td><td>All the fields associated with the server, separated by commas</td></tr>
	 * <tr><td>rdesc</td><td>Keys associated with the description of each field. Ex: KEY1,KEY2,etc.</td></tr>
	 * </table></p>
	 * 
	 * @return <code>true</code> if the table was created successfully,
	 * else <code>false</code>
	 */
	protected boolean serviceTable(){
		String q = "";
		try{
			Database.update("drop table mmms_services");
		}catch(Exception ex){
			log.debug("no pre-existing table 'mmms_services'");
		}
		q += "create table mmms_services(";
		q += "id " + generatePrimaryString() + ", ";
		q += "name " + varchar(255) + ", ";
		q += "vid " + varchar(255) + ", ";
		q += "sid " + varchar(255) + ", ";
		q += "rfields " + varchar(255) + ", ";
		q += "rdesc " + varchar(255) + ", ";
		q += "PRIMARY KEY (id))";
		try{
			Database.update(q);
		}catch(Exception e){
			log.error("Error creating service table",e);
			return false;
		}
		log.debug("Setting index of sid on services table");
		try{
			Database.execute("CREATE INDEX MMMS_SERVICES_IDX_SID ON MMMS_SERVICES(SID)");
		}catch(Exception e){
			log.error("Failed to set index for services table",e);
		}
		// Same Oracle sequence and trigger scheme as the vendor table; every table created by this
		// class has an id column that needs it.
		if("oracle".equals(Config.dbtype)){
			q = "DROP SEQUENCE mmms_services_seq";
			try{
				Database.update(q);
			}catch(Exception e){}
			q = "CREATE SEQUENCE mmms_services_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE";
			try{
				Database.update(q);
				q = "CREATE TRIGGER mmms_services_trigger BEFORE INSERT ON mmms_services for each row " +
				"begin SELECT mmms_services_seq.nextval into :new.id from dual; end;";
			}catch(Exception e){
				log.error("Error creating service table sequence for oracle",e);
				return false;
			}
			try{
				Database.update(q);
			}catch(Exception e){
				log.error("Error creating service table trigger for oracle",e);
				return false;
			}
		} 
		log.debug("created table 'mmms_services'");
		return true;
	}
	/**
	 * Creates the consumer table associated with users
	 * 
	 * <p><table>
	 * <tr><td>name</td><td>The name associated with the consumer</td></tr>
	 * <tr><td>cid</td><td>The unique identifier associated with the consumer</td></tr>
	 * <tr><td>email</td><td>The email address associated with the consumer</td></tr>
	 * <tr><td>vpk</td><td>The unique ID associated with the service along with the cid.</td></tr>
	 * <tr><td>groupId</td><td>The group associated with the individual, can be 0.</td></tr>
	 * <tr><td>vcid</td><td>Specified identifier for a vendor's full usage details.</td></tr>
	 * </table></p>
	 * 
	 * @return <code>true</code> if the table was created successfully,
	 * else <code>false</code>
	 */
	protected boolean consumerTable(){
		String q = "";
		try{
			Database.update("drop table mmms_consumers");
		}catch(Exception ex){
			log.debug("no pre-existing table 'mmms_consumers'");
		}
		q += "create table mmms_consumers(";
		q += "id " + generatePrimaryString() + ", ";
		q += "name " + varchar(255) + ", ";
		q += "cid " + varchar(255) + ", ";
		q += "email " + varchar(255) + ", ";
		q += "vpk " + varchar(255) + ", ";
		q += "groupId " + integer(10) + ", ";
		q += "vcid " + integer(10) + ",";
		q += "PRIMARY KEY (id))";
		try{
			Database.update(q);
		}catch(Exception e){
			log.error("Error creating consumer table",e);
			return false;
		}
		// Unlike the vendor, service, blacklist and cdr element tables, the consumer table gets no
		// secondary index.
		if("oracle".equals(Config.dbtype)){
			q = "DROP SEQUENCE mmms_consumers_seq";
			try{
				Database.update(q);
			}catch(Exception e){}
			q = "CREATE SEQUENCE mmms_consumers_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE";
			try{
				Database.update(q);
				q = "CREATE TRIGGER mmms_consumers_trigger BEFORE INSERT ON mmms_consumers for each row " +
				"begin SELECT mmms_consumers_seq.nextval into :new.id from dual; end;";
			}catch(Exception e){
				log.error("Error creating consumer table sequence for oracle",e);
				return false;
			}
			try{
				Database.update(q);
			}catch(Exception e){
				log.error("Error creating consumer table trigger for oracle",e);
				return false;
			}
		} 
		log.debug("created table 'mmms_consumers'");
		return true;
	}
	/**
	 * Sets up a table for consumer specified API limits.
	 * 
	 * <p><table>
	 * <tr><td>sid</td><td>The service id that the user is provisioned to use</td></tr>
	 * <tr><td>csk</td><td>The consumers API</td></tr>
	 * <tr><td>rlimit</td><td>The api limit for that service/consumer</td></tr>
	 * </table></p>
	 * 
	 * @return <code>true</code> if the table was created successfully,
	 * else <code>false</code>
	 */
	protected boolean consumerLimitTable(){
		String q = "";
		try{
			Database.update("drop table mmms_consumerlimits");
		}catch(Exception ex){
			log.debug("no pre-existing table 'mmms_consumerlimits'");
		}
		q += "create table mmms_consumerlimits(";
		q += "id " + generatePrimaryString() + ", ";
		q += "sid " + varchar(255) + ", ";
		q += "csk " + varchar(255) + ", ";
		q += "rlimit " + varchar(255) + ", ";
		q += "PRIMARY KEY (id))";
		try{
			Database.update(q);
		}catch(Exception e){
			log.error("Error creating consumer limit table",e);
			return false;
		}
		if("oracle".equals(Config.dbtype)){
			q = "DROP SEQUENCE mmms_consumerlimits_seq";
			try{
				Database.update(q);
			}catch(Exception e){}
			q = "CREATE SEQUENCE mmms_consumerlimits_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE";
			try{
				Database.update(q);
				q = "CREATE TRIGGER mmms_consumerlimits_trigger BEFORE INSERT ON mmms_consumerlimits for each row " +
				"begin SELECT mmms_consumerlimits_seq.nextval into :new.id from dual; end;";
			}catch(Exception e){
				log.error("Error creating consumer limit table sequence for oracle",e);
				return false;
			}
			try{
				Database.update(q);
			}catch(Exception e){
				log.error("Error creating consumer limit table trigger for oracle",e);
				return false;
			}
		} 
		log.debug("created table 'mmms_consumerlimits'");
		return true;
	}

	/**
	 * Creates the group table associated with specilizing limits over multiple consumers
	 * 
	 * <p><table>
	 * <tr><td>name</td><td>The name associated with the group</td></tr>
	 * <tr><td>rdesc</td><td>Keys associated with the description of each field. Ex: KEY1,KEY2,etc.</td></tr>
	 * <tr><td>vpk</td><td>The unique ID associated with the service along with the cid.</td></tr>
	 * </table></p>
	 * 
	 * @return <code>true</code> if the table was created successfully,
	 * else <code>false</code>
	 */
	protected boolean groupTable(){
		String q = "";
		try{
			Database.update("drop table mmms_groups");
		}catch(Exception ex){
			log.debug("no pre-existing table 'mmms_groups'");
		}
		q += "create table mmms_groups(";
		q += "id " + generatePrimaryString() + ", ";
		q += "name " + varchar(255) + ", ";
		q += "rdesc " + varchar(255) + ", ";
		q += "vpk " + varchar(255) + ", ";
		q += "PRIMARY KEY (id))";
		try{
			Database.update(q);
		}catch(Exception e){
			log.error("Error creating group table",e);
			return false;
		}
		if("oracle".equals(Config.dbtype)){
			q = "DROP SEQUENCE mmms_groups_seq";
			try{
				Database.update(q);
			}catch(Exception e){}
			q = "CREATE SEQUENCE mmms_groups_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE";
			try{
				Database.update(q);
				q = "CREATE TRIGGER mmms_groups_trigger BEFORE INSERT ON mmms_groups for each row " +
				"begin SELECT mmms_groups_seq.nextval into :new.id from dual; end;";
			}catch(Exception e){
				log.error("Error creating groups table sequence for oracle",e);
				return false;
			}
			try{
				Database.update(q);
			}catch(Exception e){
				log.error("Error creating groups table trigger for oracle",e);
				return false;
			}
		} 
		log.debug("created table 'mmms_groups'");
		return true;
	}
	
	/**
	 * Sets up a table for vendor specified group limits.
	 * 
	 * <p><table>
	 * <tr><td>sid</td><td>The service id that the group belongs to</td></tr>
	 * <tr><td>gid</td><td>The group id associated with the group</td></tr>
	 * <tr><td>rlimit</td><td>The api limit for that service/group</td></tr>
	 * </table></p>
	 * 
	 * @return <code>true</code> if the table was created successfully,
	 * else <code>false</code>
	 */
	protected boolean groupLimitTable(){
		String q = "";
		try{
			Database.update("drop table mmms_grouplimits");
		}catch(Exception ex){
			log.debug("no pre-existing table 'mmms_grouplimits'");
		}
		q += "create table mmms_grouplimits(";
		q += "id " + generatePrimaryString() + ", ";
		q += "sid " + varchar(255) + ", ";
		q += "gid " + varchar(255) + ", ";
		q += "rlimit " + varchar(255) + ",";
		q += "PRIMARY KEY (id))";
		try{
			Database.update(q);
		}catch(Exception e){
			log.error("Error creating group limit table",e);
			return false;
		}
		if("oracle".equals(Config.dbtype)){
			q = "DROP SEQUENCE mmms_grouplimits_seq";
			try{
				Database.update(q);
			}catch(Exception e){}
			q = "CREATE SEQUENCE mmms_grouplimits_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE";
			try{
				Database.update(q);
				q = "CREATE TRIGGER mmms_grouplimits_trigger BEFORE INSERT ON mmms_grouplimits for each row " +
				"begin SELECT mmms_grouplimits_seq.nextval into :new.id from dual; end;";
			}catch(Exception e){
				log.error("Error creating group limit table sequence for oracle",e);
				return false;
			}
			try{
				Database.update(q);
			}catch(Exception e){
				log.error("Error creating group limit table trigger for oracle",e);
				return false;
			}
		} 
		log.debug("created table 'mmms_grouplimits'");
		return true;
	}

	
	/**
	 * The formula table is where all the formulas on a service are stored.
	 * 
	 * <p><table border=1>
	 * <tr><td>sid</td><td>The id of the service the formula is stored for</td></tr>
	 * <tr><td>formula</td><td>The constructed formula</td></tr>
	 * <tr><td>name</td><td>The name of the formula</td></tr>
	 * </table></p>
	 * 
	 * @return <code>true</code> if the table was created successfully,
	 * else <code>false</code>
	 */
	protected boolean formulaTable(){
		String q = "";
		try{
			Database.update("drop table mmms_formulas");
		}catch(Exception ex){
			log.debug("no pre-existing table 'mmms_formulas'");
		}
		q += "create table mmms_formulas(";
		q += "id " + generatePrimaryString() + ", ";
		q += "sid " + varchar(255) + ", ";
		q += "formula " + varchar(255) + ", ";
		q += "name " + varchar(255) + ",";
		q += "PRIMARY KEY (id))";
		try{
			Database.update(q);
		}catch(Exception e){
			log.error("Error creating formulas table",e);
			return false;
		}
		if("oracle".equals(Config.dbtype)){
			q = "DROP SEQUENCE mmms_formulas_seq";
			try{
				Database.update(q);
			}catch(Exception e){}
			q = "CREATE SEQUENCE mmms_formulas_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE";
			try{
				Database.update(q);
				q = "CREATE TRIGGER mmms_formulas_trigger BEFORE INSERT ON mmms_formulas for each row " +
				"begin SELECT mmms_formulas_seq.nextval into :new.id from dual; end;";
			}catch(Exception e){
				log.error("Error creating formula table sequence for oracle",e);
				return false;
			}
			try{
				Database.update(q);
			}catch(Exception e){
				log.error("Error creating formula table trigger for oracle",e);
				return false;
			}
		} 
		log.debug("created table 'mmms_formulas'");
		return true;
	}
	
	/**
	 * The depreciated table, where API usage is logged.
	 * 
	 * <p><table border=1>
	 * <tr><td>timestamp</td><td>The time the API was used</td></tr>
	 * <tr><td>vpk</td><td>The api key assigned to the vendor that used it</td></tr>
	 * <tr><td>api</td><td>The api that was being used</td></tr>
	 * </table></p>
	 * 
	 * @return <code>true</code> if the table was created successfully,
	 * else <code>false</code>
	 */
	protected boolean depreciatedTable(){
		String q = "";
		try{
			Database.update("drop table mmms_dlog");
		}catch(Exception ex){
			log.debug("no pre-existing table 'mmms_dlog'");
		}
		q += "create table mmms_dlog(";
		q += "id " + generatePrimaryString() + ", ";
		// integer(38) gives BIGINT(38) on mysql and NUMBER(38) on Oracle, but plain INTEGER or INT
		// on ids, db2 and mssql.
		q += "timestamp " + integer(38) + ", ";
		q += "vpk " + varchar(255) + ", ";
		q += "api " + varchar(255) + ",";
		q += "PRIMARY KEY (id))";
		try{
			Database.update(q);
		}catch(Exception e){
			log.error("Error creating depreciated log table",e);
			return false;
		}
		if("oracle".equals(Config.dbtype)){
			q = "DROP SEQUENCE mmms_dlog_seq";
			try{
				Database.update(q);
			}catch(Exception e){}
			q = "CREATE SEQUENCE mmms_dlog_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE";
			try{
				Database.update(q);
				q = "CREATE TRIGGER mmms_dlog_trigger BEFORE INSERT ON mmms_dlog for each row " +
				"begin SELECT mmms_dlog_seq.nextval into :new.id from dual; end;";
			}catch(Exception e){
				log.error("Error creating depreciated log table sequence for oracle",e);
				return false;
			}
			try{
				Database.update(q);
			}catch(Exception e){
				log.error("Error creating depreciated log table trigger for oracle",e);
				return false;
			}
		} 
		log.debug("created table 'mmms_dlog'");
		return true;
	}	
	
	/**
	 * Creates the blacklist table. With drop false, used by update(), an existing table is not
	 * removed first and the create then fails.
	 */
	protected boolean blacklistTable(boolean drop){
		String q = "";
		if(drop){
			try{
				Database.update("drop table mmms_blacklist");
			}catch(Exception ex){
				log.debug("no pre-existing table 'mmms_blacklist'");
			}
		}
		q += "create table mmms_blacklist(";
		q += "id " + generatePrimaryString() + ", ";
		q += "sid " + varchar(255) + ", ";
		q += "metric " + varchar(255) + ", ";
		q += "identifier " + varchar(255) + ",";
		q += "PRIMARY KEY (id))";
		try {
			Database.update(q);
		} catch (Exception ex) {
			log.error("Failed updating tablemmms_blacklist", ex);
			return false;
		}
		log.debug("Setting index of sid on blacklist table");
		try{
			Database.execute("CREATE INDEX MMMS_BLACKLIST_IDX_SID ON MMMS_BLACKLIST(SID)");
		}catch(Exception e){
			log.error("Failed to set index for blacklist table",e);
		}
		if("oracle".equals(Config.dbtype)){
			q = "DROP SEQUENCE mmms_blacklist_seq";
			try{
				Database.update(q);
			}catch(Exception e){}
			q = "CREATE SEQUENCE mmms_blacklist_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE";
			try{
				Database.update(q);
				q = "CREATE TRIGGER mmms_blacklist_trigger BEFORE INSERT ON mmms_blacklist for each row " +
				"begin SELECT mmms_blacklist_seq.nextval into :new.id from dual; end;";
			}catch(Exception e){
				log.error("Error creating blacklist log table sequence for oracle",e);
				return false;
			}
			try{
				Database.update(q);
			}catch(Exception e){
				log.error("Error creating blacklist table trigger for oracle",e);
				return false;
			}
		} 
		log.debug("created table 'mmms_blacklist'");
		return true;
	}
	
	/**
	 * Creates the table of per-service cdr elements; drop has the same meaning as in
	 * blacklistTable.
	 */
	protected boolean cdrelementsTable(boolean drop){
		String q = "";
		if(drop){
			try{
				Database.update("drop table mmms_cdrelements");
			}catch(Exception ex){
				log.debug("no pre-existing table 'mmms_cdrelements'");
			}
		}
		q += "create table mmms_cdrelements(";
		q += "id " + generatePrimaryString() + ", ";
		q += "sid " + varchar(255) + ", ";
		q += "name " + varchar(255) + ", ";
		q += "cdrtype " + varchar(255) + ",";
		// required holds 1 or 0, as written by update().
		q += "required " + integer(1) + ",";
		q += "enums " + varchar(255) + ",";
		q += "format " + varchar(255) + ",";
		q += "PRIMARY KEY (id))";
		try {
			Database.update(q);
		} catch (Exception ex) {
			log.error("Failed updating tablemmms_cdrelements", ex);
			return false;
		}
		log.debug("Setting index of sid on cdrelements table");
		try{
			Database.execute("CREATE INDEX MMMS_CDRELEMENTS_IDX_SID ON MMMS_CDRELEMENTS(SID)");
		}catch(Exception e){
			log.error("Failed to set index for cdrelements table",e);
		}
		if("oracle".equals(Config.dbtype)){
			q = "DROP SEQUENCE mmms_cdrelements_seq";
			try{
				Database.update(q);
			}catch(Exception e){}
			q = "CREATE SEQUENCE mmms_cdrelements_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE";
			try{
				Database.update(q);
				q = "CREATE TRIGGER mmms_cdrelements_trigger BEFORE INSERT ON mmms_cdrelements for each row " +
				"begin SELECT mmms_cdrelements_seq.nextval into :new.id from dual; end;";
			}catch(Exception e){
				log.error("Error creating cdr table sequence for oracle",e);
				return false;
			}
			try{
				Database.update(q);
			}catch(Exception e){
				log.error("Error creating cdr table trigger for oracle",e);
				return false;
			}
		} 
		log.debug("created table 'mmms_cdrelements'");
		return true;
	}


	/**
	 * Returns the syntax associated with a varchar for the following database types: ids, db2, 
	 * mysql, mssql and oracle.
	 * @param size The size of the varchar
	 * @return The syntax associated with a "varchar" column type
	 */
	protected String varchar(int size){
		// Every branch, including an unknown dbtype, returns the same VARCHAR(size). For example
		// varchar(255) gives VARCHAR(255).
		if("ids".equals(Config.dbtype)){
			return "VARCHAR("+size+")";
		}else if("db2".equals(Config.dbtype)){
			return "VARCHAR("+size+")";
		}else if("oracle".equals(Config.dbtype)){
			return "VARCHAR("+size+")";
		}else if("mysql".equals(Config.dbtype)){
			return "VARCHAR("+size+")";
		}else if("mssql".equals(Config.dbtype)){
			return "VARCHAR("+size+")";
		}
		return "VARCHAR("+size+")";
	}
	
	/**
	 * Returns the syntax associated with an integer for the configured database type.
	 * @param size The size of the int
	 * @return The syntax associated with an "integer" column type
	 */
	protected String integer(int size){
		// size is used only by oracle, mysql and unknown types. For example integer(1) gives
		// NUMBER(1) on Oracle, INT(1) on mysql and INTEGER on db2.
		if("ids".equals(Config.dbtype)){
			return "INTEGER";
		}else if("db2".equals(Config.dbtype)){
			return "INTEGER";
		}else if("oracle".equals(Config.dbtype)){
			return "NUMBER("+size+")";
		}else if("mssql".equals(Config.dbtype)){
			return "INT";
		}else if("mysql".equals(Config.dbtype)){
			// Sizes above 10 switch to BIGINT: integer(38) gives BIGINT(38), integer(10) gives
			// INT(10).
			return (size > 10 ? "BIGINT(" : "INT(")+size+")";
		}
		return "INT("+size+")";
	}
	
	/**
	 * The way the configured database specifies the primary key column
	 * @return The way the database specifies an auto incrementing value
	 */
	protected String generatePrimaryString(){
		// Only Oracle lacks an auto-increment clause here; it depends on the sequence and trigger
		// each table method creates.
		if("db2".equals(Config.dbtype)){
			return "INTEGER NOT NULL GENERATED BY DEFAULT AS IDENTITY";
		}else if("mysql".equals(Config.dbtype)){
			return "INT NOT NULL AUTO_INCREMENT";
		}else if("ids".equals(Config.dbtype)){
			return "SERIAL NOT NULL";
		}else if("oracle".equals(Config.dbtype)){
			return "NUMBER(38) NOT NULL";
		}else if("mssql".equals(Config.dbtype)){
			return "int IDENTITY(1,1) NOT NULL";
		}
		// For an unrecognised dbtype the id column gets no type at all, so every create statement
		// would read "id , ...".
		return "";
	}
	
	/**
	 * Inserts the initial vendor into the vendor table
	 * 
	 * @param username The username of the initial admin
	 * @param password The password of the initial admin
	 * @return <code>true</code> if the admin was added successfully,
	 * else <code>false</code>
	 */
	protected boolean addAdmin(String username,String password){
		try {
			// vkey comes from the Vendor built for this username.
			Vendor v = new Vendor(username);
			// The literal 1 in the permissions column marks this vendor as admin. The password is
			// stored only as its MD5 hash, and the email is a fixed address.
			Database.update(new SQL("INSERT INTO mmms_venders (name,email,vkey,pass,permissions) VALUES(?, ?, ?, ?, 1)",
					new Varchar(username),
					new Varchar("admin@install.example"),
					new Varchar(v.getKey()),
					new Varchar(MD5.hash(password))));
		} catch(Exception e) {
			log.error("unable to pre-pop mmms",e);
			return false;
		}
		return true;
	}
	
	/**
	 * Updates the database with the MMMS tables missing from older installs, moving
	 * existing service cdr elements into the cdr elements table when it is created.
	 * 
	 * @return <code>true</code> if successfully updated all new tables, else <code>false</code>
	 */
	public boolean update(){
		log.debug("Updating database tables");
		String q = "";
		// Each table is probed with a SELECT, and any exception is taken to mean the table is
		// missing.
		q = "SELECT * FROM mmms_blacklist";
		try{
			Database.query(q);
		}catch(Exception e){
			// Passing false creates the table without a drop attempt, so nothing existing is
			// removed.
			if(!blacklistTable(false)){
				return false;
			}
		}
		
		q = "SELECT * FROM mmms_cdrelements";
		
		try{
			// If the cdr element table already exists, the method returns here and the move of
			// service fields below is skipped. The move therefore only runs in the call that
			// creates the table.
			Database.query(q);
			return true;
		}catch(Exception e){
			if(!cdrelementsTable(false)){
				return false;
			}
		}
		
		try{
			IResultSet rs = Database.query("SELECT * FROM mmms_services");
			// format is always written as an empty string by this move.
			String cdrq = "INSERT INTO mmms_cdrelements (sid, name,cdrtype,required,enums,format) VALUES (?, ?, ?, ?, ?, ?)";
			while(rs.next()){
				String rfields = rs.getString("rfields");
				String sid = rs.getString("sid");
				// rfields holds comma-separated element definitions. A service with "a,b" yields
				// two rows. A null rfields throws and makes update() return false.
				String[] cdrelements = rfields.split(",");
				int size = cdrelements.length;
				CDRElement tmp = null;
				for(int i=0; i<size; i++){
					String tmpel = cdrelements[i];
					tmp = new CDRElement(tmpel);
					int req = tmp.isRequired() ? 1 : 0;
					// Commas inside an enum list become '@' so each stored enum value contains no
					// commas; non-enumerated elements store an empty string.
					String enums = tmp.isEnumerated() ? tmp.getEnum().replace(",", "@") : "";
					SQL sql = new SQL(cdrq, new Varchar(sid), new Varchar(tmp.getName()), new Varchar(tmp.getType()), new Int(req), new Varchar(enums), new Varchar(""));
					Database.update(sql);
				}
			}
		}catch(Exception ex){
			// A failure part-way leaves the rows already inserted. A later update() finds the
			// table and returns true without redoing the move.
			log.error("Failed to move existing cdr elements for service to cdr table", ex);
			return false;
		}
		return true;
	}
}
