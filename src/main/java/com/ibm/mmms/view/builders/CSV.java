package com.ibm.mmms.view.builders;

import com.ibm.mmms.models.objects.CDRElement;

import java.util.Vector;

/**
 * Builds CSV: a header line of the element names, then one line per row,
 * values quoted where they hold a comma, quote or line break.
 */
public class CSV implements Builder {

	static final String copyright() { return com.ibm.mmms.annotations.Copyright.NOTICE; }

	private StringBuilder out = new StringBuilder();
	private StringBuilder row = new StringBuilder();
	private boolean first = true;

	public void setHeaders(Vector<CDRElement> vars) {
		for (int i = 0; i < vars.size(); i++) {
			if (i > 0) out.append(',');
			out.append(escape(vars.get(i).getName()));
		}
		out.append('\n');
	}

	public void resetRowAdder() {
		first = true;
	}

	public void prepareRow() {
		row.setLength(0);
	}

	public void writeRowValue(CDRElement e) {
		if (!first) row.append(',');
		first = false;
		row.append(escape(e.getValue() == null ? "" : e.getValue()));
	}

	public void endRow() {
		out.append(row).append('\n');
	}

	public String getPrepared() {
		return out.toString();
	}

	private static String escape(String s) {
		if (s.indexOf(',') == -1 && s.indexOf('"') == -1 && s.indexOf('\n') == -1 && s.indexOf('\r') == -1) return s;
		return "\"" + s.replace("\"", "\"\"") + "\"";
	}
}
