// Stand-in for JSR-179 javax.microedition.location.Coordinates (built-in GPS).
package javax.microedition.location;

public class Coordinates {

	private double latitude;
	private double longitude;

	/**
	 * No range check here, unlike JSR-179, whose constructor also takes an altitude and throws
	 * IllegalArgumentException for out-of-range values.
	 */
	public Coordinates( double latitude, double longitude ) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

}
