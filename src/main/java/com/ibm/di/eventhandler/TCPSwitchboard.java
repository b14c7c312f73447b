/*
 * Accepts TCP connections and gives each one to its own copy of this switchboard, which runs in
 * its own thread. The listening instance opens a server socket on the tcp.port parameter. For each
 * accepted socket it builds a child through the copy constructor, copies log, parent,
 * configuration, debugger and listener onto it, and starts it. The child puts its socket's streams
 * and address details into one Entry, dispatches it once, then closes the socket.
 */
package com.ibm.di.eventhandler;

import com.ibm.di.entry.Entry;
import com.ibm.di.server.ResourceHash;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class TCPSwitchboard
extends Switchboard
{
  private static final String PROPERTIES_FILE = "tcpeventhandler";
  private static ResourceHash sResHash = new ResourceHash("tcpeventhandler");
  private ServerSocket serverSocket = null;
  private Socket socket = null;
  private int childcounter = 1;
  private static final String COPYRIGHT = "Licensed Materials - Property of Acme Software \n(c) Copyright Acme Software 2003, 2006     All Rights Reserved. \nUS Government Users Restricted Rights - Use, duplication or \ndisclosure restricted by GSA ADP Schedule Contract with Acme Software.\n";
  
  public TCPSwitchboard()
  {
  }
  
  public TCPSwitchboard(TCPSwitchboard switchboard)
  {
    super(switchboard);
  }
  
  public void run()
  {
    try
    {
      // Without a socket this instance listens and starts a child per accepted connection;
      // a child handles its single connection.
      if (this.socket == null)
      {
        // A missing or non-numeric tcp.port makes parseInt throw, which lands in the outer catch
        // and ends the process through exitProcess.
        this.serverSocket = new ServerSocket(Integer.parseInt((String)getParam("tcp.port")));
        
        threadStarted(this, null);
        logmsg(sResHash.getString("EVENTHANDLER.TCP.LISTEN.INFO", getParam("tcp.port")));
        while (!exitRequested()) {
          try
          {
            // accept blocks until a client connects. When setExitRequested closes the server
            // socket, accept throws, and the catch below stays silent because exit was requested.
            Socket clientSocket = this.serverSocket.accept();
            TCPSwitchboard child = new TCPSwitchboard(this);
            child.socket = clientSocket;
            // The counter gives children of a listener named L the names L-1, L-2 and so on.
            child.setName(getName() + "-" + this.childcounter++);
            child.setLog(getLog());
            child.setParent(getParent());
            child.setConfiguration(getConfiguration());
            child.setDebugger(getDebugger());
            child.setEventHandlerListener(getEventHandlerListener());
            if (child.getDebugger() != null) {
              // The child holds the same debugger object as this instance, so it is pointed at the
              // child's script engine before the thread starts.
              child.getDebugger().setScriptEngine(child.getScriptEngine());
            }
            child.start();
          }
          catch (Exception acceptException)
          {
            if (!exitRequested()) {
              logmsg(sResHash.getString("EVENTHANDLER.TCP.MISSING.TCPPORT.WARN", acceptException.toString()));
            }
          }
        }
      }
      else
      {
        logmsg(sResHash.getString("EVENTHANDLER.TCP.CONNECT.INFO", this.socket.getInetAddress()));
        handleEvent();
      }
    }
    catch (Exception e)
    {
      getParent().logmsg(sResHash.getString("EVENTHANDLER.TCP.MISSING.TCPPORT.WARN", e.toString()));
      e.printStackTrace();
      exitProcess(e);
    }
    close();
    // Only the listening instance ever sets serverSocket, so only it reports the thread stop that
    // matches threadStarted above.
    if (this.serverSocket != null)
    {
      threadStopped(this, null, null);
    }
  }
  
  public void addEventProperties(Entry entry)
    throws Exception
  {
    entry.setProperty("event.originator", this);
    
    // The socket is closed in handleEvent as soon as dispatchEvent returns, so handlers must
    // finish all stream I/O during dispatch.
    entry.setProperty("event.inputstream", this.socket.getInputStream());
    entry.setProperty("event.outputstream", this.socket.getOutputStream());
    
    entry.setProperty("tcp.remoteIP", this.socket.getInetAddress().getHostAddress());
    entry.setProperty("tcp.remotePort", "" + this.socket.getPort());
    
    entry.setProperty("tcp.remoteHost", this.socket.getInetAddress().getHostName());
    
    entry.setProperty("tcp.localIP", "" + this.socket.getLocalAddress().getHostAddress());
    
    entry.setProperty("tcp.localPort", "" + this.socket.getLocalPort());
    
    entry.setProperty("tcp.localHost", this.socket.getLocalAddress().getHostName());
    
    entry.setProperty("tcp.socket", this.socket);
  }
  
  public void handleEvent()
  {
    try
    {
      Entry entry = new Entry();
      addEventProperties(entry);
      dispatchEvent(entry);
    }
    catch (Exception e)
    {
      logmsg(sResHash.getString("EVENTHANDLER.TCP.HANDLEEVENT.EXC", e));
      
      e.printStackTrace();
    }
    try
    {
      // The socket is closed after both success and failure, and any error from close is ignored.
      this.socket.close();
    }
    catch (Exception closeException) {}
    logmsg(sResHash.getString("EVENTHANDLER.TCP.TERMINATE.INFO"));
  }
  
  public void setExitRequested(boolean exit)
  {
    super.setExitRequested(exit);
    if ((exit) && (this.serverSocket != null)) {
      try
      {
        this.serverSocket.close();
      }
      catch (IOException e) {}
    }
  }
  
  public String getVersion()
  {
    return "2.1-di6.1.1 1.18 2006/08/22";
  }
}
