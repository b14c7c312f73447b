/*
 * Stores, loads and deletes formula records and evaluates them against summed usage data. A
 * formula is kept as a comma-separated token string that processFormula builds from an XML
 * element: '<' plus a name for a CDR element, '#' for the hit count, ':' plus add, subtract,
 * multiply or divide for an operator, '(' and ')' around a subformula, and anything else for an
 * integer constant. The value method turns the '<' tokens into SUM columns of a query over the
 * service's records, collects the sums and row counts, and passes them to the recursive
 * computeValue parser. The constructors either wrap given fields, build and insert a new record
 * through publish, or load one by id through lookupById, and the shared cache is updated on
 * insert, load and delete.
 */
package com.ibm.mmms.models.standard;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.data.Database;
import com.ibm.mmms.managers.CacheManager;
import com.ibm.mmms.models.ModelFactory;
import com.ibm.mmms.models.objects.CDRElement;
import com.ibm.mmms.models.sql.IResultSet;
import com.ibm.mmms.models.sql.Int;
import com.ibm.mmms.models.sql.SQL;
import com.ibm.mmms.utils.Helper;

import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

/**
 * Formula wrapper Model. Allows inserting and deleting of Formulas in the database. Also includes 
 * formula parsing and evaluation (see computeValue()).
 */
public class Formula {

    static final String copyright()
    {
        return ("\n\nLicensed Materials - Property of Acme Systems\n"
                + "Package: com.ibm.mmms\n"
                + "(C) Copyright Acme Systems Inc. 2008. All Rights Reserved.\n"
                + "US Government Users Restricted Rights - Use, duplication or\n"
                + "disclosure restricted by GSA ADP Schedule Contract with Acme Systems "
                + "Inc.\n\n");
    }

    /**
     * Flyweight object (from objects package): 
     * holds the actual data that we are encapsulating
     */
	private com.ibm.mmms.models.objects.Formula formula;
	
	/**
	 * Flag as to whether this record exists in the database
	 */
    public boolean _exists = false;
    
    /**
     * Pointer to factory. Used to do getModels for sub-models from within model 
     */
    private ModelFactory modelFactory = new ModelFactory();

    /** Logger. */
    private static final Log log = LogFactory.getLog(Formula.class);
    
    /**
     * Is debug?
     */
    private static boolean isDebug = log.isDebugEnabled();
	
	/**
	 * Wraps the given fields without touching the database or cache, so _exists stays false and
	 * remove does nothing for this instance.
	 */
	public Formula(int fid, String form, String name, String sid)
	{
	    formula = new com.ibm.mmms.models.objects.Formula();
	    formula.setFormula(form);
	    formula.setFormulaId(fid);
	    formula.setName(name);
	    formula.setServiceId(sid);
	}
	
	/**
	 * Builds the token string from the XML element, checking cdr names against the service, then
	 * inserts the record; _exists is set only if the insert and id read-back raise no exception.
	 */
	public Formula(Node f, String sid, String name)
	{
	    formula = new com.ibm.mmms.models.objects.Formula();
        // Must run before publish, which validates and stores the formula text set here.
        String finalForm = processFormula(f, sid);
        formula.setFormula(finalForm);
        formula.setName(name);
        formula.setServiceId(sid);
        publish();
	}
	
	/**
	 * Only the id is set before lookupById, which fills the other fields from the cache or
	 * database; if neither has the id, _exists stays false.
	 */
	public Formula(int fid)
	{
	    formula = new com.ibm.mmms.models.objects.Formula();
	    formula.setFormulaId(fid);
	    lookupById();
	}
	
    public int getFormulaId()
    {
        return formula.getFormulaId();
    }

    public String getFormula()
    {
        return formula.getFormula();
    }
    
    public String getServiceId()
    {
        return formula.getServiceId();
    }
    
    public String getFormulaName()
    {
        return formula.getName();
    }
    
