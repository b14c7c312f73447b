/*
 * Turns analysis results into response bodies: small JDOM XML status replies for hits, averages
 * and weighted lists, and JSON, Atom or CSV documents for raw query rows. In the row builders each
 * row is one string whose columns are joined by "@ritadata@". The k-th piece is paired with the
 * k-th CDRElement, so elements must list columns in the same order as the data. The XML replies
 * share the code/value/message layout and end with setBody followed by getResponse.
 */
package com.ibm.mmms.view;

import com.ibm.mashuphub.helper.TrackingHelper;
import com.ibm.mmms.controllers.AnalyzeController;
import com.ibm.mmms.data.Config;
import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.models.objects.CDRElement;
import com.ibm.mmms.models.objects.IPBundle;
import com.ibm.mmms.models.objects.WeightedBundle;
import com.ibm.mmms.utils.BaseFeedWriter;
import com.ibm.mmms.utils.Helper;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;
import java.util.Vector;

import org.apache.abdera.Abdera;
import org.apache.abdera.factory.Factory;
import org.apache.abdera.model.Feed;
import org.apache.abdera.model.Link;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.json.simple.JSONValue;

public class Analyze extends View {
	
	public Analyze(AnalyzeController controller){
		super(controller);
	}
	
	/**
	 * Status value 520 marks a hits result; the count follows the code block as a sibling "hits"
	 * element.
	 */
	public Response getHitsSuccess(long hits){
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response","rita","http://localhost/rita/api/1.0");

		Element mc = new Element("code");
		Element tmp = null;
		  tmp = new Element("value");
		    tmp.setText("520");
		    mc.addContent(tmp);
		  tmp = new Element("message");
		    tmp.setText("Offering records successfully calculated.");
		    mc.addContent(tmp);
		  
		  if(controller.isDepreciated()){
			  tmp = new Element("notice");
			  tmp.setText("You are using a depreciated API endpoint: "+controller.getParam("fullpath") + ".  Please consult docs to upgrade to newest API.");
			  mc.addContent(tmp);
		  }
		  
		  root.addContent(mc);
		  Element mc2 = new Element("hits");
		    mc2.setText(hits+"");
		    root.addContent(mc2);
		setBody(outputter.outputString(root));
		
		return getResponse();
	}
	
	/**
	 * The average is printed with Java's double-to-string form, so 2 appears as "2.0" and 1e10 as
	 * "1.0E10".
	 */
	public Response getAverageSuccess(String name, double average){
		XMLOutputter outputter = new XMLOutputter();
		  Element root = new Element("response","rita","http://localhost/rita/api/1.0");

		  Element mc = new Element("code");
		  Element tmp = null;
		  tmp = new Element("value");
		    tmp.setText("570");
		    mc.addContent(tmp);
		  tmp = new Element("message");
		    tmp.setText("Offering element successfully calculated for: "+name);
		    mc.addContent(tmp);
		    
		  if(controller.isDepreciated()){
		  tmp = new Element("notice");
		  tmp.setText("You are using a depreciated API endpoint: "+controller.getParam("fullpath") + ".  Please consult docs to upgrade to newest API.");
		  mc.addContent(tmp);
		  }
		    
		  root.addContent(mc);
		  Element mc2 = new Element("average");
		    mc2.setText(average+"");
		    root.addContent(mc2);
		    
		setBody(outputter.outputString(root));
		
		return getResponse();
	}
	
	/**
	 * Unlike the hits and average replies, neither weighted-list reply adds a deprecation notice.
	 */
	public Response weightediplistSuccess(Vector<IPBundle> list){
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response","rita","http://localhost/rita/api/1.0");

		Element mc = new Element("code");
		Element tmp = null;
		  tmp = new Element("value");
		    tmp.setText("000");
		    mc.addContent(tmp);
		  tmp = new Element("message");
		    tmp.setText("Weighted IP List Success");
		    mc.addContent(tmp);
		    
		  root.addContent(mc);
		  Element mc2 = new Element("ipList");
		  for(int i = 0; i < list.size(); i++){
			  IPBundle wip = list.get(i);
			  // Bundles with an empty latitude or longitude are dropped, so ipList can hold fewer
			  // entries than the input; mc is reused per entry because the code element already
			  // sits in root.
			  if(!wip.getLat().equals("") && !wip.getLong().equals("")){
				  mc = new Element("ipEntry");
				  tmp = null;
				  tmp = new Element("ip");
				    tmp.setText(wip.getIp()+"");
				    mc.addContent(tmp);
				    
				  tmp = new Element("latitude");
				    tmp.setText(wip.getLat()+"");
				    mc.addContent(tmp);
				  tmp = new Element("longitude");
				    tmp.setText(wip.getLong()+"");
				    mc.addContent(tmp);
				  tmp = new Element("hits");
				    tmp.setText(wip.getHits()+"");
				    mc.addContent(tmp);
				  tmp = new Element("weight");
				    tmp.setText(wip.getWeight()+"");
				    mc.addContent(tmp);
				    mc2.addContent(mc);
			  }
		  }
		  root.addContent(mc2);
		setBody(outputter.outputString(root));
		
		return getResponse();
	}
	
