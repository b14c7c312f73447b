/*
 * Watches an LDAP server for directory changes and turns its change log into dispatched events.
 * initListener builds an LDAPConnector from this handler's connection settings, reads its
 * parameters and the last processed change number, registers a naming listener and an
 * event-registration extended operation, then drains any pending change-log entries. After that,
 * run probes the server every second to detect a lost connection, and notificationReceived drains
 * the change log again on each server notification. Both paths share the changeNumberIndex
 * counter, which is rewritten to a properties file on every increment so a restart resumes after
 * the last consumed entry.
 */
package com.ibm.di.eventhandler;

import com.ibm.asn1.BERDecoder;
import com.ibm.asn1.BEREncoder;
import com.ibm.di.config.interfaces.ConnectorConfig;
import com.ibm.di.config.interfaces.MetamergeConfigFactory;
import com.ibm.di.config.interfaces.RawConnectorConfig;
import com.ibm.di.connector.LDAPConnector;
import com.ibm.di.entry.Entry;
import com.ibm.di.function.SystemFunctions;
import com.ibm.di.function.UserFunctions;
import com.ibm.di.server.ResourceHash;
import com.ibm.di.server.SearchCriteria;

import java.io.FileOutputStream;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.event.EventContext;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.UnsolicitedNotificationEvent;
import javax.naming.ldap.UnsolicitedNotificationListener;

/**
* This eventhandler handles LDAP change events based on the IBM event registration extended operation.
* 
*/
public class IBMLDAPSwitchboard extends Switchboard implements UnsolicitedNotificationListener {
    private final static String copyright =
    "Licensed Materials - Property of IBM \n" +
    "(c) Copyright IBM Corp. 2003, 2006     All Rights Reserved. \n" +
    "US Government Users Restricted Rights - Use, duplication or \n" +
    "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n";

    //Constants
    private final static String PROPERTIES_FILE = "ibmldapchglogeventhandler";
    /**
     * Pause in milliseconds between connectivity probes in run.
     */
    private final int WAITING_TIME_INTERVAL = 1000;
    private final String INITCTX = "com.ibm.jndi.LDAPCtxFactory";

    private String id;
    /**
     * Context taken from conn; used for the connectivity probe, the lookup of the event base, root
     * attributes and the extended operation.
     */
    private InitialLdapContext ctx;
    /**
     * Context at the event base where this listener is registered; close removes the listener only
     * once bEventListenerAdded is set.
     */
    private EventContext evt;
    /**
     * Connector used by getNextChangeLogEntry to fetch change-log entries by DN.
     */
    private LDAPConnector conn;

    //From the config file
    private String serverChangelogSuffix;
    private String eventSuffix;
    /**
     * Holds one of the LDAP.SCOPE_* values; if the configured name matches none of them, the field
     * keeps its default of 0, which is SCOPE_BASE_OBJECT.
     */
    private int searchScope;

    //Used to checkpoint the change log
    private String changeNumberFileName;
    private java.io.File changeNumberFile;
    /**
     * Number of the last change-log entry consumed; the next entry looked up is this value plus
     * one.
     */
    private int changeNumberIndex;
    /**
     * Set only after both the naming listener and the extended operation succeed, so close does
     * not remove a listener that was never added.
     */
    private boolean bEventListenerAdded = false;

    private static ResourceHash sResHash = null;
    static
    {
        // Message bundle used for every log, debug and exception text in this class.
        sResHash = new ResourceHash(PROPERTIES_FILE);
    }

    public IBMLDAPSwitchboard() 
    {
        id = "IBM LDAP Listener";
    }