    /**
     * Computes the formula from summed CDR columns and row counts. With groupBy null, all rows are
     * combined into one value under --TOTAL--. With a column and value null, each distinct column
     * value gets its own result. With a column and a value, only the matching group is computed
     * and stored under value. With gid, value must be a numeric group id and the sums cover that
     * group's consumers. Returns an empty table if the main query fails and null on some
     * evaluation errors.
     */
    public Hashtable<String, Integer> value(String groupBy, String value)
    {
        Hashtable<String, Integer> toReturn = new Hashtable<String, Integer>();
        // String.split drops the trailing empty entry left by the final comma that processFormula
        // appends.
        String[] formulaElements = formula.getFormula().split(",");
        // Serves first as the set of distinct CDR names, where a repeated name is kept once, and
        // later as the store of their sums; the starting 0 matters for the paths that add to it.
        Hashtable<String, Integer> cdrElements = new Hashtable<String, Integer>();
        
        for (int i=0; i<formulaElements.length; i++)
        {
            // Only '<' tokens name columns; '#', operators, parentheses and constants need no
            // query column.
            if (formulaElements[i].charAt(0) == '<')
            {
                cdrElements.put(formulaElements[i].substring(1), 0);
            }
        }
        
        /*
         * Build the query that we're going to do
         */
        String query = "SELECT ";
        // Hashtable iteration order is not fixed, but each sum is read back by its alias, so the
        // column order does not matter.
        Enumeration<String> en = cdrElements.keys();
            boolean hasGroupMembers = false;
            if (en.hasMoreElements())
            {
                while(en.hasMoreElements())
                {
                    String el = en.nextElement();
                    
                    // "SELECT " is seven characters, so a comma goes before every SUM term but the
                    // first; elements a and b give SELECT SUM(a) sum_a,SUM(b) sum_b.
                    if (query.length() != 7)
                        query += ",";
                    
                    query += "SUM(" + el + ") sum_" + el;
                }
                // This trailing comma joins the grouping column appended next; with no CDR
                // elements none is added.
                query += ",";
            }
                                        
        // Any column other than gid is grouped on directly, so each row carries one value of it
        // and its row count.
        if (groupBy != null && !groupBy.equals("gid"))
        {
            query += groupBy + ",COUNT(" + groupBy + ") count FROM " + table() + " GROUP BY " + groupBy;
        }
        else if (groupBy == null)
        {
            // Rows are still grouped per consumer here; the final branch below adds them up again.
            query += "cid,COUNT(cid) count FROM " + table() + " GROUP BY cid";
        }
        else if (groupBy.equals("gid"))
        {            
            // A group is not a column of the records, so its consumers are looked up first and the
            // query is limited to their cids, one result row per consumer.
            query += "cid,COUNT(cid) count FROM " + table();
            
            String tmp = "SELECT cid FROM mmms_consumers WHERE groupId = ?";
            try
            {
                // value carries the group id here; a null or non-numeric value throws and the
                // method returns null.
                IResultSet rs = Database.query(new SQL(tmp, new Int(Integer.parseInt(value))));
                
                String where = "";
                while (rs.next())
                {
                    String tmpid = rs.getString("cid");
                    where += "cid = '" + escapeSql(tmpid) + "' OR ";
                }
                
                // Strips the last " OR ", four characters; for cids 7 and 9 the clause becomes cid
                // = '7' OR cid = '9'.
                if (where.length() > 4)
                    where = where.substring(0, where.length() - 4);
                
                // With no members no WHERE clause is added, so the query spans every consumer;
                // hasGroupMembers stays false and those rows are skipped rather than summed,
                // leaving zero sums and zero hits.
                if (!"".equals(where))
                {
                    query += " WHERE " + where;
                    hasGroupMembers = true;
                }
            }
            catch (Exception e)
            {
                log.error("Problem getting consumers in group for value compute", e);
                return null;
            }
            
            query += " GROUP BY cid";
        }

        ResultSet rs = null;
        try
        {
            // A failure here returns the empty table rather than null.
            rs = Database.queryResultSet(query);
        }
        catch (Exception e)
        {
            log.error("Error getting values", e);
            return toReturn;
        }
        
        String key = null;
        int hits = 0;
        
        if (groupBy != null)
        {
            // Per-group mode: each result row is evaluated on its own, so its sums overwrite the
            // table instead of accumulating.
            if (value == null)
            {
                try
                {
                    while (rs.next())
                    {
                        hits = rs.getInt("count");
                        en = cdrElements.keys();
                        while(en.hasMoreElements())
                        {
                            key = en.nextElement();
                            cdrElements.put(key, rs.getInt("sum_" + key));
                        }
                        
                        if (isDebug) log.debug("Sums:");
                        en = cdrElements.keys();
                        while (en.hasMoreElements())
                        {
                            key = en.nextElement();
                            if (isDebug) log.debug(key);
                            if (isDebug) log.debug(cdrElements.get(key) + "");
                        }
                        
                        // computeValue returns "value,index" and only the part before the comma is
                        // kept. Any exception, including division by zero, ends the loop and
                        // returns null.
                        int finalValue = Integer.parseInt(computeValue(cdrElements, formulaElements, 0, 0, hits).split(",")[0]);
                        if (isDebug) log.debug("Final: " + finalValue);
                        // Hashtable rejects null keys, so a row whose group column is null makes
                        // the method return null.
                        toReturn.put(rs.getString(groupBy), finalValue);
                    }
                    
                    return toReturn;
                }
                catch (Exception e)
                {
                    log.error("Exception generating a value ", e);
                    return null;
                }
                finally
                {
                    // Closing the statement releases the result set whether the loop finished or
                    // threw.
                    close(rs);
                }
            }
            else
            {
                try
                {
                    while (rs.next())
                    {
                        // For gid every row belongs to the group, so all are added together; for
                        // any other column only the row equal to value is kept and the rest are
                        // skipped.
                        if (groupBy.equals("gid") || !rs.getString(groupBy).equals(value))
                        {
                            if (groupBy.equals("gid") && hasGroupMembers)
                            {
                                hits += rs.getInt("count");
                                
                                en = cdrElements.keys();
                                while(en.hasMoreElements())
                                {
                                    key = en.nextElement();
                                    // Adds onto the running sums, which is why each entry started
                                    // at 0.
                                    cdrElements.put(key, cdrElements.get(key) + rs.getInt("sum_" + key));
                                }
                            }
                            
                            continue;
                        }
                        
                        // The matching row replaces the counts rather than adding to them;
                        // grouping by the column gives each value at most one row.
                        hits = rs.getInt("count");
                        en = cdrElements.keys();
                        while(en.hasMoreElements())
                        {
                            key = en.nextElement();
                            cdrElements.put(key, rs.getInt("sum_" + key));
                        }
                    }

                }
                catch (Exception e)
                {
                    log.error("Exception generating a value ", e);
                    // Errors in this branch return the empty table, unlike the per-group branch,
                    // which returns null.
                    return toReturn;
                }
                finally
                {
                    close(rs);
                }
            }
        }
        else
        {
            try
            {
                while (rs.next())
                {
                    // Totals every consumer row: for counts 3 and 2 with sum_dur 40 and 60, hits
                    // becomes 5 and dur becomes 100.
                    hits += rs.getInt("count");
                    
                    en = cdrElements.keys();
                    while(en.hasMoreElements())
                    {
                        key = en.nextElement();
                        int curValue = cdrElements.get(key).intValue();
                        int intValue = rs.getInt("sum_" + key);
                        cdrElements.put(key, curValue + intValue);
                    }
                }
            }
            catch (Exception e)
            {
                log.error("Exception generating a value ", e);
                return toReturn;
            }
            finally
            {
                close(rs);
            }
        }
        
        if (isDebug) log.debug("Sums:");
        en = cdrElements.keys();
        while (en.hasMoreElements())
        {
            key = en.nextElement();
            if (isDebug) log.debug(key);
            if (isDebug) log.debug(cdrElements.get(key) + "");
        }
        
        int finalValue;
        try
        {
            // For tokens <dur, :divide, # with dur 100 and hits 5 the result is 20; zero hits
            // makes the division throw and the method return null.
            finalValue = Integer.parseInt(computeValue(cdrElements, formulaElements, 0, 0, hits).split(",")[0]);
        }
        catch (ArithmeticException e)
        {
            log.error("Exception generating a value ", e);
            return null;
        }
        if (isDebug) log.debug("Final: " + finalValue);
        // A requested group's result is keyed by that value; the grand total uses the fixed key
        // --TOTAL--.
        if (groupBy != null)
            toReturn.put(value, finalValue);
        else
            toReturn.put("--TOTAL--", finalValue);
        return toReturn;        
    }
    
