package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.channel.giop.CancelRequestException;
import com.ibm.CORBA.channel.giop.CloseConnectionMessageException;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPConnectionInfo;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPWriteCompletedCallback;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.IOR;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.GIOPMessageContextBase;
import com.ibm.rmi.iiop.IIOPInputStream;
import com.ibm.rmi.iiop.IIOPOutputStream;
import com.ibm.rmi.iiop.Message;
import com.ibm.rmi.iiop.ORB;
import com.ibm.rmi.iiop.ServerRequestImpl;
import com.ibm.rmi.iiop.ServiceContextList;
import com.ibm.rmi.iiop.TransportService;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;
import com.ibm.wsspi.channel.ConnectionLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.tcp.channel.SSLConnectionContext;
import com.ibm.wsspi.tcp.channel.TCPConnectionContext;
import com.ibm.wsspi.tcp.channel.TCPReadCompletedCallback;
import com.ibm.wsspi.tcp.channel.TCPReadRequestContext;
import com.ibm.wsspi.tcp.channel.TCPWriteRequestContext;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.net.InetAddress;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.UNKNOWN;
import org.omg.IOP.CodeSets;
import org.omg.IOP.RMICustomMaxStreamFormat;
import org.omg.IOP.SendingContextRunTime;

/** GIOPConnection is the transport neutral view of a connection.
 * It used by GIOPServerLink to do GIOPMessage read and write
 *
 */
public class GIOPConnection extends RequestDataStore implements GIOPConnectionContext {
  private static final long serialVersionUID = 0; // => not serializable
  private static final String CLASS = GIOPConnection.class.getName();
  private ORB orb;
  private final boolean isServer; // true if I am on the server side
  private VirtualConnection virtualConnection;
  private TCPConnectionContext tcpConnCtx;
  private MessageReader readRequestContext; // read view of the connection
  private MessageWriter writeRequestContext; // write view of the connection
  private Connection conn; // the wrapped up Connection impl object
  private GIOPMessageContext firstMessage;
  private ConnectionLink connLink;
  private HeaderWalker walker = null;

  private RequestIdGenerator requestIds = new RequestIdGenerator();
  private GIOPChannelPlugin giopPlugin;

  private final Object WRITE_LOCK = new String("WRITE_LOCK");

  /** Set to true when a write is thought to be happening on this connection. */
  private boolean writeInProgress = false;

  public int nextRequestId() {
    return requestIds.getNext();
  }

  public GIOPConnection(VirtualConnection connection, 
                        ConnectionLink connLink,
                        Connection orbConn, 
                        TransportConnection tc, 
                        GIOPChannelConfig config,
                        GIOPChannelPlugin plugin,
                        TCPConnectionContext tccc) {
    this(connection, connLink, orbConn, tc, config, plugin, tccc, null, false);
  }
  public GIOPConnection(VirtualConnection connection, 
                        ConnectionLink connLink,
                        Connection orbConn, 
                        TransportConnection tc, 
                        GIOPChannelConfig config, 
                        GIOPChannelPlugin plugin,
                        TCPConnectionContext tccc,
                        String threadPool) {
    this(connection, connLink, orbConn, tc, config, plugin, tccc, threadPool, true);
  }

  public GIOPConnection(VirtualConnection virtualConnection, 
                        ConnectionLink connLink,
                        Connection conn, 
                        TransportConnection tc, 
                        GIOPChannelConfig config, 
                        GIOPChannelPlugin giopPlugin,
                        TCPConnectionContext tcpConnCtx,
                        String threadPool,
                        boolean isServer) {
    this.virtualConnection = virtualConnection;
    this.connLink = connLink;
    this.conn = conn;
    this.tcpConnCtx = tcpConnCtx;
    this.giopPlugin = giopPlugin;

    // The reader is told whether this is the server side, and isServer is assigned only after both
    // views are built.
    readRequestContext = new MessageReader(virtualConnection, tc, tcpConnCtx.getReadInterface(), this, config, giopPlugin, threadPool, isServer);
    writeRequestContext = new MessageWriter(virtualConnection, tc, tcpConnCtx.getWriteInterface(), this, config, giopPlugin);
    this.isServer = isServer;
    this.orb = config.getOrb();
  }