    public void run() 
    {
        try
        {
            // Initialisation runs before threadStarted; if it throws, the outer catch logs and
            // exits and threadStarted is never called.
            initListener();
			Exception lastException = null;            
			threadStarted(this, null);
            try 
            {
                // Each pass opens and closes a context on the server root; a failure breaks the
                // loop and is treated as a connection error.
                while (!exitRequested()) 
                {
                    // Test connectivity with server
                    DirContext test = (DirContext) ctx.lookup("");
                    test.close();
                    Thread.sleep(WAITING_TIME_INTERVAL);
                }
	    	} 
	        catch (Exception e) 
	        {
	            // Failures while shutting down are expected, so they are reported only when no
	            // exit was requested.
	            if(!exitRequested())
		        {
		            lastException = e;
		            exitProcess(sResHash.getString("EVENTHANDLER.IBMCHGLG.CONN.ERROR",e.getMessage()),e);
		        }            
            }
            finally
            {
    			// lastException stays null on a normal exit, so threadStopped can tell a clean
    			// stop from a connection failure.
    			threadStopped(this, null, lastException);
    	    }
        }
       	catch(Exception e)
        {
		    this.getParent().logmsg(sResHash.getString("EVENTHANDLER.IBMCHGLG.RUN.EXC",e.getMessage()));
		    exitProcess(e);  
		}
		finally
        {
			// Runs whether initialisation or the loop failed, releasing whatever contexts were
			// opened.
			close();
	    }
    }

    /**
     * Releases resources in order: listener, event context, LDAP context. Any failure is logged,
     * and super.close still runs.
     */
    public void close() {
        try {
            if (evt != null && bEventListenerAdded)
                evt.removeNamingListener(this);
            if (evt != null)
                evt.close();
            if (ctx != null)
                ctx.close();
        } catch (Exception e) {
            logmsg(sResHash.getString("EVENTHANDLER.IBMCHGLG.CLOSE.EXC",e.getMessage()));
        }
        super.close();   
    }
    
    public void initListener() throws Exception 
    {
        int changeFilter;
        //Create the connector and get the context
        ConnectorConfig config = SystemFunctions.createRuntimeConnector();
        RawConnectorConfig rawconnconf = config.getConnectionConfig();
        // Copies this handler's connection settings into the runtime connector config, then forces
        // the connector type so loadConnector creates an LDAPConnector.
        MetamergeConfigFactory.copyObject(this.getConfiguration().getConnectionConfig(), rawconnconf);
        rawconnconf.setParameter("connectorType", "com.ibm.di.connector.LDAPConnector");
        conn = (LDAPConnector) SystemFunctions.loadConnector(config);
        conn.initialize(null);
        ctx = conn.getLdapContext();

        //Looking for our params
        serverChangelogSuffix = (String) this.getParam("ldapSearchBase");
        eventSuffix = (String) this.getParam("ldapEventBase");
        changeNumberFileName = (String)this.getParam("ldapChangeNumberFileName");
        String initialChangeNumber = (String)this.getParam("ldapInitialChangeNumber");
        // A missing scope parameter defaults to a subtree search.
        String tmp = (String)this.getParam("ldapSearchScope");
        if (tmp == null)
            tmp = "subtree";

        // Get a handle on an Object on the target server, which we can then register for events against
        evt = (EventContext) ctx.lookup(eventSuffix);
        if (evt == null)
            throw new Exception(sResHash.getString("EVENTHANDLER.IBMCHGLG.GETCONTEXT.FAILED"));
        else {
            // The sum is 1+2+4+8 = 15, equal to LDAP.CHANGE_ALL, so the registration request
            // leaves out the change-type integer.
            changeFilter = (LDAP.CHANGE_ADD + LDAP.CHANGE_DELETE + LDAP.CHANGE_MODIFY + LDAP.CHANGE_MODIFY_DN);
            // Matching is case-insensitive; an unrecognised value leaves searchScope unchanged.
            if (tmp.equalsIgnoreCase("subtree"))
                searchScope = LDAP.SCOPE_WHOLE_SUBTREE;
            if (tmp.equalsIgnoreCase("onelevel"))
                searchScope = LDAP.SCOPE_SINGLE_LEVEL;
            if (tmp.equalsIgnoreCase("base"))
                searchScope = LDAP.SCOPE_BASE_OBJECT;
        }                

        // Get the last change number that we processed
        try
        {
            // File is optional, use the initial number
            // This breaks the pattern of other thrown exceptions, 
            // but the file may not exist
            // in the case where we are starting up the first time.
            changeNumberFile = new java.io.File(changeNumberFileName);
            // Only FileNotFoundException is caught below, so an unreadable file or one without a
            // non-empty changenumber property aborts startup.
            java.util.Properties p = new java.util.Properties();
            java.io.BufferedInputStream in = new java.io.BufferedInputStream(
                new  java.io.FileInputStream(changeNumberFile));
            p.load(in);
            in.close();
            tmp = p.getProperty("changenumber");
            if ( (tmp==null) || (tmp.length()==0) )
                throw new Exception(sResHash.getString("EVENTHANDLER.IBMCHGLG.CHANGENUMBER.MISSING",changeNumberFileName));
        }
        catch(java.io.FileNotFoundException e)
        {
            // use the initial parameter
            tmp = initialChangeNumber;
        }
        // A non-numeric value, or a missing file together with no ldapInitialChangeNumber, makes
        // parseInt throw and stops initialisation.
        changeNumberIndex = Integer.parseInt(tmp);

        // Register for events on the server
        evt.addNamingListener("", searchScope, this);
        // The server's reply is built through EVTRequest.createExtendedResponse into an
        // EVTResponse.
        EVTResponse r = (EVTResponse)ctx.extendedOperation(new EVTRequest(eventSuffix, searchScope, changeFilter));
        bEventListenerAdded = true;
        /* 
         * Always process the changelog at startup. 
         * Prevents problems with events happening as the listener starts up
         */
        doInitialChangeLogIteration();
    }
    
