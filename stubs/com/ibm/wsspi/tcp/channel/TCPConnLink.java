// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.wsspi.tcp.channel;

import com.ibm.ws.buffermgmt.impl.WsByteBufferPoolManagerImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.channel.ConnectionLink;
import com.ibm.wsspi.channel.OutboundConnectionLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * The TCP channel's link of one connection: the device link of the chain, whose channel accessor
 * (this) is the TCPConnectionContext of the connection.
 */
class TCPConnLink implements OutboundConnectionLink, TCPConnectionContext {

    /** Bytes moved between a socket stream and the buffers at a time. */
    private static final int CHUNK = 64 * 1024;

    private final VirtualConnection vc;

    private final ReadContext reader = new ReadContext();

    private final WriteContext writer = new WriteContext();

    private ConnectionLink applicationCallback;

    private Socket socket;

    private InputStream in;

    private OutputStream out;

    private boolean closed;

    TCPConnLink(VirtualConnection vc) {
        this.vc = vc;
    }

    /** Takes over a connected socket. */
    void attach(Socket s) throws IOException {
        s.setTcpNoDelay(true);
        in = s.getInputStream();
        out = s.getOutputStream();
        socket = s;
    }

    /** Connects to the TCPConnectRequestContext given as address. */
    public void connect(Object address) throws Exception {
        TCPConnectRequestContext target = (TCPConnectRequestContext) address;
        Socket s = new Socket();
        try {
            s.connect(target.getRemoteAddress(), Math.max(target.getConnectTimeout(), 0));
            attach(s);
        } catch (IOException e) {
            s.close();
            throw e;
        }
    }

    public Object getChannelAccessor() {
        return this;
    }

    /** Nothing is below the TCP link. */
    public ConnectionLink getDeviceLink() {
        return null;
    }

    public void setDeviceLink(ConnectionLink deviceLink) {
        throw new IllegalStateException("The TCP link is the device link");
    }

    public void setApplicationCallback(ConnectionLink applicationCallback) {
        this.applicationCallback = applicationCallback;
    }

    /** The connection is accepted: tells the link above. */
    public void ready(VirtualConnection vc) {
        applicationCallback.ready(vc);
    }

