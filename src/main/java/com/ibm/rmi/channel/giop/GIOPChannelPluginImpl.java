package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.CancelRequestException;
import com.ibm.CORBA.channel.giop.CloseConnectionMessageException;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPReadSchedulingPolicy;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.GIOPVersionException;
import com.ibm.rmi.iiop.Message;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.IOException;

import org.omg.CORBA.INTERNAL;

/**
 * This class communicates GIOP specific events from the
 * GIOPChannel to the pluggable GIOP component.
 */
public class GIOPChannelPluginImpl implements GIOPChannelPlugin {

    private static final String CLASS = GIOPChannelPluginImpl.class.getName();

    private         Channel appChannel;
    private int requestTimeout;

    public void registerAppChannel(Channel appChannel) {
        this.appChannel = appChannel;
    }

    @Override
    public void init(ORB orb) {
        requestTimeout = orb.getRequestTimeout();
    }

    public WsByteBuffer[] processIncomingMsg(GIOPConnectionContext connCtx, WsByteBuffer[] msg) throws Exception {
        GIOPConnection conn=(GIOPConnection)connCtx;

        HeaderWalker hw = conn.getHeaderWalker();

        Trc.begin1(hw,CLASS,"processIncomingMsg:79");

        try {
            hw.setBuffers(msg);
            hw.readGiopHeader();
            byte msgType = hw.getMsgType();
            //
            // The Progress object tells whether we have fully walked
            // into the body of the message. If not, we record the Progress object
            // in the ConnectionRequestStore, so that the walk can continue with
            // the next receive from the network.
            //
            HeaderWalker.Progress hwProgress;
            // For a Fragment whose header was split, this is replaced with the type stored in the
            // Progress or queue, so a queue created later takes the original message's type.
            byte fragType = msgType; // In case we create a fragment queue, this is its type
            switch(msgType) {
                case Message.GIOPRequest:
                case Message.GIOPReply:
                case Message.GIOPLocateRequest:
                case Message.GIOPLocateReply:
                    hwProgress = hw.walkMessageHeader();
                    break;
                case Message.GIOPCloseConnection:
                    CloseConnectionMessageException error = new CloseConnectionMessageException("CloseConnection msg received");
                    Trc.complete("Expected Exception for GIOPCloseConnection",CLASS, "processIncomingMsg:112");
                    throw error;
                case Message.GIOPMessageError:
                    IOException msgError = new IOException("MessageError msg received");
                    // The connection is marked before it is closed, so later users see the
                    // MessageError as the close reason.
                    conn.markCloseConnection(msgError);
                    conn.closeConnection(msgError);
                    Trc.complete("Received ", hw.getMsgTypeName()," - closing down connection", CLASS, "processIncomingMsg:122");
                    return null;
                case Message.GIOPCancelRequest:
                    int canRID = hw.getRequestId();
                    CancelRequestException cancelException = new CancelRequestException("GIOPCancelRequest for "+canRID+" received");
                    Object queue = conn.retrieveRequestData(canRID);


                    //
                    // if the request is already in being processed, don't
                    // cancel it, just throw away any data received on this request
                    if (queue instanceof HeaderWalker.Progress) {
                        conn.clearRequestData(canRID);
                    }
                    else {
                        conn.storeException(canRID,cancelException);
                    }
                    Trc.complete("Received cancel message for request ", Trc.str(canRID),
                                            CLASS,
                                            "processIncomingMsg:102");
                    return null;
                case Message.GIOPFragment:
                    // Fragment are handled specially here, because we don't find the Progress object to
                    // resume the header walk. Instead, we find a FragmentQueue object for the request.
                    int reqID = -1;
                    Object dataOrProgress = null;
                    // Only GIOP versions above 1.1 are looked up by request id; older fragments
                    // have a null dataOrProgress and are discarded below.
                    if (hw.getMajor() > 1 || hw.getMinor() > 1) {
                       reqID = hw.getRequestId();
                       dataOrProgress = conn.retrieveRequestData(reqID);
                    }
                    if (dataOrProgress instanceof HeaderWalker.Progress) {
                       HeaderWalker.Progress storedProgress = (HeaderWalker.Progress) dataOrProgress;
                       fragType = storedProgress.mType; // Remember the type for the fragment queue
                       // Fragments that finish a split header go through the normal completion
                       // code after the switch.
                       hwProgress = hw.continueMessageHeaderWalk(storedProgress);
                       break; // We finally have a Progress object record for the fragment queue
                    }
                    if (dataOrProgress instanceof FragmentQueue) {
                       // We have the fragment queue ready to enqueue
                       FragmentQueue fq = (FragmentQueue) dataOrProgress;
                       fragType = fq.msgType; // Remember the type for the queue
                       // Fragments after the header go straight to the queue that was created when
                       // the header completed; nothing is returned to the caller.
                       if (hw.msgHasFragmentToFollow()) {
                          fq.addNextFragment(msg);
                       } else {
                          fq.addLastFragment(msg);
                       }
                       Trc.complete("Received fragment for request ",Trc.str(reqID)," - enqueued",CLASS,"processIncomingMsg:161");
                       return null;
                    }
                    //
                    // some or no exception:
                    if (dataOrProgress instanceof IOException) {
                       Trc.fail("Exception in dataStore ",Trc.str(reqID),dataOrProgress,CLASS,"processIncomingMsg:165");
                       // A stored IOException, placed there by routeErrorResponse, makes later
                       // fragments of a failed request fail as well.
                       throw (IOException) dataOrProgress;
                    }
                    if (dataOrProgress==null) {
                       Trc.complete("discarding unexpected fragment - request id:",Trc.str(reqID),CLASS,"processIncomingMsg:170");
                       return null;
                    }
                    //
                    // Something has gone very wrong
                    Trc.fail("Invalid request data for request ",Trc.str(reqID),dataOrProgress,CLASS,"processIncomingMsg:173");
                    throw new INTERNAL("Invalid request data stored for req id "+reqID+": "+dataOrProgress);
                default:
                    throw new GIOPVersionException("Unknown message type = " + msgType);
            }
            // The Progress field tells us whether header walking is complete or not. If complete (the
            // usual case), rewind and return the buffers in the HeaderWalker. If not complete,
            // store the returned Progress object for this request, and return no buffers.
            int reqId = hw.getRequestId();
            // A queue is created only when the header is complete and more fragments follow. A
            // complete fragment without a follower clears any stored record for that id.
            if (hwProgress == HeaderWalker.HEADER_WALK_COMPLETE) {
              if (!conn.isServer() && (fragType == Message.GIOPReply || fragType == Message.GIOPLocateReply)) {
                 conn.replyArrived(reqId); // a CloseConnection read from now on leaves its link alone
              }
              if (hw.msgHasFragmentToFollow()) {
                 // We don't yet have the complete message, but we want to remember that the
                 // fragmented message has started streaming in.
                 Trc.complete("Header complete - creating frag queue: reqId=",Trc.str(reqId),CLASS,"processIncomingMsg:187");
                 FragmentQueue fq = new FragmentQueue(reqId,fragType);
                 conn.storeRequestData(reqId,fq); // Store the Fragment Queue so that we can enqueue continuation fragments
              } else if (msgType==Message.GIOPFragment) {
                 // We have the complete message already, so remove the Fragment Queue because we won't need it.
                 conn.clearRequestData(reqId);
                 Trc.complete("Header complete - no frags to follow: reqId=",Trc.str(reqId),CLASS,"processIncomingMsg:193");
              }
              else {
                 Trc.complete("Header complete - message not fragmented: reqId=",Trc.str(reqId),CLASS,"processIncomingMsg:195");
              }
              hw.rewindBuffers();
              return hw.getBuffers();
            } else {
                // A Fragment's incomplete Progress is not stored under the request id, because
                // that slot already holds the earlier Progress or queue.
                if (msgType != Message.GIOPFragment) {
                   // Temporarily store the Progress so that we can continue the walk when the
                   // next fragment comes in. The type of the message is determined later
                   // when the full header arrives. So far we have only a partial GIOP header.
                   // All fragments are skipped here because their Progress is attached to the
                   // Fragment Queue if needed.
                   conn.storeRequestData(reqId,hwProgress);
                }
                Trc.complete("Header incomplete for request ",Trc.str(reqId)," storing progress: ",hwProgress,CLASS,"processIncomingMsg:206");
                return null; // Nothing to return yet
            }
        } finally {
          // Always forgetBuffers here, whether or not we returned them.
          hw.forgetBuffers();
        }
    }