    /**
     * Reads lastchangenumber from the server root attributes; if the attribute is absent it
     * returns 0, so the change log is treated as already processed.
     */
    private synchronized int getServerLastChangeNumber() throws Exception {
        int serverLastChangeNumber = 0;
        Attributes result = ctx.getAttributes("");
        if (result != null) {
            Attribute attr = result.get("lastchangenumber");
            if (attr != null) {
                Object tmp = attr.get();
                serverLastChangeNumber = new Integer(tmp.toString()).intValue();
                if (this.getDebug())
                    debug(sResHash.getString("EVENTHANDLER.IBMCHGLG.CHGNUM.INFO"));
            }
        }
        return serverLastChangeNumber;
    }

    private void doInitialChangeLogIteration() throws Exception {

        // Loops only while behind the server. A found entry is dispatched. A null result means the
        // next number is missing: while still behind the server, the gap is skipped by
        // incrementing; otherwise the loop ends. Example: index 10, server 13, entry 11 missing
        // gives null, 10 < 13 moves the index to 11, and the next call reads entry 12.
        if (getChangeNumberIndex() < getServerLastChangeNumber()) {

            Entry entry;
            int lastchangenumber;
            do {
                entry = getNextChangeLogEntry();
                lastchangenumber = getChangeNumberIndex();
                if (entry != null) {
                    dispatchEvent(entry);
                    // Stops draining after the current dispatch once an exit is requested; the
                    // persisted index lets a restart continue from here.
                    if (exitRequested())
                        break;
                } else {
                    if (lastchangenumber < getServerLastChangeNumber())
                        IncrementChangeNumber();
                    else
                        break;
                }
            } while (true);
        }
    }

    /**
     * Increments the counter, then overwrites the checkpoint file with a single changenumber
     * property, so the file always holds the last consumed number.
     */
    private synchronized int IncrementChangeNumber() throws Exception {
        changeNumberIndex++;
        Properties p = new Properties();
        FileOutputStream out = new FileOutputStream(changeNumberFile);
        p.setProperty("changenumber", ""+changeNumberIndex);
        p.store(out, "This is the last value used for syncronization from the server"); 
        out.close();
        return changeNumberIndex;
    }

