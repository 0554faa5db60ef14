/*
 * STAND-IN for a gpsd server: no GPS device is here, and the gpsd that is packaged no longer speaks
 * the old text protocol that GpsdClient uses. This small server answers that protocol on 127.0.0.1
 * from the positions it is given.
 */
package gpsd;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each request line holds command letters; the reply is one line, "GPSD," then one answer per
 * letter, separated by commas. 'p' answers "P=lat lon", or "P=?" when there is no fix; any other
 * letter answers "X=?". Each 'p' takes the next of the given positions; the last one stays.
 *
 * java gpsd.GpsdServer PORT POSITION... where a position is "lat,lon", or "?" for no fix.
 */
public class GpsdServer implements Runnable {
  private ServerSocket server_;
  private List<String> positions_;

  /**
   * @param positions "lat lon", or "?" for no fix.
   */
  public GpsdServer(int port, List<String> positions) throws Exception {
    server_ = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
    positions_ = new ArrayList<String>(positions);
    Thread thread = new Thread(this, "GpsdServer");
    thread.setDaemon(true);
    thread.start();
  }

  public int port() {
    return server_.getLocalPort();
  }

  private synchronized String nextPosition() {
    return positions_.size() > 1 ? positions_.remove(0) : positions_.get(0);
  }

  public void run() {
    try {
      while (true) {
        Socket client = server_.accept();
        new Thread(() -> serve(client)).start();
      }
    } catch (Exception e) {
      System.out.println("GpsdServer: " + e);
    }
  }

  private void serve(Socket client) {
    try (Socket socket = client) {
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
      String line;
      while ((line = in.readLine()) != null) {
        StringBuilder reply = new StringBuilder("GPSD");
        for (char c : line.trim().toUpperCase().toCharArray()) {
          // Every letter but P gets "?" here, even letters real gpsd answers, such as A for
          // altitude.
          reply.append(',').append(c).append('=').append(c == 'P' ? nextPosition() : "?");
        }
        out.println(reply);
      }
    } catch (Exception e) {
      System.out.println("GpsdServer: " + e);
    }
  }

  public static void main(String[] args) throws Exception {
    List<String> positions = new ArrayList<String>();
    for (String arg : Arrays.copyOfRange(args, 1, args.length)) {
      positions.add(arg.replace(',', ' '));
    }
    new GpsdServer(Integer.parseInt(args[0]), positions);
    System.out.println("gpsd stand-in on 127.0.0.1:" + args[0] + "; Enter stops it");
    System.in.read();
  }
}
