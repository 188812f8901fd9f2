package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.CloseConnectionMessageException;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPReadContext;
import com.ibm.CORBA.channel.giop.GIOPReadSchedulingPolicy;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.rmi.ORB;
import com.ibm.rmi.iiop.GIOPVersionException;
import com.ibm.rmi.iiop.IIOPInputStream;
import com.ibm.rmi.iiop.IIOPOutputStream;
import com.ibm.rmi.iiop.Message;
import com.ibm.rmi.iiop.MessageErrorMessage;
import com.ibm.ws.buffermgmt.impl.WsByteBufferPoolManagerImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferPoolManager;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;
import com.ibm.wsspi.channel.framework.ChannelFramework;
import com.ibm.wsspi.channel.framework.ChannelFrameworkFactory;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.channel.framework.exception.ChannelException;
import com.ibm.wsspi.runtime.ThreadPool;
import com.ibm.wsspi.runtime.ThreadPoolRepositoryManager;
import com.ibm.wsspi.tcp.channel.TCPConnectionContext;
import com.ibm.wsspi.tcp.channel.TCPReadRequestContext;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.TIMEOUT;

/**
 * Operates the TCP read interface on a particular GIOP connection to
 * read all data and hand the complete GIOP messages off to where they
 * can be processed.  Runs off the main TCP read thread into its own
 * thread pool, so it can wait for the delivery of further fragments.
 *
 */