  // method to update the connections IdleTime and Activity indicatiors
  protected void updateActivityIndicator() {
    conn.updateTimeStamp();
  }

  protected ConnectionLink getConnectionLink() {
    return connLink;
  }

  /**
   * Asynchronous reads are not supported directly on this connection.
   *
   * @exception UnsupportedOperationException always
   */
  public VirtualConnection read(long numBytes,
                                TCPReadCompletedCallback callback,
                                boolean forceQueue,
                                int timeout) {

    throw new UnsupportedOperationException("Async read should not be called directly");

  }

  public TCPReadRequestContext getReadInterface() {
    return readRequestContext;
  }

  public TCPWriteRequestContext getWriteInterface() {
    return writeRequestContext;
  }

  public InetAddress getRemoteAddress() {
    return tcpConnCtx.getRemoteAddress();
  }

  public int getRemotePort() {
    return tcpConnCtx.getRemotePort();
  }

  public InetAddress getLocalAddress() {
    return tcpConnCtx.getLocalAddress();
  }

  public int getLocalPort() {
    return tcpConnCtx.getLocalPort();
  }

  public SSLConnectionContext getSSLContext() {
    return tcpConnCtx.getSSLContext();
  }

  public String getLocalHostName() {
    return tcpConnCtx.getLocalAddress().getHostName();
  }

  public String getLocalHost() {
    return tcpConnCtx.getLocalAddress().getHostAddress();
  }

  public String getRemoteHost() {
    return tcpConnCtx.getRemoteAddress().getHostAddress();
  }

  public String getRemoteHostName() {
    return tcpConnCtx.getRemoteAddress().getHostName();
  }

  public void preWrite(boolean isRequest) {
  }

  public void preReply() {
  }

  /* ---- Now, methods for GIOPConnectionContext ---- */

  protected void setFirstMessage(GIOPMessageContext firstMessage) {
    this.firstMessage = firstMessage;
  }
  
  public GIOPMessageContext getFirstMessage() {
    return firstMessage;
  }
  
  public void writeMessage(CallLink callLink, GIOPMessageContext messageContext, int timeout) throws CancelRequestException, CloseConnectionMessageException, IOException {
    updateActivityIndicator();
    writeRequestContext.writeMessage(callLink, messageContext, timeout);
  }

  /** The async version of writeMessage. Uses asynchronous I/O to send the
    * message out over the connection
    */
  public VirtualConnection writeMessage(CallLink callLink, GIOPMessageContext messageHandle,
                                        GIOPWriteCompletedCallback callback, boolean forceQueue, int timeout)
                                        throws CancelRequestException, CloseConnectionMessageException, IOException {
    updateActivityIndicator();
    return writeRequestContext.writeMessage(callLink, messageHandle, callback, forceQueue, timeout);
  }

  public GIOPConnectionInfo getGIOPConnectionInfo() {
    return conn;
  }

  public void closeConnection(Exception reason) {

    // The ORB connection is aborted first, then the channel link is closed, then the table entry
    // removed; routeCloseConnection in finally runs even if the transport lookup or removal
    // throws.
    conn.abortConnection();

    connLink.close(virtualConnection, reason);

    try {
      TransportService transport = orb.getTransportService();

      try {
	transport.getConnectionTable().removeConnection(conn);
      } catch (Exception e) {
	Trc.ffdc(e, CLASS, "closeConnection:379");
      }
    } catch (Exception e) {
      // Reached only if getting the transport service fails; a failure in removeConnection is
      // caught and reported by the inner handler.
      Trc.info(reason.getMessage(), CLASS, "closeConnection:384");
    } finally {
      giopPlugin.routeCloseConnection(this, reason);
    }
  }

