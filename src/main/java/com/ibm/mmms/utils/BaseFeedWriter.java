package com.ibm.mmms.utils;

import com.ibm.mmms.models.objects.CDRElement;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Vector;

import org.apache.abdera.factory.Factory;
import org.apache.abdera.model.DateTime;

/**
 * Builds Atom entry XML by string concatenation into outputBuffer. The output is only entries; the
 * enclosing feed element is the caller's job.
 */
public class BaseFeedWriter {
	
	// Various strings used in the exporting of XML in an ATOM format.
	// The indent strings are used for setting up margins and indentations (so the output looks neat when opening the document).
	private static final String FEED_INDENT = "  ";
	public static final String FEED_EOL = "\r\n";
	
	private static final String ENTRY_OPEN = "<entry" + " xmlns=" + "\"" + "http://www.w3.org/2005/Atom" + "\"" + ">";
	private static final String ENTRY_CLOSE = FEED_EOL + "</entry>";
	private static final String ENTRY_AUTHOR_OPEN = FEED_EOL + FEED_INDENT + "<author>" + FEED_EOL
			+ FEED_INDENT + FEED_INDENT + "<name>";
	private static final String ENTRY_AUTHOR_CLOSE = "</name>" + FEED_EOL +
			FEED_INDENT + "</author>";
	private static final String ENTRY_TITLE_OPEN = FEED_EOL + FEED_INDENT + "<title type=\"text\">";
	private static final String ENTRY_TITLE_CLOSE = "</title>";
	private static final String ENTRY_ID_OPEN = FEED_EOL+ FEED_INDENT + "<id>";
	private static final String ENTRY_ID_CLOSE = "</id>";
	private static final String ENTRY_SUMMARY_OPEN = FEED_EOL + FEED_INDENT + "<summary type=\"text\">";
	private static final String ENTRY_SUMMARY_CLOSE = "</summary>";
	private static final String ENTRY_UPDATED_OPEN = FEED_EOL + FEED_INDENT + "<updated>";
	private static final String ENTRY_UPDATED_CLOSE = "</updated>";
	private static final String ENTRY_CONTENT_OPEN = FEED_EOL +
			FEED_INDENT + "<content type=\"application/xml\">";
	private static final String ENTRY_CONTENT_CLOSE = FEED_EOL + FEED_INDENT + "</content>";
	private static final String ENTRY_ROW_OPEN = FEED_EOL + FEED_INDENT + FEED_INDENT + "<row" + " xmlns=" + "\"" + "http://www.ibm.com/xmlns/atom/content/datarow/1.0" + "\"" + ">";
	private static final String ENTRY_ROW_CLOSE = FEED_EOL + FEED_INDENT + FEED_INDENT + "</row>";
	private static final String indent = FEED_EOL + FEED_INDENT + FEED_INDENT + FEED_INDENT;
	private static final String FEED_ENTRY_ID_PREFIX = "urn:uuid:";
	private static final String FEED_ENTRY_SUMMARY = "Atom Feed entry ";

	// Column elements whose names are used for the row elements.
	Vector<CDRElement> colNames;
	
	// Holds the start of the current entry until a non-empty column is found.
	StringBuilder sb;
	
	DateTime dateFormatter;

	// Flag which will tell us whether or not to write the author.
	boolean writeAuthor;
	
	/**
	 * Constructor 1 keeps this field-initialised buffer, so both constructors start with an empty
	 * buffer.
	 */
	StringBuffer outputBuffer = new StringBuffer();
	
	/** Constructor 1:  The writer argument is not used. */
	public BaseFeedWriter(OutputStreamWriter fileWriter, Vector<CDRElement> colNames, boolean writeAuthor, Factory factory) {
		this.colNames = colNames;
		this.writeAuthor = writeAuthor;
		sb = new StringBuilder();
		dateFormatter = factory.newEdited();
	}

	/** Constructor 2:  The rows are collected in this class's own buffer */
	public BaseFeedWriter(Vector<CDRElement> colNames, boolean writeAuthor, Factory factory) {
		outputBuffer = new StringBuffer();
		this.colNames = colNames;
		this.writeAuthor = writeAuthor;
		sb = new StringBuilder();
		dateFormatter = factory.newEdited();
	}
	   
	public static OutputStreamWriter createFeedWriter(OutputStream outputStream, Charset charSet) {
		OutputStreamWriter writer = ((charSet == null) ? 
		        new OutputStreamWriter(outputStream) :
		        new OutputStreamWriter(outputStream, charSet));
		return writer;
	}
	
