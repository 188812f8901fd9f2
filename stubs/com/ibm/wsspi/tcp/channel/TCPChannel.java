// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.wsspi.tcp.channel;

import com.ibm.websphere.channel.framework.ChannelData;
import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.ConnectionLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.channel.framework.VirtualConnectionFactory;
import com.ibm.wsspi.channel.framework.exception.ChannelException;
import com.ibm.wsspi.runtime.ThreadPool;
import com.ibm.wsspi.runtime.ThreadPoolRepositoryManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The TCP channel, over java.net sockets. In an inbound chain it listens while started and hands
 * each accepted connection to the channel above; in an outbound chain its links connect.
 * Reads that must wait, and callbacks, run on the "TCPChannel" thread pool, whose name each
 * accepted connection carries in its state map under "TCP_THREADPOOL_NAME".
 */
public class TCPChannel implements Channel {

    static final ThreadPool POOL = new ThreadPool("TCPChannel", Integer.MAX_VALUE);

    static {
        ThreadPoolRepositoryManager.getThreadPoolRepository().addThreadPool(POOL);
    }

    private final ChannelData data;

    private Channel appChannel;

    private VirtualConnectionFactory vcFactory;

    private ServerSocket listener;

    private Thread acceptor;

    TCPChannel(ChannelData data) {
        this.data = data;
    }

    /**
     * Makes this the device channel of an inbound chain: accepted connections are made by
     * vcFactory and handed to appChannel. Called by the framework before start.
     */
    public synchronized void setApplicationChannel(Channel appChannel, VirtualConnectionFactory vcFactory) {
        this.appChannel = appChannel;
        this.vcFactory = vcFactory;
    }

    /** A link that connects, for an outbound chain. */
    public ConnectionLink getConnectionLink(VirtualConnection vc) {
        return new TCPConnLink(vc);
    }

    /** Starts listening when in an inbound chain. */
    public synchronized void start() throws ChannelException {
        if (appChannel == null || listener != null) {
            return;
        }
        Object host = data.getPropertyBag().get("hostname");
        Object port = data.getPropertyBag().get("port");
        String hostName = (host == null) ? "*" : host.toString();
        int portNumber = (port == null) ? 0 : Integer.parseInt(port.toString().trim());
        try {
            InetAddress address = (hostName.isEmpty() || hostName.equals("*")) ? null : InetAddress.getByName(hostName);
            ServerSocket ss = new ServerSocket();
            ss.bind(new InetSocketAddress(address, portNumber));
            listener = ss;
        } catch (IOException | IllegalArgumentException e) {
            throw new ChannelException("Channel " + data.getName() + " cannot listen on " + hostName + ":" + portNumber, e);
        }
        final ServerSocket ss = listener;
        acceptor = new Thread(() -> accept(ss), "TCPChannel " + data.getName() + " : " + ss.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Stops listening; connections already made stay open. The port is free on return: a closed
     * listener keeps it until its blocked accept has returned.
     */
    public void stop() {
        Thread accepting;
        synchronized (this) {
            if (listener != null) {
                try {
                    listener.close();
                } catch (IOException e) {
                    // the listener is dropped either way
                }
                listener = null;
            }
            accepting = acceptor;
            acceptor = null;
        }
        if (accepting != null) {
            try {
                accepting.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** @return the port listened on, or -1 when not listening */
    public synchronized int getListeningPort() {
        return (listener == null) ? -1 : listener.getLocalPort();
    }

    private void accept(ServerSocket ss) {
        while (!ss.isClosed()) {
            try {
                connected(ss.accept());
            } catch (IOException e) {
                // closed by stop, or the connection failed while being accepted
            }
        }
    }

    /** Builds the links of an accepted connection and makes them ready on a pool thread. */
    private void connected(Socket socket) throws IOException {
        final Channel app;
        final VirtualConnectionFactory factory;
        synchronized (this) {
            app = appChannel;
            factory = vcFactory;
        }
        final VirtualConnection vc = factory.createConnection();
        final TCPConnLink link = new TCPConnLink(vc);
        try {
            link.attach(socket);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        vc.getStateMap().put("TCP_THREADPOOL_NAME", POOL.getName());
        int dispatched = POOL.execute(() -> {
            try {
                ConnectionLink above = app.getConnectionLink(vc);
                above.setDeviceLink(link);
                link.setApplicationCallback(above);
                link.ready(vc);
            } catch (RuntimeException e) {
                link.close(vc, e);
                throw e;
            }
        });
        if (dispatched != 0) {
            link.close(vc, null);
        }
    }

    public String toString() {
        return "TCPChannel[" + data.getName() + (listener != null ? ", listening on " + listener.getLocalPort() + "]" : "]");
    }
}