	public Response weightedlistSuccess(Vector<WeightedBundle> list){
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response","rita","http://localhost/rita/api/1.0");

		Element mc = new Element("code");
		Element tmp = null;
		  tmp = new Element("value");
		    tmp.setText("000");
		    mc.addContent(tmp);
		  tmp = new Element("message");
		    tmp.setText("Weighted List Success");
		    mc.addContent(tmp);
		    
		  root.addContent(mc);
		  Element mc2 = new Element("list");
		  for(int i = 0; i < list.size(); i++){
			  WeightedBundle w = list.get(i);
				  // Every bundle yields an entry with no filtering, and its occurance count is
				  // written as "hits".
				  mc = new Element("entry");
				  tmp = null;
				  tmp = new Element("metric");
				    tmp.setText(w.getIdentifier()+"");
				    mc.addContent(tmp);
				  tmp = new Element("value");
				    tmp.setText(w.getValue()+"");
				    mc.addContent(tmp);
				  tmp = new Element("hits");
				    tmp.setText(w.getOccurance()+"");
				    mc.addContent(tmp);
				  tmp = new Element("weight");
				    tmp.setText(w.getWeight()+"");
				    mc.addContent(tmp);
				  mc2.addContent(mc);
		  }
		  root.addContent(mc2);
		setBody(outputter.outputString(root));
		
		return getResponse();
	}
	
	/**
	 * Builds a JSON array with one object per row and returns the StringBuffer itself rather than
	 * a String; a null values vector gives an empty array "[\n\n]".
	 */
	public Object createJsonDocument(Vector<CDRElement> elements, Vector<String> values) {
		StringBuffer sb = new StringBuffer();

		// Write the [ to signify that the JSON data structure has begun
		sb.append("[\n");
		
		if(values != null){
		
			int numRows = values.size();
	
			String pvalues[] = null;
			String name = null;
			boolean nonNumeric = false;
			boolean addedOne = false;
	
			for(int j = 0; j < numRows; j++) {
				if(j > 0) { sb.append(",\n"); }
				sb.append("\t{");
				
				// split without a limit drops trailing empty strings, so a row ending in empty
				// columns gives fewer pieces and those keys are left out of its object.
				pvalues = values.get(j).split("@ritadata@");
	
				addedOne = false;	// At least one value got added
				
				// Get each column
				for(int k = 0; k < pvalues.length; k++) {
					CDRElement e = elements.get(k);
					
					nonNumeric = ((e.getType().equals("string") || e.getType().equals("text")));
	
					// Get the name
					name = e.getName();
					
					// Cases to convert the column name into a more readable data
					if (name.indexOf("SUM(") != -1) {
						name = name.substring(4, name.length()-1);
						nonNumeric = false;
					}
					if (name.indexOf("COUNT(") != -1) {
						name = "hits";
					}
					
					if (addedOne) {
						sb.append(", ");
					}
					sb.append("\"" + JSONValue.escape(name) + "\": ");
					if (nonNumeric) {
						sb.append("\"" + JSONValue.escape(pvalues[k]) + "\"");
					} else {
						// Numbers go out unquoted as stored and an empty piece becomes null. For
						// example, the row "abc@ritadata@@ritadata@7" with columns name (string),
						// SUM(bytes) and COUNT(*) (int) gives {"name": "abc", "bytes": null,
						// "hits": 7}.
						sb.append("".equals(pvalues[k]) ? "null" : pvalues[k]);
					}
					
					addedOne = true;
				}
		
				sb.append("}");
			}
		}
		sb.append("\n]");
		
		return sb;
	}
	
