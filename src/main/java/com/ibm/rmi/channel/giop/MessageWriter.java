package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.CancelRequestException;
import com.ibm.CORBA.channel.giop.CloseConnectionMessageException;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPWriteCompletedCallback;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.iiop.Message;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.rmi.iiop.GIOPMessageContextBase;
import com.ibm.ws.buffermgmt.impl.WsByteBufferPoolManagerImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferPoolManager;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.tcp.channel.TCPConnectionContext;
import com.ibm.wsspi.tcp.channel.TCPWriteCompletedCallback;
import com.ibm.wsspi.tcp.channel.TCPWriteRequestContext;

import java.io.IOException;
import java.io.OutputStream;

/*
 * Facade class that handles the processing of outbound
 * GIOP messages.  These are passed to the GIOPChannelPlugin instance
 * for any post-marshal processing before eventually
 * making a call to the write() method of the
 * TCPWriteRequestContext
 */
public class MessageWriter extends OutputStream implements TCPWriteRequestContext, TCPWriteCompletedCallback {
    /**
     * The trace name is taken from GIOPConnection, not from this class, so trace output from this
     * writer is filed under the connection's class name.
     */
    private static final String CLASS = GIOPConnection.class.getName();
    private TCPWriteRequestContext devWriteContext;
    private GIOPChannelPlugin giopPlugin;
    private GIOPConnection giopConn;
    private GIOPChannelConfig giopConfig;
    private VirtualConnection virtualConnection;
    private TCPWriteCompletedCallback appCallback;
    private final TransportConnection transport;
    /**
     * Shared by every writer instance; obtained once when the class is loaded.
     */
    private static WsByteBufferPoolManager bBPoolManager = WsByteBufferPoolManagerImpl.getRef();

    /**
     * The writer keeps references to the device write context, connection, config and plugin it is
     * given; all writes go through the device context passed here.
     */
    public MessageWriter(VirtualConnection vc, TransportConnection transport, TCPWriteRequestContext wrc, GIOPConnection conn,
            GIOPChannelConfig config, GIOPChannelPlugin plugin) {
        this.virtualConnection = vc;
        this.transport = transport;
        this.devWriteContext = wrc;
        this.giopConn = conn;
        this.giopConfig = config;
        this.giopPlugin = plugin;
    }

    /*
     * Messages are written through the writeMessage() methods
     * below, so single-byte writes are not supported.
     */
    @Override
    public void write(int arg) {
        // Every byte must go through a GIOP plugin pass and the connection write lock, which a
        // single-byte stream write would skip.
        throw new UnsupportedOperationException("write should not be called directly");
    }

