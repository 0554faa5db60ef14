/*
 * Queries a position server over one TCP connection, one line per request and exactly one line per
 * reply. getPosition parses a "GPSD,P=lat lon" reply into a Position, then sets speed and track
 * from the last successfully parsed position.
 */
package casa.dodwan.position.gps;

import casa.dodwan.util.Time;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

public class GpsdClient {
    private BufferedReader in_;
    private Socket localSocket_;
    private Position oldPosition_ = null;
    private PrintWriter out_;

    public GpsdClient(InetAddress address, int port) throws Exception {
        localSocket_ = new Socket(address, port);
        // Autoflush makes println send each request at once; otherwise readLine could block
        // waiting for a reply to a request that was never sent.
        out_ = new PrintWriter(localSocket_.getOutputStream(), true);
        in_ = new BufferedReader(new InputStreamReader(localSocket_.getInputStream()));
    }

    public String ask(String request) throws Exception {
        out_.println(request);
        String reply = in_.readLine();
        return reply;
    }

    public Position getPosition() throws Exception {
        out_.println("p");
        String line = in_.readLine();
        if (line == null || !line.startsWith("GPSD,P="))
            return null;
        // Dropping the 7-character prefix turns "GPSD,P=47.5 -2.6" into "47.5 -2.6", which splits
        // into two numbers. A "?" reply or a malformed reply returns null before oldPosition_ is
        // touched.
        String reply = line.substring(7);

        if (reply.startsWith("?"))
            return null;
        String[] values = reply.split(" ");

        if (values.length != 2)
            return null;
        double lat = Double.parseDouble(values[0]);
        double lon = Double.parseDouble(values[1]);
        long time = Time.currentTimeMillis();
        Position currentPosition = new Position(lat, lon, -1, -1, time);

        if (oldPosition_ != null) {
            long elapsed = currentPosition.time() - oldPosition_.time();
            double dist = oldPosition_.distanceTo(currentPosition);
            double track = oldPosition_.trackTo(currentPosition);
            // elapsed is in milliseconds and dist in meters, so 10 m over 2000 ms gives 10 / 2000
            // * 1000 = 5 m/s. A zero elapsed gives Infinity, or NaN if dist is also zero.
            double speed = dist / elapsed * 1000;

            currentPosition.setSpeed(speed);
            currentPosition.setTrack(track);
        }
        
        oldPosition_ = currentPosition;

        return currentPosition;
    }
}
