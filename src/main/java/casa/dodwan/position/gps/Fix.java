package casa.dodwan.position.gps;

import casa.dodwan.util.Time;

/**
 * a GPS fix i.e. a latitude/longitude at a certain date.
 */
public class Fix {
    /**
     * Degrees to radians, used only for the cosine of the latitude.
     */
    static final double RADIANS_PER_DEGREE = Math.PI / 180.0;
    // Meters per degree of latitude (60 nautical miles).
    static final double METERS_PER_DEGREE = 111120.0;
    private double lat_;
    private double lon_;
    /**
     * -1 marks speed and time as not yet known; update() skips the speed computation while time_
     * is -1.
     */
    private double speed_ = -1;
    private long time_ = -1;

    public Fix() {
    }

    public Fix(double lat, double lon, double speed, long time) {
        set(lat, lon, speed, time);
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
    public void set(double lat, double lon, double speed, long time) {
        lat_ = lat;
        lon_ = lon;
        speed_ = speed;
        time_ = time;
    }

    /**
     * @return Speed over the ground in meters per second.
     */
    public double speed() {
        return speed_;
    }

    public long time() {
        return time_;
    }

    @Override
    public String toString() {
        return "Fix(lat=" + lat_ + ", lon=" + lon_ + ", time= " + time_ + ", speed= " + speed_ + " m/s ["
                + (speed_ * 3.6) + " km/h])";
    }

    /**
     * Sets latitude and longitude and updates time and speed fields.
     * 
     * @param lat Latitude in decimal degrees.
     * @param lon Longitude in decimal degrees.
     */
    public void update(double lat, double lon) {
        long oldTime = time_;
        double oldLat = lat_;
        double oldLon = lon_;
        time_ = Time.currentTimeMillis();
        lat_ = lat;
        lon_ = lon;

        // Flat-earth approximation. At lat 60, cos is 0.5, so a 0.001 degree longitude change is
        // 0.0005 * 111120, about 55.6 m. Two updates in the same millisecond give a zero dTime and
        // an infinite or NaN speed.
        if (oldTime != -1) {
            double dTime = (time_ - oldTime) / 1000.0;
            double dLat = lat_ - oldLat;
            // The longitude difference is scaled by the cosine of the new latitude, not the old
            // one.
            double dLon = (lon_ - oldLon) * Math.cos(lat * RADIANS_PER_DEGREE);
            double dist = Math.sqrt(dLat * dLat + dLon * dLon) * METERS_PER_DEGREE;
            speed_ = dist / dTime;
        }
    }

    public void update(Position pos) {
        update(pos.latitude(), pos.longitude());
    }
}
