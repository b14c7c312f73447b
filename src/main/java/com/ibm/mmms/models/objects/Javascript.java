package com.ibm.mmms.models.objects;

import com.ibm.mmms.data.Config;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <pre>
 * Holds information about a Javascript file that is generated uniquely for each service.
 * This includes all global variable declarations, hook/function declarations, and library.
 * </pre>
 */
public class Javascript
{
  static final String copyright()
  {
      return "\n\nLicensed Materials - Property of Northwind Systems\nPackage: com.ibm.mmms\n(C) Copyright Northwind Systems 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Northwind Systems.\n\n";
  }

  private static final Log log = LogFactory.getLog(Javascript.class);

  /** 
   * Append custom javascript to the base onaction javascript defined in the
   * definition of this class. See the "onactions" variable declaration for more
   * information 
   * @param handler javascript you want to execute on the following actions: scrolling
   * , exiting the page, clicking inside the page
   */
  
  public void addCustomHandlers(String handler)
  {
    // A handler that reassigns any of these three window events would replace the MMMS handlers
    // bound in onactions, so such a string is dropped whole without notice.
    if(handler.contains("window.onscroll") || handler.contains("window.onmousedown")|| handler.contains("window.onbeforeunload"))
  return;
    // Pieces are joined with no separator, so each handler must end with its own semicolon.
    customonactions += handler;
  }
  
  
  /** 
   * Append global variables that are used in the jsmethods. See jsglobalvars. 
   * in the definition of this class for more information regarding the base variables
   * and functions
   * @param vars global vars you want to have default vals
   */
  public void addCustomeGlobalVars(String vars)
  {
    // Emitted after the base globals, so a var here with the same name overrides the base value.
    // The exit call reads mmms_host and mmms_sid, which the base globals never declare.
    customglobalvars += vars;
  }
  
  /** 
   * Append custom methods to the methods in the Javascript file
   * @param methods javascript methods you want to have 
   */
  public void addCustomMethods(String methods)
  {
    // Emitted at top level before the MMMS functions, so hooks can call these methods.
    custommethods+= methods;
  }
  
  /** 
   * Append custom actions to the onscroll event
   * @param hook - custom action
   */
  public void addToPollHook(String hook)
  {
    // Runs inside MMMSpoll after the base code, so it can read the locals mmms_tmpheight and
    // mmms_st.
    hookpoll+= hook;
  }
  
  /** 
   * Append custom actions to the onmouseclick event
   * @param hook - custom action
   */
  public void addToClickHook(String hook)
  {
    // Runs inside MMMSprocessClick after the coordinates are captured, with the event available as
    // e.
    hookclick+= hook;
  }
  
  /** 
   * Append custom actions to the onunload event
   * @param hook - custom action
   */
  public void addToExitHook(String hook)
  {
    // Runs after mmms_done and mmms_perc are set but before the logging URL is built, so it can
    // fill customRestfulSyntax and customPostSyntax.
    hookexit+= hook;
  }
  
  
  /** 
   * * The current pieces of code are more or less universal for the tracking of basic user actions in an html form.
   * However there will likely be a need to add certain hook/functions for custom/individualized actions. This is
   * when we need to consider each case individually. There are currently inline javascript variables that exist
   * which are stored in a flat list. The following hooks are provided in the js file:
   * onscroll
   * onmousedown
   * onbeforeunload
   * @return the name of the written library file, or an empty string if writing failed
   */
  public String buildJavascript()
  {
    String src = "";
    // onactions binds window events to functions declared further down. This works because
    // JavaScript hoists function declarations.
    src +=  onactions + customonactions;

    src += globalvars + customglobalvars + custommethods;

    src += "function MMMSpoll() {";
    src += poll + hookpoll + "}";
    
    src  += "function MMMSprocessClick(e) {";
    src += processclick + hookclick + "}";

    src  += "function MMMSprocessExit() {";
    // processexitCall must stay last because it reads what the base exit code and the exit hook
    // have set.
    src += processexit + hookexit + processexitCall + "}";
  
    
    // Write to system
    String filename = "";
    // Any failure is logged and an empty filename is returned, so callers must treat "" as no
    // library.
    try {
      filename = writeJsToSystem(src);
    } catch (Exception e) {
      log.error("Failed to write js file to system",e);
    }
    
    return filename;
  }
  
  
  /**
   * Wrtie to system a uniquely generated JavaScript file
   * @param content javascript you want to write
   * @return name of the written javascript file
   */
  private String writeJsToSystem(String content) throws Exception{
    // Store file in path
    
    String filename = "mmms_lib_" + System.currentTimeMillis() + ".js";
    log.debug(Config.getCustomJSPath()+filename);
    // Each build writes a new file named by the current millisecond. false truncates, so two
    // builds in the same millisecond share one file and the later content wins.
    try {
      // Create file 
      FileWriter fstream = new FileWriter(Config.getCustomJSPath()+filename, false);
      BufferedWriter out = new BufferedWriter(fstream);
      out.write(content);
      //Close the output stream
      out.newLine();
      out.close();
      fstream.close();
    } catch (IOException e) {
      log.debug("Problem creating custom js library");
      throw new Exception("Lots of problems", e);
    }
    
    return filename;
  }
  
 
  /**
   * onactions are actions that we will always have a _must_ for user tracking. e.g. roll over/scroll, clicking of mouse button, onexit
   */
  private final String onactions = "window.onscroll = MMMSpoll;window.onmousedown = MMMSprocessClick;window.onbeforeunload = MMMSprocessExit;";
  private String customonactions = "";
  
