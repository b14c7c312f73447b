/*
 * Interface for formats that write CDRElement rows: set headers, then prepare, write and end each
 * row, then read the result from getPrepared.
 */
package com.ibm.mmms.view.builders;

import com.ibm.mmms.models.objects.CDRElement;

import java.util.Vector;

public interface Builder {
	
	public void prepareRow();
	public void endRow();
	public void writeRowValue(CDRElement value);
	public void resetRowAdder();
	public void setHeaders(Vector<CDRElement> vars);
	public String getPrepared();
	
}
