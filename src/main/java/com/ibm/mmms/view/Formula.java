/*
 * Builds the XML success bodies for formula operations the same way as the other views. Each
 * method makes a namespaced response root and a code block with a status value and message. It
 * adds an optional deprecation notice driven by the controller's isDepreciated() and appends any
 * payload. The tree is serialized into the inherited body before getResponse() returns it.
 */
package com.ibm.mmms.view;

import com.ibm.mmms.controllers.FormulaController;
import com.ibm.mmms.framework.models.objects.Response;

import java.util.Vector;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/*
 * Formula oriented view functions
 */
public class Formula extends View {

	public Formula(FormulaController controller) {
		super(controller);
	}
	
	/**
	 * Get register service formula success xml output
	 * @param formulas
	 * @return
	 */
	public Response registerServiceFormulaSuccess(Vector<com.ibm.mmms.models.standard.Formula> formulas) {
		// Status 530 response with one formula element per entry, in vector order; an empty vector
		// still yields an empty formulas element.
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "rita", "http://localhost/rita/api/1.0");

		Element code_b = new Element("code");
		Element val = null;

		val = new Element("value");
		val.setText("530");
		code_b.addContent(val);

		val = new Element("message");
		val.setText("Registered service formulas successfully");
		code_b.addContent(val);
		
		if(controller.isDepreciated()) {
			val = new Element("notice");
			val.setText("You are using a depreciated API endpoint: "+controller.getParam("fullpath")+".  " +
					"Please consult docs to upgrade to newest API.");
			code_b.addContent(val);
		}

		root.addContent(code_b);

		Element formulas_b =  new Element("formulas");
		for(int i = 0; i < formulas.size(); i++) {
			com.ibm.mmms.models.standard.Formula f = formulas.get(i);
			Element formula_b = new Element("formula");


			val = new Element("id");
			// The id is turned into text by concatenation, while name, formula text and service id
			// are set directly from their getters.
			val.setText(f.getFormulaId()+"");
			formula_b.addContent(val);

			val = new Element("name");
			val.setText(f.getFormulaName());
			formula_b.addContent(val);

			val = new Element("formulaRepresentation");
			val.setText(f.getFormula());
			formula_b.addContent(val);

			val = new Element("serviceId");
			val.setText(f.getServiceId());
			formula_b.addContent(val);
			
			formulas_b.addContent(formula_b);
		}
		root.addContent(formulas_b);

		setBody(outputter.outputString(root));
		return getResponse();
	}
	
	/**
	 * Get delete sucess xml output
	 * @return
	 */
	public Response deleteSuccess() {
		// Status 510 response with the code block only and no payload; the deprecation notice is
		// added the same way as in registerServiceFormulaSuccess.
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "rita", "http://localhost/rita/api/1.0");

		Element code_b = new Element("code");
		Element val = null;

		val = new Element("value");
		val.setText("510");
		code_b.addContent(val);

		val = new Element("message");
		val.setText("Formula deleted successfully");
		code_b.addContent(val);
		
		if(controller.isDepreciated()) {
			val = new Element("notice");
			val.setText("You are using a depreciated API endpoint: "+controller.getParam("fullpath")+".  " +
					"Please consult docs to upgrade to newest API.");
			code_b.addContent(val);
		}

		root.addContent(code_b);

		setBody(outputter.outputString(root));
		return getResponse();
	}

}
