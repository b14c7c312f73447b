package com.ibm.mmms.utils;

import com.ibm.mmms.models.objects.CDRElement;
import com.ibm.mmms.models.sql.Param;
import com.ibm.mmms.models.sql.Varchar;

import java.io.IOException;
import java.io.Writer;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.abdera.Abdera;
import org.apache.abdera.util.AbstractWriter;
import org.apache.abdera.writer.WriterOptions;

public class Helper {
    static final String copyright() {
        return "\n\nLicensed Materials - Property of Example\n" + "Package: com.ibm.mmms\n"
                + "(C) Copyright Example Corp. 2008. All Rights Reserved.\n"
                + "US Government Users Restricted Rights - Use, duplication or\n"
                + "disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    }

    /**
     * Returns true for any non-null, non-empty string, including whitespace-only ones.
     */
    public static boolean validate(String s) {
        if (s == null) {
            return false;
        } else if ("".equals(s)) {
            return false;
        } else
            return true;
    }

    /*
     * check that the data can be parsed as the given type
     */
    public static boolean validateType(String data, String type) {
        // type must be non-null. "int" also accepts anything Long parses, e.g. "3000000000".
        if (type.equals("int")) {
            try {
                Integer.parseInt(data);
            } catch (Exception eFirst) {
                try {
                    Long.parseLong(data);
                } catch (Exception eSecond) {
                    return false;
                }
            }
        } else if (type.equals("date")) {
            // A "date" must be a whole number that fits in a long.
            try {
                Long.parseLong(data);
            } catch (Exception eThird) {
                return false;
            }

        } else if (type.equals("decimal")) {
            try {
                // Float parsing also accepts forms like "1e3" and "NaN". Any type not listed here
                // passes unchecked.
                Float.parseFloat(data);
            } catch (Exception eFourth) {
                return false;
            }
        }

        return true;
    }

    /**
     * Doubles embedded single quotes: it's becomes 'it''s'. Other types are returned unquoted and
     * unchanged.
     */
    public static String buildRecordColumn(String data, String type) {
        if (type.equals("string") || type.equals("text")) {
            return "'" + data.replace("'", "''") + "'";
        } else {
            return data;
        }
    }

    /**
     * The literal text "null" is treated like a real null. A null cid becomes "-1" whatever its
     * type.
     */
    public static Param buildInsertForData(CDRElement e, String data) {
        if (data == null || "null".equals(data)) {
            // A null cid is stored as -1
            if (e.getName().equals("cid")) {
                data = "-1";
            }
        }

        // String and text columns keep "null" as text. Other types turn it into a real null.
        if (e.getType().equals("string") || e.getType().equals("text")) {
            return new Varchar(data);
        } else {
            return new Varchar("null".equals(data) ? null : data);
        }
    }

    public static String escapeQuotes(String str) {
        if (str != null) {
            // Prefixes each ' and " with a backslash: a"b becomes a\"b. Null input comes back as
            // null.
            Pattern quotePattern = Pattern.compile("([\'\"])");
            Matcher match = quotePattern.matcher(str);
            return match.replaceAll("\\\\$1");
        }
        return str;
    }
    

    /**
     * A helper function that restores spaces encoded as %20 in a url string
     * 
     * 
     * @param   s    - 	The escaped url string
     * @return  String      -	The url string with spaces added back in, or "" for null
     */
    public static String unescapeUrlString(String s) {
    	if(s == null) return "";
    	
    	// Only %20 is decoded; any other percent escape is left as is.
    	s = s.replace("%20", " ");		// Restore whitespace
    	
    	return s;
    }
    
    /**
     * Escape the specific XML string input by replacing
     * 'special' characters like > and < with &gt; &lt; 
     * 
     * This is to maintain the well formed status of xml documents.
     * 
     * @param strInputString String to escape
     * @param writer Writer to write the output to directly
     */
    public static void escapeXMLString(String strInputString, Writer writer) 
    throws IOException {

    	// Null input throws from the iterator. & is escaped too, so existing entities are escaped
    	// again: "&lt;" becomes "&amp;lt;".
    	StringCharacterIterator iterator = new StringCharacterIterator(strInputString);
    	char character =  iterator.current();
    	
    	while (character != CharacterIterator.DONE )
    	{
      
    	      if (character == '<') {
      	        writer.write("&lt;");
      	      }
      	      else if (character == '>') {
      	        writer.write("&gt;");
      	      }
      	      else if (character == '\"') {
      	          writer.write("&quot;");
      	      }
      	      else if (character == '\'') {
      	          writer.write("&apos;");
      	      }
      	      else if (character == '&') {
      	          writer.write("&amp;");
      	      }
      	      else writer.write(character);
    	      character = iterator.next();
    	}
    }
    
    /*
     * 	return the same string but with XML character entities added (NOTE: no urlencoding)
     */
    public static String escapeXMLString(String strInputString) throws IOException {
    	// Same five replacements as the Writer variant, but the result is collected into a string.
    	StringCharacterIterator iterator = new StringCharacterIterator(strInputString);
    	char character =  iterator.current();
    	StringBuffer strBufOut = new StringBuffer();
    	while (character != CharacterIterator.DONE )
    	{
    	      if (character == '<') {
    	        strBufOut.append("&lt;");
    	      }
    	      else if (character == '>') {
    	        strBufOut.append("&gt;");
    	      }
    	      else if (character == '\"') {
    	        strBufOut.append("&quot;");
    	      }
    	      else if (character == '\'') {
    	        strBufOut.append("&apos;");
    	      }
    	      else if (character == '&') {
    	          strBufOut.append("&amp;");
    	      }
    	      else strBufOut.append(character);
    	      character = iterator.next();
    	}
    	return strBufOut.toString();
    }
    
    /**
     * Returns a nice feed writer to be used for Atom feeds
     * @param abdera a reference to an existing Abdera object
     * @return org.apache.abdera.writer.Writer - with pretty printing
     * and charset set to UTF-8 if none was set
     */
    public static org.apache.abdera.writer.Writer getPrettyXMLWriter (Abdera abdera) {
    	// Asks the factory for the writer registered as "prettyxml".
    	org.apache.abdera.writer.Writer feed_writer = abdera.getWriterFactory().getWriter("prettyxml");

		// Default options are only reachable through AbstractWriter. UTF-8 is set only when no
		// charset is configured, so an existing choice is kept.
		if ( feed_writer instanceof AbstractWriter ) { 
	        AbstractWriter w = (AbstractWriter) feed_writer;
	        WriterOptions writerOptions = w.getDefaultWriterOptions();
	        if ( writerOptions.getCharset() == null ) { 
	        	writerOptions.setCharset("UTF-8");
	        	w.setDefaultWriterOptions(writerOptions);
	        }
	    }
		return feed_writer;
    }
}
