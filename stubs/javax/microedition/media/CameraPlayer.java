// Stand-in for a JSR-135 camera: the "capture://video" Player with its VideoControl. The preview
// draws nothing on the canvas; getSnapshot draws a frame (counter, time, shapes) with java.awt and
// encodes it with javax.imageio. Image type: null (PNG), "png", "jpeg"/"jpg", or
// "encoding=<type>[&width=<w>&height=<h>]"; the default size is the 320x240 source size.
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

class CameraPlayer implements Player, VideoControl {

	private static final int SOURCE_WIDTH = 320;
	private static final int SOURCE_HEIGHT = 240;

	private int state = UNREALIZED;
	private int frames;

	public void realize() {
		if( state == UNREALIZED ) {
			state = REALIZED;
		}
	}

	public void prefetch() {
		realize();
		if( state == REALIZED ) {
			state = PREFETCHED;
		}
	}

	/**
	 * Unlike JSR-135, which throws IllegalStateException on a closed Player, this stub moves even
	 * a CLOSED player to STARTED.
	 */
	public void start() {
		prefetch();
		state = STARTED;
	}

	public void stop() {
		if( state == STARTED ) {
			state = PREFETCHED;
		}
	}

	public void deallocate() {
		if( state != CLOSED && state != UNREALIZED ) {
			state = REALIZED;
		}
	}

	public void close() {
		state = CLOSED;
	}

	public long setMediaTime( long now ) throws MediaException {
		throw new MediaException( "live source" );
	}

	public long getMediaTime() {
		return TIME_UNKNOWN;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return "video/x-capture";
	}

	public void setLoopCount( int count ) {
	}

	/**
	 * Listeners are ignored, so no PlayerListener events are ever sent, unlike JSR-135.
	 */
	public void addPlayerListener( PlayerListener listener ) {
	}

	public void removePlayerListener( PlayerListener listener ) {
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	/**
	 * A null type throws NullPointerException here, where JSR-135 throws IllegalArgumentException.
	 */
	public Control getControl( String type ) {
		if( type.equals( "VideoControl" ) || type.equals( "javax.microedition.media.control.VideoControl" ) ) {
			return this;
		}
		return null;
	}

	/**
	 * Only USE_DIRECT_VIDEO is accepted here; JSR-135 also accepts USE_GUI_PRIMITIVE and returns a
	 * GUI component for it.
	 */
	public Object initDisplayMode( int mode, Object container ) {
		if( mode != USE_DIRECT_VIDEO ) {
			throw new IllegalArgumentException( "only USE_DIRECT_VIDEO" );
		}
		return null;
	}

	public void setDisplayLocation( int x, int y ) {
	}

	public int getSourceWidth() {
		return SOURCE_WIDTH;
	}

	public int getSourceHeight() {
		return SOURCE_HEIGHT;
	}

	public void setDisplaySize( int width, int height ) {
	}

	public void setDisplayFullScreen( boolean fullScreen ) {
	}

	public void setVisible( boolean visible ) {
	}

	public byte[] getSnapshot( String imageType ) throws MediaException {
		String encoding = "png";
		int width = SOURCE_WIDTH;
		int height = SOURCE_HEIGHT;
		if( imageType != null ) {
			String[] parameters = imageType.split( "&" );
			for( int i = 0; i < parameters.length; i++ ) {
				String parameter = parameters[ i ];
				String value = parameter.substring( parameter.indexOf( '=' ) + 1 );
				try {
					if( parameter.startsWith( "width=" ) ) {
						width = Integer.parseInt( value );
					} else if( parameter.startsWith( "height=" ) ) {
						height = Integer.parseInt( value );
					} else if( parameter.indexOf( '=' ) == -1 || parameter.startsWith( "encoding=" ) ) {
						encoding = value;
					}
				} catch( NumberFormatException e ) {
					throw new MediaException( "bad image type " + imageType );
				}
			}
		}
		if( width <= 0 || height <= 0 ) {
			throw new MediaException( "bad image type " + imageType );
		}

		frames++;
		BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
		Graphics2D g = image.createGraphics();
		g.setColor( new Color( 40, 90, 160 ) );
		g.fillRect( 0, 0, width, height );
		g.setColor( Color.ORANGE );
		g.fillOval( ( frames * 20 ) % width, height / 3, height / 3, height / 3 );
		g.setColor( Color.GREEN );
		g.fillRect( width / 2, height * 2 / 3, width / 3, height / 4 );
		g.setColor( Color.WHITE );
		g.drawString( "frame " + frames, 8, 20 );
		g.drawString( new SimpleDateFormat( "HH:mm:ss" ).format( new Date() ), 8, 40 );
		g.dispose();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			if( !ImageIO.write( image, encoding, bytes ) ) {
				throw new MediaException( "unsupported encoding " + encoding );
			}
		} catch( IOException e ) {
			throw new MediaException( e.toString() );
		}
		return bytes.toByteArray();
	}

}
