package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPWriteCompletedCallback;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.channel.giop.MessageWriter;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.ws.buffermgmt.impl.WsByteBufferPoolManagerImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferPoolManager;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.tcp.channel.TCPWriteCompletedCallback;
import com.ibm.wsspi.tcp.channel.TCPWriteRequestContext;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

import org.omg.CORBA.INTERNAL;

/**
 * Holds a GIOP message with its header and body as WsByteBuffers and writes
 * them out, splitting the message into a header and a body fragment when
 * more fragments are to follow.
 */

public class GIOPMessageContextBase extends java.io.OutputStream implements GIOPMessageContext, TCPWriteCompletedCallback,
                                                       GIOPWriteCompletedCallback, Externalizable
{
    private static final String  CLASS_NAME = "GIOPMessageContextBase";
    private static       WsByteBufferPoolManager bBPoolManager = WsByteBufferPoolManagerImpl.getRef();

    private GIOPWriteCompletedCallback appWriteCallback;
    protected Message msg;

    /**
     * Header plus body size. Only flushMessageHeaderWithBody sets it; the header-only paths leave
     * it unchanged.
     */
    private int msgSize;

    /** GIOP message header to be written out. */
    private WsByteBuffer[] headerBuffers;
    private int headerSize = 0; // header size without body

    /** Body message data, written after the message header */
    private WsByteBuffer[] bodyBuffers;
    private int bodySize = 0;
    /**
     * Routes write(byte[], int, int): false sends incoming bytes to the body buffers, true sends
     * them to the header buffers.
     */
    private boolean completedBody = false;

    // Only used by extended versions; left null here.
    protected IOR              initialIOR;
    protected IOR              targetIOR;
    protected IOR              currentIOR; // for profile rotation
    protected ObjectKey        targetObjectKey;
    protected ObjectKey        initialObjectKey;
    protected ServiceContext[] serviceContexts;

    /**
     * Created only when a body is split off after a header that has fragments to follow. release()
     * releases them along with this context.
     */
    private GIOPMessageContextBase headerFragmentContext;
    private GIOPMessageContextBase bodyFragmentContext;
    // Need to save these, so we can use them in our callback
    private MessageWriter   appWriteContext;
    private boolean         appForceQueue;
    private int             appTimeout;

    /** set when the context was built from received message bytes that still hold the header */
    private boolean inputMode;

    /**
     * Released when the TCP write completes or fails, or when release() runs.
     */
    private IIOPOutputStream exceptionResponse = null;

    /** Request Id cached as a token. */
    private Object requestIdToken;

    /** ctor for Externalizable */
    public GIOPMessageContextBase()
    {
       // does nothing at all
    }


    /**
     *  Ctor used by Request Messages path.
     */

    public GIOPMessageContextBase(Message msg, ByteBuffer bbuf) throws Exception
    {
       this.msg = msg;
           // The token is fixed here and does not follow later changes to the message's request id
           // until writeExternal sets it again.
           requestIdToken = new Integer(msg.getRequestId());
       if (bbuf != null && bbuf.getSize() != 0)
       {
          // completedBody is still false at this point, so the writes from flushTo land in the
          // body buffers.
          bbuf.flushTo(this);  // the data goes through write() into the body buffers
          bbuf.reset();
       }
       // From here on, write(byte[], int, int) feeds the header buffers, where the header
       // marshalled later is collected.
       completedBody = true;
       inputMode = false;
    }

    /**
     * Ctor used by Reply Messages path.
     */
    public GIOPMessageContextBase(Message msg, byte[] dataBuffer, int offset)
    {
       this.msg = msg;
           requestIdToken = new Integer(msg.getRequestId());

       WsByteBuffer[] msgBody = null;
       // no body when no data was given
       if (dataBuffer != null)
       {
          msgBody = new WsByteBuffer[1];
          // The whole array is copied, header included. getMessageBodyOnly strips the header later
          // using msg.getBodyOffset().
          msgBody[0] = fastWrap(dataBuffer, 0, dataBuffer.length);
          msgBody[0].position(offset); // only want data after MsgHeader
       }
       // A null dataBuffer gives an empty body with bodySize 0.
       setMessageBody(msgBody);
       // Makes both MessageWriter write methods drop the header bytes from the body before
       // sending.
       inputMode = true;
    }

    /*
    *  Copies the bytes from start up to end into a newly allocated direct
    *  WsByteBuffer, positioned at 0.
    *
    * @param  start - int start index in the byte[] to get bytes from
    * @param  end   - int end index in the byte[]
    * @return WsByteBuffer holding the copied bytes
    */
    private WsByteBuffer fastWrap(byte[] msgBytes, int start, int end)
    {
       WsByteBuffer result = null;

       // end is exclusive: start 12 and end 100 copy 88 bytes.
       int range = end - start;

       // The pooled direct buffer belongs to this context and is given back by release().
       result = bBPoolManager.allocateDirect(range);
       result.put(msgBytes, start, range);
       result.position(0);
       Trc.info("WsByteBuffer created: msgBytes[].length=", Trc.str(msgBytes.length),
                                    ", start=", Trc.str(start),
                                    ", end=", Trc.str(end),
                                    ", Result: ", result,
                                    CLASS_NAME, "fastWrap:215");
       return result;
    }

    /**
     *  Ctor for a message without body data, also used for the header fragment.
     */
    public GIOPMessageContextBase(Message msg)
    {
       // bodySize stays 0, so write sends the header alone.
       this.msg = msg;
       // do NOT call setMessageBody, since it is just NULL
       completedBody = true;
    }

    /**
     * Ctor for a message with the given body, also used for the body fragment.
     */
    public GIOPMessageContextBase(Message msg, WsByteBuffer[] msgBytes)
    {
       this.msg = msg;
       setMessageBody(msgBytes);
       completedBody = true;
    }

    /**
     * getMessage holds a reference to an ORB Message type, and returns that object when called.
     */
       public com.ibm.CORBA.iiop.Message getMessage()
       {
          Trc.info("msg = ", msg, CLASS_NAME, "getMessage261");
          return msg;
       }

    /** Returns the current body buffers themselves; may be null. */
    public WsByteBuffer[] getMessageBody()
    {
       if (Trc.enabled())
       {
          Trc.info(bodyBuffers == null ? "Body data is null" : "Body length = " + WsByteBufferUtils.lengthOf(bodyBuffers)
             + ", Body parts = " + bodyBuffers.length,
             CLASS_NAME, "getMessageBody276");
       }
       // The array is returned as held, not copied.
       return bodyBuffers;
    }


    /**
     *  getMessageBodyOnly returns a single WsByteBuffer[] that has only the
     *  marshalled body, copied from msg.getBodyOffset() on, without the header.
     */
    private WsByteBuffer[] getMessageBodyOnly()
    {
       // Copies every body buffer into one array, then again into a new direct buffer, so the
       // result does not share storage with the old body buffers.
       byte[] body = WsByteBufferUtils.asByteArray(bodyBuffers);

       WsByteBuffer boxedBody = fastWrap(body, msg.getBodyOffset(), body.length);

       WsByteBuffer[] holder = new WsByteBuffer[1];
       holder[0] = boxedBody;
       return holder;
    }

    // This call will allow one to put a NULL body as well.  That is OK.
    /** sets the body once; fails if body data already exists */
    public void setMessageBody(WsByteBuffer[] bodyBytes)
    {
       // A body can be set only once; removeMessageBody must clear it first. Null is allowed and
       // gives bodySize 0.
       if (this.bodyBuffers != null)
          throw new IllegalStateException("GIOPMessageContextBase.setMessageBody cannot be used: body data already exists");

       this.bodySize = (bodyBytes == null) ? 0 : WsByteBufferUtils.lengthOf(bodyBytes);
       this.bodyBuffers = bodyBytes;
       // Any later write(byte[], int, int) data is treated as header.
       completedBody = true;

       if (Trc.enabled())
       {
          Trc.info(this.bodyBuffers == null ? "Body data cleared" : "Body length = " + this.bodySize + ", Body parts = "
             + this.bodyBuffers.length,
             CLASS_NAME, "setMessageBody309");
       }
    }

    /** returns the body buffers and removes them from this context */
    public WsByteBuffer[] removeMessageBody()
    {
       WsByteBuffer[] holder = getMessageBody();
       // The buffers are not released here; the caller receives them.
       bodyBuffers = null;
       bodySize = 0;

       Trc.info("Body data removed", CLASS_NAME, "removeMessageBody322");
       return holder;
    }

    /** returns the msg.getRequestId */
    public int getRequestId()
    {
       return msg.getRequestId();
    }

    /** returns the msg.getType() */
    public int getType()
    {
       return msg.getType();
    }

    /** returns the msg.getTypeName() */
    public String getTypeName()
    {
       return msg.getTypeName();
    }

    /** default return for all non-Request message types */
    public boolean isRequest()
    {
       return false;
    }

    /**
     * Writes the message through the given writer, calling back appWriteCallback
     * when the write completes.
     */
    public VirtualConnection write(com.ibm.rmi.channel.giop.MessageWriter appWriteContext,
                                   GIOPWriteCompletedCallback appWriteCallback,
                                   boolean appForceQueue,
                                   int appTimeout) throws IOException
    {
       VirtualConnection vc = null;

       this.appWriteContext = appWriteContext;
       this.appWriteCallback = appWriteCallback;
       this.appForceQueue = appForceQueue;
       this.appTimeout = appTimeout;

       if (bodySize > 0) // messages with a body to send
       {
          // The message goes out as one piece when it came from received bytes, has no fragments
          // to follow, or is itself a fragment (type 7). Otherwise the header goes first and the
          // body follows as a separate fragment message.
          if (inputMode || !msg.isFragmentToFollow() || msg.getType() == Message.GIOPFragment)
          {
             if (inputMode)
             {
                bodyBuffers = getMessageBodyOnly(); // no more header, just the body
                msg.setBodyOffset(0);               // GIOP header is *not* in the WsByteBuffer to write out
                Trc.info("write for Proxy Testing that should not be in production", CLASS_NAME, "write:722");
             }


             boolean moreFragmentsToFollow = false;
             if (msg.getType() == Message.GIOPFragment) // fragment message
                moreFragmentsToFollow = true;

             // not fragment or final fragment
             vc = writeHeaderWithBody(appWriteContext, moreFragmentsToFollow, appWriteCallback, appForceQueue, appTimeout);
          }
          else
          {
             // header with fragments to follow: the header first, then the body as a fragment

             headerFragmentContext = new GIOPMessageContextBase(msg);

             Message bodyFragmentHeader = msg.createAssociatedMessage((byte) Message.GIOPFragment);
             bodyFragmentHeader.setFragmentToFollow(true);
             // The body fragment reuses this context's body buffers rather than a copy.
             bodyFragmentContext = new GIOPMessageContextBase(bodyFragmentHeader, bodyBuffers);

             vc = headerFragmentContext.writeHeader(appWriteContext, true, this, false, appTimeout);
             if (vc != null) // header written at once, go on with the body
             {
                // The header finished synchronously, so the body fragment is sent now through the
                // same method a later completion would call.
                completeWrite(vc, headerFragmentContext);
             }
          }
       }
       else // messages with no body to send
       {
          // With no body, the header is sent alone with no fragments flagged.
          vc = writeHeader(appWriteContext, false, appWriteCallback, appForceQueue, appTimeout);
       }
       return vc;
    }

    /*
     * Writes the message through a MessageWriter and releases the buffers afterwards.
     */
    public long write(MessageWriter appWriteContext, int appTimeout) throws IOException
    {
       long result = 0;

       if (bodySize > 0) // messages with a body to send
       {
          if (inputMode || !msg.isFragmentToFollow() || msg.getType() == Message.GIOPFragment)
          {
             if (inputMode)
             {
                bodyBuffers = getMessageBodyOnly(); // no more header, just the body
                msg.setBodyOffset(0);               // GIOP header is *not* in the WsByteBuffer to write out
                Trc.info("write for Proxy Testing that should not be in production", CLASS_NAME, "write:608");
             }

             boolean moreFragmentsToFollow = false;
             if (msg.getType() == Message.GIOPFragment) // fragment message
                moreFragmentsToFollow = true;

             result = writeHeaderWithBody(appWriteContext, moreFragmentsToFollow, appTimeout);
          }
          else
          {
             // fragment scenario
             headerFragmentContext = new GIOPMessageContextBase(msg);
             // Both pieces go out in order within this call, and result sums their byte counts.
             result = headerFragmentContext.writeHeader(appWriteContext, true, appTimeout);

             Message bodyFragmentHeader = msg.createAssociatedMessage((byte) Message.GIOPFragment);
             bodyFragmentHeader.setFragmentToFollow(true);
             bodyFragmentContext = new GIOPMessageContextBase(bodyFragmentHeader, bodyBuffers);
             result += bodyFragmentContext.writeHeaderWithBody(appWriteContext, true, appTimeout);
          }
       }
       else // no body case
       {
          result = writeHeader(appWriteContext, false, appTimeout);
       }

      // Releases all buffers, including those of the fragment contexts and any exception response.
      // This context cannot be written again afterwards.
      release(); // release all buffers once written

      return result;
    }


    /**
     * Runs when the TCP write ends. The exception response is released before the application
     * callback sees the completion.
     */
    public void complete(VirtualConnection vc, TCPWriteRequestContext wsc)
    {
       if (exceptionResponse != null )
       {
          releaseExceptionResponse();
       }

       appWriteCallback.completeWrite(vc, this);
    }

    public void error(VirtualConnection vc, TCPWriteRequestContext wsc, java.io.IOException ioe)
    {
       if (exceptionResponse != null )
       {
          releaseExceptionResponse();
       }

       appWriteCallback.errorWrite(vc, this, ioe);
    }


    // write(byte b[]) is not overridden and goes through write(b[], off, len)
    public void write(int b) throws IOException
    {
       // Single bytes are refused; data must come through write(byte[], int, int).
       throw new INTERNAL("write method should not be called");
    }

    public void write(byte[] dataBuffer, int offset, int length)
    {
       if (ORBRas.isTrcLogging)
       {
           ORBRas.orbTrcLogger.trace(4112L, this, "write:530", "data size=" + dataBuffer.length + " offset=" + offset + " length=" + length);
       }

       WsByteBuffer tempBBBuild;
       // Each call appends a new pooled copy, so data from repeated calls stays in call order.
       if (completedBody == true)
       {
          // header pieces going in
          tempBBBuild = fastWrap(dataBuffer, offset, offset + length);
          if(headerBuffers == null)
          {
             headerBuffers = new WsByteBuffer[1];
             headerBuffers[0] = tempBBBuild;
          }
          else
          {
             headerBuffers = WsByteBufferUtils.expandBufferArray(headerBuffers, tempBBBuild);
          }
       }
       else
       {
          // user body data going in
          tempBBBuild = fastWrap(dataBuffer, offset, offset + length);
          if(bodyBuffers == null)
          {
             bodyBuffers = new WsByteBuffer[1];
             bodyBuffers[0] = tempBBBuild;
          }
          else
          {
             bodyBuffers = WsByteBufferUtils.expandBufferArray(bodyBuffers, tempBBBuild);
          }
          // bodySize is recomputed over all body buffers after each append.
          this.bodySize = WsByteBufferUtils.lengthOf(bodyBuffers);
       }
    }

    /**
     * Unlike the MessageWriter variants, this neither splits off a body fragment nor strips a
     * received header, and it releases nothing.
     */
    protected long write(OutputStream appWriteStream, int appTimeout) throws IOException
    {
       long result = 0;

       if (bodySize > 0) // messages with a body to send
       {
          boolean moreFragmentsToFollow = false;
          if (msg.getType() == Message.GIOPFragment) // fragment message
             moreFragmentsToFollow = true;

          result = writeHeaderWithBody(appWriteStream, moreFragmentsToFollow, appTimeout);
       }
       else // no body case
       {
          result = writeHeader(appWriteStream, false, appTimeout);
       }

      return result;
    }

    /**
     * Writes the header followed by the body through the given writer.
     *
     * @param   forceQueue is whether to force a queue
     * @param   timeout    the write timeout
     * @return  the VirtualConnection returned by the writer
     */
     public VirtualConnection writeHeaderWithBody(MessageWriter writer,
                                                 boolean moreFragments,
                                                 GIOPWriteCompletedCallback callback,
                                                 boolean forceQueue,
                                                 int     timeout)
       throws IOException
    {
       // Must run before the array is built: it marshals the header into headerBuffers and sets
       // headerSize and msgSize.
       flushMessageHeaderWithBody(moreFragments); // sets the sizes as well

       WsByteBuffer[] headerAndBody =
          WsByteBufferUtils.expandBufferArray(headerBuffers, bodyBuffers);

       // This context is handed to the writer, and tells the callback argument when the write ends.
       this.appWriteCallback = callback;
       return writer.write(this.msg, headerAndBody, msgSize, this, forceQueue, timeout);
    }

    /**
     * Writes the header followed by the body to the given stream.
     *
     * @return  the number of bytes written
     * @param   writer         - a MessageWriter or a plain OutputStream
     * @param   moreFragments  - whether more fragments follow
     * @param   timeout        - the write timeout
     */
     protected long writeHeaderWithBody(OutputStream writer, boolean moreFragments, int timeout) throws IOException
    {
       long result = 0;

       flushMessageHeaderWithBody(moreFragments); // sets the sizes as well

       WsByteBuffer[] headerAndBody =
          WsByteBufferUtils.expandBufferArray(headerBuffers, bodyBuffers);

       if (writer instanceof MessageWriter)
          result = ((MessageWriter)writer).write(this.msg, headerAndBody, msgSize, timeout);
       else
       {
          // A plain OutputStream gets one contiguous copy of header and body.
          byte[] bytes = WsByteBufferUtils.asByteArray(headerAndBody);
          writer.write(bytes);
          // The byte count is the sum computed by flushMessageHeaderWithBody.
          result = headerSize + bodySize;
       }

       return result;
    }

    /** Writes just the message header through the given writer */
    public VirtualConnection writeHeader(MessageWriter writer, boolean moreFragments, GIOPWriteCompletedCallback callback, boolean forceQueue, int timeout) throws IOException
    {
       flushMessageHeader(moreFragments); // sets the sizes as well

       // As in writeHeaderWithBody, the callback argument is told when the write ends.
       this.appWriteCallback = callback;
       return writer.write(this.msg, headerBuffers, headerSize, this, forceQueue, timeout);
    }


    /** Writes just the message header to the given stream and returns the number of bytes written */
    protected long writeHeader(OutputStream writer, boolean moreFragments, int timeout) throws IOException
    {
       long result = 0;

       flushMessageHeader(moreFragments);

       if (writer instanceof MessageWriter)
          result = ((MessageWriter)writer).write(this.msg, headerBuffers, headerSize, timeout);
       else
       {
          byte[] bytes = WsByteBufferUtils.asByteArray(headerBuffers);
          writer.write(bytes);
          result = headerSize;
       }
       return result;
    }

    /**
     * Internal method to return only marshalled header contents.
     * @return  ByteBuffer containing the encoded header
     */
    private ByteBuffer marshalMessageHeader(boolean moreFragments, boolean withBody)
    {
       // The fragment flag and whether a body follows both go into the marshalled header.
       return msg.writeHeader(moreFragments, withBody);
    }

    /*
     * Marshals the header into the header buffers and sets the message size to the header size.
     */
    private void flushMessageHeader(boolean moreFragments) throws IOException
    {
       // A header with fragments to follow is padded as if its body followed, since the body,
       // sent in the next fragment, was marshalled from an aligned start.
       ByteBuffer headerEncapsulation = marshalMessageHeader(moreFragments, moreFragments);

       // The write offset of the encapsulation is the header length.
       headerSize = headerEncapsulation.getWriteOffset();

       Trc.info("headerSize=", Trc.str(headerSize), CLASS_NAME, "flushMessageHeader:870");
       // Without a body, the message size is the header size alone.
       this.msg.setSize(headerSize);

       // Every constructor except the no-argument one leaves completedBody true, so these bytes go
       // to headerBuffers. Each call appends, so a context writes its header only once.
       headerEncapsulation.flushTo(this);

       headerEncapsulation.reset(); // can release it now
    }

    private void flushMessageHeaderWithBody(boolean moreFragments) throws IOException
    {
       ByteBuffer headerEncapsulation = marshalMessageHeader(moreFragments, true);

       headerSize = headerEncapsulation.getWriteOffset();
       // The size covers header plus body, e.g. 24 + 100 = 124.
       msgSize = headerSize + bodySize;
       Trc.info("msgSize= ", Trc.str(msgSize),
                           " headerSize=", Trc.str(headerSize),
                           " bodySize=", Trc.str(bodySize),
                           CLASS_NAME, "flushMessageHeaderWithBody:894");
       msg.setSize(msgSize);
       headerEncapsulation.flushTo(this);
       headerEncapsulation.reset(); // can release it now
    }

    public void writeExternal(ObjectOutput output) throws IOException
    {
       // The order here must match readExternal exactly. The body goes out only when bodySize is
       // nonzero; header buffers, fragment contexts and service contexts are not written.
       output.writeObject(msg);
       output.writeInt(bodySize);

       if (bodySize != 0)
          output.writeObject(bodyBuffers);

       Message.writeIOR(output, initialIOR);
       Message.writeIOR(output, targetIOR);
       Message.writeIOR(output, currentIOR);

       output.writeObject(initialObjectKey);
       output.writeObject(targetObjectKey);

        requestIdToken = new Integer(msg.getRequestId());
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
       // Reads in the order writeExternal wrote. setMessageBody succeeds because a freshly built
       // context holds no body, and a zero size gives a null body.
       msg = (Message)input.readObject();
       bodySize = input.readInt();

       WsByteBuffer[] result = null;
       if (bodySize != 0)
          result = (WsByteBuffer[])input.readObject();
       this.setMessageBody(result);

       initialIOR          = Message.readIOR(input);
       targetIOR           = Message.readIOR(input);
       currentIOR          = Message.readIOR(input);

       initialObjectKey    = (ObjectKey)input.readObject();
       targetObjectKey     = (ObjectKey)input.readObject();
    }

    /*
     * Called when the header fragment is written; writes the saved body fragment.
     */
    public void completeWrite(VirtualConnection vc, GIOPMessageContext msg)
    {
       VirtualConnection vc2 = null;

       try
       {
          // Uses the application settings saved by write. A non-null result means the body went
          // out at once, so the application is told now.
          vc2 = bodyFragmentContext.writeHeaderWithBody(appWriteContext, true, appWriteCallback, appForceQueue, appTimeout);
          if (vc2 != null)  // completed
             appWriteCallback.completeWrite(vc2, this);
       }
       catch (IOException e)
       {
          appWriteCallback.errorWrite(vc2, this, e);
       }
    }

    public void errorWrite(VirtualConnection vc, GIOPMessageContext msg, IOException e)
    {
    // A failed header fragment is reported to the application callback with this context as the
    // message.
    appWriteCallback.errorWrite(vc, this, e);
    }


    public com.ibm.CORBA.iiop.ServiceContextList getServiceContexts() throws UnsupportedOperationException
    {
       // This base type has no service contexts or IORs; these accessors always throw.
       throw new UnsupportedOperationException("getServiceContexts not supported for Message Type " + msg.getTypeName());
    }

    public void setServiceContexts(com.ibm.CORBA.iiop.ServiceContextList serviceContexts) throws UnsupportedOperationException
    {
       throw new UnsupportedOperationException("setServiceContexts not supported for Message Type " + msg.getTypeName());
    }

    public IOR getInitialIOR() throws UnsupportedOperationException
    {
       throw new UnsupportedOperationException("getInitialIOR not supported for Message Type " + msg.getTypeName());
    }

    public IOR getTargetIOR() throws UnsupportedOperationException
    {
       throw new UnsupportedOperationException("getTargetIOR not supported for Message Type " + msg.getTypeName());
    }

    public IOR getCurrentIOR() throws UnsupportedOperationException
    {
       throw new UnsupportedOperationException("getIOR not supported for Message Type " + msg.getTypeName());
    }

    public void setCurrentIOR(IOR currentIOR) throws UnsupportedOperationException
    {
       throw new UnsupportedOperationException("setIOR not supported for Message Type " + msg.getTypeName());
    }

    public ObjectKey getInitialObjectKeyObject() throws UnsupportedOperationException
    {
       throw new UnsupportedOperationException("getInitialObjectKeyObject not supported for Message Type " + msg.getTypeName());
    }

    public ObjectKey getObjectKeyObject() throws UnsupportedOperationException
    {
       throw new UnsupportedOperationException("getObjectKeyObject not supported for Message Type " + msg.getTypeName());
    }

    public void setObjectKeyObject(ObjectKey objKey) throws UnsupportedOperationException
    {
       throw new UnsupportedOperationException("setObjectKeyObject not supported for Message Type " + msg.getTypeName());
    }

    public void releaseExceptionResponse() {
        // Callers check exceptionResponse for null first. This releases both the stream's buffer
        // and the context of its message.
        exceptionResponse.releaseBuffer();
        exceptionResponse.getMessage().getMessageContext().release();
        return;
    }

    public void release() {
        Trc.info("headerBuffers=", headerBuffers, " bodyBuffers=", bodyBuffers,
                                                      " headerFragmentContext=", headerFragmentContext,
                                                      " bodyFragmentContext=", bodyFragmentContext,
                                                      CLASS_NAME, "release:443");
        // Fragment contexts are released recursively; the fields are not cleared afterwards.
        if (headerBuffers != null)
           WsByteBufferUtils.releaseBufferArray(headerBuffers);
        if (bodyBuffers != null)
           WsByteBufferUtils.releaseBufferArray(bodyBuffers);
        if (headerFragmentContext != null)
           headerFragmentContext.release();
        if (bodyFragmentContext != null)
           bodyFragmentContext.release();
        if (exceptionResponse != null )
           releaseExceptionResponse();
    }

    public IIOPOutputStream getExceptionResponse()  {
        return exceptionResponse;
    }

    public void setExceptionResponse(IIOPOutputStream response) {
        exceptionResponse = response;
    }

    /**
     * Request Id token cached when the context was created or serialized.
     */
    public Object getRequestIdToken()
    {
      // Null unless the request or reply constructor or writeExternal has set it.
      return requestIdToken;
    }

    public boolean isFragmentToFollow()
    {
      return msg.isFragmentToFollow();
    }

    public boolean isResponseExpected()
    {
       return false;
    }
}
