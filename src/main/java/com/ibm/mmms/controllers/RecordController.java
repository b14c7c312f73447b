package com.ibm.mmms.controllers;

import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.models.objects.CDRElement;
import com.ibm.mmms.models.standard.Service;
import com.ibm.mmms.utils.Helper;
import com.ibm.mmms.view.Record;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RECORD CONTROLLER
 * 
 * This is the controller used to manage the recording of service invocations
 * 
 */
public class RecordController extends DefaultController {

	/**
	 * The self definition 
	 */
	public final String self = "Record";
	
	/**
	 * Set when a consumer id is supplied
	 */
	public boolean limited;
	public boolean consumer = false;

	//LOGGING INTERFACE
	private static final Log log     = LogFactory.getLog(RecordController.class);
	/**
	 * This is read once when the class loads, so changing the log level at runtime does not turn
	 * on these debug messages.
	 */
	private static boolean   isDebug = log.isDebugEnabled();

	//VIEW INSTANCE
	private Record view = new Record(this);

	/**
	 * CONSTRUCTOR
	 * 
	 * @param params the controller parameters
	 */
	public RecordController(Hashtable<String, String> params) {
		super(params);
	}

	//PUBLIC FUNCTIONS
	
	/**
	 * LOG ACTION API
	 * 
	 * This is the controller action used to log service invocations
	 * 
	 * @return <code>Response</code> detailing success/failure of the record request and details of the set data
	 */
	public Response logAction() {
		
		//PARAMETERS
		//Get the service id
		String sid = this.getParam("sid");
		//Get the consumer id
		String cid = this.getParam("cid");
		
		//VALIDATION
		//Validate service id
		if (! Helper.validate(sid)) {
			return this.view.error(501);
		}

		//We have a consumer id, so set limited
		if (Helper.validate(cid)) {
			this.limited = true;
		} else {
			//No consumer id, set cid to -1 to allow a future validation for blacklisting
			cid = "-1";
		}
		
		//ARRAYS
		Service s = this.modelFactory.getServiceModel(sid);
		if (! s._exists) {
			return this.view.error(505);
		}

		//Get cdr elements
		Vector<CDRElement> elements = s.getCDRElements();

		//Validate elements
		if (elements == null) {
			return this.view.error(502);
		}

		//Grab the elements length
		int length = elements.size();

		//Set up param array
		CDRElement[] paramsIn = new CDRElement[length];

		//Validation - validate that the consumer is not in the blacklist
		if (s.isBlackListed("cid", cid)) {
			if (isDebug) {
				log.debug("Blacklisted metric/value combo- Metric: cid Value: " + cid);
			}
			return this.view.error(404);
		}

		//For each element in the CDR model
		for (int i = 0; i < length; i++) {

			//Grab element
			CDRElement e = elements.get(i);
			
			//Validation - validate that the metric is not blacklisted
			String tmpIn = this.getParam(e.getName());
			// The blacklist check runs before the required check, so tmpIn may still be null here.
			if (s.isBlackListed(e.getName(), tmpIn)) {
				if (isDebug) {
					log.debug("Blacklisted metric/value combo- Metric: " + e.getName() + " Value: " + tmpIn);
				}
				return this.view.error(404);
			}

			//Validation - required
			if(tmpIn==null && e.isRequired()) {
				if (isDebug) {
					log.debug("Expected a parameter, but didnt get it");
				}
				return this.view.error(401);
			}

			//Validation - type
			if (tmpIn!=null && !Helper.validateType(tmpIn, e.getType())) {
				if (isDebug) {
					log.debug("Validating type failed for: " + e.getName()
							+ " Expected type: " + e.getType()
							+ " For value " + tmpIn);
				}
				return this.view.error(403);
			}

			//Validation - max length
			if ((e.getType().equals("string") || e.getType().equals("text")) && tmpIn!=null && tmpIn.length() > 255) {
				return this.view.error(402);
			}

			//A missing value of a string type is treated as an empty string
			if ( tmpIn == null ) {
				// Only string and text types become "". Other types stay null and reach
				// validateEnum and unescaping as null.
				if ( e.getType().equals("string") || e.getType().equals("text") ) {
					tmpIn = "";
				}
			}
			
			//Validate enum
			if (!e.validateEnum(tmpIn)) {
				return this.view.error(405);
			}

			//update CDR element
			CDRElement requestCDR = new CDRElement(e.toString());
			// Unescaping happens after validation, so the length, type and enum checks saw the
			// escaped form.
			requestCDR.setValue(Helper.unescapeUrlString(tmpIn));

			//Add to the array
			paramsIn[i] = requestCDR;
		}

		//Create the Record model
		this.modelFactory.getRecordModel(sid, paramsIn, cid);
		
		//Success
		return this.view.recordSuccess();
	}

	//IDENTITY FUNCTION
	
	/**
	 * IDENTITY
	 * 
	 * @return String defining identity of controller
	 */
	@Override
	public String identity() {
		return self;
	}
	
}