  /** Obtain permission to write on the underlying TCP Connection. If another thread
    * is writing on this socket, then sleep until a notify is issued. If the
    * connection is closed, then throw an IOException.
    */
  public void obtainPermissionToWrite() throws IOException {
    // The wait loop re-asks the virtual connection each time it wakes, so a spurious wakeup or a
    // notify meant for another writer just loops back; only the flag set by the virtual connection
    // decides who writes.
    synchronized (WRITE_LOCK) {
      while(!virtualConnection.requestPermissionToWrite()) {
	// Checked before each wait so that, once waitForPermissionToClose wakes every waiter with
	// notifyAll, a closed connection ends the wait with an IOException instead of blocking for
	// good.
	if (isClosed()) {
	  Trc.info("Connection closed", CLASS, "obtainPermissionToWrite:397");
	  throw new java.io.IOException("Connection is closed");
	}
	try {
	  Trc.info("Waiting ...", CLASS, "obtainPermissionToWrite:402");
	  // An InterruptedException is swallowed and the loop goes on, so interrupting a waiting
	  // writer does not abandon the wait.
	  WRITE_LOCK.wait();
	} catch (InterruptedException e) {}
      }
      Trc.info("Permission obtained", CLASS, "obtainPermissionToWrite:407");
      // Marks this thread as the active writer; waitForPermissionToClose blocks on this flag, so
      // every successful call must be paired with relinquishPermissionToWrite or close will wait
      // forever.
      writeInProgress = true;
    }
  }

  /** Relinquish permission to write on the underlying connection
    * This method will issue a notify in case there are waiting threads
    */
  public void relinquishPermissionToWrite() {
    synchronized (WRITE_LOCK) {
      // Cleared before notifying so that a closer waiting in waitForPermissionToClose sees the
      // write as finished when it wakes.
      writeInProgress = false;
      virtualConnection.setWriteStateToDone();
      Trc.info("Relinquishing permission", CLASS, "relinquishPermissionToWrite:419");
      // Wakes only one thread; waiters are either writers, which each recheck the virtual
      // connection, or a closer, which rechecks writeInProgress.
      WRITE_LOCK.notify();
    }
  }

  /** Called when the underlying connection is closed. Wakes all threads waiting
    * to write, waits until any write in progress is done and then requests
    * permission to close.
    */
  public void waitForPermissionToClose(Exception reason) {
    Trc.info(this, CLASS, "waitForPermissionToClose:432");
    synchronized(WRITE_LOCK) {
      if (!isClosed()) {
	Trc.ffdc("Connection is not marked as being closed!", CLASS, "waitForPermissionToClose:441");
      }
      Trc.info("Notifying all threads waiting to write", CLASS, "waitForPermissionToClose:448");
      // Wakes every waiting writer so each sees isClosed() and fails, rather than handing the
      // socket to one more writer during close.
      WRITE_LOCK.notifyAll(); // in case there are threads waiting to write .. tell them that the connection is closed
      // Waits for the current holder of write permission to relinquish it, so close is not
      // requested in the middle of a message being written.
      while(writeInProgress) {
        try {
	  Trc.info("Waiting for write in progress", CLASS, "waitForPermissionToClose:454");
	  WRITE_LOCK.wait();
	} catch (InterruptedException e) {}
      }
      Trc.info("Requestiong close permission", CLASS, "waitForPermissionToClose:461");
      // Close permission is asked for with a 5000 ms limit; the outcome is only traced and close
      // goes ahead either way.
      Trc.info("Close permission ", (virtualConnection.requestPermissionToClose(5000L)) ? "granted" : "denied", CLASS, "waitForPermissionToClose:467");
    }
  }

  private String theParameterString;

  public String toString() {
    // The description is built once and cached; later calls return the same text even after the
    // connection closes.
    if (theParameterString == null) {
      String className = this.getClass().getName();
      int start = className.lastIndexOf(".") +1;
      className = className.substring(start);
      String remoteHost;
      int remotePort;
      int localPort;
      try {
	remoteHost = getRemoteHost();
	remotePort = getRemotePort();
	localPort = getLocalPort();
      } catch (java.lang.NullPointerException e) {
	theParameterString = className + " connection may have already closed down ";
	return theParameterString;
      }
      theParameterString = className + "[addr="+remoteHost
	+",port="+remotePort+",local="+localPort+"]";
    }
    return theParameterString;
  }