    /**
     * Parses one operand, an operator and a second operand starting at index, and returns
     * "result,nextIndex" so the caller can continue after what was consumed. Tokens <a, :add, <b
     * with a=2 and b=3 give "5,3". If tokens run out after the first operand or after the
     * operator, the first operand is returned alone.
     */
    private String computeValue(Hashtable<String, Integer> cdrElements, String[] formulaElements, int index, int currentValue, int hits)
    {
        // currentValue is returned only when index is already past the end; otherwise it is just
        // passed down.
        if (index >= formulaElements.length)
            return currentValue + "," + index;
        
        char c = formulaElements[index].charAt(0);
        
        int firstValue = 0;
        
        if (c == '(')
        {
            // For (, <a, :add, <b, ), :multiply, 2 the inner call returns "a+b,4"; adding one sets
            // index to 5, stepping over the ')' to the :multiply token.
            String[] temp = computeValue(cdrElements, formulaElements, index+1, currentValue, hits).split(",");
            firstValue = Integer.parseInt(temp[0]);
            index =  Integer.parseInt(temp[1]) + 1;
        }
        else if (c == '#')
        {
            firstValue = hits;
            index++;
        }
        else
        {
            // Post-increment hands checkValue the operand's position and moves index past it.
            firstValue = checkValue(cdrElements, formulaElements, index++);
        }
        
        if (index >= formulaElements.length)
            return firstValue + "," + index; 
        
        char c1 = formulaElements[index].charAt(0);
        
        // Returns the marker "-2,-2" when the token after the first operand is not an operator,
        // for example a ')' right after a lone operand.
        if (c1 != ':')
        {
            log.error("middle item isn't an op!");
            return "-2,-2";
        }
        
        String op = formulaElements[index].substring(1);
        
        ++index;
        
        if (index >= formulaElements.length)
            return firstValue + "," + index;
        
        c = formulaElements[index].charAt(0);
        
        int secondValue = 0;
        
        if (c == '(')
        {
            String[] temp = computeValue(cdrElements, formulaElements, index+1, currentValue, hits).split(",");
            secondValue = Integer.parseInt(temp[0]);
            index =  Integer.parseInt(temp[1]) + 1;
        }
        else if (c == '#')
        {
            secondValue = hits;
            ++index;
        }
        else
        {
            secondValue = checkValue(cdrElements, formulaElements, index++);
        }
        
        int finalValue = 0;
        
        // An unknown operator name leaves the result 0. Int arithmetic wraps on overflow, divide
        // truncates toward zero so 7 divide 2 gives 3, and a zero divisor throws
        // ArithmeticException to the caller.
        if (op.equals("add"))
        {
            finalValue = firstValue + secondValue;
        }
        else if (op.equals("subtract"))
        {
            finalValue = firstValue - secondValue;
        }
        else if (op.equals("multiply"))
        {
            finalValue = firstValue * secondValue;
        }
        else if (op.equals("divide"))
        {
            finalValue = firstValue / secondValue;
        }
        
        return finalValue + "," + index;
    }

