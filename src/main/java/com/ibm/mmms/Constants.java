/*
 * Holds the shared constants: record and column delimiters, integer access levels, server type
 * names, database structure and vendor names, request parameter keys, and the names of the mmms_
 * tables and their columns. Every member is static and final, and the only constructor is private,
 * so callers read the fields directly on the class. Several constants share the same text, such as
 * "fid", "name", "email", "sid", "cid" and "vpk", so one string can stand for more than one
 * constant.
 */
package com.ibm.mmms;

public class Constants {
    // ritadata delimiter
    public static final String DELIMITER = "@ritadata@";

    // column delimiter
    public static final String COL_DELIMITER = "@ritadatacolumn@";

    // user access level
    public static final int ADMIN = 1;
    /**
     * ADMIN and USER are the integer access levels; USER is 0, so a default or zero int matches
     * the user level, not admin.
     */
    public static final int USER = 0;

    // server type
    public static final String _tomcat = "tomcat";
    /**
     * _was and _wasce differ only by the trailing "ce", so a prefix test on "was" would match
     * both; compare whole strings.
     */
    public static final String _was = "was";
    public static final String _wasce = "wasce";
    public static final String _mhub = "mashuphub";
    public static final String _test = "test";

    // database structure
    public static final String _structureTraditional = "traditional";
    /**
     * These are the only two database structure values declared here.
     */
    public static final String _structureModified = "modified";

    // database vendor
    public static final String DB2 = "db2";
    /**
     * One lower-case code per vendor name: db2, ids, mysql, oracle and mssql.
     */
    public static final String IDS = "ids";
    public static final String MYSQL = "mysql";
    public static final String ORACLE = "oracle";
    public static final String MSSQL = "mssql";

    /**
     * A region name string, of the kind CacheFactory.getCache and JCS.getInstance take.
     */
    public static final String MH_DYNACACHE_REGION = "mmmsRegion";
    
    // Constants for API calls
    public static final String _APIvenderPrivateKey = "vpk";
    /**
     * _APIvenderName and _APIconsumerName are both "name", and _APIvenderEmail and
     * _APIconsumerEmail are both "email", so one key text serves either object.
     */
    public static final String _APIvenderName = "name";
    public static final String _APIvenderPass = "password";
    public static final String _APIvenderNewPass = "newpassword";
    public static final String _APIvenderEmail = "email";
    /**
     * "sid" is also the text of the sid columns in several tables below (_serviceKey,
     * _serviceDataSid, _consumerLimitServiceId, _groupLimitServiceId, _formulasServiceId,
     * _blacklistSid, _cdrSid).
     */
    public static final String _APIserviceKey = "sid";
    public static final String _APIserviceXML = "offeringxml";
    public static final String _APIserviceFormulaXML = "formulaxml";
    /**
     * _APIserviceFormulaId equals _APIformulaId ("fid") and _APIserviceFormulaXML equals
     * _APIformulaXML ("formulaxml"), so either constant yields the same key.
     */
    public static final String _APIserviceFormulaId = "fid";
    public static final String _APIserviceElementType = "type";
    public static final String _APIserviceName = "servicename";
    public static final String _APIserviceDateField = "datefield";
    public static final String _APIservicePruneStart = "start";
    public static final String _APIservicePruneEnd = "end";
    public static final String _APIserviceAdvancedLimitXML = "advancedLimitXML";
    public static final String _APIserviceBlacklistMetric = "identifyingMetric";
    public static final String _APIserviceBlacklistValue = "value";
    public static final String _APIserviceTimeslot = "timeslot";
    public static final String _APIserviceWhere = "where";
    public static final String _APIserviceIs = "is";
    public static final String _APIserviceElement = "element";
    public static final String _APIserviceIpMetric = "ipMetric";
    public static final String _APIserviceMetric = "metric";  
    public static final String _APIserviceUniqueMetric = "uniqueMetric";
    /**
     * _serviceRequired has no _API prefix but sits among the request keys; its value "required" is
     * also the text of _cdrRequired.
     */
    public static final String _serviceRequired = "required";
    /**
     * "cid" is also the text of _consumerKey and of the cid columns in the services, offering data
     * and consumer limit tables.
     */
    public static final String _APIconsumerId = "cid";
    public static final String _APIconsumerXML = "consumerxml";
    public static final String _APIconsumerName = "name";
    public static final String _APIconsumerEmail = "email";
    public static final String _APIconsumerGroupId = "groupId";
    public static final String _APIconsumerSizeLimit = "size";
    public static final String _APIconsumerHitLimit = "hits";
    public static final String _APIconsumerImportXML = "importDefinitionXML";
    /**
     * "gid" names one group, while "oldgid" and "newgid" carry two group ids in one request.
     */
    public static final String _APIgroupId = "gid";
    public static final String _APIgroupXML = "groupxml";
    public static final String _APIoldGroupId = "oldgid";
    public static final String _APInewGroupId = "newgid";
    public static final String _APIlimitType = "limittype";
    public static final String _APIlimitValue = "limitvalue";
    public static final String _APIformulaId = "fid";
    public static final String _APIformulaXML = "formulaxml";
    /**
     * "value" here is the same text as _APIserviceBlacklistValue.
     */
    public static final String _APIvalueKey = "key";
    public static final String _APIvalueValue = "value";
    public static final String _APIdataFormat = "format";
    public static final String _APIcombineData = "combine";
    public static final String _APIcount = "count";
    public static final String _APIlimitBy = "limitBy";
    
