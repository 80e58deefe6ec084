// Stand-in for JSR-179 javax.microedition.location.LocationProvider (built-in GPS). The position
// comes from the system properties stub.gps.latitude and stub.gps.longitude (decimal degrees),
// read at every getLocation; without them there is no fix.
package javax.microedition.location;

public class LocationProvider {

	public static final int TEMPORARILY_UNAVAILABLE = 2;
	public static final int OUT_OF_SERVICE = 3;

	private LocationProvider() {
	}

	public static LocationProvider getInstance( Criteria criteria ) throws LocationException {
		return new LocationProvider();
	}

	public Location getLocation( int timeout ) throws LocationException, InterruptedException {
		String latitude = System.getProperty( "stub.gps.latitude" );
		String longitude = System.getProperty( "stub.gps.longitude" );
		if( latitude == null || longitude == null ) {
			throw new LocationException( "no position: stub.gps.latitude / stub.gps.longitude not set" );
		}
		try {
			return new Location( new QualifiedCoordinates( Double.parseDouble( latitude ), Double.parseDouble( longitude ) ) );
		} catch( NumberFormatException e ) {
			throw new LocationException( "bad position: " + latitude + ", " + longitude );
		}
	}

}