	/**
	 * Lets Abdera serialize only the feed header, then splices in entries written as text by
	 * BaseFeedWriter before restoring the closing tag. Returns a String, or null if the writer
	 * throws IOException.
	 */
	public Object createAtomDocument(Vector<CDRElement> elements, Vector<String> values) {
		Abdera abdera = new Abdera();						//use the abdera framework to better simulate true atom feeds
		Factory factory = abdera.getFactory();
		Feed feed = factory.newFeed();
		StringBuffer bufferOutput = new StringBuffer();
		try {
			if (Config.env.equals("mashuphub")) {
				feed.setTitle("Tracked Data");
			} else {
				feed.setTitle("Offering Statistics");
			}
			// In mashuphub, the objectid value from the first row (the last such column if several
			// match) is used to look up a policy feed URL, which is linked with rel
			// "globalPolicy". Any failure is swallowed, so the feed is still produced without the
			// link.
			if (Config.env.equals("mashuphub")) {
				try {
					String id = "";
					
					int size = elements.size();
					for(int i=0; i< size; i++){
						if(elements.get(i).getName().equals("objectid")){
							if(values.size() > 0){
								String[] split = values.get(0).split("@ritadata@");
								id = split[i];
							}
						}
					}
					if (!id.equals("")) {
						String policyurl = TrackingHelper.getPolicyFeedUrl(id);
						if (policyurl != null) {
							Link link = feed.addLink(policyurl, "globalPolicy");
							link.setMimeType("application/atom+xml");
						}
					}
				} catch (Exception e) {}
			}
			
			
			feed.setUpdated(new Date());
			feed.setId("1");
			if (Config.env.equals("mashuphub")) {
				feed.setSubtitle("Mashup Hub");
			} else {
				feed.setSubtitle("MMMS Alpha");
			}
		} catch (Exception e) {
        }
        
		org.apache.abdera.writer.Writer feed_writer = Helper.getPrettyXMLWriter(abdera);
		String sFeed = "";
		/* Write out the feed (sans the ending </feed>) into the output buffer */
		try {
			StringWriter str_writer = new StringWriter();
			feed_writer.writeTo(feed, str_writer);
			sFeed = str_writer.toString(); 
			// Everything from the last "</feed>" onward is cut so entries land inside the feed
			// element; the tag is appended again after the rows.
			bufferOutput.append(sFeed.substring(0, sFeed.lastIndexOf("</feed>")));

		} catch (IOException e) {
			return null;
		}

		BaseFeedWriter baseWriter = new BaseFeedWriter(elements, true, factory);
		
		if(values != null){
			int numRows = values.size();
			String pvalues[] = null;
			// This places one line break before the first row only, separating the header from the
			// entries; with no rows none is written.
			boolean writeEOL = true;
			for (int j = 0; j < numRows; j++) {
				try{
					if (writeEOL) {
						bufferOutput.append(BaseFeedWriter.FEED_EOL);
						writeEOL = false;
					}
					
					pvalues = values.get(j).split("@ritadata@");
	
					if (Config.env.equals("mashuphub")) {
						// The first row gets the id urn:uuid:1 and the title "Item 1". A row whose
						// columns are all empty adds nothing, but later rows keep their j-based
						// numbers, and an exception in one row does not stop the rest.
						baseWriter.writeFeedRow("Item " + (j+1), "Hub", j, pvalues, pvalues.length);
					} else {
						baseWriter.writeFeedRow("Item " + (j+1), "MMMS Atom Gen", j, pvalues, pvalues.length);
					}
				}
				catch(IOException e){
				}
				catch(Exception e){
				}
			}
		}
		
		// All entries sit in baseWriter's buffer until this single append after the loop.
		bufferOutput.append(baseWriter.getBufferedRows());
		bufferOutput.append("</feed>");
		
		sFeed = null;
		
		return bufferOutput.toString();
	}

	/**
	 * The header uses raw element names without the SUM/COUNT renaming, and rows are written with
	 * each delimiter replaced by a comma and no quoting. elements must be non-empty because its
	 * first name is read unconditionally; null values yield only the header line.
	 */
	public Object createCsvDocument(Vector<CDRElement> elements, Vector<String> values) {
		StringBuffer sb = new StringBuffer();

		int rowSize = elements.size();
		sb.append(elements.get(0).getName());
		for(int k = 1; k < rowSize; k++)
			sb.append("," + elements.get(k).getName());
		sb.append("\n");
		
		if(values != null){
		
			int numRows = values.size();
			// Get each row
			for (int j = 0; j < numRows; j++) {
				sb.append(values.get(j).replace("@ritadata@", ",") + "\n");
			}
		}
		
		return sb;
	}
	
}
