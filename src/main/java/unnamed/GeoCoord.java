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

    private static final double LN2 = 0.6931471805599453;
    private static final double SQRT2 = 1.4142135623730951;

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

    /**
     * Натуральный логарифм без Math.log (в CLDC 1.1 его нет): value = m * 2^k, m от 1/sqrt(2)
     * до sqrt(2), ln m = 2 atanh((m - 1) / (m + 1)) рядом. Ноль, отрицательные, NaN и
     * бесконечность дают то же, что Math.log.
     */
    public void log() {
        if (value > 0 && value < Double.POSITIVE_INFINITY) {
            int k = 0;
            double m = value;
            for (; m > SQRT2; k++) {
                m /= 2;
            }
            for (; m < SQRT2 / 2; k--) {
                m *= 2;
            }
            double z = (m - 1) / (m + 1);
            double term = 2 * z;
            double sum = 0;
            for (int n = 1; n < 40; n += 2) {
                sum += term / n;
                term *= z * z;
            }
            value = sum + k * LN2;
        } else if (value <= 0) {
            value = value == 0 ? Double.NEGATIVE_INFINITY : Double.NaN;
        }
    }

    /**
     * e^value без Math.exp: value = k ln 2 + r, |r| <= ln 2 / 2, e^r рядом Тейлора, затем
     * k раз на 2. За +-800 результат и так бесконечность или ноль.
     */
    public void exp() {
        double x = Math.min(Math.max(value, -800), 800);
        int k = (int) Math.floor(x / LN2 + 0.5);
        double r = x - k * LN2;
        double term = 1;
        double sum = 1;
        for (int n = 1; n < 25; n++) {
            term *= r / n;
            sum += term;
        }
        for (; k > 0; k--) {
            sum *= 2;
        }
        for (; k < 0; k++) {
            sum /= 2;
        }
        value = sum;
    }

    /**
     * Арктангенс без Math.atan: для |value| > 1 atan = pi/2 - atan(1/|value|); угол трижды
     * делится пополам (atan x = 2 atan(x / (1 + sqrt(1 + x^2)))), остаток рядом.
     */
    public void atan() {
        double x = Math.abs(value);
        boolean inverse = x > 1;
        if (inverse) {
            x = 1 / x;
        }
        for (int i = 0; i < 3; i++) {
            x = x / (1 + Math.sqrt(1 + x * x));
        }
        double term = x;
        double sum = 0;
        for (int n = 1; n < 40; n += 2) {
            sum += (n & 2) == 0 ? term / n : -term / n;
            term *= x * x;
        }
        sum *= 8;
        if (inverse) {
            sum = Math.PI / 2 - sum;
        }
        value = value < 0 ? -sum : sum;
    }

    public long toLong() {
        return (long) value;
    }

    /**
     * Plain decimal with eight fraction digits and no exponent, so that GeoCoord(String) reads
     * it back.
     */
    public String toString() {
        long scaled = (long) Math.floor(Math.abs(value) * 100000000.0 + 0.5);
        String fraction = Long.toString(100000000L + scaled % 100000000L).substring(1);
        StringBuffer sb = new StringBuffer();
        if (value < 0 && scaled != 0) {
            sb.append('-');
        }
        return sb.append(scaled / 100000000L).append('.').append(fraction).toString();
    }
}