  /**
   * jsglobalvars are the basic javascript variables that need to be instantiated in order to keep track of basic tracking
   * information such as start time, coordinates follow mouse, and height of page
   */
  private final String globalvars = "var mmms_start = new Date();var mmms_browser_name = navigator.appName;var mmms_browser_version = navigator.appVersion;var mmms_browser_language = navigator.language;var mmms_user_ip = 'none';try {mmms_user_ip = java.net.InetAddress.getLocalHost().getHostAddress();} catch (err) {}var mmms_posx = 0;var mmms_posy = 0;var mmms_saved_height = 0;var mmms_saved_total = 0;var mmms_outLink = 'none';var mmms_current = window.location;var mmms_referrer = (window.document.referrer) ? window.document.referrer : 'none';var mmms_done = 0;";
  private String customglobalvars = "";
  
  private String custommethods = "";

  
  /**
   * Note on "poll" bit.
   * It does some rough arithmetic to determine the farthest point the user scrolled down at
   * as well as the total height of the document. 
   * These can change unless the window is resized so the method is called as the user scrolls
   * not just on exit because it will break on resize.
   */
  private final String poll = "var mmms_tmpheight = window.pageYOffset + window.innerHeight;if(mmms_tmpheight > mmms_saved_height) {\tmmms_saved_height=mmms_tmpheight;}var mmms_st = window.document.body.scrollHeight;if(mmms_st > mmms_saved_total) {\tmmms_saved_total = mmms_st;}"; 
  private String hookpoll = "";
  
  /**
   * Note on "processclick" bit.
   * We need to check if the click happens over the iframe hosting the form. If it is NOT, then we capture the X,Y of
   * the mouse for logging and possible heat map generation.
   */
  private final String processclick = "if (!e) var e = window.event;if(!(e.target instanceof HTMLHtmlElement)) {\tif (e.pageX || e.pageY) \t{\t\tmmms_posx = e.pageX;\t\tmmms_posy = e.pageY;\t}\telse if (e.clientX || e.clientY) \t{\t\tmmms_posx = e.clientX + document.body.scrollLeft + document.documentElement.scrollLeft;\t\tmmms_posy = e.clientY + document.body.scrollTop + document.documentElement.scrollTop;\t}\tmmms_outLink = e.target;}\t"; 
  private String hookclick = "";
  
  /**
   * Note on "processexit" bit.
   * Here we do the logging, basically. There are a few different parts to it.
   * We set the time on page to the current time - the time the page loaded (save in the var mmms_start).
   * We do a little arithmetic to approximate how far down the user scrolled on the page.
   */
  private final String processexit = "var customRestfulSyntax = '';var customPostSyntax = '';mmms_done = (new Date()).getTime() - mmms_start;var mmms_perc = (mmms_saved_total == 0) ? 0 : (mmms_saved_height / mmms_saved_total)*100;"; 
  /**
   * processexit sets mmms_perc to farthest scrolled over page height times 100, so 1500 of 3000 px
   * gives 50. It is 0 when no height was recorded.
   */
  private String hookexit = "";

  /**
   * Sends the collected values to the logger by loading an image from the logging URL.
   */
  private final String processexitCall = "var mmms_url = mmms_host+'record/log/timestamp/'+(new Date()).getTime()+'/time_on_page/'+mmms_done+'/exit_coordinates/'+mmms_posx+':'+mmms_posy+'/page_height/'+mmms_saved_total+'/farthest_scrolled/'+mmms_saved_height+'/percent_scrolled/'+mmms_perc+'/browser_name/'+mmms_browser_name+'/browser_language/'+mmms_browser_language+'/user_ip/'+mmms_user_ip+'/sid/'+mmms_sid+customRestfulSyntax+'?outgoing_link='+mmms_outLink+'&browser_version='+mmms_browser_version+'&referrer_link='+mmms_referrer+customPostSyntax;var im = new Image();im.src = mmms_url;im = null;";
}
