package casa.dodwan.position.gps;

import casa.dodwan.util.Source;
import casa.dodwan.util.Time;
import casa.dodwan.util.Verbosity;

import java.net.InetAddress;

public class PositionSource implements Source<Position> {
    private GpsdClient gpsdClient_ = null;
    private Position position_ = null;

    public Verbosity verbosity = new Verbosity();

    /**
     * Constructor.
     * 
     * @param lat Latitude.
     * @param lon Longitude.
     * @throws Exception
     */
    public PositionSource(double lat, double lon) throws Exception {
        // Fixed-position mode: track and speed are 0, and read() refreshes only the time.
        position_ = new Position(lat, lon, 0, 0, 0);
    }

    /**
     * Constructor.
     * 
     * @param address IP address of the source.
     * @param port Port at which the Gpsd server is running.
     * @throws Exception
     */
    public PositionSource(InetAddress address, int port) throws Exception {
        gpsdClient_ = new GpsdClient(address, port);
    }

    /**
     * Reads a new position from the source.
     * 
     * @return The new position.
     */
    public Position read() throws Exception {
        if (verbosity.isEnabled()) {
            System.out.println("PositionSource.read()");
        }
        if (gpsdClient_ != null) {
            // position_ becomes null when gpsd has no fix or sends an unexpected reply, and read()
            // then returns null.
            position_ = gpsdClient_.getPosition();
        } else {
            position_.setTime(Time.currentTimeMillis());
        }
        if (position_ == null) {
            return null;
        } else {
            // Returns a copy, so callers cannot change position_, which fixed-position mode reuses
            // on every read.
            return new Position(position_);
        }
    }
}