    public GIOPMessageContext processIncomingContext(GIOPConnectionContext connCtx, GIOPMessageContext gmc) throws Exception {
        return gmc;
    }


    public void routeIncomingRequest(GIOPConnectionContext connCtx, GIOPMessageContext gmc) throws Exception {
        GIOPConnection conn=(GIOPConnection)connCtx;

        VirtualConnection vc = connCtx.getVirtualConnection();
        // The call link is stored only when a reply is expected, so one-way requests leave nothing
        // behind in the call-link table.
        CallLink link = (CallLink)appChannel.getConnectionLink(vc);
        link.setGIOPConnectionContext(connCtx);
        if (gmc.isResponseExpected()) {
            conn.storeCallLink(gmc.getRequestId(),link);
        }
        link.processMessage(gmc);
        return;
    }

    public WsByteBuffer[] processOutgoingMsg(GIOPConnectionContext connCtx, WsByteBuffer[] msg) throws Exception {
        return msg;
    }

    public GIOPMessageContext processOutgoingContext(CallLink link, GIOPConnectionContext connCtx, GIOPMessageContext gmc) throws Exception {
        GIOPConnection conn=(GIOPConnection)connCtx;
        IOException ioe;

        // Check for pending exception (e.g. protocol
        // problem with GIOPFragment)

        ioe = conn.retrieveException(gmc.getRequestId());
        // An error recorded earlier for this request, such as a cancel, fails the outgoing message
        // before anything is stored.
        if (ioe != null) throw ioe;

        // For clients, we set a call link in a table
        // corresponding to this connection.
        if (conn.isServer() && gmc.isFragmentToFollow() == false) {
            conn.clearCallLink(gmc.getRequestId());
        } else if (conn.isServer() == false && gmc.isResponseExpected()) {

            long timeout = requestTimeout == 0 ? 0 :
            System.currentTimeMillis() + requestTimeout;

            conn.storeCallLink(gmc.getRequestId(), link, timeout );

        }

        return gmc;
    }

