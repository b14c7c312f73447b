/*
 * Parses a JSON map definition at construction and exposes the strings stored under consumerId,
 * consumerName and consumerEmail.
 */
package com.ibm.mmms.plugins.loaders.maps;

import com.ibm.json.java.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SQLSchemaMap {
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Examplesoft\nPackage: com.ibm.mmms\n(C) Copyright Examplesoft 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Examplesoft.\n\n";
	}
	
	private static final Log log = LogFactory.getLog(SQLSchemaMap.class);
	private String mapDefinition = "";
	/**
	 * Left null if the definition is not valid JSON, because prepare only logs the parse error;
	 * the getters then have nothing to read from.
	 */
	private JSONObject mapped;
	
	public SQLSchemaMap(String mapDef) {
		mapDefinition = mapDef;
		prepare();
	}
	
	public void prepare() {
		try {
			mapped = JSONObject.parse(mapDefinition);
		} catch(Exception e) {
			log.error("Error parsing map definition", e);
		}
	}
	
	/**
	 * Each value is cast to String, so the definition must hold strings under these keys.
	 */
	public String getMappedConsumerId() { return (String)mapped.get("consumerId"); }
	public String getMappedConsumerName() { return (String)mapped.get("consumerName"); }
	public String getMappedConsumerEmail() { return (String)mapped.get("consumerEmail"); }
}
