/*
 * Exchanges values over UDP as InetSocket does, but through a MulticastSocket. This adds multicast
 * group membership, choice of the outgoing interface, and a real time-to-live. Reading, writing
 * and closing are inherited unchanged. Each added method casts socket_ to MulticastSocket, so it
 * relies on this class's init having created the socket.
 */
package casa.dodwan.net;

import casa.dodwan.util.Bufferizer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;

public class MulticastInetSocket<DOCTYPE> extends InetSocket<DOCTYPE> {
    @SuppressWarnings("unused")
    private int IPTOS_RELIABILITY = 4;
    @SuppressWarnings("unused")
    private int IPTOS_THROUGHPUT = 8;
    @SuppressWarnings("unused")
    private int IPTOS_LOWDELAY = 16;

    public MulticastInetSocket(InetSocketAddress localSocketAddress, InetSocketAddress remoteSocketAddress,
            Bufferizer<DOCTYPE> bufferizer) throws Exception {
        if (verbosity.isEnabled()) {
            System.out.println("MulticastInetSocket(" + localSocketAddress + ", " + remoteSocketAddress + ", "
                    + bufferizer + ")");
        }
        // This calls this class's public init, because InetSocket's init is private and is not
        // overridden. The implicit superclass constructor used here is the protected one, which
        // opens nothing, so only one socket is bound.
        this.init(localSocketAddress, remoteSocketAddress, bufferizer);
    }

    public InetAddress getInterface() throws Exception {
        return ((MulticastSocket) socket_).getInterface();
    }

    public NetworkInterface getNetworkInterface() throws Exception {
        return ((MulticastSocket) socket_).getNetworkInterface();
    }

    public void init(final InetSocketAddress localSocketAddress,
                     final InetSocketAddress remoteSocketAddress,
                     final Bufferizer<DOCTYPE> bufferizer) throws Exception {
        bufferizer_ = bufferizer;
        localSocketAddress_ = localSocketAddress;
        remoteSocketAddress_ = remoteSocketAddress;
        // MulticastSocket extends DatagramSocket, so the inherited read, write and close work on
        // it, and the casts in the other methods succeed.
        socket_ = new MulticastSocket(localSocketAddress_);
    }

    /**
     * After joining, datagrams sent to the group address on the bound port are delivered to read
     * alongside unicast ones.
     */
    public void joinGroup(InetAddress mcastAddress) throws Exception {
        if (verbosity.isEnabled()) {
            System.out.println("MulticastInetSocket.joinGroup(" + mcastAddress + ")");
        }
        ((MulticastSocket) socket_).joinGroup(mcastAddress);
    }

    public void joinGroup(SocketAddress mcastAddress, NetworkInterface netIf) throws Exception {
        if (verbosity.isEnabled()) {
            System.out.println("MulticastInetSocket.joinGroup(" + mcastAddress + ", " + netIf + ")");
        }
        ((MulticastSocket) socket_).joinGroup(mcastAddress, netIf);
    }

    public void leaveGroup(InetAddress mcastAddress) throws Exception {
        if (verbosity.isEnabled()) {
            System.out.println("MulticastInetSocket.leaveGroup(" + mcastAddress + ")");
        }
        ((MulticastSocket) socket_).leaveGroup(mcastAddress);
    }

    public void leaveGroup(SocketAddress mcastAddress, NetworkInterface netIf) throws Exception {
        if (verbosity.isEnabled()) {
            System.out.println("MulticastInetSocket.leaveGroup(" + mcastAddress + ", " + netIf + ")");
        }
        ((MulticastSocket) socket_).leaveGroup(mcastAddress, netIf);
    }

    public void setNetworkInterface(NetworkInterface iface) throws Exception {
        ((MulticastSocket) socket_).setNetworkInterface(iface);
    }

    public void setInterface(InetAddress inf) throws Exception {
        ((MulticastSocket) socket_).setInterface(inf);
    }

    @Override
    public void setTTL(int ttl) {
        // The overridden setTTL declares no checked exception, so an IOException can only be
        // printed here and the call returns normally.
        try {
            ((MulticastSocket) socket_).setTimeToLive(ttl);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getTTL() {
        // Starting at 0 means a failed query returns the same value as InetSocket's fixed getTTL.
        int ttl = 0;
        try {
            ttl = ((MulticastSocket) socket_).getTimeToLive();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ttl;
    }

    @Override
    public String toString() {
        String result = "MulticastInetSocket(localSocket= " + localSocketAddress_ + ", " + "remoteSocket= "
                + remoteSocketAddress_ + ")";
        return result;
    }
}
