package com.ibm.rmi.iiop;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.channel.giop.CloseConnectionMessageException;
import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPConnectionInfo;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.CORBA.transport.TransportConnectionBase;
import com.ibm.rmi.Profile;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.channel.ChannelTransportConnection;
import com.ibm.rmi.channel.giop.GIOPConnection;
import com.ibm.rmi.channel.orb.ORBClientCallLink;
import com.ibm.rmi.util.PartnerVersionUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.UnknownException;
import org.omg.IOP.CodeSets;
import org.omg.IOP.SendingContextRunTime;

/**
 * The ORB (GIOP) side of one connection. On the pluggable transport it owns the socket streams:
 * writes go out whole under a write lock, and a ReaderPool thread calls readMessage, which reads
 * every GIOP message type, joins GIOP fragments into whole messages, hands replies to the threads
 * waiting for them and requests to the ORB's ThreadPool. On the channel framework the channel
 * reads and writes, and this class only dispatches (processInput) and keeps the waiters.
 * It also keeps what is negotiated per connection: code sets, partner version, code base.
 */
public class Connection implements ORBConnection, PartnerVersion, GIOPConnectionInfo
{
    private static final String CLASS = Connection.class.getName();

    // GIOP message types
    private static final int REQUEST = 0;
    private static final int REPLY = 1;
    private static final int CANCEL_REQUEST = 2;
    private static final int LOCATE_REQUEST = 3;
    private static final int LOCATE_REPLY = 4;
    private static final int CLOSE_CONNECTION = 5;
    private static final int MESSAGE_ERROR = 6;
    private static final int FRAGMENT = 7;

    private static final int HEADER_SIZE = 12;
    private static final int FLAG_LITTLE_ENDIAN = 0x01;
    private static final int FLAG_MORE_FRAGMENTS = 0x02;

    // LocateReply status
    private static final int UNKNOWN_OBJECT = 0;
    private static final int OBJECT_HERE = 1;
    private static final int OBJECT_FORWARD = 2;
    private static final int OBJECT_FORWARD_PERM = 3;
    private static final int LOC_SYSTEM_EXCEPTION = 4;
    private static final int LOC_NEEDS_ADDRESSING_MODE = 5;

    private final ORB orb;
    private final ServerGIOP giop;
    private final boolean isServer;

    // pluggable transport
    private InputStream in;
    private OutputStream out;
    private final Object writeLock = new Object();

    // channel framework
    private GIOPConnectionContext giopConnCtx;
    private CallLink callLink;

    private TransportConnection transport;
    private volatile boolean closed = false;
    private volatile long timeStamp = System.currentTimeMillis();
    /**
     * The highest GIOP minor read on this connection, 0 until a message is read.
     */
    private byte lastMinor = 0;

    /** request id -> Waiter of a request or locate request sent on this connection. */
    private final Map waiters = new HashMap();
    /** request id -> Partial message being joined from GIOP 1.2 fragments. */
    private final Map fragmentsIn = new HashMap();
    /** The message being joined from GIOP 1.1 fragments (they carry no request id). */
    private Partial partial11 = null;
    /** request id -> GIOP minor of requests whose first fragments are already written. */
    private final Map fragmentsOut = new HashMap();
    /**
     * Requests being served on this server connection, guarded by this.
     */
    private int serverRequestsActive = 0;
    /**
     * closeConnection was called on a server connection: no request read from then on is started,
     * and when requests were owed replies, the last of them closes.
     */
    private boolean closeWhenIdle = false;

    private short partnerMajor = 0;
    private short partnerMinor = 0;
    private short partnerExtended = 0;
    private byte streamFormatVersion = 0;
    private int charCodeSet = 0;
    private int wcharCodeSet = 0;
    private IOR codeBaseRef = null;
    private FVDCodeBaseDelegate fvdCodeBase = null;
    private short addressingDisposition;
    private boolean postInitialRequestContexts = false;
    private boolean replyContextsSent = false;

    public Connection(ORB orb, ServerGIOP giop, boolean isServer)
    {
        this.orb = orb;
        this.giop = giop;
        this.isServer = isServer;
        this.addressingDisposition = orb.getAddressingDisposition();
    }

    //------------------------------------------------------------------
    // Set-up
    //------------------------------------------------------------------

    public synchronized void setStreams(InputStream in, OutputStream out, TransportConnectionBase transportConnection)
    {
        this.in = in;
        this.out = out;
        this.transport = transportConnection;
        notifyAll();
    }

    /** Inbound channel connection (GIOPServerLink). */
    public void setContext(ChannelTransportConnection transportConnection, GIOPConnection giopConnection)
    {
        this.transport = transportConnection;
        this.giopConnCtx = giopConnection;
    }

    /** Channel call links: ORBClientCallLink for a client, ORBServerCallLink for a server. */
    public void setContext(CallLink link, ChannelTransportConnection transportConnection, GIOPConnectionContext connCtx)
    {
        this.callLink = link;
        this.transport = transportConnection;
        this.giopConnCtx = connCtx;
    }

    /** The call link given to setContext, null for an inbound or pluggable connection. */
    public CallLink getCallLink()
    {
        return callLink;
    }

    public GIOPConnectionContext getGiopConnCtx()
    {
        return giopConnCtx;
    }

    public ORB getORB()
    {
        return orb;
    }

    public Object getConnectionData()
    {
        return transport == null ? null : transport.getConnectionData();
    }

    //------------------------------------------------------------------
    // Client side: requests, locate requests, cancel
    //------------------------------------------------------------------

    /**
     * Sends the request and, unless it is oneway, waits for its reply up to the ORB's request
     * timeout.
     *
     * @return the reply stream (a ClientResponseImpl), or null for a oneway request.
     */
    public IIOPInputStream send(ClientRequestImpl request, boolean oneway)
    {
        int requestId = request.getRequestId();
        if (ORBRas.isTrcLogging)
            Trc.info("send id=", Trc.str(requestId), " oneway=", Trc.str(oneway), " on ", this, CLASS, "send:170");
        // The waiter is registered before anything is written, so a reply read by the reader
        // thread can never arrive ahead of its waiter and be dropped by deliver as unclaimed.
        Waiter waiter = oneway ? null : register(requestId, request.getGIOPMajor(), request.getGIOPMinor());
        try
        {
            // Set before the write, so a close during or after a partial write fails this request
            // with COMPLETED_MAYBE rather than COMPLETED_NO, and cancelRequest knows a
            // CancelRequest is due.
            if (waiter != null)
                waiter.written = true;
            if (giopConnCtx != null)
                sendOverChannel(request, requestId);
            else
            {
                byte[] data = request.toByteArray();
                endPiece(data, false);
                write(data, true);
            }
        }
        catch (RuntimeException e)
        {
            unregister(requestId);
            throw e;
        }
        finally
        {
            // sendFragment records the id of a request whose first pieces went out; once the send
            // has ended, either way, the entry is dropped so isIdle and cancelRequest stop seeing
            // it.
            synchronized (fragmentsOut)
            {
                fragmentsOut.remove(Integer.valueOf(requestId));
            }
        }
        if (oneway)
            return null;
        return (IIOPInputStream) await(waiter, requestId, orb.getRequestTimeout());
    }

