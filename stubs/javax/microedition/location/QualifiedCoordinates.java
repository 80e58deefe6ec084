// Stand-in for JSR-179 javax.microedition.location.QualifiedCoordinates (built-in GPS); no
// accuracy values are kept.
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {

	public QualifiedCoordinates( double latitude, double longitude ) {
		super( latitude, longitude );
	}

}
