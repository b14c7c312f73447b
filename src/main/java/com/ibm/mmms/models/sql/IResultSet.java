/*
 * Copies a JDBC ResultSet fully into memory and then closes it. Each row becomes a map from
 * lower-cased column name to the column's string value. next moves a cursor over those rows, and
 * the getters read the current row by case-insensitive key, converting to int or double where
 * asked.
 */
package com.ibm.mmms.models.sql;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IResultSet {
  
  private Vector <Map<String,String>> set;
  /**
   * The cursor starts at -1, so the first next() lands on row 0. Getters are only valid after
   * next() has returned true.
   */
  private int ptr;
  private static final Log log = LogFactory.getLog(IResultSet.class);

  public IResultSet(ResultSet rs)
 {
   set = new Vector <Map <String,String>> ();
   ptr = -1;
   try {
     ResultSetMetaData rsmd = rs.getMetaData();
     int columnCount = rsmd.getColumnCount();
     while (rs.next()) {
       Map <String,String> row = new HashMap <String,String> ();
       for (int i=1;i<=columnCount;i++) {
         // A fixed locale makes the same column name always produce the same key.
         String key = rsmd.getColumnName(i).toLowerCase(Locale.ENGLISH);
         String value = rs.getString(i);
         row.put(key,value);
       }
       set.add(row);
     }
  } catch (Exception e)
   { log.error("Error loading result set",e); }
   finally { try { rs.close(); } catch (Exception e) { } }
 }

 public boolean next()
   throws Exception
 {
   if (set == null)
     return false;
   ptr++;
   if (ptr < set.size())
     return true;
   return false;
 }

 public String getString(String key)
   throws Exception
 {
   Map <String,String> row = set.get(ptr);
   if (! row.containsKey(key.toLowerCase()))
     throw new Exception("No such key in resultset: "+key);
   return row.get(key.toLowerCase());
 }

 public int getInt(String key)
   throws Exception
 {
   Map <String,String> row = set.get(ptr);
   if (! row.containsKey(key.toLowerCase()))
     throw new Exception("No such key in resultset: "+key);
   String ret = row.get(key.toLowerCase());
   // A SQL NULL arrives here as a null string and is returned as 0, so a missing value and a real
   // zero look the same.
   if (ret!=null)
   return Integer.parseInt(ret);
   else
    return 0;
 }

 public double getDouble(String key)
   throws Exception
 {
   Map <String,String> row = set.get(ptr);
   if (! row.containsKey(key.toLowerCase()))
     throw new Exception("No such key in resultset: "+key);
   String ret = row.get(key.toLowerCase());
   if (ret!=null)
   return Double.parseDouble(ret);
   else
    return 0.0;
 }

}