    /**
     * Closes the statement behind the result set, which also closes the set; any failure,
     * including a null set, is ignored.
     */
    private static void close(ResultSet rs)
    {
        try
        {
            rs.getStatement().close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * A '<' token gives its summed value from the table, an operator or parenthesis gives -1, and
     * anything else must parse as an integer or a NumberFormatException is thrown.
     */
    private int checkValue(Hashtable<String, Integer> cdrElements, String[] formulaElements, int index)
    {
        char c = formulaElements[index].charAt(0);
        
        if (c == '<')
            return cdrElements.get(formulaElements[index].substring(1)).intValue();
        else if (c == ':' || c == '(' || c == ')')
            return -1;
        else
            return Integer.parseInt(formulaElements[index]);
    }
    
    /**
     * Insert this record into the database if its fields are valid and it isn't stored yet.
     * On success sets _exists to true.
     */
    @SuppressWarnings("boxing")
    private void publish()
    {
        
        if (Helper.validate(formula.getFormula()) && Helper.validate(formula.getServiceId()) && Helper.validate(formula.getName()) && !_exists)
        {
            // The id column takes its default, so the generated id is read back by name and
            // service id right after the insert; if several rows match, the first row returned
            // supplies the id.
            String query = "INSERT INTO mmms_formulas VALUES(default, '" + escapeSql(formula.getServiceId()) + "', '" + escapeSql(formula.getFormula()) + "', '" + escapeSql(formula.getName()) + "')"; 
            
            String queryId = "SELECT id FROM mmms_formulas WHERE name = '" + escapeSql(formula.getName()) + "' AND sid = '" + escapeSql(formula.getServiceId()) + "'";
            
            try
            {
                Database.update(query);
                
                IResultSet rs = Database.query(queryId);
                
                // If no row comes back the id is left as it was, and _exists is still set below.
                if (rs.next())
                {
                    String id = rs.getString("id");
                    
                    formula.setFormulaId(Integer.parseInt(id));
                }
                
                _exists = true;
                                        
                // A cache failure does not undo the insert; it is only logged, and only when
                // caching is enabled in Config.
                try { CacheManager.getCache().put(formula); } catch (Exception e) { if (Config.cache) log.warn("Error adding model to cache: " + formula.getIdentityKey(), e); }
            }
            catch (Exception e)
            {
                log.error("Error saving formula", e);
                return;
            }
        }
    }
    
    /**
     * Attempts to find and populate the instance variables for the current instance,
     * first from the cache, then from the database. Sets _exists if found.
     */
    @SuppressWarnings("boxing")
    private void lookupById()
    {
        // Get the objects
        com.ibm.mmms.models.objects.Formula tmp = null;
        try
        {
            // The cache is queried with an object holding only the id; a cache error leaves tmp
            // null, so the database is tried next.
            tmp = (com.ibm.mmms.models.objects.Formula) CacheManager.getCache().get(formula);
        }
        catch (Exception e)
        {
            if (Config.cache)
                log.warn("Error getting model: " + formula.getIdentityKey(), e);
        }
        // object found
        if (tmp != null)
        {
            // flyweight
            formula = tmp;
            _exists = true;
        }
        else
        {
            // database
            IResultSet rs = null;
            try
            {
                // The id is an int, so it goes into the statement text without quoting.
                rs = Database.query("SELECT * FROM mmms_formulas WHERE id = " + formula.getFormulaId());
                if (rs.next())
                {
                    formula.setServiceId(rs.getString("sid"));
                    formula.setFormula(rs.getString("formula"));
                    formula.setName(rs.getString("name"));
                    _exists = true;
                    // Records loaded from the database are put in the cache so later lookups by
                    // the same id can be answered from it.
                    try { CacheManager.getCache().put(formula); } catch (Exception e) { if (Config.cache) log.warn("Error adding model to cache: " + formula.getIdentityKey(), e); }
                }
            }
            catch (Exception e)
            {
                log.error("Error retrieving a particular formula by id ", e);
                return;
            }
        }
    }
    
    /**
     * Walks the element's children in document order and appends tokens for each recognised
     * element, each followed by a comma; text nodes, comments and unrecognised element names add
     * nothing. For <cdr>dur</cdr><op>divide</op><hits/> the result is "<dur,:divide,#,". A null
     * return, caused by an unknown CDR name at any depth, rejects the formula.
     */
    public String processFormula(Node formula, String serviceId)
    {
        Node temp = formula.getFirstChild();
        
        String retValue = "";
        
        String nodeName = null;
        
        // The service is loaded once and reused for each cdr check at this level; each subformula
        // loads it again.
        Service s = modelFactory.getServiceModel(serviceId);
        
        while (temp != null)
        {
            if (temp.getNodeType() == Node.ELEMENT_NODE)
            {
                nodeName = temp.getNodeName();
                
                if (nodeName.equals("subformula"))
                {
                    String sub = processFormula(temp, serviceId);
                    if (sub == null)
                        return null;
                    // The inner string already ends with a comma, so this yields the tokens "(",
                    // the inner tokens, then ")".
                    retValue += "(," + sub + ")," ;
                }
                else if (nodeName.equals("hits"))
                {
                    retValue += "#,";
                }
                else if (nodeName.equals("op"))
                {
                    // The operator text is not checked here; names other than add, subtract,
                    // multiply and divide evaluate to 0 later.
                    retValue += ":" + temp.getTextContent() + ",";
                }
                else if (nodeName.equals("constant"))
                {
                    // Constants are taken as written and must parse as integers when the formula
                    // is evaluated.
                    retValue += temp.getTextContent() + ",";
                }
                else if (nodeName.equals("cdr"))
                {
                    String element = temp.getTextContent();
                    
                    // hits is accepted without a service lookup and becomes the same token as a
                    // hits element.
                    if (!element.equals("hits") && s.getElement(element) == null)
                    {
                        log.error(element + " is not a CDR Element!");
                        return null;
                    }
                    
                    if (element.equals("hits"))
                    {
                        retValue += "#,";
                    }
                    else
                        retValue += "<" + element + ",";
                }
            }
            
            temp = temp.getNextSibling();
        }
        
        return retValue;
    }

    /**
     * Returns false if the record is not known to exist or the delete fails.
     */
    public boolean remove()
    {
        return delete();
    }
    
    /**
     * Delete ourself in the database
     * 
     * @return if we were successfully removed
     */
    private boolean delete()
    {
        if (_exists)
        {
            String query = "DELETE FROM mmms_formulas WHERE id = '" + formula.getFormulaId() + "'";
            
            try
            {
                Database.update(query);
                // The cache entry is dropped only after the row is deleted, so a failed delete
                // leaves both in place.
                try { CacheManager.getCache().remove(formula); } catch (Exception e) { if (Config.cache) log.warn("Error removing model from cache: " + formula.getIdentityKey(), e); }
                return true;
            }
            catch (Exception e)
            {
                log.error("Error deleting formula", e);
                return false;
            }
        }
        
        return false;
    }
    
    /**
     * The offering's records, a column per metric: in the modified structure the
     * offering's datakey/datavalue rows turned into such a table
     */
    private String table()
    {
        // Any structure setting other than modified, including null, uses the service's own table.
        if (!"modified".equals(Config.structure))
            return Database.buildServiceTableName(formula.getServiceId());
        String columns = "";
        for (CDRElement e : modelFactory.getServiceModel(formula.getServiceId()).getCDRElements())
            columns += ", MAX(CASE WHEN datakey = '" + e.getName() + "' THEN datavalue END) AS " + e.getName();
        // The alias records lets value use this subquery wherever it would use a table name.
        return "(SELECT cid, recordId" + columns + " FROM mmms_offering_data WHERE sid = '" + escapeSql(formula.getServiceId()) + "' GROUP BY cid, recordId) records";
    }

    /**
     * Doubles single quotes so the value can be placed inside an SQL string literal.
     */
    private static String escapeSql(String s)
    {
        // A null stays null, and it's becomes it''s.
        return s == null ? null : s.replace("'", "''");
    }
    
}