    /**
     * Writes one piece of a fragmented GIOP 1.2 message held by the stream (from its 12-byte header
     * on) with the more-fragments flag set and its size patched. The stream then starts the next
     * piece with a Fragment header. Pluggable transport only: channel messages are fragmented by
     * GIOPMessageContextBase.
     */
    public void sendFragment(IIOPOutputStream os)
    {
        byte[] data = os.toByteArray();
        endPiece(data, true);
        boolean little = (data[6] & FLAG_LITTLE_ENDIAN) != 0;
        // A Fragment written on a client connection continues a request; on a server connection it
        // continues a reply.
        boolean isRequest = data[7] == REQUEST || (data[7] == FRAGMENT && !isServer);
        // Only GIOP 1.2 requests and fragments start their header with the request id at offset
        // 12, so only they can be recorded in fragmentsOut.
        if (isRequest && data[5] >= 2)
        {
            synchronized (fragmentsOut)
            {
                fragmentsOut.put(Integer.valueOf(getInt(data, HEADER_SIZE, little)), Byte.valueOf(data[5]));
            }
        }
        write(data, isRequest);
    }

    /**
     * Gives up a request: its waiter is dropped, and if any of it went out a CancelRequest follows.
     */
    public void cancelRequest(int requestId)
    {
        Waiter waiter = unregister(requestId);
        Byte minorOut;
        synchronized (fragmentsOut)
        {
            minorOut = (Byte) fragmentsOut.remove(Integer.valueOf(requestId));
        }
        // A registered request is cancelled with the minor it was sent with. A oneway request has
        // no waiter, so the minor recorded by sendFragment is used, and only if some of it went
        // out.
        if (waiter != null && waiter.written)
            sendCancel(requestId, waiter.minor);
        else if (minorOut != null)
            sendCancel(requestId, minorOut.byteValue());
    }

    /**
     * Sends a LocateRequest for the target and waits up to the ORB's locate request timeout.
     *
     * @return the IOR the object was forwarded to, or null if the object is here.
     */
    public IOR locate(int requestId, IOR targetIOR, IOR initialIOR, byte major, byte minor, short addrDisp)
    {
        if (giopConnCtx != null)
        {
            // The channel framework has no LocateRequest message context: the request itself goes
            // to the target and a LOCATION_FORWARD reply redirects it if needed.
            Trc.info("LocateRequest not sent over the channel framework", CLASS, "locate:240");
            return null;
        }
        Trc.begin2("id=", Trc.str(requestId), "target=", targetIOR, CLASS, "locate:243");
        Profile profile = (Profile) targetIOR.getProfile();

        CDROutputStream os = new CDROutputStream(orb, major, minor);
        writeHeader(os, major, minor, LOCATE_REQUEST);
        os.write_ulong(requestId);
        // GIOP 1.0 and 1.1 LocateRequests carry the bare object key.
        if (minor < 2)
        {
            writeObjectKey(os, profile.getObjectKeyObject());
        }
        else
        {
            // GIOP 1.2 TargetAddress, laid out as RequestMessage writes it
            os.write_short(addrDisp);
            switch (addrDisp)
            {
                case 1: // ProfileAddr
                    // answerLocate reads this long back and accepts only 0 before the profile; any
                    // other value leaves the key unresolved.
                    os.write_long(0);
                    profile.write(os);
                    break;
                case 2: // ReferenceAddr
                    com.ibm.rmi.IOR ior = (com.ibm.rmi.IOR) targetIOR;
                    // The index of the profile in use goes first; answerLocate selects the profile
                    // by it.
                    os.write_long(ior.getUsedProfileIndex());
                    ior.write(os);
                    break;
                default: // KeyAddr
                    writeObjectKey(os, profile.getObjectKeyObject());
                    break;
            }
        }
        byte[] data = os.toByteArray();
        os.releaseBuffer();
        endPiece(data, false);

        // Registered before the write for the same reason as in send: the LocateReply must find
        // its waiter.
        Waiter waiter = register(requestId, major, minor);
        try
        {
            waiter.written = true;
            write(data, true);
        }
        catch (RuntimeException e)
        {
            unregister(requestId);
            throw e;
        }
        byte[] reply = (byte[]) await(waiter, requestId, orb.getLocateRequestTimeout());

        CDRInputStream is = messageStream(reply);
        // The id was already matched by deliver.
        is.read_ulong(); // request id
        int status = is.read_ulong();
        Trc.complete("locate status=", Trc.str(status), CLASS, "locate:291");
        switch (status)
        {
            case OBJECT_HERE:
                return null;
            case OBJECT_FORWARD:
            // A permanent forward is returned the same way as a plain one.
            case OBJECT_FORWARD_PERM:
                com.ibm.rmi.IOR forward = new com.ibm.rmi.IOR((com.ibm.CORBA.iiop.ORB) orb);
                forward.read(is);
                return forward;
            case UNKNOWN_OBJECT:
                throw new OBJECT_NOT_EXIST("LocateReply UNKNOWN_OBJECT", MinorCodes.LOCATE_UNKNOWN_OBJECT,
                                           CompletionStatus.COMPLETED_NO);
            case LOC_SYSTEM_EXCEPTION:
                throw is.readSystemException();
            case LOC_NEEDS_ADDRESSING_MODE:
                short wanted = is.read_short();
                // Retried only once per distinct disposition: a repeat of the same request, or a
                // GIOP 1.0/1.1 reply, falls through to INTERNAL, so the recursion cannot loop. The
                // retry reuses the request id, which is safe because deliver already removed the
                // old waiter.
                if (wanted != addrDisp && minor >= 2)
                {
                    setAddressingDisposition(wanted);
                    return locate(requestId, targetIOR, initialIOR, major, minor, wanted);
                }
                break;
            default:
                break;
        }
        throw new INTERNAL("Bad LocateReply status " + status, MinorCodes.BAD_LOCATE_REQUEST_STATUS,
                           CompletionStatus.COMPLETED_NO);
    }

    /**
     * A channel call link reports that the request failed (connection closed, timeout, ...).
     */
    public void notifyErrorResponse(int requestId, Exception e)
    {
        Waiter waiter = unregister(requestId);
        if (waiter == null)
            return;
        SystemException ex;
        // A CloseConnection from the peer means the request was not processed, so COMPLETED_NO
        // lets the caller retry; any other failure may have hit a request already being served.
        if (e instanceof SystemException)
            ex = (SystemException) e;
        else if (e instanceof CloseConnectionMessageException)
            ex = new COMM_FAILURE(e.toString(), MinorCodes.CONN_CLOSE_REBIND, CompletionStatus.COMPLETED_NO);
        else
        {
            ex = new COMM_FAILURE(e.toString(), MinorCodes.CONN_PURGE_ABORT, CompletionStatus.COMPLETED_MAYBE);
            ex.initCause(e);
        }
        waiter.complete(null, ex);
    }

    private void sendOverChannel(ClientRequestImpl request, int requestId)
    {
        try
        {
            if (callLink instanceof ORBClientCallLink)
                ((ORBClientCallLink) callLink).setRequestId(requestId);
            request.writeTo(callLink, (GIOPConnection) giopConnCtx);
        }
        catch (IOException e)
        {
            // The peer sent CloseConnection: the table drops its connection, so a retry connects anew
            if (e instanceof CloseConnectionMessageException)
                ((Connection) giopConnCtx.getGIOPConnectionInfo()).abortConnection();
            // CONN_CLOSE_REBIND marks a request that is safe to send again on a new connection.
            int minor = e instanceof CloseConnectionMessageException ? MinorCodes.CONN_CLOSE_REBIND
                                                                      : MinorCodes.WRITE_ERROR_SEND;
            COMM_FAILURE ex = new COMM_FAILURE(e.toString(), minor, CompletionStatus.COMPLETED_NO);
            ex.initCause(e);
            throw ex;
        }
    }

