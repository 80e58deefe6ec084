/*
 * Shows a live camera preview on a Canvas and grabs still images from it through MMAPI.
 * drawSnapshot must run first: it builds the capture player and video control that takeSnapshot
 * and release use.
 */
package tv.sylatro.mmapi;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import unnamed.CameraHandler;

public class Camera extends CameraHandler {

	private Player player;
	private VideoControl videoControl;

	public final void drawSnapshot( Canvas canvas, int x, int y, int width ) throws IOException, MediaException {
		player = Manager.createPlayer( "capture://video" );
		player.realize();
		videoControl = ( VideoControl ) player.getControl( "VideoControl" );
		videoControl.initDisplayMode( VideoControl.USE_DIRECT_VIDEO, canvas );
		try {
			videoControl.setDisplayLocation( x, y );
			int w = videoControl.getSourceWidth();
			int h = videoControl.getSourceHeight();
			// Shows the preview at the camera's native size; if placing or sizing it fails, the
			// catch shows it full screen instead.
			videoControl.setDisplaySize( w, h );
		} catch( MediaException e ) {
			videoControl.setDisplayFullScreen( true );
		}
		videoControl.setVisible( true );
		player.start();
	}

	public final byte[] takeSnapshot( String type ) throws MediaException {
		// type is passed straight to getSnapshot; null asks for the platform's default image
		// format.
		return videoControl.getSnapshot( type );
	}

	public final void release() {
		// The preview is hidden before the player is closed; a preview that never came up does
		// not keep the player open.
		try { videoControl.setVisible( false ); } catch( Exception e ) {}
		player.close();
	}

}
