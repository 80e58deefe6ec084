/*
 * Checks GeoCoord's decimal parsing and arithmetic by running forward and inverse Web Mercator
 * conversions on fixed points and comparing exact pixel counts and eight-decimal strings. Each
 * helper builds its result step by step in place on GeoCoord objects, so any change to rounding or
 * operation order shows up here.
 */
package tv.sylatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import unnamed.GeoCoord;

/**
 * GeoCoord on known Web Mercator points (world W = 65536 px: zoom 11, Level 8), each chained as MapState chains it
 * (lonToX, latToY, xToString, yToString); MapTest meets 55.75, 37.61 again through the app.
 */
public class GeoCoordTest {
    private static final int W = 65536;

    private static long lonToX(String lon) {
        GeoCoord x = new GeoCoord(lon);
        x.add(180);
        // Multiplying before dividing keeps precision: 37.61 gives 217.61 × 65536 / 360 ≈
        // 39614.69, and toLong yields 39614, so the fraction is dropped.
        x.multiply(W);
        x.divide(360);
        return x.toLong();
    }

    private static long latToY(String lat) {
        GeoCoord phi = new GeoCoord(lat);
        phi.multiplyBy(GeoCoord.PI);
        phi.divide(180);
        // A copy, so phi keeps the angle while y becomes its sine.
        GeoCoord y = new GeoCoord(phi);
        y.sin();
        GeoCoord below = new GeoCoord(1);
        below.subtract(y);
        y.add(1);
        y.divideBy(below);
        y.log();
        y.multiply(W);
        y.divideBy(GeoCoord.PI);
        // The -4 both scales by 1/4 and flips the sign, since y grows southward; with the W/2
        // added next, latitude 0 lands on 32768.
        y.divide(-4);
        y.add(W / 2);
        return y.toLong();
    }

    private static String xToString(long x) {
        // The offset is multiplied by 360 as a long before dividing: 39614 gives 6846 × 360 /
        // 65536 ≈ 37.6062.
        GeoCoord lon = new GeoCoord((x - W / 2) * 360L);
        lon.divide(W);
        return lon.toString();
    }

    private static String yToString(long y) {
        GeoCoord lat = new GeoCoord(W / 2 - y);
        lat.multiplyBy(GeoCoord.TWO_PI);
        lat.divide(W);
        // Inverse Mercator: 2·atan(e^(2π(W/2−y)/W)) − π/2, then radians to degrees.
        lat.exp();
        lat.atan();
        lat.multiply(2);
        lat.subtract(GeoCoord.HALF_PI);
        lat.multiply(180);
        lat.divideBy(GeoCoord.PI);
        return lat.toString();
    }

    @Test
    public void convertsKnownPoints() {
        assertEquals(39614, lonToX("37.61"));
        assertEquals(20488, latToY("55.75"));
        // Dividing a pixel by the 256-px tile size gives the tile index: 39614 / 256 is tile 154.
        assertEquals(154, lonToX("37.61") / 256);
        assertEquals(80, latToY("55.75") / 256);
        assertEquals("37.60620117", xToString(39614));
        assertEquals("55.75184939", yToString(20488));
        // the centre of tile (154, 80), as sent to Google's static map
        assertEquals("55.37911045", yToString(80 * 256 + 128));
        assertEquals("37.26562500", xToString(154 * 256 + 128));
        assertEquals(W / 2, latToY("0"));
        assertEquals(3 * W / 4, lonToX("90"));
    }

    @Test
    public void readsAndWritesDecimalDegrees() {
        assertEquals("-6.50000000", new GeoCoord("-006.5").toString());
        assertEquals("0.00010000", new GeoCoord("1.0E-4").toString());
        // the geocoder's CSV ends with the longitude and a line break
        assertEquals("37.61000000", new GeoCoord("37.61\n").toString());
        for (String wrong : new String[] {"none", ""}) {
            try {
                new GeoCoord(wrong);
                fail(wrong);
            } catch (NumberFormatException expected) {
            }
        }
    }
}