public class MessageReader 
    extends GIOPReadContext 
    implements NextMessageHandler, Runnable
{
    /** Debug name */
    private final static String CLASS = MessageReader.class.getName();

    /** Number of bytes in a GIOP header */
    private final static int GIOP_HDR_LEN = 12;

    /** Bufer Manager object reference */
    private static WsByteBufferPoolManager bBPoolManager = 
        WsByteBufferPoolManagerImpl.getRef();

    /** channel framework virtual connection */
    private VirtualConnection virtualConnection; 

    /** channel framework interface for reading from a socket */
    private TCPReadRequestContext tcpContext; 

    /** thread pool that MessageReader.handleNextMessageEarly() should use */
    private ThreadPool threadPool;

    /** configuration properties */
    private GIOPChannelConfig giopConfig;

    /** name of thread pool for new thread (this one is for fragments) */
    private String threadPoolName;

    /** rest of GIOP protocol above TCP */
    private final GIOPChannelPlugin giopPlugin;

    /** ORB dispatch object for this connection */
    private final GIOPConnection giopConn;

    /** thread waiting for fragments by request id; the waiting threads share it */
    private Map fragmentWaiters = Collections.synchronizedMap(new HashMap());

    private ORB orb;            //  ORB using this connection
    /**
     * Returned to fragment readers by getNextBuffer().
     */
    private byte[] msgBytes;    //  GIOP message bytes for another thread to use
    /**
     * Scratch space for header peeks in getJustOneMessage() only.
     */
    private final byte[] giopHeaderBytes = new byte[GIOP_HDR_LEN];

    /**
     * Buffers read so far (but not yet consumed)
     * buffers[0] is where we try to read the first GIOP header.
     */
    private WsByteBuffer[] buffers;

    /** we need to handle up to this many buffers at once, when sizing arrays */
    private int maxBufferCount;

    /**
     * Arrays of arrays of zero length ByteBuffers to help us optimise
     * array creation.  Subscript of array is array size.
     */
    private WsByteBuffer[][] spareBufferArrays;

    /** number of bytes held in the buffers that have not been consumed yet */
    private int bytesAvailable;          
    
    /** true if this reader works on the server side of the connection */
    private final boolean isServer;

    /** TransportConnection available for GIOP plugin to determine SSL etc. */
    private final TransportConnection transport;

    /**
     * Shared by all readers; being zero length, filling or reclaiming it changes nothing.
     */
    private static WsByteBuffer[] EMPTY = new WsByteBuffer[0];
    private static WsByteBuffer[][] EMPTY_SPARES = { EMPTY };

    MessageReader(
            VirtualConnection virtualConnection,
            TransportConnection transport,
            TCPReadRequestContext tcpContext, 
            GIOPConnection giopConn,
            GIOPChannelConfig giopConfig,
            GIOPChannelPlugin giopPlugin, 
            String threadPoolName,
            boolean isServer
    ) {
        this.virtualConnection = virtualConnection;
        this.transport = transport;
        this.tcpContext = tcpContext;
        this.giopConn = giopConn;
        this.giopConfig = giopConfig;
        this.threadPoolName = threadPoolName;
        this.giopPlugin = giopPlugin;
        this.isServer = isServer;

        // The spare table starts with one slot, so maxBufferCount is 0 and the reading array is
        // the shared zero-length array.
        spareBufferArrays = EMPTY_SPARES;
        maxBufferCount = spareBufferArrays.length - 1;
        
        buffers = spareBufferArrays[0]; // initially the zero length array
    }

    /**
     * Called when TCP read completes.
     */
    @Override
    public void complete(VirtualConnection virtualConn, 
                         TCPReadRequestContext tcp) 
    {
        Trc.begin(CLASS, "complete:174");

        // Read state is reset before the new buffers are taken and the next read may be requested.
        postRead();
        grabNewBuffers();
        try {
            startReading();
        } catch (Exception exc) {
            Trc.warn(exc, CLASS, "complete:186");
            // The exception is not rethrown from this read callback; closing the connection ends
            // the reader.
            handleReadError(exc);
        }

        Trc.complete(CLASS, "complete:190");
    }

    /**
     * Make sure this.buffer array contains at least one complete
     * message then extract that message from the this.buffers array as a new 
     * buffers array and deal with it by calling dealWithMessage().
     * Remove from the this.buffers array just the full message that 
     * was copied and placed in the new buffers array.
     * This will determine if the entire message has been received then
     * will either deal with the message if it has been fully received
     * or wait for more bytes to be received.
     * If more messages are present in the this.buffers array when this
     * call completes, then another call to readGIOPMessage() should be
     * done prior to return to the reading caller.
     * 
     * @return boolean - true if more processing is needed
     *                   false if a read may be issued to get more data
     */
    private boolean readGIOPMessage() throws Exception {
        Trc.begin(CLASS, "readGIOPMessage:195");
        boolean readRequired = true; // presume this until dealWithMessage says
                                     // otherwise
        try {
            WsByteBuffer[] justOneMessage = getJustOneMessage();
            if ( justOneMessage == null) {
                Trc.complete("waiting for partial message, readRequired=false", 
                             CLASS, "readGIOPMessage:202");
                return false; // need another TCP read
            }

            Trc.info("Got whole message ", Trc.array(justOneMessage), " : ", 
                         Trc.hex(justOneMessage), CLASS, "readGIOPMessage:206");

            WsByteBuffer[] newBuffers = null;
            try {newBuffers = giopPlugin.processIncomingMsg(giopConn,
                                                            justOneMessage);
            }
            catch (CloseConnectionMessageException ccme) {
                // Mark the connection before closing it, then return false so no further read is
                // issued on it.
                giopConn.markCloseConnection(ccme);
                giopConn.closeConnection(ccme);
                Trc.complete("Received GIOPCloseConnection", 
                             " - closing down connection", CLASS, 
                             "readGIOPMessage:216");
                return false;
            }

            if (newBuffers == justOneMessage) {
                Trc.info("Plugin returned same array.", CLASS, "readGIOPMessage:221");
            }
            else {
                Trc.info("Plugin returned different array ",
                        Trc.array(newBuffers),
                        " : ",
                        Trc.hex(newBuffers),
                        CLASS,
                        "readGIOPMessage:225");
            }

            // Was this message any good 
            if (newBuffers != null) {
                // it might be interesting to trace the actual bytes of the message
                readRequired = dealWithMessage(
                        newBuffers,
                        giopConn,
                        transport,
                        giopPlugin,
                        this,
                        getOrb(),
                        isServer);
                // The buffers are released as soon as dealWithMessage returns, so nothing started
                // from it may keep using them.
                releaseBufferArray(newBuffers);
            }
            else {
                // readRequired stays true when the plugin returns null, so reading continues.
                Trc.info("Nothing to do for this message", CLASS, "readGIOPMessage:234");
            }
            Trc.complete("readRequired=", Trc.str(readRequired), CLASS, "readGIOPMessage:238");
            return readRequired;
        }
        catch (GIOPVersionException e) {
            Trc.ffdc(e, CLASS, "readGIOPMessage:240");
            // The MessageError is sent before rethrowing, and the caller then closes the
            // connection through handleReadError.
            sendGIOPExceptionMessage(e);
            throw e;
        }
    }

    /**
     * Take this WsByteBuffer read from the socket containing
     * exactly 1 GIOP message and handle it the GIOP way.
     * We hope to start work on the next message (if any) and then
     * deal with the message we've picked up. When we're done,
     * we'll process the next message if any.
     */
    private static boolean dealWithMessage(
            WsByteBuffer[] newBuffers,
            GIOPConnection giopConn,
            TransportConnection transport,
            GIOPChannelPlugin giopPlugin,
            NextMessageHandler handler,
            ORB orb,
            boolean isServer
    ) 
            throws Exception
    {
        Trc.begin(CLASS, "dealWithMessage:253");
        int msgsLeft =
            (giopPlugin.getGiopReadSchedulingPolicy() ==
                    GIOPReadSchedulingPolicy.LATE)
                ? Integer.MAX_VALUE
                : 0;
        // Under LATE, msgsLeft starts at Integer.MAX_VALUE and never reaches zero, so no early
        // hand-off happens and the result stays true. Otherwise it starts at 0, so this check
        // fires. handleNextMessageEarly() returns -1 on a successful hand-off or 0 on failure, and
        // a 0 lets the two later checks retry the hand-off.
        if (msgsLeft-- == 0) {
                msgsLeft = handler.handleNextMessageEarly();
        }
        // dealWithMessage is static and may run while this reader continues on another thread, so
        // it uses its own header array rather than the giopHeaderBytes field.
        byte[] giopHeaderBytes = new byte[GIOP_HDR_LEN];
        Message msg = null;
        GIOPMessageContext giopContext = null;
        msg = MessageReader.peekGIOPHeader(newBuffers, giopHeaderBytes);

        IIOPInputStream headerInput = new IIOPInputStream(orb);
        byte[] wholeBytes = WsByteBufferUtils.asByteArray(newBuffers);
        Trc.info("Reading in header", Trc.str(wholeBytes.length), CLASS, "dealWithMessage:277");
        byte[] partialMessage = headerInput.readWholeHeader(
                msg,
                wholeBytes,
                transport);

        // Launch another read if there are more messages
        if (msgsLeft-- == 0) {
            msgsLeft = handler.handleNextMessageEarly();
        }

        boolean routable = true;
        GIOPMessageContext giopMessageContext = null;
        try {
            giopContext = msg.createMessageContext(partialMessage);

            try {
                // A context with no service contexts skips consumption. An
                // UnsupportedOperationException from the connection is ignored so the message can
                // still be routed.
                if (giopContext.getServiceContexts() != null)
                    giopConn.consumeServiceContexts(giopContext);
            }
            catch (UnsupportedOperationException ex) {
            }

            giopMessageContext =
                    giopPlugin.processIncomingContext(giopConn, giopContext);
        }
        catch (Exception ex) {
            routable = false;

            // On the server the failure is sent back only when the request expects a reply. On the
            // client it goes to whoever waits for that request id.
            if (isServer) {
                // Without a context there is nothing to answer through, so the failure closes
                // the connection as an unreadable message does.
                if (giopContext == null) {
                    throw ex;
                }
                if (giopContext.isResponseExpected()) {
                    giopConn.sendExceptionResponse(ex, giopContext, -1);
                }
            }
            else {
                if (msg != null) {
                    giopPlugin.routeErrorResponse(giopConn, msg.getRequestId(), ex);
                }
            }
        }

        // Launch another read if there are more messages
        if (msgsLeft-- == 0) {
            msgsLeft = handler.handleNextMessageEarly();
        }

        // Routing comes after the hand-off points, so another thread can already be reading the
        // next message while this one is routed.
        if (routable && giopMessageContext != null) {
            if (isServer) {
                giopPlugin.routeIncomingRequest(giopConn, giopMessageContext);
            }
            else {
                giopPlugin.routeIncomingReply(giopConn, giopMessageContext);
            }
        }
        // Example: with an early policy and a successful first hand-off, msgsLeft goes -1, -2, -3,
        // so false is returned and this thread stops reading because a pool thread has taken over.
        // If all three hand-offs fail it ends at 0 and this thread keeps reading. Under LATE it
        // ends at Integer.MAX_VALUE - 3.
        boolean readRequired = msgsLeft >= 0;
        Trc.complete("readRequired=", Trc.str(readRequired), CLASS, "dealWithMessage:325");
        return readRequired;
    }

    /**
     * Hand this reader to the thread pool so the next message can be read
     * while the current one is being processed.
     * 
     * @return -1 if the dispatch succeeded, 0 otherwise.
     */
    @Override
    public int handleNextMessageEarly() {
        Trc.begin(CLASS, "handleNextMessageEarly:349");
        int result = 0; // stop looking for further messages
        try {
            // A return of 0 from execute() is taken as a successful dispatch of this reader to
            // run(). The -1 then tells dealWithMessage that this thread must stop reading.
            if (getThreadPool().execute(this) == 0){
                result = -1;
                Trc.complete(CLASS, "handleNextMessageEarly:354");
            }
            else {
                Trc.fail("Thread dispatch failed", CLASS, "handleNextMessageEarly:356");
            }
        }
        catch (ChannelException e) {
            // A pool that cannot be found is treated like a failed dispatch, so the current thread
            // keeps reading.
            Trc.fail(e, CLASS, "handleNextMessageEarly:359");
        }
        return result;
    }

    /**
     * Cut just one message out of the this.buffers array and return it.
     * 
     * @return newBuffers - one message or null if not enough data.
     * @throws IOException
     */
    private WsByteBuffer[] getJustOneMessage() throws IOException {
        // is there enough data in this.buffers to work with
        // See if there's enough data for a GIOP header.
        Trc.info(Trc.str(bytesAvailable), " bytes available", CLASS, "ensureMessage:373");
        if (bytesAvailable < GIOP_HDR_LEN) {
            // A true result means a read finished synchronously and its buffers were appended.
            // False means complete() will resume later, so null tells the caller to stop.
            if (!retrieveData(GIOP_HDR_LEN - bytesAvailable)) {
                Trc.info(Trc.str(GIOP_HDR_LEN - bytesAvailable), " bytes not available for header yet", CLASS, "ensureMessage:379");
                return null;
            }
        }
        // The header may straddle buffers, also when 12 or more bytes were already held (buffers[0]
        // may be the short remainder left by cutting out the previous message), so it is copied
        // into the scratch array without moving any buffer position.
        peekBuffersInto(buffers, giopHeaderBytes);
        int msgSize = GIOPUtil.msgSize(giopHeaderBytes);
        Trc.info("buffers=", Trc.array(buffers), ", msgSize=", Trc.str(msgSize), CLASS, "ensureMessage:389");
        // The upper bound keeps GIOP_HDR_LEN + msgSize from overflowing int in the sums below. A
        // size of Integer.MAX_VALUE - 5, for example, would wrap to a negative total.
        if (msgSize < 0 || msgSize > Integer.MAX_VALUE - GIOP_HDR_LEN) {
            throw new IOException("Invalid GIOP message size: " + msgSize);
        }

        // The body is asked for as it arrives, each read at most the larger of the bytes held
        // already and a receive buffer (com.ibm.CORBA.BufferSize), so a size the peer declares
        // takes memory in step with the bytes that come in.
        while (bytesAvailable < GIOP_HDR_LEN + msgSize) {
            int receiveSize = ((com.ibm.rmi.iiop.ORB) getOrb()).getReceiveBufferSize();
            if (!retrieveData(Math.min(GIOP_HDR_LEN + msgSize - bytesAvailable, Math.max(bytesAvailable, receiveSize)))) {
                Trc.info(Trc.str(GIOP_HDR_LEN + msgSize - bytesAvailable), " bytes not available for body yet", CLASS, "ensureMessage:397");
                return null;
            }
        }
        // Now cut out the desired message (and fix this.buffers).

        WsByteBuffer[] newBuffers;
        // Nothing follows the message, so the whole reading array is handed over without copying.
        // Reading restarts from the shared empty array.
        if (GIOP_HDR_LEN + msgSize == bytesAvailable) {
            //
            // Simple case: exactly one message to give in one array, after
            // which the reading array is empty and available for reuse.
            //
            newBuffers = buffers;
            buffers = EMPTY;
            bytesAvailable = 0;
        } else {
            // Must transfer the desired buffers into a new array, and
            // make a new array for the reading buffer with the message
            // at the front removed.

            // See which buffer the end of the message is in.
            int subscript = 0;
            int nextBase = GIOP_HDR_LEN + msgSize;
            int bufSize;
            // Walk to the buffer holding the end of the message. On exit nextBase is the offset
            // just past the message inside buffers[subscript]. Example: remaining sizes 8, 8, 20
            // and msgSize 10 (22 bytes in all) give subscript 2 and nextBase 6. The walk relies on
            // bytesAvailable equalling the sum of remaining() over buffers.
            for (bufSize = buffers[subscript].remaining();
                nextBase > bufSize; bufSize =
                    buffers[subscript].remaining()) {
                nextBase -= bufSize;
                subscript++;
            }

            // Build a new array holding the entire message we have.
            newBuffers = reserveBufferArray(subscript + 1);
            System.arraycopy(buffers, 0, newBuffers, 0, subscript + 1);
            // Number of whole buffers that follow the one holding the message end.
            int newSize = buffers.length - newBuffers.length;

            // Build a new reading buffer array, not including the
            // message we just took.
            WsByteBuffer[] newReadingBuffers;
            // The message ends exactly on a buffer boundary, so no buffer is split and newSize
            // whole buffers carry over.
            if (nextBase == bufSize) {
                newReadingBuffers = new WsByteBuffer[newSize];
                System.arraycopy(buffers, subscript + 1, newReadingBuffers, 0,
                                 newSize);
            } else {
                newReadingBuffers = new WsByteBuffer[newSize + 1];

                // Remove the consumed part of the buffer at location
                // [subscript] from the reading array, and put the remainder at
                // newReadingBuffers[0].
                newBuffers[subscript].position(nextBase);
                // The buffer holding the message end is split. The slice after nextBase becomes
                // the first reading buffer, and flip then limits the message's part to [0,
                // nextBase). Using nextBase as an absolute position assumes that buffer's position
                // was 0. In the example above the slice holds 14 bytes and the message keeps 6.
                newReadingBuffers[0] = newBuffers[subscript].slice();
                newBuffers[subscript].flip();
                System.arraycopy(buffers, subscript + 1, newReadingBuffers, 1,
                                 newSize);
            }
            // Only the old array's slots are nulled here. Its buffers now belong to newBuffers and
            // newReadingBuffers and must not be released.
            emptyBufferArray(buffers);
            buffers = newReadingBuffers;
            bytesAvailable -= (GIOP_HDR_LEN + msgSize);
        }
        return newBuffers;
    }

    /** Must be the inverse of emptyBufferArray. */
    private WsByteBuffer[] reserveBufferArray(int size) {
        return new WsByteBuffer[size];
    }

    /**
     * Releases each buffer to the bring the array back to
     * an empty condition and returns the array to the
     * spare array pool.
     */
    private void releaseBufferArray(WsByteBuffer[] bufArray) {
        // Each buffer is released before the slots are nulled, so the array must not be used after
        // this call.
        for (int i = 0; i < bufArray.length; i++)
            bufArray[i].release();
        emptyBufferArray(bufArray);
    }

    private void emptyBufferArray(WsByteBuffer[] bufArray) {
        // CAUTION must be the inverse of reserveBufferArray.

        java.util.Arrays.fill(bufArray, null);
        reclaimBufferArray(bufArray);
    }

    /**
     * If we get another buffer array of the same size again, we re-use
     * this one rather than creating a new one.
     */
    private void reclaimBufferArray(WsByteBuffer[] bufArray) {
        // Only arrays whose length has a slot in spareBufferArrays are kept. With the initial
        // table that means zero-length arrays only; longer ones are left to the garbage collector.
        if (bufArray != null && bufArray.length <= maxBufferCount) {
            spareBufferArrays[bufArray.length] = bufArray;
        }
    }

    /**
     * From NextMessageHandler interface
     * Request reading more header data on behalf of our ChannelInputStream for
     * a multiplexed fragment header
     * @param requestId ID of the request that needs more fragment data.
     * @return byte[] of GIOP message read
     */
    @Override
    public byte[] getNextBuffer(int requestId, Object readerObj) {
        Trc.begin1("reqId=", Trc.str(requestId), CLASS, "getNextBuffer:496");
        // Wait time in milliseconds: the ORB's fragment timeout, or 300 ms for other ORB types. A
        // value of 0 makes wait() block with no limit, and a negative value makes it throw
        // IllegalArgumentException.
        final int fragTimeout;
        if (orb instanceof com.ibm.rmi.corba.ORB) {
            final com.ibm.rmi.corba.ORB corbaOrb = (com.ibm.rmi.corba.ORB)orb;

            fragTimeout = corbaOrb.getFragmentTimeout();

        } else {
            fragTimeout = 300;
        }

        // Add this object as a waiting reader for the given request id
        final Integer reqKey = new Integer(requestId);
        // Unless something else removes the entry during the wait, the timeout test removes it.
        // Finding it still present after the wait is the only timeout test, so an interrupt or an
        // early wake-up also ends in TIMEOUT.
        fragmentWaiters.put(reqKey, readerObj);
        synchronized(readerObj) {
            // Wake up the reading thread that is waiting on this
            readerObj.notify();

            // Put this reading thread to sleep until given more header data
            try { readerObj.wait(fragTimeout); }
            catch (InterruptedException iexc) {
                Trc.ffdc(iexc, CLASS, "getNextBuffer:524");
            }

            // If there is still an entry for this request, we timed out
            // and TIMEOUT is raised; the entry goes with it.
            if (fragmentWaiters.remove(reqKey) != null) {
                Trc.fail("Timed out waiting for fragment", CLASS, "getNextBuffer:532");
                throw new TIMEOUT("Timed out waiting for fragment");
            }
            Trc.complete("got more header data for request id=", Trc.str(requestId), CLASS, "getNextBuffer:539");
            // msgBytes is returned as it stands; this method never sets it.
            return msgBytes;
        }
    }

    public TCPConnectionContext getInterface() {
        return giopConn;
    }

    /**
     * The TCP read failed with an error. All information known, except
     * TCP connection, is copied into the new GIOPConnection object.
     * 
     * @param virtualConn TCP virtual connection
     * @param tcp TCP read context
     * @param ioe error
     */
    @Override
    public void error(VirtualConnection virtualConn, 
                      TCPReadRequestContext tcp, IOException ioe) 
    {
        Trc.warn("VC=", virtualConn, " TCP read=", tcp, 
                     ioe.toString(), CLASS, "error:562");
        // Read state is reset even on failure, before the connection is closed.
        postRead();
        handleReadError(ioe);
    }

    /**
     * Reads the first message upon an inbound connection.
     * Just like complete() except it is too early to call postRead().
     * 
     * @throws Exception this must be caught and shut down the connection.
     */
    protected void readFirstMessage() throws Exception {
        grabNewBuffers();
        try {
            startReading();
        } catch (Exception exc) {
            Trc.warn(exc, CLASS, "readFirstMessage:583");
            handleReadError(exc);
            // Unlike complete(), the failure is also rethrown after the connection has been
            // closed.
            throw exc;
        }
    }

    /**
     * Does what its name suggests, which is called on inbound
     * connections and after each read request is serviced.
     * When this method returns, the next read request will be initiated.
     * 
     * @throws Exception this must be caught and shut down the connection.
     */
    private void startReading() throws Exception {
        boolean readRequired;
        do {
            giopConn.updateActivityIndicator();
            // With nothing buffered, only a header's worth is requested. A true result means bytes
            // arrived synchronously and the loop goes round again. The loop ends when a read is
            // pending, which complete() resumes, or when a message was handed to another thread.
            if (bytesAvailable == 0) {
                readRequired = retrieveData(GIOP_HDR_LEN);
            } else {
                readRequired = readGIOPMessage();
            }
        } while (readRequired);
    }

    /** Take the first 12 bytes (if available) from the given array of
     * buffers, and turn them into a Message for use in later work.
     */

    private static Message peekGIOPHeader(WsByteBuffer[] buffers, byte[] giopHeaderBytes)
            throws GIOPVersionException, IOException
    {
        Trc.begin(CLASS, "peekGIOPHeader:620");
        try {
            peekBuffersInto(buffers, giopHeaderBytes);
            Message msg = Message.createMessage(giopHeaderBytes, 0);
            Trc.complete("Message = ", msg, CLASS, "peekGIOPHeader:625");
            return msg;
        } catch (SystemException sysex) {
            Trc.ffdc(sysex, CLASS, "peekGIOPHeader:628");
            Trc.fail(CLASS, "peekGIOPHeader:629");
            throw sysex;
        } catch (IOException ioex) {
            Trc.warn(ioex, CLASS, "peekGIOPHeader:632");
            Trc.fail(CLASS, "peekGIOPHeader:633");
            throw ioex;
        }
    }
    

    private static void peekBuffersInto(WsByteBuffer[] buffers, byte[] header) {
        final int lenHeader = header.length;
        int writeHeaderAt = 0;    // next position to write at
        int nextBuffer = 0;
        do {
            // Copies header.length bytes across consecutive buffers, restoring each position so
            // nothing is consumed. Empty buffers are passed over. If the buffers hold fewer bytes
            // than the header, the index runs past the array.
            int lenToCopy = Math.min(lenHeader-writeHeaderAt, buffers[nextBuffer].remaining());
            int oldPos = buffers[nextBuffer].position();
            buffers[nextBuffer].get(header, writeHeaderAt, lenToCopy);
            buffers[nextBuffer].position(oldPos);
            writeHeaderAt += lenToCopy;
            if (writeHeaderAt == lenHeader)
                break; // end of header
            nextBuffer++;
        } while (true);
    }

    /**
     * Tell the TCP interface to retrieve data.
     * If data is already available, consume it and return true.
     * If not, return false and complete() will be called later
     * when more data is available.
     * 
     * @param numBytes how much data to read.
     */
    private boolean retrieveData(int numBytes) throws IOException {
        Trc.begin1("numBytes=", Trc.str(numBytes), CLASS, "retrieveData:672");
        boolean result;
        // Zero or negative means the bytes are already held.
        if (numBytes <= 0) {
            result = true; // We have all those bytes.
            Trc.complete("Nothing to do!", CLASS, "retrieveData:675");
        } else {
            preRead(numBytes);
            // A null result means the read went asynchronous and complete() or error() will be
            // called. Otherwise the data is already here and is taken in the same order complete()
            // uses.
            if (tcpContext.read(numBytes, this, false, -1) == null) {
                result = false; // wait for read to complete
                Trc.complete("no more bytes yet - call me back later", CLASS, "retrieveData:683");
            } else {
                // Callback will not necessarily be given complete
                postRead();
                grabNewBuffers();
                result = true; // There are some bytes
                Trc.complete("bytes were available", CLASS, "retrieveData:688");
            }
        }
        return result;
    }

    protected void retrieveDataLater(int numBytes) throws IOException {
        Trc.info("requested callback: numBytes=", Trc.str(numBytes), CLASS, "retrieveDataLater:699");
        preRead(numBytes);
        // The result is ignored; the data arrives through complete() or error().
        tcpContext.read(numBytes, this, true, -1);
    }

    /**
     * Things to do before a read needs to be requested.
     * 
     * @param numBytes how much data to read.
     * @throws IOException if permission to read is refused.
     */
    private void preRead(int numBytes) throws IOException {
        int giopBufferMode = giopConfig.getGIOPBufferMode();
        // Mode 1 lets the channel allocate exactly numBytes at read time. Mode 3 supplies one
        // direct buffer limited to numBytes. Any other mode keeps whatever buffers the context
        // already has.
        if (giopBufferMode == GIOPChannelConfig.USE_JIT_MODE) {
            // Explicitly size the buffers here, use only the
            // numBytes in each buffer as required.
            tcpContext.setBuffers(null);
            tcpContext.setJITAllocateSize(numBytes);
        } else if (giopBufferMode == GIOPChannelConfig.USE_ALLOCATE_MODE) {
            // Hack the buffer up as required.
            WsByteBuffer oneBuffer = bBPoolManager.allocateDirect(numBytes);
            oneBuffer.limit(numBytes);
            tcpContext.setBuffer(oneBuffer);
        }

        // Request permission to read.
        if (!virtualConnection.requestPermissionToRead()) {
            // bad: serious error
            throw new IOException("request to read failed");
        }
    }

    /**
     * Things to do after a read completes.
     */
    private void postRead() {
        // Be friendly: allow the channel framework to perform any resource
        // management required.
        virtualConnection.setReadStateToDone();
    }

    /**
     * Simple method to throw away whole buffers we have already fully consumed.
     */
    private void discardBuffers(int numToChop) {
        if (numToChop == 0) {
            Trc.info("nothing to do", CLASS, "discardBuffers:754");
        } else {
            Trc.info("discarding ", Trc.str(numToChop), " buffers of ", Trc.str(buffers.length), CLASS, "discardBuffers:757");
            int newLength = buffers.length - numToChop;
            System.arraycopy(buffers, numToChop, spareBufferArrays[newLength], 0, newLength);
            assert (buffers != spareBufferArrays[newLength]);
            java.util.Arrays.fill(buffers, null);
            buffers = spareBufferArrays[newLength];
        }
    }

    /**
     * Add the new buffers from the read in to this.bufffers array
     * if there are no new buffers then there is nothing to do.
     */
    private void grabNewBuffers() {
        Trc.begin(CLASS, "grabNewBuffers:774");

        WsByteBuffer[] newBuffers = tcpContext.getBuffers();
        WsByteBuffer[] oldBuffers = buffers;
        if (newBuffers != null && newBuffers.length != 0) {
            Trc.info("new buffers retrieved: ", Trc.array(newBuffers), CLASS, "grabNewBuffers:782");
            // Read buffers are flipped from fill to drain mode before counting, so lengthOf counts
            // the bytes actually read.
            WsByteBufferUtils.flip(newBuffers);
            bytesAvailable += WsByteBufferUtils.lengthOf(newBuffers);

            Trc.info("adding ", Trc.str(newBuffers.length), " new buffers to existing ", Trc.str(buffers.length), CLASS, "grabNewBuffers:789");
            // Old unconsumed buffers stay in front so bytes remain in arrival order. The old
            // array's slots are nulled only after they have been copied.
            buffers = reserveBufferArray(oldBuffers.length + newBuffers.length);
            System.arraycopy(oldBuffers, 0, buffers, 0, oldBuffers.length);
            Trc.info("Copied old buffers into new array", CLASS, "grabNewBuffers:795");
            emptyBufferArray(oldBuffers); // can now reclaim since it is empty
            System.arraycopy(newBuffers, 0, buffers, oldBuffers.length, newBuffers.length);
            Trc.info("Copied new buffers into new array", CLASS, "grabNewBuffers:801");

            Trc.complete("buffers.length=", Trc.str(buffers.length), " bytesAvailable=", Trc.str(bytesAvailable), CLASS, "grabNewBuffers:803");
        } else {
            Trc.complete("nothing to do", CLASS, "grabNewBuffers:778");
        }
    }

    /**
     * Increase the max size of buffer arrays we support placing in the spare
     * array collection.
     * 
     * @param size new size to support.
     */
    private void growSpareBuffers(int size) {
        Trc.begin1("size=", Trc.str(size), CLASS, "growSpareBuffers:808");
        WsByteBuffer[][] newSpareBuffers = new WsByteBuffer[size + 1][];
        System.arraycopy(spareBufferArrays, 0, newSpareBuffers, 0, spareBufferArrays.length);
        for (; maxBufferCount <= size; maxBufferCount++) {
            newSpareBuffers[maxBufferCount] = new WsByteBuffer[maxBufferCount];
        }
        spareBufferArrays = newSpareBuffers;
        Trc.complete("created new spare buffer arrays: new max count = ", Trc.str(maxBufferCount), CLASS, "growSpareBuffers:819");
    }

    /**
     * Get my orb for creating an IIOPInputStream, when needed.
     */
    private ORB getOrb() {
        if (orb == null) {
            // Resolved once and cached. The ORB stored in the connection's state map wins over the
            // configured one.
            orb = (ORB) virtualConnection.getStateMap().get("ORB");
            if (orb == null) {
                orb = giopConfig.getOrb();
            }
        }
        return orb;
    }

    /**
     * Get the thread pool for hand off of new requests.
     */
    private ThreadPool getThreadPool() throws ChannelException {
        Trc.begin1(threadPool, CLASS, "getThreadPool:843");
        // Resolved once and cached. A missing named pool or missing default pool raises
        // ChannelException instead of falling back.
        if (threadPool == null) {
            ChannelFramework channelFramework = ChannelFrameworkFactory.getChannelFramework();
            if (threadPoolName != null) {
                threadPool = ThreadPoolRepositoryManager.getThreadPoolRepository().getThreadPool(threadPoolName);
                if (threadPool == null) {
                    String err = threadPoolName + " not found";
                    Trc.warn(err, CLASS, "getThreadPool:863");
                    throw new ChannelException(err);
                }
            } else {
                threadPool = channelFramework.getDefaultThreadPool();
                if (threadPool == null) {
                    String err = "default ThreadPool not found";
                    Trc.warn(err, CLASS, "getThreadPool:874");
                    throw new ChannelException(err);
                }
            }
        }
        Trc.complete(threadPool, CLASS, "getThreadPool:880");
        return threadPool;
    }

    /**
     * Just clean up the read buffers and close the connection.
     */
    private void handleReadError(Exception exc) {
        // Releases only the buffers still held by the TCP read context, then closes the
        // connection.
        releaseBuffers();
        giopConn.closeConnection(exc);
    }

    /**
     * Release the buffers held by the TCP read context.
     */
    private void releaseBuffers() {
        WsByteBuffer[] byteBuffers = tcpContext.getBuffers();
        if (byteBuffers != null) {
            WsByteBufferUtils.releaseBufferArray(byteBuffers);
        }
    }

    /**
     * Send a GIOP MessageError to the client to warn them that they are trying
     * to speak an unsupported minor version.
     * 
     * @param exc the GIOP exception that is going to be sent back
     */
    private void sendGIOPExceptionMessage(GIOPVersionException exc) {
        IIOPOutputStream headerOutput =
                new IIOPOutputStream((com.ibm.rmi.iiop.ORB) getOrb(), null);
        headerOutput.setMessage(
                                new MessageErrorMessage((byte) 1,
                                                        ((com.ibm.rmi.iiop.ORB)getOrb()).getMaxGIOPMinor()));
        
        try { // cannot throw exception as will be caught be caller
            headerOutput.writeTo((MessageWriter)giopConn.getWriteInterface());
            
        } catch (IOException i) {
            Trc.ffdc(i, CLASS, "sendGIOPExceptionMessage:925");
        }
        
    }

    public void run() {
        Trc.begin(CLASS, "run:931");
        try {
            startReading();
            Trc.complete(CLASS, "run:934");
        } catch (Exception any) {
            Trc.fail(any, CLASS, "run:936");
            handleReadError(any);
        }
    }
}
