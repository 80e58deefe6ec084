// Stand-in for JSR-135 javax.microedition.media.Manager, replacing microemu-midp's (whose
// createPlayer(String) returns null; nothing in MicroEmulator calls its other members): only the
// camera, "capture://video". Must come before microemu-midp on the class path.
package javax.microedition.media;

import java.io.IOException;

public final class Manager {

	private Manager() {
	}

	public static Player createPlayer( String locator ) throws IOException, MediaException {
		if( !"capture://video".equals( locator ) ) {
			throw new MediaException( "unsupported locator " + locator );
		}
		return new CameraPlayer();
	}

}