    /**
     * Write a GIOP request or reply message synchronously to the
     * channel.
     * 
     * @param link
     *            the call link the message belongs to
     * @param context
     *            GIOPMessageContextBase describing the GIOP message being sent
     * @param timeout
     *            length of time to wait before writing times out and throws an exception
     * @return the number of bytes written
     * @throws IOException
     *             happens for errors like timeout, socket condition, termination (channel framework)
     */
    public long writeMessage(CallLink link, GIOPMessageContext context, int timeout) throws CancelRequestException,
            CloseConnectionMessageException, IOException {
        GIOPMessageContext tmpContext = null;
        try {
            // The plugin may replace the context or return null; on null nothing is written and 0
            // is returned.
            tmpContext = giopPlugin.processOutgoingContext(link, giopConn, context);
        } catch (CloseConnectionMessageException closeExc) {
            throw closeExc;
        } catch (CancelRequestException cancelExc) {
            throw cancelExc;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
        long written = 0;
        if (tmpContext != null) {
            // The context writes itself back through this writer, which ends in write(Message,
            // WsByteBuffer[], long, int) below.
            written = ((GIOPMessageContextBase) tmpContext).write(this, timeout);
        }
        return written;
    }

    /*
     * Write a GIOP request or reply message asynchronously to the
     * channel.
     * 
     * @param link
     * the call link the message belongs to
     * 
     * @param context
     * GIOPMessageContextBase describing the GIOP message being sent
     * 
     * @param callback
     * the asynchronous write callback
     * 
     * @param forceQueue
     * true if the write is being performed by an end-user thread and
     * need to be moved onto a channel-owned thread
     * 
     * @param timeout
     * length of time to wait before writing times out
     * 
     * @return VirtualConnection representing asynch request outcome
     * 
     * @throws IOException
     * happens for errors like timeout, socket condition, termination
     */
    public VirtualConnection writeMessage(CallLink link, GIOPMessageContext context, GIOPWriteCompletedCallback callback,
            boolean forceQueue, int timeout) throws CancelRequestException, CloseConnectionMessageException, IOException {
        GIOPMessageContext tmpContext = null;
        try {
            // Same plugin pass and exception mapping as the synchronous path; a null context
            // yields a null VirtualConnection.
            tmpContext = giopPlugin.processOutgoingContext(link, giopConn, context);
        } catch (CloseConnectionMessageException closeExc) {
            throw closeExc;
        } catch (CancelRequestException cancelExc) {
            throw cancelExc;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
        VirtualConnection vc = null;
        if (tmpContext != null) {
            vc = ((GIOPMessageContextBase) tmpContext).write(this, callback, forceQueue, timeout);
        }
        return vc;
    }

    /**
     * Write the buffers of a message synchronously to the channel.
     * 
     * @param msg
     * @param buffer
     * @param size
     * @param timeout
     * @return the number of bytes written
     * @throws IOException
     */
    public long write(Message msg, WsByteBuffer[] buffer, long size, int timeout) throws IOException {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(
                    4100L,
                    this,
                    "write:190",
                    "writeRequestContext=" + devWriteContext + " giopConn=" + giopConn + " msg=" + msg + " buffer=" + buffer
                            + " size=" + size + " timeout=" + timeout);
        }
        ((com.ibm.rmi.iiop.Message) msg).dumpMessageIfTracing(giopConfig.getOrb(), buffer, transport);
        WsByteBuffer[] tmpBuffers = null;
        try {
            // A null result from the plugin means nothing is sent, the write lock is never taken
            // and 0 is returned.
            tmpBuffers = giopPlugin.processOutgoingMsg(giopConn, buffer);
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
        long written = 0;
        if (tmpBuffers != null) {
            // The lock must be held from setBuffers through the write so another thread cannot
            // swap buffers on the shared device context mid-write.
            preWrite();
            try {
            devWriteContext.setBuffers(tmpBuffers);
            written = devWriteContext.write(size, timeout);
            } finally {
            postWrite();
            }
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "write:213", "written=" + written);
            }
        }
        return written;
    }

