/*
 * Checks position handling: a PositionSource reading from a local gpsd test server or returning a
 * fixed point, GpsdClient deriving speed and track from two readings, distance and bearing on
 * Position, Fix speed after an update, and repositories that drop expired entries when displayed.
 * The gpsd test server is created with port 0, and clients connect to the port read back from
 * port().
 */
package casa.dodwan.position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import casa.dodwan.position.gps.Fix;
import casa.dodwan.position.gps.FixManager;
import casa.dodwan.position.gps.GpsdClient;
import casa.dodwan.position.gps.Position;
import casa.dodwan.position.gps.PositionRepository;
import casa.dodwan.position.gps.PositionSource;
import casa.dodwan.util.Time;

import gpsd.GpsdServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;

public class PositionTest {
    private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

    @Test
    public void aPositionSourceReadsGpsdOrStaysWhereItIs() throws Exception {
        GpsdServer gpsd = new GpsdServer(0, Arrays.asList("47.5126 -2.60971", "?", "47.70108 -2.81116"));
        PositionSource source = new PositionSource(LOCAL, gpsd.port());
        assertEquals(47.5126, source.read().latitude(), 1e-9);
        // The "?" line gives no position, so this read returns null. The next read returns the
        // third line.
        assertNull(source.read());
        assertEquals(-2.81116, source.read().longitude(), 1e-9);

        PositionSource fixed = new PositionSource(48.0, -3.0);
        Position here = fixed.read();
        assertEquals(48.0, here.latitude(), 0);
        // A fixed source stamps each reading with the current time.
        assertTrue(Time.currentTimeMillis() - here.time() < 1000);
    }

    @Test
    public void gpsdClientGivesSpeedAndTrackFromTwoPositions() throws Exception {
        // The second reading is 0.001 degree due north of the first.
        GpsdServer gpsd = new GpsdServer(0, Arrays.asList("47.0 -2.0", "47.001 -2.0"));
        GpsdClient client = new GpsdClient(LOCAL, gpsd.port());
        Position first = client.getPosition();
        // The first reading has no earlier one to compare with, so speed is -1.
        assertEquals(-1, first.speed(), 0);
        Thread.sleep(200);
        Position second = client.getPosition();
        assertEquals(0, second.track(), 1e-6);
        // 0.001 degree times 111120 m per degree is 111.12 m, divided by the seconds between the
        // two timestamps.
        double expected = 111.12 / ((second.time() - first.time()) / 1000.0);
        assertEquals(expected, second.speed(), 1e-6);
    }

    @Test
    public void distancesAndTracksBetweenPositions() {
        Position origin = new Position(0, 0, -1, -1, 0);
        // One degree of latitude counts as 111120 m.
        assertEquals(111120.0, origin.distanceTo(new Position(1, 0, -1, -1, 0)), 1e-6);
        assertEquals(90.0, origin.trackTo(new Position(0, 1, -1, -1, 0)), 1e-9);
        // Tracks are bearings measured clockwise from north: east is 90, south 180 and south-west
        // 225.
        assertEquals(225.0, origin.trackTo(new Position(-1, -1, -1, -1, 0)), 1e-9);
        assertEquals(180.0, origin.trackTo(new Position(-1, 0, -1, -1, 0)), 1e-9);
    }

    @Test
    public void aFixComputesItsSpeedFromItsLastUpdate() throws Exception {
        Fix fix = new Fix();
        fix.update(60.0, 10.0);
        assertEquals(-1, fix.speed(), 0);
        long before = fix.time();
        Thread.sleep(100);
        fix.update(60.0, 10.001);
        // At latitude 60, a degree of longitude shrinks by cos 60° = 0.5, so 0.001 degree is 55.56
        // m.
        double dist = 0.001 * Math.cos(Math.PI / 3) * 111120.0;
        assertEquals(dist / ((fix.time() - before) / 1000.0), fix.speed(), 1e-6);
    }

    @Test
    public void repositoriesDropWhatIsPastItsDeadlineWhenShown() throws Exception {
        long now = Time.currentTimeMillis();
        PositionRepository positions = new PositionRepository();
        // Each repository gets one entry whose deadline passed 1 ms ago and one due a minute from
        // now.
        positions.put("old", new Position(1, 1, -1, -1, 0), now - 1);
        positions.put("new", new Position(2, 2, -1, -1, 0), now + 60000);
        FixManager fixes = new FixManager();
        fixes.put("old", new Fix(1, 1, 0, 0), now - 1);
        fixes.put("new", new Fix(2, 2, 0, 0), now + 60000);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Standard output is captured for the display calls and restored in the finally block even
        // if one of them throws.
        System.setOut(new PrintStream(bytes, true));
        try {
            positions.display();
            fixes.display();
            positions.display(null);
            fixes.display();
        } finally {
            System.setOut(out);
        }
        String shown = bytes.toString();
        assertTrue(shown.contains("key= new, pos= Position(lat=2.0"));
        assertTrue(shown.contains("key= new, deadline= " + (now + 60000)));
        // The expired entries never appear, not even in the first display of each repository.
        assertTrue(!shown.contains("key= old"));
    }
}
