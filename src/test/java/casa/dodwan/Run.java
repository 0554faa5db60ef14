package casa.dodwan;

import casa.dodwan.message.Message;
import casa.dodwan.message.MessageBufferizer;
import casa.dodwan.net.MulticastInetSocket;
import casa.dodwan.util.Console;
import casa.dodwan.util.Source;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Test helpers: a node as the start builds it, a console fed with lines, and a second party on the
 * node's multicast group.
 */
public class Run {
    /**
     * Multicast group shared by every test node and peer. Each test class uses its own port.
     */
    public static final String GROUP = "239.255.42.1";

    /** A node named a on the group, on 127.0.0.1, with the given extra arguments. */
    public static Node node(int port, String... more) throws Exception {
        // The extra arguments go after these defaults, so a test passes only the flags it adds,
        // such as -cache.
        String[] args = {"-host", "a", "-group", GROUP, "-port", String.valueOf(port), "-i", "127.0.0.1"};
        String[] all = new String[args.length + more.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        return new Node(all);
    }

    /** Runs the lines through the console's loop and returns what it printed. */
    public static String loop(Console console, String... lines) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The lines are joined with "\n" and the last one has no trailing newline.
        console.loop(new BufferedReader(new StringReader(String.join("\n", lines))), new PrintStream(bytes, true));
        return bytes.toString();
    }

    /** A socket on the group, as another node's. */
    public static MulticastInetSocket<Message> peer(int port) throws Exception {
        InetSocketAddress group = new InetSocketAddress(GROUP, port);
        NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1"));
        // Bound to the group port and sending to the group, so the peer both hears the node and
        // reaches it.
        MulticastInetSocket<Message> socket = new MulticastInetSocket<Message>(group, group, new MessageBufferizer());
        // Sending and joining both go through loopback, the interface the node is given with -i.
        socket.setNetworkInterface(lo);
        socket.joinGroup(group, lo);
        return socket;
    }

    /** Reads the source on a thread of its own into a queue. */
    public static <E> BlockingQueue<E> queue(Source<E> source) {
        BlockingQueue<E> queue = new LinkedBlockingQueue<E>();
        // Any exception from read ends the thread quietly. The queue then stops growing, which a
        // test sees as a poll timing out.
        Thread thread = new Thread(() -> {
            try {
                while (true) queue.add(source.read());
            } catch (Exception e) {
            }
        });
        // A daemon thread, so a reader still blocked in read never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return queue;
    }
}