    /*
     * Write the buffers of a message asynchronously to the
     * channel.
     * 
     * @param msg
     * 
     * @param buffers
     * 
     * @param size
     * 
     * @param appCallback
     * the asynchronous write callback
     * 
     * @param forceQueue
     * true if the write is being performed by an end-user thread and
     * need to be moved onto a channel-owned thread
     * 
     * @return VirtualConnection representing asynch request outcome
     * 
     * @throws IOException
     * happens for errors like timeout, socket condition, termination
     */
    public VirtualConnection write(Message msg, WsByteBuffer[] buffers, long size, TCPWriteCompletedCallback appCallback,
            boolean forceQueue, int timeout) throws IOException {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(
                    4100L,
                    this,
                    "write:239",
                    "msg=" + msg + " buffer=" + buffers.toString() + " size=" + size + " callback=" + appCallback
                            + " forceQueue=" + forceQueue + " timeout=" + timeout);
        }
        ((com.ibm.rmi.iiop.Message) msg).dumpMessageIfTracing(giopConfig.getOrb(), buffers, transport);
        WsByteBuffer[] tmpBuffers = null;
        try {
            tmpBuffers = giopPlugin.processOutgoingMsg(giopConn, buffers);
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
        VirtualConnection vc = null;
        if (tmpBuffers != null) {
            preWrite();
            // Stored before the write starts because completion may arrive on another thread at
            // any time; one writer holds one pending callback, so a second async write before
            // completion would overwrite it.
            this.appCallback = appCallback;
            devWriteContext.setBuffers(tmpBuffers);
            // route completion through this writer so the write lock is released
            vc = devWriteContext.write(size, this, forceQueue, timeout);
            // A non-null result means the write finished inline and the callback will not be
            // driven, so the lock is released here; on null the lock is released later in complete
            // or error.
            if (vc != null) {
                postWrite();
            }
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "write:268", "vc=" + vc);
        }
        return vc;
    }

    /**
     * Must be paired with exactly one postWrite on every path that returns normally.
     */
    private void preWrite() throws IOException {
        // acquire write lock
        giopConn.obtainPermissionToWrite();
    }

    private void postWrite() {
        // release write lock
        giopConn.relinquishPermissionToWrite();
    }

    /**
     * write should not be called directly. Instead you should call the appropriate
     * writeMessage method.
     * 
     * @see TCPWriteRequestContext#write(long, int)
     * @throws UnsupportedOperationException
     */
    public long write(long argSize, int argTimeout) throws IOException {
        // Direct device-level writes would bypass plugin processing and locking.
        throw new UnsupportedOperationException(
                "write should not be called directly.  You should call "
                        + " the writeMessage methods of GIOPConnectionContext.");
    }

    /**
     * write should not be called directly. Instead you should call the appropriate
     * writeMessage method.
     * 
     * @see TCPWriteRequestContext#write(long, TCPWriteCompletedCallback, boolean, int)
     */
    public VirtualConnection write(long argSize, TCPWriteCompletedCallback argCallback, boolean argForceQueue, int argTimeout) {
        throw new UnsupportedOperationException(
                "write should not be called directly.  You should call "
                        + " the writeMessage methods of GIOPConnectionContext.");
    }

    /**
     * @see TCPWriteRequestContext#getInterface()
     */
    public TCPConnectionContext getInterface() {
        // The GIOP connection doubles as the TCP connection context seen by callers.
        return giopConn;
    }

    /**
     * Not supported on this writer.
     */
    public void clearBuffers() {
        throw new UnsupportedOperationException("clearBuffers should not be called directly");
    }

    /**
     * @see TCPWriteRequestContext#getBuffers()
     */
    public WsByteBuffer[] getBuffers() {
        throw new UnsupportedOperationException("getBuffers should not be called directly");
    }

    /**
     * @see TCPWriteRequestContext#setBuffers(WsByteBuffer[])
     */
    public void setBuffers(WsByteBuffer[] buffers) {
        throw new UnsupportedOperationException("setBuffers should not be called directly");
    }

    /**
     * @see TCPWriteRequestContext#getBuffer()
     */
    public WsByteBuffer getBuffer() {
        throw new UnsupportedOperationException("getBuffer should not be called directly");
    }

    /**
     * @see TCPWriteRequestContext#setBuffer(WsByteBuffer)
     */
    public void setBuffer(WsByteBuffer buffer) {
        throw new UnsupportedOperationException("setBuffer should not be called directly");
    }

    /**
     * 
     * @see TCPWriteCompletedCallback#complete(VirtualConnection, TCPWriteRequestContext)
     */
    public void complete(VirtualConnection vc, TCPWriteRequestContext wrc) {
        // The callback is taken while the lock is held, since the next write may store its own
        // once the lock is released; the lock is released before the application callback runs so
        // the callback can start a new write on this connection.
        TCPWriteCompletedCallback callback = appCallback;
        postWrite();
        callback.complete(vc, wrc);
    }

    /**
     * 
     * @see TCPWriteCompletedCallback#error(VirtualConnection, TCPWriteRequestContext,
     *      IOException)
     */
    public void error(VirtualConnection vc, TCPWriteRequestContext wrc, IOException ioe) {
        // Released on failure as well, otherwise the connection could not be written again.
        TCPWriteCompletedCallback callback = appCallback;
        postWrite();
        callback.error(vc, wrc, ioe);
    }
}
