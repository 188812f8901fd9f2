package com.ibm.CORBA.transport;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.ORBRas;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;

/**
 * This class represents the connection above the transport level but below the ORB level.
 * the ORB connection layer above does all the IIOP work. 
 *
 * This is the base class that contains common elements used by all types of TransportConnections.
 */
public abstract class TransportConnectionBase
                                implements TransportConnection
{
	// Maximum number of times to retry socket connect.
	private int MAX_SOCKET_RETRIES = 5;

	private Socket socket = null;
	private ConnectionKey key = null;
	private ORBConnection conn = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private ReaderPool readerPool = null;
	private ConnectionTable table = null;
	private java.lang.Object readerHandle = null;
	
	private ORBForTransports orbForTransports = null;

	private String remoteHostName = null; // client/server
	private int remotePort = 0; // client/server
	private String remoteHost = null; // from socket
	private String localHostName = null; // client/server
	private int localPort = -1; // from socket
	private String localHost = null; // from socket
	private InetAddress localInetAddress = null; // from ORB
	private int connectTimeout = 0;

	/**
	 * Creates a TransportConnection for the server to handle an incoming client connection.
	 *
	 * @param inSocket Socket object for the connection
	 * @param inReaderPool ReaderPool that handles messages
	 */
	protected TransportConnectionBase(ConnectionTable inTable,
					  Socket inSocket,
					  ReaderPool inReaderPool,
					  ORBForTransports inOrbForTransports)
	{
		if (ORBRas.isTrcLogging)
		    ORBRas.orbTrcLogger.entry(4100L, this, "<init> (server-side):160", "socket="+inSocket);

		// Failures here are not rethrown: the constructor still completes, and the socket is
		// closed in the handler below.
		try {
			table = inTable;
			socket = inSocket;
			readerPool = inReaderPool;
			orbForTransports = inOrbForTransports;

			getIOStreams();
			// use the socket host name instead of the IOR host name.
			remoteHostName = socket.getInetAddress().getHostName();
			remotePort = socket.getPort();

			conn = inOrbForTransports.createORBConnectionForServer();
			conn.setStreams(inputStream, outputStream, this);
		}
		catch (Exception ex) {			
			ORBRas.orbTrcLogger.exception(4104L, this, "<init> (server-side):187", ex);
			// No calls should be made on this TransportConnection
			try
			{
				socket.close();
			}
			catch(Exception ex2)
			{
				if (ORBRas.isTrcLogging)
					ORBRas.orbTrcLogger.trace(8208L, this, "<init> (server-side):195", ex2.toString());
			}
		}

		if (ORBRas.isTrcLogging)
		    ORBRas.orbTrcLogger.exit(4100L, this, "<init> (server-side):202");
	}

	/**
	 * Creates a TransportConnection for the client to connect to a remote target.
	 *
	 * @param inOrbForTransports ORBForTransports object for the connection
	 * @param inTable ConnectionTable that managed this connection
	 * @param inKey ConnectionKey to find the table
	 * @param inConn ORBConnection to turn Request/Replies
	 * @param inReaderPool ReaderPool that handles messages
	 * @param inProfile Profile of remote target object
	 */
	protected TransportConnectionBase(ORBForTransports inOrbForTransports,
					  ConnectionTable inTable,
					  ConnectionKey inKey,
					  ORBConnection inConn,
					  ReaderPool inReaderPool,
					  Profile inProfile)
	{
		if (ORBRas.isTrcLogging)
		    ORBRas.orbTrcLogger.entry(4100L, this, "<init> (client-side):240", "key="+inKey);

		// orbForTransports must be assigned before getLocalInetAddress() below, which reads it.
		orbForTransports = inOrbForTransports;
		table = inTable;
		key = inKey;
		conn = inConn;
		readerPool = inReaderPool;
		
		// The client side takes the remote address from the target profile; the server-side
		// constructor takes it from the accepted socket instead.
		remoteHostName = inProfile.getHost();
		remotePort = inProfile.getPort();
		
		// The local address is shared through the ORB's transport data, so once it resolves, the
		// host lookup is not repeated for later connections of the same ORB.
		localInetAddress = getLocalInetAddress();
		if (ORBRas.isTrcLogging)
		    ORBRas.orbTrcLogger.exit(4100L, this, "<init> (client-side):257", "localHost="+localInetAddress);

		connectTimeout = inOrbForTransports.getConnectTimeout();
	}

	/**
	 * Get the IP address to use as the local host.
	 * @return an InetAddress representing the local host name if it was
	 * specified in the orb.init property for the client to select to control client network routes.
	 * Otherwise null.
	 */
	private InetAddress getLocalInetAddress()
	{
			InetAddress localInetAddress = null;
			
			// Check if user specified the local host; the result is cached as transport data.
			java.lang.Object transportData = orbForTransports.getTransportData();
			// Null means either first use or that no address was stored earlier, so the lookup
			// repeats in either case.
			if (transportData == null) {
				String userSpecifiedLocalHost = orbForTransports.getUserSpecifiedLocalHost();
				if (userSpecifiedLocalHost != null && userSpecifiedLocalHost.length() > 0) {
					try {
						localInetAddress = InetAddress.getByName(userSpecifiedLocalHost);
	
						localHost = localInetAddress.getHostAddress();
						localHostName = localInetAddress.getHostName();
					}
					catch(UnknownHostException uhe) {
						if (ORBRas.isTrcLogging)
						    ORBRas.orbTrcLogger.exception(8200L, this, "getLocalInetAddress:290", uhe);
					}
				}
				// Without a resolved address the defaults fill localHost and localHostName, and
				// null is stored, so connect() creates sockets without a local bind.
				if (localInetAddress == null) {
					localHost = DEFAULT_LOCAL_HOST;
					localHostName = DEFAULT_LOCAL_HOST_NAME;
				} else {
					localHost = localInetAddress.getHostAddress();
					localHostName = localInetAddress.getHostName();
				}
				orbForTransports.setTransportData(localInetAddress);
			} else {
				// On this path localHost and localHostName stay null and are filled later from the
				// socket by the getters.
				localInetAddress = (InetAddress)transportData;
			}
			return localInetAddress;
	}
	
	/**
	 * Gets the streams that will be used for this specific connection.
	 * Throws TRANSIENT if the streams cannot be obtained.
	 */
	private void getIOStreams()
	{
		try
		{
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
		}
		catch (Exception ex)
		{
			ORBRas.orbTrcLogger.exception(4104L, this, "getIOStreams:326", ex);
			// COMPLETED_NO because the streams were not yet available, so no request could have
			// been sent.
			TRANSIENT trans = new TRANSIENT(ex.toString() + ":" + "socket=" + socket, MinorCodes.CONNECT_FAILURE_4, CompletionStatus.COMPLETED_NO);
			trans.initCause(ex);
			throw trans;
		}
	}

	/**
	 * Creates the client-side socket, connects it to the remote host and
	 * registers the connection with the reader pool.
	 */
	public final void connect()
	{
		boolean shouldTryAgainOnException;
		boolean closedSomeConnection;
		int loopCount = 0;
		do
			try
			{
				// With a resolved local address the socket binds to it with port 0, so the system
				// picks the local port; createSocket(InetSocketAddress, InetSocketAddress) decides
				// whether the bind is honoured.
				if (localInetAddress == null)
					socket = createSocket(remoteHostName, remotePort);
				else
					socket = createSocket(new InetSocketAddress(remoteHostName, remotePort), 
						new InetSocketAddress(localInetAddress, 0));
				if (ORBRas.isTrcLogging)
				    ORBRas.orbTrcLogger.trace(4112L, this, "connect:361", "new socket "+socket);

				// Set keep-alive and tcp no delay on the socket, if possible.  This is not
				// essential so ignore any exceptions.
				try
				{
					socket.setKeepAlive(true);
					socket.setTcpNoDelay(true);
				}
				catch (Exception ex)
				{
					if (ORBRas.isTrcLogging)
					    ORBRas.orbTrcLogger.trace(8208L, this, "connect:372", ex.toString());
				}
				
				getIOStreams();

				// The streams are handed to conn before the reader pool sees it, so a reader never
				// gets a connection without streams.
				conn.setStreams(inputStream, outputStream, this);
				// add the reader to a reader thread; synchronized against removeConnection()
				synchronized(this)
				{
					readerHandle = readerPool.addConnection(conn);
				}
				
				return;
			}
			catch(Exception ex)
			{
				// Only a SocketException other than a bind, refused-connect or no-route failure
				// counts as worth a retry.
				shouldTryAgainOnException = (
					(ex instanceof SocketException) &&
					!(ex instanceof BindException) &&
					!(ex instanceof ConnectException) &&
					!(ex instanceof NoRouteToHostException));
				    
				// Refused connects and timeouts are logged only while tracing is on; every other
				// failure is always logged.
				if (ORBRas.isTrcLogging
					|| (!(ex instanceof ConnectException) && !(ex instanceof SocketTimeoutException)))
					ORBRas.orbTrcLogger.exception(4104L, this, "connect:402", ex);
				// see if we try again
				if (shouldTryAgainOnException && loopCount != MAX_SOCKET_RETRIES)
					// retry only if the table could clean up some connection
					closedSomeConnection = table.cleanUp();
				else
					closedSomeConnection = false;
				// A retry happens only when cleanUp() closed some connection. loopCount counts
				// retries, so with MAX_SOCKET_RETRIES at 5 there are at most 6 connect attempts.
				if (closedSomeConnection == true && loopCount != MAX_SOCKET_RETRIES)
					loopCount++;
				else
				{
					// On the final failure conn leaves the table and is aborted before the
					// exception is thrown, so the table keeps no entry for a connection that never
					// came up.
					table.removeConnection(conn);
					conn.abortConnection();
					// CORBA system exceptions are rethrown unchanged.
					if (ex instanceof SystemException)
						throw (SystemException)ex;

					// Don't try again, break out of loop
					int minorCode = MinorCodes.CONNECT_FAILURE_1;
					// Timeouts get their own minor code, so callers can tell them apart from other
					// connect failures.
					if (ex instanceof SocketTimeoutException) {
						minorCode = MinorCodes.CONNECT_TIMEOUT;
					}
					TRANSIENT trans = new TRANSIENT(ex.toString() + ":" + "host=" + remoteHostName + "," + "port=" + remotePort, minorCode, CompletionStatus.COMPLETED_NO);
					trans.initCause(ex);
					throw trans;
				}
			}
		while(true);
	}

	/**
	 * Removes this connection from the connection table and the reader pool,
	 * then closes the streams and the socket.
	 */
	public void removeConnection()
	{
		if (ORBRas.isTrcLogging)
		    ORBRas.orbTrcLogger.entry(4100L, this, "removeConnection:453", "socket="+socket);
		// The reader pool removal takes the same lock as connect() and activateServer(), so
		// readerHandle is not replaced while it is being removed.
		table.removeConnection(conn);
		synchronized(this)
		{
			readerPool.removeConnection(conn, readerHandle);
			readerHandle = null;
		}
		try
		{
			// Close failures are only traced; by this point the connection has already left the
			// table and the reader pool.
			inputStream.close();
			outputStream.close();
			socket.close();
		}
		catch(java.lang.Exception ex)
		{
			if (ORBRas.isTrcLogging)
			    ORBRas.orbTrcLogger.trace(4104L, this, "removeConnection:475", ex.toString());
		}
		if (ORBRas.isTrcLogging)
		    ORBRas.orbTrcLogger.exit(4100L, this, "removeConnection:480");
	}

	/**
	 * Finishes initializing a server-side connection: adds it to the
	 * connection table and activates its reader.
	 */
	protected void activateServer()
	{
		// On the server the key is built from the peer address and port that the constructor read
		// from the socket, not from an IOR.
		key = createKey(remoteHostName, remotePort);
		table.addConnection(key, conn);
		table.checkConnectionTable();

		synchronized(this)
		{
			readerHandle = readerPool.addConnection(conn);
		}
	}

	private String theParameterString=null;

	/**
	 * @return A String containing the parameters of this
	 *  connection: connectionClass[addr=ip address,port=port#,local=local port#]
	 */
	public String getConnectionParameterString()
	{
		// Built once and then cached. If it is first called before a socket exists, addr stays
		// null and local stays -1 for the life of the object.
		if (theParameterString==null)
		{
			// Use the simple class name.
			String s = getClass().getName();
			// Strips the package, so "a.b.FooConnection" gives "FooConnection"; a name with no dot
			// keeps cut at 0 and is used whole.
			int cut = s.lastIndexOf('.');
			if (cut == -1)
				cut = 0;
			else
				cut++;
			String cname = s.substring(cut);

			theParameterString = new StringBuffer()
				.append(cname)
				.append("[addr=")
				.append(getRemoteHost())
				.append(",port=")
				.append(getRemotePort())
				.append(",local=")
				.append(getLocalPort())
				.append("]")
				.toString();
		}

		return theParameterString;
	}

	public String toString()
	{
		return new StringBuffer()
			.append(getClass().getName())
			.append('@')
			.append(Integer.toHexString(hashCode()))
			.append(" socket=")
			.append(socket)
			.append(" key=")
			.append(key)
			.toString();
	}

	/**
	 * This should be implemented in the specific TransportConnections. This will create a key for the internal table
	 * used for the ConnectionTable to sort Connections based on their host and port so they can be re-used by the same target.
	 * @param <code>String</code> host name to connect to.
	 * @param <code>int</code> port to connect to.
	 * @return <code>ConnectionKey</code> object created to sort connection.
	 */
	public abstract ConnectionKey createKey(String host, int port);

	/**
	 * Creates a client-side socket bound to the given local address. This default
	 * implementation ignores the local address and calls createSocket(String, int).
	 * @param remote target to connect to.
	 * @param local local address to bind to.
	 * @return <code>Socket</code> created to represent the socket.
	 */
	public Socket createSocket(InetSocketAddress remote, InetSocketAddress local)
		throws Exception
	{
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.trace(8208L, this, "createSocket:581", "createSocket(InetAddress remote, InetAddress local) is not implemented by this transport. Using default values for local address.");

		// The local address is dropped here, so a transport that does not override this method
		// connects without the user-specified local host.
		return createSocket(remote.getHostName(), remote.getPort());
	}

	/**
	 * This should be implemented in the specific TransportConnections. This will create a socket for the specific type of socket factory used in the ORB
	 * if one is specified. This is only used with Client-side connections. 
	 * @param <code>String host</code> target to connect to.
	 * @param <code>int port</code> port to connect to.
	 * @return <code>Socket</code> created to represent the socket. This should be able to handles all communication with the target.
	 */
	public abstract Socket createSocket(String host, int port)
		throws Exception;

	/**
	 * @return <code>int</code> the connect timeout value for client connections
	 */
	public int getConnectTimeout()
	{
		return this.connectTimeout;
	}

	/**
	 * Gets the value of some relevant connection state shared between the
	 * TransportConnection and the ORBConnection.
	 * @return <code>java.lang.Object</code> is the current value of the connection data.
	 */
	public abstract java.lang.Object getConnectionData();

	/**
	 * @return <code>ORBForTransports</code> the ORB for Transports object for this ORB connection.
	 */
	public com.ibm.CORBA.iiop.ORBForTransports getORBForTransports()
	{
		return orbForTransports;
	}

	/*
	 * @return <code>Socket</code> the socket used to communicate with the target, or null if not yet created.
	 */
	public Socket getSocket()
	{
		return socket;
	}

	public int getRemotePort()
	{
		return remotePort;
	}

	public String getRemoteHost()
	{
		// Cached on the first call made after a socket exists; null before that.
		if (remoteHost == null && socket != null)
			remoteHost = socket.getInetAddress().getHostAddress();
		return remoteHost;
	}

	public String getRemoteHostName()
	{
		return remoteHostName;
	}

	public int getLocalPort()
	{
		// -1 marks the port as not yet known; it is replaced only once a socket exists.
		if (localPort < 0 && socket != null)
			localPort = socket.getLocalPort();
		return localPort;
	}

	public String getLocalHost()
	{
		if (localHost == null)
		{
			// not cached until a socket exists
			if (socket == null)
				return DEFAULT_LOCAL_HOST;
			localHost = socket.getLocalAddress().getHostAddress();
		}
		return localHost;
	}
	
	public String getLocalHostName()
	{
		// Falls back to DEFAULT_LOCAL_HOST_NAME when the lookup throws or returns null. Unlike
		// getLocalHost, the fallback is cached once a socket exists.
		if (localHostName == null) {
			if (socket == null) {
				return DEFAULT_LOCAL_HOST_NAME;
			} else {
				try {
					localHostName = socket.getLocalAddress().getHostName();
				} catch(Throwable t){
					localHostName = DEFAULT_LOCAL_HOST_NAME;
				}
				if(localHostName ==null){
					localHostName = DEFAULT_LOCAL_HOST_NAME;
				}
			}
		}
		return localHostName;
	}
	
	// Default local host IP address used. It will be used unless the user specified the local host or
	// the localHost is still unknown when it needs to be accessed.
	private static final String DEFAULT_LOCAL_HOST="127.0.0.1";
	private static final String DEFAULT_LOCAL_HOST_NAME="localHost";

	// No-op hook for subclasses.
	public void preWrite(boolean isRequest) {}

	// No-op hook for subclasses.
	public void preReply() {}
}