    /** Closes the socket; a pending read then ends with an error. Closing again does nothing. */
    public void close(VirtualConnection vc, Exception e) {
        Socket s;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            s = socket;
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException ioe) {
                // the socket is released either way
            }
        }
    }

    public void destroy(Exception e) {
        close(vc, e);
    }

    public TCPReadRequestContext getReadInterface() {
        return reader;
    }

    public TCPWriteRequestContext getWriteInterface() {
        return writer;
    }

    public InetAddress getRemoteAddress() {
        return socket.getInetAddress();
    }

    public int getRemotePort() {
        return socket.getPort();
    }

    public InetAddress getLocalAddress() {
        return socket.getLocalAddress();
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public SSLConnectionContext getSSLContext() {
        return null;
    }

    public String toString() {
        return "TCPConnLink[" + socket + (closed ? ", closed]" : "]");
    }

    private final class ReadContext implements TCPReadRequestContext {

        private WsByteBuffer[] buffers;

        private int jitSize;

        private byte[] chunk;

        public VirtualConnection read(long numBytes, TCPReadCompletedCallback callback, boolean forceQueue, int timeout) {
            if (buffers == null) {
                buffers = new WsByteBuffer[] {
                    WsByteBufferPoolManagerImpl.getRef().allocate((int) Math.max(jitSize, numBytes)) };
            }
            long got = 0;
            if (!forceQueue) {
                try {
                    got = fill(numBytes, 0, false, timeout);
                } catch (IOException e) {
                    callback.error(vc, this, e);
                    return null;
                }
                if (got >= numBytes) {
                    return vc;
                }
            }
            final long already = got;
            int dispatched = TCPChannel.POOL.execute(() -> {
                try {
                    fill(numBytes, already, true, timeout);
                } catch (IOException e) {
                    callback.error(vc, this, e);
                    return;
                }
                callback.complete(vc, this);
            });
            if (dispatched != 0) {
                callback.error(vc, this, new IOException("No thread to wait for the read on"));
            }
            return null;
        }

        /**
         * Reads into the buffers until want bytes (got of them already) are in or the buffers are
         * full. Without block it takes only what the socket holds already.
         * @return the bytes read so far
         */
        private long fill(long want, long got, boolean block, int timeout) throws IOException {
            if (chunk == null) {
                chunk = new byte[CHUNK];
            }
            if (block) {
                socket.setSoTimeout(timeout > 0 ? timeout : 0);
            }
            int i = 0;
            while (got < want) {
                while (i < buffers.length && (buffers[i] == null || buffers[i].remaining() == 0)) {
                    i++;
                }
                if (i == buffers.length) {
                    break;
                }
                int len = Math.min(buffers[i].remaining(), CHUNK);
                if (!block) {
                    int available = in.available();
                    if (available <= 0) {
                        break;
                    }
                    len = Math.min(len, available);
                }
                int n = in.read(chunk, 0, len);
                if (n < 0) {
                    throw new EOFException("Connection closed by the peer");
                }
                buffers[i].put(chunk, 0, n);
                got += n;
            }
            return got;
        }

        public void setBuffers(WsByteBuffer[] buffers) {
            this.buffers = buffers;
        }

        public void setBuffer(WsByteBuffer buffer) {
            buffers = (buffer == null) ? null : new WsByteBuffer[] { buffer };
        }

        public WsByteBuffer[] getBuffers() {
            return buffers;
        }

        public void setJITAllocateSize(int size) {
            jitSize = size;
        }
    }

    private final class WriteContext implements TCPWriteRequestContext {

        private WsByteBuffer[] buffers;

        private final byte[] chunk = new byte[CHUNK];

        /**
         * In this stub numBytes and timeout are ignored: every remaining byte of the buffers is
         * written, and the call blocks for as long as the socket takes. The channel framework's
         * TCP channel instead writes at least numBytes (all data for its WRITE_ALL_DATA value) and
         * fails the write once the timeout has passed.
         */
        public long write(long numBytes, int timeout) throws IOException {
            return send(buffers);
        }

        /**
         * This stub also ignores numBytes and timeout here. Whether run inline or on a pool
         * thread, it writes all of the buffers with no time limit, unlike the framework's channel,
         * which honours both.
         */
        public VirtualConnection write(long numBytes, TCPWriteCompletedCallback callback, boolean forceQueue, int timeout) {
            final WsByteBuffer[] toSend = buffers;
            if (!forceQueue) {
                try {
                    send(toSend);
                    return vc;
                } catch (IOException e) {
                    callback.error(vc, this, e);
                    return null;
                }
            }
            int dispatched = TCPChannel.POOL.execute(() -> {
                try {
                    send(toSend);
                } catch (IOException e) {
                    callback.error(vc, this, e);
                    return;
                }
                callback.complete(vc, this);
            });
            if (dispatched != 0) {
                callback.error(vc, this, new IOException("No thread to write on"));
            }
            return null;
        }

        /** Writes the bytes of the buffers in chunks of up to CHUNK bytes. */
        private synchronized long send(WsByteBuffer[] toSend) throws IOException {
            long total = 0;
            int filled = 0;
            for (WsByteBuffer b : toSend) {
                while (b != null && b.remaining() > 0) {
                    int n = Math.min(b.remaining(), CHUNK - filled);
                    b.get(chunk, filled, n);
                    filled += n;
                    total += n;
                    if (filled == CHUNK) {
                        out.write(chunk, 0, filled);
                        filled = 0;
                    }
                }
            }
            if (filled > 0) {
                out.write(chunk, 0, filled);
            }
            return total;
        }

        public WsByteBuffer[] getBuffers() {
            return buffers;
        }

        public void setBuffers(WsByteBuffer[] buffers) {
            this.buffers = buffers;
        }

        public WsByteBuffer getBuffer() {
            return (buffers == null || buffers.length == 0) ? null : buffers[0];
        }

        public void setBuffer(WsByteBuffer buffer) {
            buffers = (buffer == null) ? null : new WsByteBuffer[] { buffer };
        }
    }
}