	/** Writes a row as a feed entry to the buffer stream.
	 *  It returns true if at least one column is not null, otherwise it returns false.
	 */
	public boolean writeFeedRow(String title, String author, int nEntryCount, String[] rowContent, int colSize) 
		throws IOException
	{
		// A null or empty row writes nothing, leaves sb untouched and returns false.
		if ( rowContent == null || rowContent.length == 0 ) return false;

		// Begin opening of atom feed entry element.
		sb.append(ENTRY_OPEN);
		
		// Write the title.
		sb.append(ENTRY_TITLE_OPEN);
		sb.append(title);
		sb.append(ENTRY_TITLE_CLOSE);

		// Now write the ID from the entry number.
		sb.append(ENTRY_ID_OPEN);
		// The ID is one-based: nEntryCount 0 gives "urn:uuid:1".
		sb.append(FEED_ENTRY_ID_PREFIX + (nEntryCount + 1));
		sb.append(ENTRY_ID_CLOSE);

		sb.append(ENTRY_UPDATED_OPEN);
		// Each entry is stamped with the time it is written, so entries in one feed can differ.
		dateFormatter.setDate(new Date());
		sb.append(dateFormatter.getString());
		sb.append(ENTRY_UPDATED_CLOSE);

		// Write the author.
		if (writeAuthor) {
			sb.append(ENTRY_AUTHOR_OPEN);
			sb.append(author);
			sb.append(ENTRY_AUTHOR_CLOSE);
		}
		
		sb.append(ENTRY_SUMMARY_OPEN);
		sb.append(FEED_ENTRY_SUMMARY + (nEntryCount + 1));
		sb.append(ENTRY_SUMMARY_CLOSE);
		
		// Now write the content.
		sb.append(ENTRY_CONTENT_OPEN);
		sb.append(ENTRY_ROW_OPEN);

		boolean atLeastOneColumn = false;	// Turns to true when there is at least one non-null value column
		// Now write out each column and value in the form of:
		// <col1>val1</col1><col2>val2</col2>..........
		for (int i=0; i < colSize; i++) {
			// Write column name.
			if (rowContent[i] == null || rowContent[i].length() == 0) {
				// Empty columns before the first non-empty one go into sb with the pending entry
				// head. After that they go straight to outputBuffer. A row with every column empty
				// therefore never reaches outputBuffer.
				if (atLeastOneColumn) {
					outputBuffer.append(indent);
					outputBuffer.append("<"); outputBuffer.append(columnTag(i)); outputBuffer.append(">");
					outputBuffer.append("</"); outputBuffer.append(columnTag(i)); outputBuffer.append(">");
				}
				else {
					sb.append(indent);
					sb.append("<"); sb.append(columnTag(i)); sb.append(">");
					sb.append("</"); sb.append(columnTag(i)); sb.append(">");
				}
				continue;
			}
			if (!atLeastOneColumn) {
				// Flushes the held entry head, plus any leading empty tags, exactly once per row.
				outputBuffer.append(sb.toString());
				atLeastOneColumn = true;
			}
			outputBuffer.append(indent);
			outputBuffer.append("<"); outputBuffer.append(columnTag(i)); outputBuffer.append(">"); // Write out <colName>
			outputBuffer.append(Helper.escapeXMLString(rowContent[i]));	// Escape all XML characters before appending.
			outputBuffer.append("</"); outputBuffer.append(columnTag(i)); outputBuffer.append(">");
		}
		// Clearing sb keeps the head of an all-empty row from leaking into the next entry.
		sb.delete(0, sb.length());
		// The closing tags are written only when the head was flushed, so outputBuffer holds only
		// complete entries.
		if (atLeastOneColumn) {
			outputBuffer.append(ENTRY_ROW_CLOSE);
			outputBuffer.append(ENTRY_CONTENT_CLOSE);
			outputBuffer.append(ENTRY_CLOSE);
			outputBuffer.append(FEED_EOL);
			return true;
		} else {
			return false;
		}
	}
	
	public String getBufferedRows() {
		return outputBuffer.toString();
	}
	
	// The XML tag of a column: SUM(x) is named x and COUNT(...) hits, as view/Analyze names them
	private String columnTag(int i) {
		// Assumes "SUM(" starts the name and ")" ends it. "SUM(bytes)" becomes "bytes".
		String name = colNames.get(i).getName();
		if (name.indexOf("SUM(") != -1) {
			return name.substring(4, name.length() - 1);
		}
		// Every COUNT(...) column becomes "hits", so two of them produce duplicate tags.
		if (name.indexOf("COUNT(") != -1) {
			return "hits";
		}
		return name;
	}
}