  /**
   * Rebuilds a server request from the received body so the reply matches the original request,
   * then answers with UNKNOWN, COMPLETED_NO, whatever the given exception was; the exception only
   * shows in the trace.
   */
  private IIOPOutputStream prepareExceptionResponse(Exception ex, GIOPMessageContext messageHandle) throws IOException {
    
    Message message = (Message)messageHandle.getMessage();
    GIOPMessageContextBase messageBase = (GIOPMessageContextBase)messageHandle;

    IIOPInputStream sri;
    try {
      // Any failure to decode the stored body is rethrown as an IOException carrying only the text
      // of the cause.
      sri = conn.getStreamObject(WsByteBufferUtils.asByteArray(messageBase.getMessageBody()), 0, message);
    } catch (Exception e) {
      throw new IOException(e.toString());
    }

    UNKNOWN us = new UNKNOWN("proxy exception",
			     MinorCodes.RESPONSE_CFW_SEND_EXCEPTION,
			     CompletionStatus.COMPLETED_NO);

    IIOPOutputStream out = (IIOPOutputStream)((ServerRequestImpl)sri).createSystemExceptionResponse(us);
    Trc.info("prepare ", ex, " for msg ", message, " in ", out, CLASS, "prepareExceptionResponse:528");

    return out;

  }

  /** Sends an exception response for a received message using asynchronous I/O.
    * Returns the virtual connection returned by the asynchronous write.
    */
  public VirtualConnection sendExceptionResponse(Exception exception, GIOPMessageContext messageHandle, GIOPWriteCompletedCallback callback, boolean forceQueue, int timeoutInMilliSeconds) throws CancelRequestException, IOException, UnsupportedOperationException {
    // only a SERVER can send this
    if (!isServer)
      throw new UnsupportedOperationException("sendExceptionResponse is not allowed for Client");
    // is there a point in sending an Exception Response if there is no response to be sent .. check the request
    if (!messageHandle.isResponseExpected()) { // ASK THE MESSAGE !!!
      throw new UnsupportedOperationException("Message is not expecting a response");
    }

    // prepare the exception response for the exception
    IIOPOutputStream out = prepareExceptionResponse(exception, messageHandle);

    ((GIOPMessageContextBase)messageHandle).setExceptionResponse(out);

    VirtualConnection virtualConnection = null;
    // now send that IIOP Output stream
    try {
      // The output stream is kept on the message context before the write starts, so the callback
      // side can reach it.
      virtualConnection = out.writeAsyncExceptionResponse(this, callback, forceQueue, timeoutInMilliSeconds);
    } catch (Exception e) {
      throw new IOException(e.toString());
    }

    return virtualConnection;
  }

  // this is a synch version of the one above
  public void sendExceptionResponse(Exception exception, GIOPMessageContext messageHandle, int timeoutInMilliSeconds) throws CancelRequestException, IOException, UnsupportedOperationException {
    // only a SERVER can send this
    if (!isServer)
      throw new UnsupportedOperationException("sendExceptionResponse is not allowed for Client");
    // is there a point in sending an Exception Response if there is no response to be sent .. check the request
    if (!messageHandle.isResponseExpected()) { // ASK THE MESSAGE !!!
      throw new UnsupportedOperationException("Message is not expecting a response");
    }

    // prepare the exception response for the exception
    IIOPOutputStream out = prepareExceptionResponse(exception, messageHandle);

    try {
      // The buffer is released only after writeTo returns; if writeTo throws, the release is
      // skipped and the error becomes an IOException.
      out.writeTo(null,this); // call with a null messageFormatter
      out.releaseBuffer();
    } catch (Exception e) {
      throw new IOException(e.toString());
    }
  }

  public VirtualConnection getVirtualConnection(){
    return virtualConnection;
  }

  public WsByteBuffer[] getNextFragment(int timeout) throws CancelRequestException, CloseConnectionMessageException, IOException {
    return giopPlugin.getNextFragment(this, timeout);
  }

  public void finishRequest(int requestId) {
    giopPlugin.finishRequest(this, requestId);
  }

  /**
   * Sequential request id generator.
   */
  private static class RequestIdGenerator {

    /**
     * Starts at 5 and increases by one per call; getNext is synchronized so concurrent callers
     * never get the same id until the int wraps past its maximum.
     */
    private int requestId = 5; // arbitrary number greater than 0

