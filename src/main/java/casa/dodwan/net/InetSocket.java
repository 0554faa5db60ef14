/*
 * Sends and receives values of a generic type over UDP, one value per datagram. write has the
 * bufferizer serialize a value into a byte array and hands it to sendBytes, which copies it into a
 * fresh packet addressed to the fixed remote address. read has receiveBytes block for the next
 * datagram on the socket bound to the local address, then passes the exact payload to the
 * bufferizer to rebuild a value. The socket is created by init, which the public constructor
 * calls; a subclass built through the protected constructor must set socket_ itself before read,
 * write or close.
 */
package casa.dodwan.net;

import casa.dodwan.util.Bufferizer;
import casa.dodwan.util.DataBufferizer;
import casa.dodwan.util.Socket;
import casa.dodwan.util.Verbosity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
InetSocket is a generic socket implementation which relies upon a generic 
<i>Bufferizer</i> to convert between a type and an array of bytes. This implementation uses user datagram 
protocol (UDP) for sending and receiving data.  
<p>
Implementation notes: this implementation relies upon instances of the java.net.DatagramSocket class, 
solely.<br>
*/
public class InetSocket<DOCTYPE> implements Socket<DOCTYPE> {
    /**
     * 65507 is the largest UDP payload over IPv4: 65535 bytes minus the 8-byte UDP header and the
     * 20-byte IP header.
     */
    public static final int MAX_BUFFER_SIZE = 65507;
    protected Bufferizer<DOCTYPE> bufferizer_;
    /**
     * Size of every receive and send buffer; DatagramSocket truncates a received datagram longer
     * than this to fit.
     */
    protected int bufSize_ = MAX_BUFFER_SIZE;
    protected DatagramPacket inPacket_;
    protected InetSocketAddress localSocketAddress_;
    protected DatagramPacket outPacket_;
    protected InetSocketAddress remoteSocketAddress_;
    protected DatagramSocket socket_;
    public Verbosity verbosity = new Verbosity();

    protected InetSocket() {
    }

    public InetSocket(InetSocketAddress localSocketAddress, InetSocketAddress remoteSocketAddress,
            Bufferizer<DOCTYPE> bufferizer) throws Exception {
        if (verbosity.isEnabled()) {
            System.out.println("InetSocket(" + localSocketAddress + ", " + remoteSocketAddress + ", " + bufferizer
                    + ")");
        }
        this.init(localSocketAddress, remoteSocketAddress, bufferizer);
    }

    public void close() throws Exception {
        // After this, receive and send on the socket throw, and write does not pass that failure
        // on to its caller.
        socket_.close();
    }

    private void init(final InetSocketAddress localSocketAddress,
                            final InetSocketAddress remoteSocketAddress,
                            final Bufferizer<DOCTYPE> bufferizer) throws Exception {
        bufferizer_ = bufferizer;
        localSocketAddress_ = localSocketAddress;
        remoteSocketAddress_ = remoteSocketAddress;
        // Binding happens here, so a local port already in use makes construction throw. The
        // socket is not connected, so it accepts datagrams from any sender, not only the remote
        // address.
        socket_ = new DatagramSocket(localSocketAddress_);
    }

    public InetSocketAddress localSocketAddress() {
        return localSocketAddress_;
    }

    public DOCTYPE read() throws Exception {
        byte[] buffer = receiveBytes();
        DOCTYPE value = bufferizer_.fromBuffer(buffer, 0, buffer.length);
        if (verbosity.isEnabled()) {
            System.out.println("InetSocket.read('" + value + "')");
        }
        return value;
    }

    private byte[] receiveBytes() throws IOException {
        // A new packet and buffer on each call keep each returned array independent of earlier
        // ones; receive blocks until a datagram arrives.
        inPacket_ = new DatagramPacket(new byte[bufSize_], bufSize_);
        socket_.receive(inPacket_);
        int nbBytes = inPacket_.getLength();
        int offset = inPacket_.getOffset();
        byte[] data = inPacket_.getData();
        byte[] result = new byte[nbBytes];
        // Only getLength bytes are copied, so a 12-byte datagram yields a 12-byte array rather
        // than a 65507-byte one.
        DataBufferizer.copyBuffer(data, offset, result, 0, nbBytes);
        if (verbosity.isEnabled()) {
            System.out.println("InetSocket.receiveBytes() from " + inPacket_.getSocketAddress());
        }
        return result;
    }

    public InetSocketAddress remoteSocketAddress() {
        return remoteSocketAddress_;
    }

    protected void sendBytes(final byte[] buffer, final int offset, final int length) throws IOException {
        if (verbosity.isEnabled()) {
            System.out.println("InetSocket.sendBytes(" + buffer + ", " + offset + ", " + length + ")");
        }
        try {
            // Each send builds a new bufSize_-byte packet and copies the caller's bytes into it
            // from index 0; setLength then limits the datagram to length bytes.
            outPacket_ = new DatagramPacket(new byte[bufSize_], bufSize_);
            // Every datagram goes to the one remote address given at construction.
            outPacket_.setAddress(remoteSocketAddress_.getAddress());
            outPacket_.setPort(remoteSocketAddress_.getPort());
            byte[] data = outPacket_.getData();
            DataBufferizer.copyBuffer(buffer, offset, data, 0, length);
            outPacket_.setLength(length);
            socket_.send(outPacket_);
        } catch (IOException e) {
            if (verbosity.isEnabled()) {
                System.out.println("InetSocket: could not send packet");
            }
            // The failure is printed and rethrown, so a direct caller of sendBytes still sees it.
            throw e;
        }
        if (verbosity.isEnabled()) {
            System.out.println("InetSocket... packet= " + outPacket_);
        }
    }

    /**
     * Returns 0: the concept of time-to-live does not apply for this implementation.
     */
    public int getTTL() {
        return 0;
    }

    /**
     * Does not do anything. The concept of time-to-live does not apply to this implementation.
     */
    public void setTTL(int ttl) {
    }

    @Override
    public String toString() {
        String result = "InetSocket(localSocket= " + localSocketAddress_ + ", " + "remoteSocket= "
                + remoteSocketAddress_ + ")";
        return result;
    }

    public void write(DOCTYPE value) throws Exception {
        if (verbosity.isEnabled()) {
            System.out.println("InetSocket.write('" + value + "')");
        }
        byte[] buffer = new byte[MAX_BUFFER_SIZE];
        // toBuffer returns how many bytes it wrote, and only that many are sent.
        int length = bufferizer_.toBuffer(value, buffer, 0);
        try {
            // Send failures are caught here and only printed when verbosity is on, so write
            // returns normally even if nothing was sent; exceptions from toBuffer still reach the
            // caller.
            sendBytes(buffer, 0, length);
        } catch (Exception e) {
            if (verbosity.isEnabled()) {
                System.out.println("  Failed\n" + e);
            }
        }
    }
}
