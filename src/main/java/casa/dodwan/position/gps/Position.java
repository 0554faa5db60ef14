package casa.dodwan.position.gps;

/**
 * a GPS position i.e. latitude/longitude at a certain date.
 */
public class Position {
    private static final double RADIANS_PER_DEGREE = Math.PI / 180.0;
    // Meters per degree of latitude (60 nautical miles).
    private static final double METERS_PER_DEGREE = 111120.0;

    public static void main(String[] args) {
        Position pos0 = new Position(0, 0, -1, -1, 0);
        Position posNW = new Position(+45, -45, -1, -1, 0);
        Position posSW = new Position(-45, -45, -1, -1, 0);
        Position posSE = new Position(-45, +45, -1, -1, 0);
        Position posNE = new Position(+45, +45, -1, -1, 0);

        Position Damgan = new Position(47.5126, -2.60971, -1, -1, 0);
        Position Plescop = new Position(47.70108, -2.81116, -1, -1, 0);
        Position Loudia = new Position(48.18565, -2.77263, -1, -1, 0);
        System.out.println(Damgan.trackTo(Plescop));
        System.out.println(Damgan.distanceTo(Plescop));
        System.out.println(Plescop.trackTo(Damgan));
        System.out.println(Plescop.distanceTo(Damgan));
        System.out.println(Loudia.trackTo(Plescop));
        System.out.println(Loudia.distanceTo(Plescop));

        System.out.println(pos0.trackTo(posNW));
        System.out.println(pos0.trackTo(posSW));
        System.out.println(pos0.trackTo(posSE));
        System.out.println(pos0.trackTo(posNE));
        System.out.println(posSW.trackTo(posNW));
        System.out.println(posNW.trackTo(posSW));
        System.out.println(posSE.trackTo(posNE));
        System.out.println(posNE.trackTo(posSE));
        System.out.println(posSW.trackTo(posNE));
        System.out.println(posNW.trackTo(posSE));
        System.out.println(posSE.trackTo(posNW));
        System.out.println(posNE.trackTo(posSW));
    }

    private double lat_ = 0;
    private double lon_ = 0;
    /**
     * -1 in speed_, time_ and track_ means the value is unknown.
     */
    private double speed_ = -1;         // Speed over the ground in meters per second.
    private long time_ = -1;            // Time in milliseconds since 'epoch'.
    private double track_ = -1;         // Track angle in degrees True.

    public Position(double lat, double lon, double track, double speed, long time) {
        set(lat, lon, track, speed, time);
    }

    public Position(Position other) {
        set(other.lat_, other.lon_, other.track_, other.speed_, other.time_);
    }

    /**
     * Adds latitude and longitude component by component; track, speed and time are left
     * unchanged.
     */
    public void add(Position other) {
        lat_ += other.lat_;
        lon_ += other.lon_;
    }

    /**
     * Flat-earth approximation in meters, good for short distances: 1 degree of latitude is 111120
     * m. Longitude is scaled by this position's latitude, so a.distanceTo(b) and b.distanceTo(a)
     * can differ slightly.
     */
    public double distanceTo(Position other) {
        double dLat = other.lat_ - lat_;
        double dLon = (other.lon_ - lon_) * Math.cos(lat_ * RADIANS_PER_DEGREE);
        double dist = Math.sqrt(dLat * dLat + dLon * dLon) * METERS_PER_DEGREE;

        return dist;
    }

    public double latitude() {
        return lat_;
    }

    public double longitude() {
        return lon_;
    }

    /**
     * Sets data.
     * 
     * @param lat Latitude in decimal degrees.
     * @param lon Longitude in decimal degrees.
     * @param speed Speed over the ground in meters per second.
     * @param time Time in milliseconds since 'epoch'.
     */
    public void set(double lat, double lon, double track, double speed, long time) {
        lat_ = lat;
        lon_ = lon;
        track_ = track;
        speed_ = speed;
        time_ = time;
    }

    public void setLatitude(double lat) {
        lat_ = lat;
    }

    public void setLongitude(double lon) {
        lon_ = lon;

    }

    /**
     * @param speed Speed over the ground in meters per second.
     */
    public void setSpeed(double speed) {
        speed_ = speed;
    }

    /**
     * @param time Time in milliseconds since 'epoch'.
     */
    public void setTime(long time) {
        time_ = time;
    }

    public void setTrack(double track) {
        track_ = track;
    }

    /**
     * @return Speed over the ground in meters per second.
     */
    public double speed() {
        return speed_;
    }

    public void subtract(Position other) {
        lat_ -= other.lat_;
        lon_ -= other.lon_;
    }

    public long time() {
        return time_;
    }

    @Override
    public String toString() {
        return 
            "Position(" + 
            "lat=" + lat_ + 
            ", lon=" + lon_ + 
            ", track=" + track_ + 
            ", speed=" + speed_ + 
            ", time=" + time_ + 
            ")"
        ;
    }

    public double track() {
        return track_;
    }

    /**
     * Returns the bearing needed to get from this position to the other one, measured
     * clockwise from north in degrees: a bearing of 90° is due east.
     */
    public double trackTo(Position other) {
        double dLat = other.lat_ - lat_;
        double dLon = (other.lon_ - lon_) * Math.cos(lat_ * RADIANS_PER_DEGREE);

        double track;
        if (dLon == 0.0) {
            if (dLat >= 0.0) {
                track = +90.0;
            } else {
                track = -90.0;
            }
        } else {
            // atan gives the angle counterclockwise from east in (-90, 90), which covers only the
            // eastern half-plane.
            track = Math.atan(dLat / dLon) / RADIANS_PER_DEGREE;
        }

        // Moves western targets into the other half-plane; 90 - track below then converts to a
        // clockwise bearing from north.
        if (dLon < 0.0) {
            track -= 180.0;
        }

        return 90.0 - track;
    }
}