    synchronized int getNext() {
      return requestId++;
    }
  }
  public Object writeReplace()
    throws ObjectStreamException
  {
    // Serialization is refused with NotSerializableException naming the runtime class.
    throw new NotSerializableException(getClass().getName());
  }

  protected boolean isServer() {
    return isServer;
  }

  HeaderWalker getHeaderWalker() {
    if (walker == null) {
      walker = new HeaderWalker();
    }
    return walker;
  }

public void writeMessage(GIOPMessageContext messageContext, int timeout) throws CancelRequestException, CloseConnectionMessageException, IOException {
	writeMessage(null,messageContext,timeout);
}

public VirtualConnection writeMessage(GIOPMessageContext messageHandle, GIOPWriteCompletedCallback callback, boolean forceQueue, int timeout) throws CancelRequestException, CloseConnectionMessageException, IOException {
	return writeMessage(null, messageHandle, callback, forceQueue, timeout);
}

  /**
   * Synchronized so that service contexts from concurrent messages update code sets and partner
   * version on the connection one at a time.
   */
  public synchronized void consumeServiceContexts(GIOPMessageContext messageHandle) {

    ServiceContextList serviceContexts = (ServiceContextList)messageHandle.getServiceContexts();

    if (isServer) {
      consumeForServer(serviceContexts);
    } else {
      consumeForClient(serviceContexts);
    }
  }

  // ServiceContext CODE_SETS
  private void consumeCodeSets(ServiceContext sc) {
    byte[] b = sc.getContextData();
    // Each context body is an encapsulation, so its first octet gives the byte order and must be
    // consumed before the fields are read.
    CDRInputStream in = new CDRInputStream(orb, b, b.length);
    in.consumeEndian();
    CodeSetComponentInfo.CodeSetContext codeSetContext = new CodeSetComponentInfo.CodeSetContext();
    codeSetContext.read(in);
    int char_data = codeSetContext.getCharCodeSet();
    int wchar_data = codeSetContext.getWCharCodeSet();
    Trc.info("CODE_SETS ", "char_data=0x", Trc.hex(char_data), " wchar_data=0x", Trc.hex(wchar_data), CLASS, "consumeCodeSets:667");
    CodeSetComponentInfo codeSetComponentInfo = (CodeSetComponentInfo) conn.getCodeSetComponentInfo();
    // A code set context that fails validation is rejected with DATA_CONVERSION, except for
    // Latin-1 chars while the connection has no char code set yet, which is only traced and leaves
    // the connection unchanged.
    if (! codeSetComponentInfo.validate(codeSetContext)) {
      if (char_data == 0x00010001 // ISO 8859-1
	  && conn != null
	  && conn.getCharCodeSet() == 0) {
	// An unexpected Latin-1 codeset is ignored while no char codeset
	// has been set on the connection yet.
	Trc.info("Ignoring unexpected Latin-1 codeset", CLASS, "consumeCodeSets:680");
      }
      else {
	String info = "CodeSetComponent 0x"
	  + Utility.bytesToHexString(b)
	  + " appears to be invalid.";
	throw new org.omg.CORBA.DATA_CONVERSION(info,
						MinorCodes.CODESET_INCOMPATIBLE,
						CompletionStatus.COMPLETED_NO);
      }
    }
    else {
      int codeSet = conn.getCharCodeSet();
      int wCodeSet = conn.getWCharCodeSet();
	  
      // Code sets are set once per connection: a later context may repeat the agreed values, where
      // 0 means not set yet, but a different value is rejected with MARSHAL.
      if((codeSet == 0 || codeSet == char_data) && 
	 (wCodeSet == 0 || wCodeSet == wchar_data)) {
	conn.setCodeSets(char_data,wchar_data);
      } else {
	throw new MARSHAL(
			  "Codeset has already been set.",
			  MinorCodes.CODESET_ALREADY_SET,
			  CompletionStatus.COMPLETED_NO);
      }
    }
  }