    private synchronized int getChangeNumberIndex() {
        return changeNumberIndex;
    }

    /**
     * Drops every space that directly follows a comma, including several in a row and any leading
     * spaces, because lastChar starts as ','. Example: "cn=a,  ou=b" becomes "cn=a,ou=b".
     */
    private String removeSpacesAfterCommas(String s)
    {
        StringBuffer sb = new StringBuffer(s.length());
        char lastChar = ',';
        for(int i=0;i<s.length();i++)
        {
            if( !((s.charAt(i)==' ') && (lastChar==',')) )
            {
                sb.append(s.charAt(i));
                lastChar = s.charAt(i);
            }
        }
        return sb.toString();
    }
    
    /**
     * Normalises both DNs, then tests the target against the event base. Base scope requires equal
     * strings ignoring case. Subtree scope requires a suffix match, which also accepts the base
     * itself. Single level requires a suffix match whose remaining prefix has exactly one comma.
     * An unknown scope returns false.
     */
    private boolean compareSearchScope(int searchScope, String base, String target)
    {
		base = removeSpacesAfterCommas(base);
		target = removeSpacesAfterCommas(target);
		
		switch(searchScope)
        {
            case LDAP.SCOPE_BASE_OBJECT:
                if (target.equalsIgnoreCase(base))
                    return true;
                break;
                
            case LDAP.SCOPE_SINGLE_LEVEL:
            	if (UserFunctions.endsWithIC(target,base))
            	{
            		// Example: base "o=x" with target "cn=a,o=x" leaves "cn=a," with one comma and
            		// matches; "cn=b,cn=a,o=x" leaves two commas and is rejected.
            		String block = target.substring(0,target.length()- base.length());
            		int comma_cnt = 0;
            		for(int i = 0; i < block.length(); i++)
            			if( block.charAt(i)==',')
            				comma_cnt++;
            		if (comma_cnt==1)
            			return true;
            	}
            	break;
            case LDAP.SCOPE_WHOLE_SUBTREE:
                if (UserFunctions.endsWithIC(target,base)) 
                    return true;
                break;
        }
        return false;
    }
    
    /* 
    * Method used to set the correct change number index and return
    * the next change log entry
    */
    private synchronized Entry getNextChangeLogEntry() throws Exception {
        // Fetches the entry named changenumber=N+1 under the change-log base. Each found entry is
        // counted before the scope test, so out-of-scope entries are consumed and skipped. The
        // loop returns the first in-scope entry, or null at the first missing number.
        while (true) {
            Entry entry;
            int tmpIndex = getChangeNumberIndex() + 1;
            String dn = "changenumber=" + tmpIndex + "," + serverChangelogSuffix;
            entry = conn.findEntry(new SearchCriteria("$dn", '=', dn));
            if (null != entry) {
                /* 
                * We always increment the change number file IF and only if we read the entry OK
                */
                IncrementChangeNumber();
                /* 
                * Now check to see if we need to process the record
                */
                String targetDN = entry.getAttribute("targetdn").getValue();
                // Decides whether the changed entry lies under the event base with the configured
                // scope.
                if (compareSearchScope(searchScope, eventSuffix, targetDN))
                    return entry;
            } 
            else
                // no more changes - got to a hole
                return null;                 
        }
    }
    
    /* 
     * Logs naming exceptions reported by the event context.
     */
    public void namingExceptionThrown(NamingExceptionEvent evt) {
        // Naming errors from the event context are only logged, and only when debug is on.
        if (this.getDebug()) {
            debug(sResHash.getString("EVENTHANDLER.IBMCHGLG.NAMININGEXCEPTION.INFO",evt.toString()));
        }
    }