    private void cleanUpForRequestTimeout( GIOPConnectionContext connCtx ) {
        GIOPConnection conn=(GIOPConnection)connCtx;

        // The keys are copied into an array so links can be removed while the loop runs.
        Object[] keys = conn.getCallLinkKeySet();

        // The only client side reason to clean up requests from the queue is
        // when a request timeout expires.

        for (int i=0; i < keys.length; i++) {
            CallLink link = conn.clearCallLinkIfTimeout( keys[i] ) ;
            if (link != null) {
                IOException timeoutException =
                    new IOException("Timeout waiting for reply to request " +
                                    conn.getIdForKey(keys[i]));

                link.errorResponse(timeoutException); // Will only be called if request timeout
            }
        }
    }

    /**
     * A reply whose link is missing (its request was swept for timing out) is dropped. Expired
     * client requests are swept only when some reply arrives.
     */
    public void routeIncomingReply(GIOPConnectionContext connCtx, GIOPMessageContext gmc) throws Exception {
        CallLink link = ((GIOPConnection)connCtx).clearCallLink(gmc.getRequestId());
        if (link != null) {
            link.processMessage(gmc);
        } else {
            gmc.release();
        }
        cleanUpForRequestTimeout( connCtx );
    }

    public void routeErrorResponse(GIOPConnectionContext connCtx, int requestId, Exception e) {
        GIOPConnection conn=(GIOPConnection)connCtx;
        // Since a CallLink is put on the queue when only the first
        // fragment is received we need to check if a fragment
        // queue is present in the data store. If so,
        // we save the error in the data store, so that subsequent
        // fragments will be discarded.
        if (conn.retrieveRequestData(requestId) != null) {
            conn.storeRequestData(requestId,e);
        } else {
            // A one-way request stores no link, and a swept one has none left: nobody waits.
            CallLink link = conn.clearCallLink(requestId);
            if (link != null) {
                link.errorResponse(e);
            }
        }
    }

    public void routeCloseConnection(GIOPConnectionContext connCtx, Exception e) {
        GIOPConnection conn=(GIOPConnection)connCtx;
        conn.markCloseConnection(new IOException(e.getMessage()));
        // For a client side connection, notify callers that
        // connection goes down.
        if (conn.isServer() == false) {
            // Clean out any call link if an error response
            // will later be processed.

            Object[] keys = conn.getCallLinkKeySet();
            for (int i=0; i<keys.length; i++) {
                // Only links still waiting are failed here; the others are left for their own
                // error path.
                CallLink link = conn.clearCallLinkIfWaiting(keys[i]);
                // If link == null, we know that if any error response is subsequently
                // received it will be ignored.
                if (link != null) {
                    link.errorResponse(e);
                }
            }
        }
    }

    @Override
    public WsByteBuffer[] getNextFragment(GIOPConnectionContext connCtx,
            int requestID) throws CancelRequestException,
            CloseConnectionMessageException, IOException {
        GIOPConnection conn=(GIOPConnection)connCtx;
        Object queue = conn.retrieveRequestData(requestID);
        // A null entry or an unexpected object here fails with a ClassCastException or
        // NullPointerException, not an IOException.
        if (queue instanceof IOException)
        {
            // if the queue is an exception, it needs to be thrown to the server
            throw (IOException)queue;
        }
        WsByteBuffer[] nextBuf = ((FragmentQueue)queue).getNextFragment();
        // The queue is removed only after the last fragment has been taken, so a later lookup for
        // this id finds nothing.
        if (((FragmentQueue)queue).finished()) {
            conn.clearRequestData(requestID); // all done with this queue - remove it from the request store
        }
        return nextBuf;
    }

    @Override
    public void finishRequest(GIOPConnectionContext connCtx, int requestId) {
        GIOPConnection conn=(GIOPConnection)connCtx;
        conn.clearRequestData(requestId);
        conn.clearCallLink(requestId);
    }

    @Override
    public boolean isBusy(GIOPConnectionContext connCtx) {
        GIOPConnection conn=(GIOPConnection)connCtx;
        // The connection counts as busy while any call link or any request data, including partial
        // headers or fragment queues, is still stored.
        return !(conn.noCallLink() && conn.noRequestData());
    }

    /**
     * Determines the policy used for scheduling AsyncReads; this plugin
     * always uses <i>EARLY</i>.
     */
    @Override
    public GIOPReadSchedulingPolicy getGiopReadSchedulingPolicy() {
        return GIOPReadSchedulingPolicy.EARLY;
    }
}