  // ServiceContext SendingContextRunTime
  private void consumeSendingContextRuntime(ServiceContext sc) {
    byte[] b = sc.getContextData();
    CDRInputStream in = new CDRInputStream(orb, b, b.length);
    in.consumeEndian();
    IOR ir = new IOR(orb);
    ir.read(in);
    Trc.info(ir.stringify(), CLASS, "consumeSendingContextRuntime:721");
    conn.setCodeBaseRef(ir);
  }

  // ServiceContext IBM_ORB_VERSION 
  private void consumeIBMORBVersion(ServiceContext sc) {
    byte[] b = sc.getContextData();
    CDRInputStream in = new CDRInputStream(orb, b, b.length);
    in.consumeEndian();
    short extended = in.read_ushort();
    int version = in.read_ulong();
    short major = PartnerVersionUtil.unpackMajor(version);
    short minor = PartnerVersionUtil.unpackMinor(version);
    Trc.info(Trc.str(major), " (0x", Trc.hex(major), "):", Trc.str(minor), ":", Trc.str(extended), CLASS, "consumeIBMORBVersion:742");
    // A packed version of 0 means none was sent, so the partner is recorded as ORB 1.1 with minor
    // 0 while keeping the extended value read.
    if (version == 0) {
      // no version packed: treat the partner as ORB 1.1
      conn.setPartnerVersion(PartnerVersionUtil.getORB11(), (short)0, extended);
    } else {
      conn.setPartnerVersion(major, minor, extended);
    }
  }

  // ServiceContext RMICustomMaxStreamFormat
  private void consumeCustomMaxStreamFormat(ServiceContext sc) {
    byte[] b = sc.getContextData();
    CDRInputStream in = new CDRInputStream(orb, b, b.length);
    in.consumeEndian();
    byte streamFormat = in.read_octet();
    conn.setStreamFormatVersion(streamFormat);
    Trc.info("RMICustomMaxStreamFormat=", Trc.str(conn.getStreamFormatVersion()), CLASS, "consumeCustomMaxStreamFormat:767");
  }

  /** Process the following Service Contexts for a Server:
   *   * Code Sets
   *   * Sending Context RunTime
   *   * IBM ORB Version 
   *   * RMI Custom Max Stream Format 
   */
  public final void consumeForServer(ServiceContextList sctxs) {
    Trc.begin(CLASS, "consumeForServer:778");
    ServiceContext[] scs = sctxs.get();
    // Contexts are handled in list order and unknown ids are ignored; an exception from one
    // handler stops the loop and leaves the later contexts unread.
    for (int ii = 0; ii < scs.length; ++ii) {
      switch (scs[ii].getId()) {
      case CodeSets.value:
	consumeCodeSets(scs[ii]);
	break;
      case SendingContextRunTime.value:
	consumeSendingContextRuntime(scs[ii]);
	break;
      case 1229081874: // IBM_ORB_VERSION
	consumeIBMORBVersion(scs[ii]);
	break; // IBM_ORB_VERSION      
      case RMICustomMaxStreamFormat.value:
	consumeCustomMaxStreamFormat(scs[ii]);
	break;
      default: // don't know it
      } // switch on id
    } // for
    Trc.complete(CLASS, "consumeForServer:802");
  } // consumeForServer

  /** Process the following Service Contexts for a Client:
   *   * Sending Context RunTime
   *   * IBM ORB Version 
   */
  public final void consumeForClient(ServiceContextList sctxs) {
    Trc.begin(CLASS, "consumeForClient:815");
    ServiceContext[] scs = sctxs.get();
    // A client handles only the sending-context runtime and partner version; code set and stream
    // format contexts are skipped.
    for (int ii = 0; ii < scs.length; ++ii) {
      switch (scs[ii].getId()) {
      case SendingContextRunTime.value:
	consumeSendingContextRuntime(scs[ii]);
	break;
      case 1229081874: // IBM_ORB_VERSION
	consumeIBMORBVersion(scs[ii]);
	break; // IBM_ORB_VERSION      
      default: // don't know it
      } // switch on id
    } // for
    Trc.complete(CLASS, "consumeForClient:833");
  } // consumeForClient

  public boolean isBusy() {
    return giopPlugin.isBusy(this);
  }
  
  public boolean isClosed() {
    return conn.isClosed();
  }

  public String getProtocol() {
    return "IIOP";
  }
}
