// Stand-in for JSR-179 javax.microedition.location.Location (built-in GPS): a valid fix made by
// the stand-in LocationProvider.
package javax.microedition.location;

public class Location {

	private QualifiedCoordinates coordinates;

	Location( QualifiedCoordinates coordinates ) {
		this.coordinates = coordinates;
	}

	public boolean isValid() {
		return true;
	}

	public QualifiedCoordinates getQualifiedCoordinates() {
		return coordinates;
	}

}