    private Waiter register(int requestId, byte major, byte minor)
    {
        Waiter waiter = new Waiter(major, minor);
        synchronized (waiters)
        {
            // Checked under the waiters lock that failPending also takes after closed is set.
            // Every waiter is therefore either refused here or failed by failPending; none is left
            // waiting on a dead connection.
            if (closed)
                throw new COMM_FAILURE("Connection closed: " + this, MinorCodes.CONN_CLOSE_REBIND,
                                       CompletionStatus.COMPLETED_NO);
            waiters.put(Integer.valueOf(requestId), waiter);
        }
        return waiter;
    }

    private Waiter unregister(int requestId)
    {
        synchronized (waiters)
        {
            return (Waiter) waiters.remove(Integer.valueOf(requestId));
        }
    }

    /**
     * Waits for the reply of a registered request. Timing out drops the waiter and cancels the
     * request.
     */
    private Object await(Waiter waiter, int requestId, int timeout)
    {
        // A timeout of 0 or less gives deadline 0, and wait(0) then waits with no limit.
        long deadline = timeout > 0 ? System.currentTimeMillis() + timeout : 0;
        boolean interrupted = false;
        synchronized (waiter)
        {
            while (!waiter.done)
            {
                long wait = 0;
                if (deadline != 0)
                {
                    wait = deadline - System.currentTimeMillis();
                    if (wait <= 0)
                        break;
                }
                try
                {
                    waiter.wait(wait);
                }
                catch (InterruptedException e)
                {
                    // Without user interrupts the interrupt is only remembered and restored once
                    // the reply has come, so the wait goes on.
                    if (orb.getAllowUserInterrupt())
                    {
                        unregister(requestId);
                        sendCancel(requestId, waiter.minor);
                        throw new NO_RESPONSE("Interrupted waiting for reply to request " + requestId,
                                              MinorCodes.RESPONSE_INTERRUPTED,
                                              CompletionStatus.COMPLETED_MAYBE);
                    }
                    interrupted = true;
                }
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
        // Only the thread that takes the waiter out of the table reports the timeout. A null here
        // means deliver, failWaiter or failPending already took it and will complete it, which the
        // second wait below is for.
        if (!waiter.done && unregister(requestId) != null)
        {
            sendCancel(requestId, waiter.minor);
            throw new NO_RESPONSE("No reply to request " + requestId + " within " + timeout + " ms on " + this,
                                  MinorCodes.RESPONSE_TIMED_OUT, CompletionStatus.COMPLETED_MAYBE);
        }
        synchronized (waiter)
        {
            // the waiter was taken out of the table just as the time ran out: it completes at once
            while (!waiter.done)
            {
                try
                {
                    waiter.wait();
                }
                catch (InterruptedException e)
                {
                    interrupted = true;
                }
            }
            if (interrupted)
                Thread.currentThread().interrupt();
            if (waiter.error != null)
                throw waiter.error;
            return waiter.reply;
        }
    }

    private void deliver(int requestId, Object reply)
    {
        Waiter waiter = unregister(requestId);
        if (waiter == null)
        {
            // A reply that comes after its request was cancelled or timed out is dropped.
            Trc.info("no waiter for reply to request ", Trc.str(requestId), " (cancelled or timed out)", CLASS,
                     "deliver:431");
            return;
        }
        waiter.complete(reply, null);
    }

    private void failWaiter(int requestId, SystemException ex)
    {
        Waiter waiter = unregister(requestId);
        if (waiter != null)
            waiter.complete(null, ex);
    }

    /**
     * Fails every request still waiting. COMPLETED_NO when the peer said so (CloseConnection) or the
     * request never went out, else COMPLETED_MAYBE.
     */
    private void failPending(String reason, int minor, boolean surelyNotProcessed)
    {
        List pending;
        synchronized (waiters)
        {
            // The waiters are copied and cleared under the lock, then completed outside it, so no
            // waiter's monitor is taken while the table is locked.
            pending = new ArrayList(waiters.values());
            waiters.clear();
        }
        for (Iterator it = pending.iterator(); it.hasNext();)
        {
            Waiter waiter = (Waiter) it.next();
            // A request that never went out is surely not processed whatever the reason.
            CompletionStatus status = (surelyNotProcessed || !waiter.written) ? CompletionStatus.COMPLETED_NO
                                                                              : CompletionStatus.COMPLETED_MAYBE;
            waiter.complete(null, new COMM_FAILURE(reason, minor, status));
        }
    }

    //------------------------------------------------------------------
    // Reading (pluggable transport)
    //------------------------------------------------------------------

    /**
     * Reads one message and hands it on. Called in a loop by a ReaderPool thread.
     *
     * @return false once the connection is closed.
     */
    public boolean readMessage()
    {
        InputStream input;
        synchronized (this)
        {
            // in is set under this lock by setStreams.
            input = in;
        }
        if (closed || input == null)
            return false;
        byte[] header = new byte[HEADER_SIZE];
        try
        {
            // An end of stream before the first header byte is the peer closing between messages.
            // One anywhere later throws EOFException.
            if (!readFully(input, header, 0, HEADER_SIZE, true))
            {
                closeByFailure("Connection closed by peer: " + this);
                return false;
            }
            if (header[0] != 'G' || header[1] != 'I' || header[2] != 'O' || header[3] != 'P')
            {
                Trc.warn("Not a GIOP message: ", Trc.str(header), CLASS, "readMessage:481");
                // The version of bytes that are not GIOP is unknown, so the MessageError goes out
                // with minor 0.
                sendHeaderOnly(MESSAGE_ERROR, (byte) 0);
                closeByFailure("Bad GIOP magic from " + this);
                return false;
            }
            boolean little = (header[6] & FLAG_LITTLE_ENDIAN) != 0;
            int size = getInt(header, 8, little);
            // getInt gives a negative value for a size field with the top bit set, for example
            // 0x80000000.
            if (size < 0)
                throw new IOException("Bad GIOP message size " + size);
            byte[] whole = new byte[HEADER_SIZE + size];
            System.arraycopy(header, 0, whole, 0, HEADER_SIZE);
            readFully(input, whole, HEADER_SIZE, size, false);
            updateTimeStamp();
            handleMessage(whole);
        }
        catch (IOException e)
        {
            if (!closed)
                Trc.info("read failed: ", e, " on ", this, CLASS, "readMessage:498");
            closeByFailure(e.toString());
            return false;
        }
        catch (RuntimeException e)
        {
            // A runtime failure in handling one message is logged and the connection keeps
            // reading.
            Trc.ffdc(e, CLASS, "readMessage:504");
        }
        return !closed;
    }

    private static boolean readFully(InputStream input, byte[] b, int off, int len, boolean atBoundary)
        throws IOException
    {
        int done = 0;
        while (done < len)
        {
            int n = input.read(b, off + done, len - done);
            if (n < 0)
            {
                if (atBoundary && done == 0)
                    return false;
                throw new EOFException("End of stream inside a GIOP message");
            }
            done += n;
        }
        return true;
    }

    private void handleMessage(byte[] whole)
    {
        byte major = whole[4];
        byte minor = whole[5];
        int flags = whole[6];
        int type = whole[7];
        boolean little = (flags & FLAG_LITTLE_ENDIAN) != 0;
        if (ORBRas.isTrcLogging)
            Trc.info("received type=", Trc.str(type), " GIOP ", Trc.str(major), ".", Trc.str(minor),
                     " size=", Trc.str(whole.length), " on ", this, CLASS, "handleMessage:534");
        // requests and replies are dumped whole, by IIOPInputStream.readWholeHeader
        if (type != REQUEST && type != REPLY && type != FRAGMENT)
            Message.dumpIfTracing(orb, whole, false, transport);

        // The MessageError carries this ORB's highest minor. The message is ignored and the
        // connection stays open.
        if (major != 1 || minor > 2)
        {
            sendHeaderOnly(MESSAGE_ERROR, orb.getMaxGIOPMinor());
            return;
        }
        // lastMinor is the highest minor seen so far; closeConnection writes its CloseConnection
        // with it.
        if (minor > lastMinor)
            lastMinor = minor;

        switch (type)
        {
            case REQUEST:
            case REPLY:
            case LOCATE_REQUEST:
            case LOCATE_REPLY:
                // GIOP 1.0 has no fragments, so the more-fragments bit is ignored for it.
                if ((flags & FLAG_MORE_FRAGMENTS) != 0 && minor >= 1)
                    startFragments(whole, minor, little);
                else
                    dispatch(whole);
                break;
            case FRAGMENT:
                addFragment(whole, minor, little);
                break;
            case CANCEL_REQUEST:
                synchronized (fragmentsIn)
                {
                    // Only the fragments of a request still being joined are dropped; a request
                    // already dispatched goes on being served.
                    fragmentsIn.remove(Integer.valueOf(getInt(whole, HEADER_SIZE, little)));
                }
                break;
            case CLOSE_CONNECTION:
                // A peer's CloseConnection means its unanswered requests were not processed, so
                // they fail with COMPLETED_NO and can be retried.
                if (markClosed("CloseConnection received from " + this, MinorCodes.CONN_CLOSE_REBIND, true))
                    removeTransport();
                break;
            case MESSAGE_ERROR:
                Trc.warn("MessageError received on ", this, CLASS, "handleMessage:567");
                if (markClosed("MessageError received from " + this, MinorCodes.CONN_PURGE_ABORT, false))
                    removeTransport();
                break;
            default:
                // Unknown message types are answered with a MessageError; the connection is not
                // closed.
                sendHeaderOnly(MESSAGE_ERROR, minor);
                break;
        }
    }

    private void startFragments(byte[] whole, byte minor, boolean little)
    {
        purgeStaleFragments();
        Partial partial = new Partial(whole);
        // GIOP 1.2 fragments of different messages may interleave, so they are keyed by the
        // request id at offset 12. GIOP 1.1 ones cannot, so one slot holds them, and a new
        // fragmented 1.1 message replaces any unfinished one.
        if (minor >= 2)
        {
            synchronized (fragmentsIn)
            {
                fragmentsIn.put(Integer.valueOf(getInt(whole, HEADER_SIZE, little)), partial);
            }
        }
        else
            partial11 = partial;
    }

    /**
     * Appends a Fragment body to its message; the last one (no more-fragments flag) completes it.
     * The joined message has the more-fragments flag cleared and its size patched, so it reads as
     * one unfragmented message.
     */
    private void addFragment(byte[] fragment, byte minor, boolean little)
    {
        // Fragment is not a GIOP 1.0 message.
        if (minor < 1)
        {
            sendHeaderOnly(MESSAGE_ERROR, minor);
            return;
        }
        purgeStaleFragments();
        boolean last = (fragment[6] & FLAG_MORE_FRAGMENTS) == 0;
        int bodyStart = HEADER_SIZE;
        Partial partial;
        if (minor >= 2)
        {
            // The 4-byte request id in a 1.2 fragment header is not part of the body and is
            // skipped.
            bodyStart += 4;
            Integer id = Integer.valueOf(getInt(fragment, HEADER_SIZE, little));
            synchronized (fragmentsIn)
            {
                // The last fragment takes the message out of the table; earlier ones leave it in.
                partial = (Partial) (last ? fragmentsIn.remove(id) : fragmentsIn.get(id));
            }
        }
        else
        {
            partial = partial11;
            if (last)
                partial11 = null;
        }
        if (partial == null)
            return; // cancelled or timed out: drop the rest
        partial.append(fragment, bodyStart);
        if (last)
        {
            byte[] whole = partial.toByteArray();
            // For example, a first piece of 12 + 100 bytes and two 1.2 fragments of 16 + 50 bytes
            // each join to 212 bytes, with size 200.
            endPiece(whole, false);
            dispatch(whole);
        }
    }

    /**
     * Drops messages whose fragments stopped coming within the ORB's fragment timeout.
     */
    private void purgeStaleFragments()
    {
        int timeout = orb.getFragmentTimeout();
        if (timeout <= 0)
            return;
        long oldest = System.currentTimeMillis() - timeout;
        List stale = new ArrayList();
        synchronized (fragmentsIn)
        {
            for (Iterator it = fragmentsIn.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry entry = (Map.Entry) it.next();
                if (((Partial) entry.getValue()).started < oldest)
                {
                    stale.add(entry.getKey());
                    it.remove();
                }
            }
        }
        // An unfinished 1.1 message has no request id, so no waiter can be failed for it; it is
        // just dropped.
        if (partial11 != null && partial11.started < oldest)
            partial11 = null;
        for (Iterator it = stale.iterator(); it.hasNext();)
            failWaiter(((Integer) it.next()).intValue(),
                       new NO_RESPONSE("Fragment timeout", MinorCodes.FRAGMENT_TIMED_OUT,
                                       CompletionStatus.COMPLETED_MAYBE));
    }

    /**
     * Hands on one whole message: replies to their waiters, requests and locate requests to the
     * ORB's ThreadPool.
     */
    private void dispatch(final byte[] whole)
    {
        boolean little = (whole[6] & FLAG_LITTLE_ENDIAN) != 0;
        switch (whole[7])
        {
            case REQUEST:
                final IIOPInputStream request;
                try
                {
                    request = createStream(whole).stream;
                }
                catch (Exception e)
                {
                    Trc.warn(e, CLASS, "dispatch:694");
                    // An unparsable request is answered with a MessageError in its own minor and
                    // not dispatched.
                    sendHeaderOnly(MESSAGE_ERROR, whole[5]);
                    return;
                }
                // The request was read after closeConnection was decided. It is closed unserved,
                // and the client sends it again after the CloseConnection.
                if (!startRequest())
                {
                    closeRequest(request);
                    break;
                }
                runOnPool(new Runnable() {
                    public void run()
                    {
                        processInput(request);
                    }
                });
                break;
            case REPLY:
                try
                {
                    Parsed parsed = createStream(whole);
                    deliver(parsed.msg.getRequestId(), parsed.stream);
                }
                catch (Exception e)
                {
                    Trc.warn(e, CLASS, "dispatch:713");
                    if (whole[5] >= 2) // the 1.2 reply header starts with the request id
                    {
                        // A 1.0 or 1.1 reply header does not start with the request id, so its
                        // waiter cannot be found and runs to its timeout.
                        MARSHAL ex = new MARSHAL("Bad reply: " + e, MinorCodes.BAD_REPLYSTATUS,
                                                 CompletionStatus.COMPLETED_MAYBE);
                        ex.initCause(e);
                        failWaiter(getInt(whole, HEADER_SIZE, little), ex);
                    }
                }
                break;
            case LOCATE_REQUEST:
                // While closing, a LocateRequest is dropped without a reply.
                if (startRequest())
                    runOnPool(new Runnable() {
                        public void run()
                        {
                            answerLocate(whole);
                        }
                    });
                break;
            case LOCATE_REPLY:
                // The raw bytes go to locate, which parses them itself.
                deliver(getInt(whole, HEADER_SIZE, little), whole);
                break;
            default:
                break;
        }
    }

    /** Runs a request counted by startRequest on the ORB's ThreadPool. */
    private void runOnPool(final Runnable work)
    {
        Runnable counted = new Runnable() {
            public void run()
            {
                try
                {
                    work.run();
                }
                finally
                {
                    requestServed();
                }
            }
        };
        try
        {
            orb.getThreadPool().execute(counted);
        }
        catch (RuntimeException e)
        {
            // The count taken by startRequest is given back when the pool refuses the work, else a
            // pending closeConnection would wait forever.
            requestServed();
            Trc.ffdc(e, CLASS, "runOnPool:768");
        }
    }

    /**
     * Counts a request read on a server connection as being served, unless the connection's close
     * is decided: it is then not started, and the CloseConnection that follows has the client send
     * it again.
     */
    private synchronized boolean startRequest()
    {
        if (closeWhenIdle)
            return false;
        // Guarded by this, together with closeWhenIdle.
        serverRequestsActive++;
        return true;
    }

    /**
     * Counts a request started by startRequest as served; the last one served closes the
     * connection when closeConnection waited for it.
     */
    private void requestServed()
    {
        boolean close;
        synchronized (this)
        {
            serverRequestsActive--;
            // closeConnection runs outside the lock, and only on the call that brings the count to
            // zero.
            close = closeWhenIdle && serverRequestsActive == 0;
        }
        if (close)
            closeConnection();
    }

    /**
     * Parses the GIOP header and the message header the same way the channel framework does, and
     * builds the stream over the message, positioned at its body: a ServerRequestImpl for a
     * Request, a ClientResponseImpl for a Reply.
     */
    private Parsed createStream(byte[] whole) throws Exception
    {
        Parsed parsed = new Parsed();
        parsed.msg = Message.createMessage(whole, 0);
        byte[] message = new IIOPInputStream(orb).readWholeHeader(parsed.msg, whole, transport);
        parsed.stream = getStreamObject(message, parsed.msg.getBodyOffset(), parsed.msg);
        return parsed;
    }

    /**
     * The stream over a whole message, as the message type builds it.
     *
     * @param message the bytes of the whole message.
     * @param bodyOffset index of the body in message.
     */
    public IIOPInputStream getStreamObject(byte[] message, int bodyOffset, Message msg) throws Exception
    {
        return msg.getStreamObject(orb, this, message, bodyOffset);
    }

    //------------------------------------------------------------------
    // Server side
    //------------------------------------------------------------------

    /**
     * Serves a request: runs the receive interceptors, has the ORB process it, writes the reply
     * unless the request is oneway (an exception out of the processing becomes an exception reply)
     * and closes the request. A reply stream (channel framework client) goes to its waiter.
     */
    public void processInput(IIOPInputStream is)
    {
        // On the channel framework the inbound connection counts the request until it is served.
        Connection inbound = (giopConnCtx == null) ? null : (Connection) giopConnCtx.getGIOPConnectionInfo();
        // Non-request streams are replies for a channel client, or LocateRequests read by the
        // channel on a server. inbound is used only in the second case.
        if (!(is instanceof ServerRequestImpl))
        {
            if (!(is.getMessage() instanceof LocateRequestMessage))
                deliver(is.getMessage().getRequestId(), is);
            else if (inbound.startRequest()) // channel framework server
            {
                answerLocate((LocateRequestMessage) is.getMessage());
                inbound.requestServed();
            }
            return;
        }
        ServerRequestImpl request = (ServerRequestImpl) is;
        // On the pluggable transport dispatch already counted this request; on the channel
        // framework it is counted here.
        if (inbound != null && !inbound.startRequest())
        {
            closeRequest(request);
            return;
        }
        try
        {
            ServerResponse response;
            try
            {
                Message msg = request.getMessage();
                if (msg instanceof RequestMessage && ((RequestMessage) msg).needsReAddressing())
                {
                    // addressed by a profile this ORB cannot use: ask for the object key
                    response = request.createNeedsAddressingMode((short) 0);
                }
                else
                {
                    request.runInterceptors();
                    response = giop.getRequestHandler().process(request);
                }
            }
            catch (SystemException e)
            {
                Trc.info("process: ", e, CLASS, "processInput:833");
                response = request.createSystemExceptionResponse(e);
            }
            catch (ThreadDeath e)
            {
                // ThreadDeath is passed on so the thread can stop; any other Throwable becomes an
                // UNKNOWN exception reply.
                throw e;
            }
            catch (Throwable t)
            {
                Trc.warn(t, " from processing ", request.getOperationName(), CLASS, "processInput:841");
                response = request.createUnknownExceptionResponse(new UnknownException(t));
            }
            // Oneway requests never get a reply, not even an exception reply.
            if (response != null && !request.isOneWay())
                sendReply((IIOPOutputStream) response);
        }
        catch (RuntimeException e)
        {
            Trc.ffdc(e, CLASS, "processInput:849");
        }
        finally
        {
            // The request is closed and uncounted on every path, so a pending close is not held
            // up.
            closeRequest(request);
            if (inbound != null)
                inbound.requestServed();
        }
    }

    private static void closeRequest(IIOPInputStream request)
    {
        try
        {
            request.close();
        }
        catch (IOException e)
        {
            Trc.info(e, CLASS, "closeRequest:967");
        }
    }

    private void sendReply(IIOPOutputStream reply)
    {
        if (giopConnCtx != null)
        {
            try
            {
                reply.writeTo(null, (GIOPConnection) giopConnCtx);
                reply.releaseBuffer();
            }
            catch (Exception e)
            {
                // COMPLETED_YES: the request was processed and only its reply failed to go out.
                COMM_FAILURE ex = new COMM_FAILURE(e.toString(), MinorCodes.WRITE_ERROR_SEND,
                                                   CompletionStatus.COMPLETED_YES);
                ex.initCause(e);
                throw ex;
            }
            return;
        }
        byte[] data = reply.toByteArray();
        endPiece(data, false);
        // The transport hears of the reply before it is written.
        if (transport != null)
            transport.preReply();
        write(data, false);
    }

    /**
     * Answers a LocateRequest that the channel framework read, as answerLocate(byte[]) does on the
     * pluggable transport.
     */
    private void answerLocate(LocateRequestMessage request)
    {
        byte minor = request.getGIOPMinor();
        int status;
        IOR forward = null;
        SystemException exception = null;
        try
        {
            // GIOP 1.0 and 1.1 have no NEEDS_ADDRESSING_MODE or LOC_SYSTEM_EXCEPTION status, so
            // those become UNKNOWN_OBJECT.
            if (request.needsReAddressing())
                status = minor >= 2 ? LOC_NEEDS_ADDRESSING_MODE : UNKNOWN_OBJECT;
            else
            {
                forward = giop.getRequestHandler().locate(request.getObjectKeyObject());
                status = forward == null ? OBJECT_HERE : OBJECT_FORWARD;
            }
        }
        catch (OBJECT_NOT_EXIST e)
        {
            status = UNKNOWN_OBJECT;
        }
        catch (SystemException e)
        {
            Trc.info("locate: ", e, CLASS, "answerLocate:991");
            status = minor >= 2 ? LOC_SYSTEM_EXCEPTION : UNKNOWN_OBJECT;
            exception = e;
        }
        LocateReplyMessage reply = new LocateReplyMessage(request.getGIOPMajor(), minor, request.getRequestId(),
                                                          status, forward);
        reply.setSystemException(exception); // a needs-addressing reply asks for KeyAddr (0)
        try
        {
            ((GIOPConnection) giopConnCtx).writeMessage(new GIOPMessageContextBase(reply), -1);
        }
        catch (Exception e)
        {
            Trc.ffdc(e, CLASS, "answerLocate:1004");
        }
    }

    /**
     * Answers a LocateRequest through RequestHandler.locate.
     */
    private void answerLocate(byte[] whole)
    {
        byte major = whole[4];
        byte minor = whole[5];
        CDRInputStream is = messageStream(whole);
        int requestId = is.read_ulong();
        int status;
        IOR forward = null;
        SystemException exception = null;
        try
        {
            ObjectKey key = null;
            if (minor < 2)
                key = readObjectKey(is);
            else
            {
                com.ibm.CORBA.iiop.ORB corbaOrb = (com.ibm.CORBA.iiop.ORB) orb;
                switch (is.read_short())
                {
                    case 0: // KeyAddr
                        key = readObjectKey(is);
                        break;
                    case 1: // ProfileAddr
                        // Any other leading value leaves key null, which asks the client for
                        // another addressing mode.
                        if (is.read_long() == 0)
                        {
                            Profile profile = new Profile(corbaOrb);
                            profile.read(is);
                            key = profile.getObjectKeyObject();
                        }
                        break;
                    case 2: // ReferenceAddr
                        int index = is.read_long();
                        com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(corbaOrb);
                        ior.read(is);
                        // An index with no usable profile also leaves key null.
                        Profile profile = ior.setIIOPProfileIndex(index);
                        if (profile != null)
                            key = profile.getObjectKeyObject();
                        break;
                    default:
                        break;
                }
            }
            if (key == null)
                status = LOC_NEEDS_ADDRESSING_MODE;
            else
            {
                forward = giop.getRequestHandler().locate(key);
                status = forward == null ? OBJECT_HERE : OBJECT_FORWARD;
            }
        }
        catch (OBJECT_NOT_EXIST e)
        {
            status = UNKNOWN_OBJECT;
        }
        catch (SystemException e)
        {
            Trc.info("locate: ", e, CLASS, "answerLocate:938");
            status = minor >= 2 ? LOC_SYSTEM_EXCEPTION : UNKNOWN_OBJECT;
            exception = e;
        }
        // The same downgrade as for a system exception: 1.0 and 1.1 clients are told
        // UNKNOWN_OBJECT.
        if (status == LOC_NEEDS_ADDRESSING_MODE && minor < 2)
            status = UNKNOWN_OBJECT;

        try
        {
            CDROutputStream os = new CDROutputStream(orb, major, minor);
            writeHeader(os, major, minor, LOCATE_REPLY);
            os.write_ulong(requestId);
            os.write_ulong(status);
            if (status == OBJECT_FORWARD)
                ((com.ibm.rmi.IOR) forward).write(os);
            else if (status == LOC_SYSTEM_EXCEPTION)
                os.writeSystemException(exception);
            else if (status == LOC_NEEDS_ADDRESSING_MODE)
                os.write_short((short) 0); // KeyAddr
            byte[] data = os.toByteArray();
            os.releaseBuffer();
            endPiece(data, false);
            write(data, false);
        }
        catch (RuntimeException e)
        {
            Trc.ffdc(e, CLASS, "answerLocate:962");
        }
    }

    //------------------------------------------------------------------
    // Writing (pluggable transport)
    //------------------------------------------------------------------

    /**
     * Writes one whole GIOP message (or fragment) under the write lock.
     */
    private void write(byte[] data, boolean isRequest)
    {
        // The streams are awaited before taking writeLock, so a thread waiting for a connect never
        // holds up writers on a connection that is already up.
        OutputStream output = waitForStreams();
        IOException failure = null;
        synchronized (writeLock)
        {
            // Checked again under the lock: a close may have come while this thread waited for the
            // streams.
            if (closed)
                throw new COMM_FAILURE("Connection closed: " + this, MinorCodes.CONN_CLOSE_REBIND,
                                       CompletionStatus.COMPLETED_NO);
            try
            {
                if (transport != null)
                    transport.preWrite(isRequest);
                Message.dumpIfTracing(orb, data, true, transport);
                output.write(data, 0, data.length);
                output.flush();
                updateTimeStamp();
            }
            catch (IOException e)
            {
                failure = e;
            }
        }
        // The close happens outside writeLock. It fails every waiter, including the one this
        // thread may own.
        if (failure != null)
        {
            closeByFailure(failure.toString());
            COMM_FAILURE ex = new COMM_FAILURE("Write failed on " + this + ": " + failure,
                                               MinorCodes.WRITE_ERROR_SEND, CompletionStatus.COMPLETED_NO);
            ex.initCause(failure);
            throw ex;
        }
    }

    /**
     * Waits until the transport connection has handed in the streams (another thread may still be
     * connecting it) or the connection failed.
     */
    private synchronized OutputStream waitForStreams()
    {
        // A channel connection never gets socket streams, so waiting for them would never end.
        if (out == null && giopConnCtx != null)
            throw new INTERNAL("No socket streams on a channel framework connection", MinorCodes.WRITE_ERROR_SEND,
                               CompletionStatus.COMPLETED_NO);
        boolean interrupted = false;
        // setStreams and markClosed both call notifyAll on this, ending the wait.
        while (out == null && !closed)
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                interrupted = true;
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
        if (closed)
            throw new COMM_FAILURE("Connection closed: " + this, MinorCodes.CONN_CLOSE_REBIND,
                                   CompletionStatus.COMPLETED_NO);
        return out;
    }

    private void sendCancel(int requestId, byte minor)
    {
        // Nothing is sent on a closed or never connected connection, so a cancel never blocks in
        // waitForStreams.
        if (closed || out == null)
            return;
        // A 4-byte body holding only the request id, always big-endian.
        byte[] data = header(minor, CANCEL_REQUEST, 4);
        putInt(data, HEADER_SIZE, requestId, false);
        try
        {
            write(data, true);
        }
        catch (SystemException e)
        {
            Trc.info("CancelRequest not sent: ", e, CLASS, "sendCancel:1041");
        }
    }

    private void sendHeaderOnly(int type, byte minor)
    {
        try
        {
            write(header(minor, type, 0), false);
        }
        catch (SystemException e)
        {
            Trc.info("message type ", Trc.str(type), " not sent: ", e, CLASS, "sendHeaderOnly:1053");
        }
    }

    private static byte[] header(byte minor, int type, int bodySize)
    {
        byte[] data = new byte[HEADER_SIZE + bodySize];
        data[0] = 'G';
        data[1] = 'I';
        data[2] = 'O';
        data[3] = 'P';
        // Major version is always 1; the only GIOP major read is 1.
        data[4] = 1;
        data[5] = minor;
        data[6] = 0; // big endian
        data[7] = (byte) type;
        putInt(data, 8, bodySize, false);
        return data;
    }

    private static void writeHeader(CDROutputStream os, byte major, byte minor, int type)
    {
        os.write_octet((byte) 'G');
        os.write_octet((byte) 'I');
        os.write_octet((byte) 'O');
        os.write_octet((byte) 'P');
        os.write_octet(major);
        os.write_octet(minor);
        os.write_octet(os.littleEndian() ? (byte) FLAG_LITTLE_ENDIAN : (byte) 0);
        os.write_octet((byte) type);
        os.write_ulong(0); // size, patched by endPiece
    }

    private static void writeObjectKey(CDROutputStream os, ObjectKey key)
    {
        os.write_long(key.length());
        os.write_octet_array(key.getBytes(), 0, key.length());
    }

    private static ObjectKey readObjectKey(CDRInputStream is)
    {
        int length = is.read_long();
        // A length beyond the whole stream, or a negative one, is refused before any array is
        // allocated for it.
        if (length < 0 || length > is.getSize())
            throw new MARSHAL("Bad object key length " + length, MinorCodes.UNSPECIFIED_MARSHAL_1,
                              CompletionStatus.COMPLETED_NO);
        byte[] key = new byte[length];
        is.read_octet_array(key, 0, length);
        return new ObjectKey(key);
    }

    /** A CDR stream over a whole message, positioned after the 12-byte GIOP header. */
    private CDRInputStream messageStream(byte[] whole)
    {
        CDRInputStream is = new CDRInputStream(orb, whole, whole.length,
                                               (whole[6] & FLAG_LITTLE_ENDIAN) != 0);
        is.setGIOPVersion(whole[4], whole[5]);
        is.setOffset(HEADER_SIZE);
        return is;
    }

    /**
     * Finishes one piece of a message in place: sets or clears the more-fragments flag and patches
     * the size to the bytes after the header.
     */
    private static void endPiece(byte[] data, boolean moreFragments)
    {
        if (moreFragments)
            data[6] |= FLAG_MORE_FRAGMENTS;
        else
            data[6] &= ~FLAG_MORE_FRAGMENTS;
        // The size counts the bytes after the header and is written in the message's own byte
        // order. For example, a 40-byte array gets size 28.
        putInt(data, 8, data.length - HEADER_SIZE, (data[6] & FLAG_LITTLE_ENDIAN) != 0);
    }

    private static int getInt(byte[] b, int off, boolean little)
    {
        // For example, the bytes 00 00 01 02 read 258 big-endian and 0x02010000 little-endian.
        if (little)
            return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
    }

    private static void putInt(byte[] b, int off, int value, boolean little)
    {
        for (int i = 0; i < 4; i++)
        {
            // Little-endian puts the low byte first: i = 0 takes shift 0. Big-endian puts it last:
            // i = 0 takes shift 24.
            int shift = little ? 8 * i : 8 * (3 - i);
            b[off + i] = (byte) (value >>> shift);
        }
    }

    //------------------------------------------------------------------
    // Closing
    //------------------------------------------------------------------

    public boolean isClosed()
    {
        return closed;
    }

    /**
     * Marks the connection closed and fails what waits on it, without touching the transport
     * (used when connecting failed and by the channel framework when it closed the connection).
     */
    public void abortConnection()
    {
        markClosed("Connection aborted: " + this, MinorCodes.CONN_PURGE_ABORT, false);
    }

    /**
     * Orderly close by this side: a server sends CloseConnection (the client then retries its
     * requests elsewhere), then the transport connection is removed and closed. GIOP allows
     * CloseConnection only when no request on the connection is owed a reply, so a server
     * connection serving requests closes when the last of them is served; a request read until
     * then is left for the client to send again.
     */
    public void closeConnection()
    {
        synchronized (this)
        {
            // Only a server connection defers its close. A client, or a second call after the
            // close, goes straight on.
            closeWhenIdle = isServer && !closed;
            // The close is finished by requestServed, which calls this again once the count
            // reaches 0; that second call passes here and sends CloseConnection.
            if (closeWhenIdle && serverRequestsActive > 0)
                return;
        }
        // Only a server sends CloseConnection, and on the pluggable transport only once streams
        // exist.
        if (isServer && !closed && giopConnCtx == null && out != null)
            sendHeaderOnly(CLOSE_CONNECTION, lastMinor);
        else if (isServer && !closed && giopConnCtx != null)
        {
            try
            {
                ((GIOPConnection) giopConnCtx).writeMessage(new GIOPMessageContextBase(
                        new Message((byte) 1, lastMinor, Message.GIOPCloseConnection, 0)), -1);
            }
            catch (Exception e)
            {
                Trc.info("CloseConnection not sent: ", e, CLASS, "closeConnection:1313");
            }
        }
        // After an orderly close, requests still waiting were not processed by the peer, so they
        // fail with COMPLETED_NO.
        if (markClosed("Connection closed: " + this, MinorCodes.CONN_CLOSE_REBIND, true))
            removeTransport();
    }

    private void closeByFailure(String reason)
    {
        if (markClosed(reason, MinorCodes.CONN_PURGE_ABORT, false))
            removeTransport();
    }

    /**
     * @return true for the call that closed the connection.
     */
    private boolean markClosed(String reason, int minor, boolean surelyNotProcessed)
    {
        synchronized (this)
        {
            if (closed)
                return false;
            // Set under this lock so startRequest and waitForStreams see it; notifyAll wakes any
            // thread waiting for the streams.
            closed = true;
            notifyAll();
        }
        Trc.info("closing ", this, ": ", reason, CLASS, "markClosed:1186");
        // Failing the waiters and clearing the fragments happen outside this lock.
        failPending(reason, minor, surelyNotProcessed);
        synchronized (fragmentsIn)
        {
            fragmentsIn.clear();
        }
        partial11 = null;
        return true;
    }

    private void removeTransport()
    {
        if (transport == null)
            return;
        try
        {
            transport.removeConnection();
        }
        catch (RuntimeException e)
        {
            Trc.info("removeConnection: ", e, CLASS, "removeTransport:1205");
        }
    }

    /**
     * Each table is checked under its own lock in turn, so the answer is only a snapshot.
     */
    public boolean isIdle()
    {
        synchronized (waiters)
        {
            if (!waiters.isEmpty())
                return false;
        }
        synchronized (fragmentsIn)
        {
            if (!fragmentsIn.isEmpty())
                return false;
        }
        synchronized (fragmentsOut)
        {
            if (!fragmentsOut.isEmpty())
                return false;
        }
        synchronized (this)
        {
            return serverRequestsActive == 0 && partial11 == null;
        }
    }

    public long getTimeStamp()
    {
        return timeStamp;
    }

    public void updateTimeStamp()
    {
        timeStamp = System.currentTimeMillis();
    }

    //------------------------------------------------------------------
    // Service contexts
    //------------------------------------------------------------------

    /**
     * The service contexts for a request on this connection: until the first reply marks the
     * connection (setPostInitialRequestContexts), or always with SendConnectionContexts, the code
     * sets, the code base and the stream format; every request carries the ORB version.
     */
    public ServiceContext[] getServiceContexts(IOR ior, byte major, byte minor)
    {
        List contexts = new ArrayList();
        // Once a reply has set postInitialRequestContexts, only the partner version context goes
        // out, unless the ORB always sends the connection contexts.
        boolean initial = !postInitialRequestContexts || orb.alwaysSendConnectionContexts();
        if (initial)
        {
            // Code sets are negotiated only from GIOP 1.1 on.
            if (major > 1 || minor > 0)
                contexts.add(codeSetsContext(ior));
            addCodeBaseContext(contexts);
            contexts.add(orb.getStreamFormatVersionCtx());
        }
        contexts.add(orb.getPartnerServiceCtx());
        return (ServiceContext[]) contexts.toArray(new ServiceContext[contexts.size()]);
    }

    /**
     * The service contexts for a reply: the ORB version, and on the first reply (or always with
     * SendConnectionContexts) the code base.
     */
    public ServiceContext[] getServiceContextReplyList()
    {
        boolean initial;
        synchronized (this)
        {
            // The flag is tested and set under one lock, so only the first reply carries the code
            // base unless the ORB always sends it.
            initial = !replyContextsSent || orb.alwaysSendConnectionContexts();
            replyContextsSent = true;
        }
        List contexts = new ArrayList();
        if (initial)
            addCodeBaseContext(contexts);
        contexts.add(orb.getPartnerServiceCtx());
        return (ServiceContext[]) contexts.toArray(new ServiceContext[contexts.size()]);
    }

    /**
     * CODE_SETS: the code sets negotiated with the target's profile, fixed on the connection by the
     * first request.
     */
    private ServiceContext codeSetsContext(IOR ior)
    {
        synchronized (this)
        {
            // 0 for both means not yet negotiated. The first request fixes the code sets, and
            // later requests reuse them whatever IOR they target.
            if (charCodeSet == 0 && wcharCodeSet == 0)
            {
                CodeSetComponentInfo target = ior.getProfile().getCodeSetComponentInfo();
                CodeSetComponentInfo.CodeSetContext negotiated = orb.getCodeSetComponentInfo().negotiate(target);
                setCodeSets(negotiated.getCharCodeSet(), negotiated.getWCharCodeSet());
            }
        }
        CDROutputStream os = new CDROutputStream(orb);
        // The encapsulation starts with its byte order, as a service context body must.
        os.putEndian();
        os.write_ulong(charCodeSet);
        os.write_ulong(wcharCodeSet);
        ServiceContext sc = com.ibm.CORBA.iiop.ORB.createServiceContext(CodeSets.value, os.toByteArray());
        os.releaseBuffer();
        return sc;
    }

    /**
     * SendingContextRunTime (6): the IOR of this ORB's CodeBase servant, when supported. A failure
     * to build it leaves the context out.
     */
    private void addCodeBaseContext(List contexts)
    {
        if (!orb.getCbSupported())
            return;
        try
        {
            ObjectImpl servant = orb.getCodeBaseServant(this);
            IOR ior = ((com.ibm.CORBA.iiop.ClientSubcontract) servant._get_delegate()).marshal();
            CDROutputStream os = new CDROutputStream(orb);
            os.putEndian();
            ((com.ibm.rmi.IOR) ior).write(os);
            contexts.add(com.ibm.CORBA.iiop.ORB.createServiceContext(SendingContextRunTime.value, os.toByteArray()));
            os.releaseBuffer();
        }
        catch (RuntimeException e)
        {
            Trc.info("no code base context: ", e, CLASS, "addCodeBaseContext:1319");
        }
    }

    public boolean isPostInitialRequestContexts()
    {
        return postInitialRequestContexts;
    }

    public void setPostInitialRequestContexts()
    {
        postInitialRequestContexts = true;
    }

    //------------------------------------------------------------------
    // Negotiated state
    //------------------------------------------------------------------

    public synchronized void setCodeSets(int charCodeSet, int wcharCodeSet)
    {
        this.charCodeSet = charCodeSet;
        this.wcharCodeSet = wcharCodeSet;
    }

    /** The negotiated char code set, 0 until negotiated. */
    public int getCharCodeSet()
    {
        return charCodeSet;
    }

    /** The negotiated wchar code set, 0 until negotiated. */
    public int getWCharCodeSet()
    {
        return wcharCodeSet;
    }

    /** This ORB's native code sets, against which a client's CODE_SETS context is validated. */
    public CodeSetComponentInfo getCodeSetComponentInfo()
    {
        return orb.getCodeSetComponentInfo();
    }

    public void setPartnerVersion(short major, short minor, short extended)
    {
        partnerMajor = major;
        partnerMinor = minor;
        partnerExtended = extended;
    }

    public short getPartnerMajor()
    {
        return partnerMajor;
    }

    public short getPartnerMinor()
    {
        return partnerMinor;
    }

    public short getPartnerExtended()
    {
        return partnerExtended;
    }

    /**
     * The partner's maximum stream format version (context 17), capped at this ORB's maximum.
     */
    public void setStreamFormatVersion(byte version)
    {
        byte max = com.ibm.CORBA.iiop.ORB.getMaximumCustomMarshalStreamFormatVersion();
        // For example, a partner announcing 3 against a maximum of 2 gets 2.
        streamFormatVersion = version > max ? max : version;
    }

    /**
     * The stream format version to use: as the partner announced it, else as its ORB version
     * allows.
     */
    public byte getStreamFormatVersion()
    {
        // 0 means the partner sent no stream format context.
        if (streamFormatVersion > 0)
            return streamFormatVersion;
        return PartnerVersionUtil.useStreamFormat2(partnerMajor, partnerMinor) ? (byte) 2 : (byte) 1;
    }

    public synchronized void setCodeBaseRef(IOR ref)
    {
        // Setting a different IOR drops the cached delegate; getFVDCodeBase rebuilds it lazily.
        if (ref != codeBaseRef)
            fvdCodeBase = null;
        codeBaseRef = ref;
    }

    public synchronized IOR getCodeBaseRef()
    {
        return codeBaseRef;
    }

    /**
     * The delegate to the partner's CodeBase, or null while its IOR is unknown.
     */
    public synchronized FVDCodeBaseDelegate getFVDCodeBase()
    {
        if (fvdCodeBase == null && codeBaseRef != null)
            fvdCodeBase = FVDCodeBaseDelegate.createFVDCodeBaseDelegate(orb, codeBaseRef);
        return fvdCodeBase;
    }

    public short getAddressingDisposition()
    {
        return addressingDisposition;
    }

    public void setAddressingDisposition(short disposition)
    {
        addressingDisposition = disposition;
    }

    public String getLocalHost()
    {
        // An unconnected connection reports the loopback address and port -1.
        return transport == null ? "127.0.0.1" : transport.getLocalHost();
    }

    public int getLocalPort()
    {
        return transport == null ? -1 : transport.getLocalPort();
    }

    public String toString()
    {
        return "Connection[" + (isServer ? "server" : "client") + ", "
               + (transport == null ? "unconnected" : transport.getConnectionParameterString())
               + (closed ? ", closed]" : "]");
    }

    //------------------------------------------------------------------
    // Helpers
    //------------------------------------------------------------------

    /** A thread waiting for the reply to one request. */
    private static final class Waiter
    {
        final byte minor;
        volatile boolean written = false;
        volatile boolean done = false;
        Object reply;
        SystemException error;

        Waiter(byte major, byte minor)
        {
            this.minor = minor;
        }

        synchronized void complete(Object reply, SystemException error)
        {
            // Only the first completion counts, so a late reply cannot overwrite a failure already
            // reported, and the reverse.
            if (done)
                return;
            this.reply = reply;
            this.error = error;
            done = true;
            notifyAll();
        }
    }

    /** A message being joined from fragments. */
    private static final class Partial
    {
        /**
         * The time the first piece arrived; purgeStaleFragments measures the fragment timeout from
         * it.
         */
        final long started = System.currentTimeMillis();
        private final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();

        Partial(byte[] first)
        {
            bytes.write(first, 0, first.length);
        }

        void append(byte[] fragment, int bodyStart)
        {
            bytes.write(fragment, bodyStart, fragment.length - bodyStart);
        }

        byte[] toByteArray()
        {
            return bytes.toByteArray();
        }
    }

    /** A parsed message and the stream over its body. */
    private static final class Parsed
    {
        Message msg;
        IIOPInputStream stream;
    }
}
