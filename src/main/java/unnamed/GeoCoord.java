package unnamed;

/**
 * Изменяемое число двойной точности для пересчёта координат карты (Web Mercator) и NMEA.
 * Каждая операция меняет сам объект.
 */
public final class GeoCoord
{
    public static final GeoCoord PI = new GeoCoord(Math.PI);
    public static final GeoCoord TWO_PI = new GeoCoord(2 * Math.PI);
    public static final GeoCoord HALF_PI = new GeoCoord(Math.PI / 2);

    private double value;

    private GeoCoord(double value) {
        this.value = value;
    }

    /**
     * Decimal degrees such as "55.75", "-006.5" or "1.0E-4"; anything else throws
     * NumberFormatException.
     */
    public GeoCoord(String s) {
        this(Double.parseDouble(s.trim()));
    }

    public GeoCoord(long n) {
        this((double) n);
    }

    public GeoCoord(GeoCoord g) {
        this(g.value);
    }

    public void add(int n) {
        value += n;
    }

    public void add(GeoCoord g) {
        value += g.value;
    }

    public void subtract(GeoCoord g) {
        value -= g.value;
    }

    public void multiply(int n) {
        value *= n;
    }

    public void multiplyBy(GeoCoord g) {
        value *= g.value;
    }

    public void divide(int n) {
        value /= n;
    }

    public void divideBy(GeoCoord g) {
        value /= g.value;
    }

    public void sin() {
        value = Math.sin(value);
    }

    public void log() {
        value = Math.log(value);
    }

    public void exp() {
        value = Math.exp(value);
    }

    public void atan() {
        value = Math.atan(value);
    }

    public long toLong() {
        return (long) value;
    }

    /**
     * Plain decimal with eight fraction digits and no exponent, so that GeoCoord(String) reads
     * it back.
     */
    public String toString() {
        long scaled = Math.round(Math.abs(value) * 100000000.0);
        String fraction = Long.toString(100000000L + scaled % 100000000L).substring(1);
        StringBuffer sb = new StringBuffer();
        if (value < 0 && scaled != 0) {
            sb.append('-');
        }
        return sb.append(scaled / 100000000L).append('.').append(fraction).toString();
    }
}
