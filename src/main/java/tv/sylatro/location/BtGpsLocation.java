/*
 * Gets a position from a GPS receiver that streams NMEA text over the connection URL set by
 * setUrl. Each isReady call opens the stream, scans at most 3000 bytes for a GPRMC sentence,
 * parses its latitude and longitude into the inherited fields and closes everything again. run
 * repeats this in a loop, posting a location or failure event to MainCanvas after each attempt and
 * then sleeping interval milliseconds.
 */
package tv.sylatro.location;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import unnamed.DebugLog;
import unnamed.GeoCoord;
import unnamed.LocationHandler;
import unnamed.MainCanvas;
import unnamed.TaskCommand;

public class BtGpsLocation extends LocationHandler implements Runnable {

	private String url;

	private StreamConnection connection;

	private InputStream input;
	private OutputStream output;

	private int byteCount;

	private boolean running;
	private int interval = -1;

	public final void setUrl( String uri ) {
		url = uri;
	}

	public final boolean isReady() {
		byteCount = 0;
		boolean result = false;
		String sentence = "";
		try {
			connection = ( StreamConnection) Connector.open( url );
			input = connection.openInputStream();
			int b;
			while( byteCount < 3000 ) {
				if( ( b = input.read() ) == -1 ) {
					// Returning here still runs the finally block, so the connection is closed on
					// every exit path.
					return result;
				}
				byteCount ++;
				if( b == '$' ) {
					byte[] header = new byte[ 5 ];
					// read may return fewer than five bytes; anything short of a full header ends
					// the attempt with false.
					int headerLength = input.read( header );
					if( headerLength == 5 ) {
						byteCount += 5;
						String sentenceName = new String( header );
						if( sentenceName.equals( "GPRMC" ) ) {
							StringBuffer buffer = new StringBuffer();
							while( true ) {
								// конец потока или превышен лимит - координат нет
								if( ( b = input.read() ) == -1 || byteCount >= 3000 ) {
									return result;
								}
								// Everything up to the next '$', from the comma after GPRMC
								// through the checksum, becomes the sentence text.
								if( b != '$' ) {
									buffer.append( ( char )b );
									byteCount ++;
								}
								else {
									sentence = buffer.toString();
									break;
								}
							}
							break;
						}
					} else {
						return result;
					}
				}
			}
			// If no GPRMC was found within the limit, sentence is still empty; parseSentence then
			// throws on charAt and the catch turns that into false.
			result = parseSentence( sentence );
		} catch( Exception e ) {
			result = false;
		} finally {
			closeConnections();
		}
		return result;
	}

	public void run() {
		running = true;
		while( running ) {
			boolean ready = isReady();
			// If running was cleared while isReady blocked on the stream, the loop ends without
			// posting a result.
			if( ! running ) {
				break;
			}

			TaskCommand c;
			if( ready ) {
				c = TaskCommand.createLocation( latitude, longitude );
			} else {
				c = TaskCommand.createLocationFailed();
			}

			MainCanvas.enqueueEvent( c );

			try {
				Thread.sleep( interval );
			} catch( Exception e ) {}
		}
	}

	private void closeConnections() {
		try { input.close(); } catch( Exception e ) {}
		try { output.close(); } catch( Exception e ) {}
		try { connection.close(); } catch( Exception e ) {}
		input = null;
		output = null;
		connection = null;
	}

	// $GPRMC,092750.000,A,5321.6802,N,00630.3372,W,0.02,31.66,280511,,,A*43
	// номер № 2  и номер № 4 - координаты
	private boolean parseSentence( String sentence ) {
		// The sentence starts after "$GPRMC". For ",092750.000,A,5321.6802,N,00630.3372,W,…" the
		// status after the time must be 'A', giving "5321.6802" and "00630.3372". S and W make
		// the value negative.
		boolean result = false;
		int left = sentence.indexOf( ',', 1 );
		DebugLog.printInfo( sentence );
		if( sentence.charAt( left + 1 ) == 'A' ) {
			// For the sample, left is 11 and 'A' is at 12; left + 3 = 14 skips 'A' and its comma,
			// right becomes 23, so latitude is characters 14 to 22 with its hemisphere letter at
			// 24.
			int right = sentence.indexOf( ',', left + 3 );
			String latitudeText = sentence.substring( left + 3, right );
			latitude = ( sentence.charAt( right + 1 ) == 'S' ? "-" : "" ) + formatCoordinate( latitudeText );

			int end = sentence.indexOf( ',', right + 3 );
			String longitudeText = sentence.substring( right + 3, end );
			longitude = ( sentence.charAt( end + 1 ) == 'W' ? "-" : "" ) + formatCoordinate( longitudeText );

			result = true;
		}
		return result;
	}

	private static String formatCoordinate( String origin ) {
		String result = origin;
		int point = origin.indexOf( '.' );
		if( point != -1 ) {
			// The two digits before the point are minutes and everything before them is degrees:
			// "5321.6802" splits into "53" and "21.6802", "00630.3372" into "006" and "30.3372".
			String degreesText = origin.substring( 0, point - 2 );
			StringBuffer buffer = new StringBuffer();
			buffer.append( origin.charAt( point - 2 ) ).append( origin.charAt( point - 1 ) ).append( '.' ).append( origin.substring( point + 1 ) );
			String minutesText = buffer.toString();
			GeoCoord degrees = new GeoCoord( degreesText );
			GeoCoord minutes = new GeoCoord( minutesText );
			// Minutes are divided by 60 and added to the degrees; text with no point is returned
			// unchanged.
			minutes.divide( 60 );
			degrees.add( minutes );
			result = degrees.toString();
		}
		return result;
	}

}