    /* 
     * Method fired when a change (or many) occur on the target server:
     * every pending change is dispatched, skipping holes in the change log
     */
    public void notificationReceived(UnsolicitedNotificationEvent evt) {
        try {
            // Every server notification triggers the same catch-up drain used at startup; failures
            // are printed and not rethrown to the caller.
            doInitialChangeLogIteration();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* 
    * Returns the connector version
    */
    public String getVersion() {
        return ("2.1-di6.1.1 1.23 2006/09/21");
    }

    /* 
    * This class holds constants and defines for the IBM LDAP server
    */
    class LDAP {
        //Scopes
        public static final int SCOPE_BASE_OBJECT = 0;
        public static final int SCOPE_SINGLE_LEVEL = 1;
        public static final int SCOPE_WHOLE_SUBTREE = 2;
        //Change types
        public static final int CHANGE_ADD = 1;
        /**
         * Change types are distinct bit values, so any combination can be added together;
         * CHANGE_ALL is 15, the sum of all four.
         */
        public static final int CHANGE_DELETE = 2;
        public static final int CHANGE_MODIFY = 4;
        public static final int CHANGE_MODIFY_DN = 8;
        public static final int CHANGE_ALL = 15;
        // Req OIDs
        public static final String EVT_REG_OID = "1.3.18.0.2.12.1";
        public static final String EVT_UNREG_OID = "1.3.18.0.2.12.3";
    }

    /* 
    * A class representing the EVT Request object in the IBM Directory
    */
    class EVTRequest implements ExtendedRequest {
        /**
         * oid names the request type; berVal holds its BER-encoded payload.
         */
        String oid;
        byte[] berVal;
        //Request to register
        public EVTRequest(String p_suffix, int p_scope, int p_changetypes) throws Exception {
            oid = LDAP.EVT_REG_OID;
            // Register payload is a BER sequence: enumeration 0, the suffix as a UTF-8 octet
            // string, the scope integer, and the change-type integer only when it differs from
            // CHANGE_ALL.
            BEREncoder enc = new BEREncoder();
            int seq = enc.encodeSequence();
            enc.encodeEnumeration(0);
            enc.encodeOctetString(p_suffix.getBytes("UTF8"));
            enc.encodeInteger(p_scope);
            if (p_changetypes != LDAP.CHANGE_ALL)
                enc.encodeInteger(p_changetypes);
            enc.endOf(seq);
            berVal = enc.toByteArray();
        }
        //Request to unregister
        public EVTRequest(String p_regID) throws Exception {
            // Unregister payload is just the registration ID as a UTF-8 octet string, with no
            // enclosing sequence.
            oid = LDAP.EVT_UNREG_OID;
            BEREncoder enc = new BEREncoder();
            enc.encodeOctetString(p_regID.getBytes("UTF8"));
            berVal = enc.toByteArray();
        }
        /**
         * Called by JNDI with the server's reply; any decoding error is wrapped in a
         * NamingException with a logged message.
         */
        public ExtendedResponse createExtendedResponse(String id, byte[] encodedValue, int offset, int length) throws NamingException {
            try {
                return new EVTResponse(id, encodedValue, offset, length);
            } catch (Exception e) {
                throw new NamingException(sResHash.getString("EVENTHANDLER.IBMCHGLG.CRTEXTRSP.EXC",e.getMessage()));
            }
        }
        public byte[] getEncodedValue() throws IllegalStateException {
            return berVal;
        }
        public String getID() {
            return oid;
        }
    }
    
    /* 
    * A class representing the EVT Response object in the IBM LDAP server
    */
    class EVTResponse implements ExtendedResponse {
        String oid;
        String regID;
        byte[] berVal;
        public EVTResponse(String p_oid, byte[] p_berVal, int p_offset, int p_length)
          throws Exception {
            this.oid = p_oid;
            this.berVal = p_berVal;
            // Decode the registration ID
            if (p_berVal.length > 0) {
                BERDecoder d = new BERDecoder(p_berVal);
                byte[] bval = d.decodeOctetString();
                regID = new String(bval);
            }
        }
        public byte[] getEncodedValue() throws IllegalStateException {
            return berVal;
        }
        public String getID() {
            return oid;
        }
        public String getRegID() {
            return regID;
        }
    }
}
