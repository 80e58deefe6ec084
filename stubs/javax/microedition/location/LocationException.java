// Stand-in for JSR-179 javax.microedition.location.LocationException (built-in GPS).
package javax.microedition.location;

public class LocationException extends Exception {

	public LocationException() {
	}

	public LocationException( String message ) {
		super( message );
	}

}
