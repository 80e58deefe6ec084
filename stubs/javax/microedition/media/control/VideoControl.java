// Stand-in for JSR-135 javax.microedition.media.control.VideoControl (camera preview and
// snapshots); implemented by the capture://video player, see javax.microedition.media.CameraPlayer.
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode( int mode, Object container );

	void setDisplayLocation( int x, int y );

	int getSourceWidth();

	int getSourceHeight();

	void setDisplaySize( int width, int height ) throws MediaException;

	void setDisplayFullScreen( boolean fullScreen ) throws MediaException;

	void setVisible( boolean visible );

	byte[] getSnapshot( String imageType ) throws MediaException;

}