    // Constants for Tables
    public static final String _venderTable = "mmms_venders";
    /**
     * Each table block gives a table name followed by its column names; every block includes an
     * "id" column.
     */
    public static final String _venderId = "id";
    public static final String _venderName = "name";
    public static final String _venderEmail = "email";
    public static final String _venderPass = "pass";
    /**
     * The vendor row keeps its key in the vkey column, while the "vpk" text used by
     * _APIvenderPrivateKey is the column name in the consumers, groups and dlog tables instead.
     */
    public static final String _venderKey = "vkey";
    public static final String _venderPerm = "permissions";
    
    /**
     * In the services table, the service key column "sid" and the row column "id" are separate;
     * rfields and rdesc carry an r prefix.
     */
    public static final String _serviceTable = "mmms_services";
    public static final String _serviceName = "name";
    public static final String _serviceVenderId = "vid";
    public static final String _serviceKey = "sid";
    public static final String _serviceFields = "rfields";
    public static final String _serviceId = "id";
    public static final String _serviceDesc = "rdesc";
    public static final String _serviceConsumerId = "cid";
    
    /**
     * Each offering data row has a single datakey and datavalue column, tagged with sid, cid,
     * recordId and a timestamp column whose name carries the mmms_ prefix.
     */
    public static final String _serviceDataTable = "mmms_offering_data";
    public static final String _serviceDataId = "id";
    public static final String _serviceDataSid = "sid";
    public static final String _serviceDataRecordId = "recordId";
    public static final String _serviceDataCid = "cid";
    public static final String _serviceDataTimestamp = "mmms_timestamp";
    public static final String _serviceDataKey = "datakey";
    public static final String _serviceDataValue = "datavalue";
    
    public static final String _consumerTable = "mmms_consumers";
    public static final String _consumerId = "id";
    public static final String _consumerName = "name";
    public static final String _consumerKey = "cid";
    public static final String _consumerEmail = "email";
    public static final String _consumerVenderPrivateKey = "vpk";
    public static final String _consumerGroupId = "groupId";
    /**
     * vcid is a column separate from both cid and id.
     */
    public static final String _consumerVendorConsumerId = "vcid";
    
    public static final String _consumerLimitTable = "mmms_consumerlimits";
    public static final String _consumerLimitId = "id";
    public static final String _consumerLimitConsumerKey = "cid";
    public static final String _consumerLimitServiceId = "sid";
    public static final String _consumerLimitConsumerServiceKey = "csk";
    public static final String _consumerLimitLimit = "rlimit";
    
    /**
     * Group limits have the same columns as consumer limits, with gid in place of cid and no csk
     * column.
     */
    public static final String _groupLimitTable = "mmms_grouplimits";
    public static final String _groupLimitId = "id";
    public static final String _groupLimitGroupKey = "gid";
    public static final String _groupLimitServiceId = "sid";
    public static final String _groupLimitLimit = "rlimit";
    
    public static final String _groupsTable = "mmms_groups";
    public static final String _groupsId = "id";
    public static final String _groupsName = "name";
    public static final String _groupsDesc = "rdesc";
    /**
     * _groupsServices is a single column on the group row.
     */
    public static final String _groupsServices = "services";
    public static final String _groupsVenderKey = "vpk";
    
    public static final String _formulasTable = "mmms_formulas";
    public static final String _formulasId = "id";
    public static final String _formulasServiceId = "sid";
    public static final String _formulasFormula = "formula";
    public static final String _formulasName = "name";
    
    /**
     * Each dlog row records a vpk, a timestamp and an api value beside its id.
     */
    public static final String _depreciatedlogTable = "mmms_dlog";
    public static final String _depreciatedlogId = "id";
    public static final String _depreciatedlogVpk = "vpk";
    public static final String _depreciatedlogTimestamp = "timestamp";
    public static final String _depreciatedlogAPI = "api";
    
    public static final String _blacklistTable = "mmms_blacklist";
    public static final String _blacklistId = "id";
    public static final String _blacklistSid = "sid";
    public static final String _blacklistMetric = "metric";
    public static final String _blacklistIdentifier = "identifier";
    
    /**
     * Element rows are tied to a service through sid and carry name, cdrtype, required, enums and
     * format columns.
     */
    public static final String _cdrTable = "mmms_cdrelements";
    public static final String _cdrId = "id";
    public static final String _cdrSid = "sid";
    public static final String _cdrName = "name";
    public static final String _cdrType = "cdrtype";
    public static final String _cdrRequired = "required";
    public static final String _cdrEnums = "enums";
    public static final String _cdrFormat = "format";
    
    /**
     * The type strings are short codes, such as "int" for _typeInteger, so compare against these
     * constants rather than spelled-out words.
     */
    public static final String _typeString = "string";
    public static final String _typeText = "text";
    public static final String _typeInteger = "int";
    public static final String _typeDecimal = "decimal";
    public static final String _typeDate = "date";
    
    /**
     * _typeUnlimited is a value separate from the type strings above.
     */
    public static final String _typeUnlimited = "unlimited";
    
    /**
     * Get copyright marquee.
     * 
     */
    static final String copyright() {
        // Returns the same fixed notice text on every call; no input or state is involved.
        return "\n\nLicensed Materials - Property of Acme Software\nPackage: com.ibm.mmms\n(C) Copyright Acme Software 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Acme Software.\n\n";
    }    
    
    /**
     * Private, so no instance can be created outside this class; all members are static.
     */
    private Constants() {
        super();
    }
}
