// Stand-in for a Bluetooth GPS receiver (serial port profile) on BlueCove's emulated stack: it
// offers "btspp://localhost:<0x1101>;name=GPS" and sends every connected peer one $GPRMC sentence a
// second until the peer closes. The position is read for each sentence from the system properties
// stub.gps.latitude and stub.gps.longitude (decimal degrees); while they are unset the sentences
// say "no fix" (status V).
// Own JVM: java -cp <classes and jars> -Dbluecove.stack=emulator
//   -Dbluecove.emu.rmiRegistryHost=localhost -Dstub.gps.latitude=... -Dstub.gps.longitude=...
//   gpsdevice.GpsReceiver   (after starting com.intel.bluetooth.emu.EmuServer)
// Inside a test JVM: EmulatorTestsHelper.startInProcessServer(), then startInNewStack().
package gpsdevice;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.TimeZone;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.EmulatorTestsHelper;

public class GpsReceiver implements Runnable {

	private StreamConnection connection;

	private GpsReceiver( StreamConnection connection ) {
		this.connection = connection;
	}

	public static void main( String[] args ) throws IOException {
		serve();
	}

	/** Starts the receiver on its own emulated device, on a new thread; returns that thread. */
	public static Thread startInNewStack() throws BluetoothStateException {
		return EmulatorTestsHelper.runNewEmulatorStack( new Runnable() {
			public void run() {
				try {
					serve();
				} catch( IOException e ) {
					e.printStackTrace();
				}
			}
		} );
	}

	/** Makes this device discoverable and serves each connection on its own thread, for ever. */
	public static void serve() throws IOException {
		LocalDevice.getLocalDevice().setDiscoverable( DiscoveryAgent.GIAC );
		StreamConnectionNotifier notifier = ( StreamConnectionNotifier )Connector.open( "btspp://localhost:" + new UUID( 0x1101 ) + ";name=GPS" );
		System.out.println( "GPS receiver " + LocalDevice.getLocalDevice().getBluetoothAddress() + " ready" );
		while( true ) {
			new Thread( new GpsReceiver( notifier.acceptAndOpen() ) ).start();
		}
	}

	public void run() {
		try {
			OutputStream output = connection.openOutputStream();
			while( true ) {
				output.write( sentence().getBytes() );
				output.flush();
				Thread.sleep( 1000 );
			}
		} catch( Exception e ) {
			// the peer has closed the link
		} finally {
			try { connection.close(); } catch( IOException e ) {}
		}
	}

	/** "$GPRMC,hhmmss.000,A,ddmm.mmmm,N,dddmm.mmmm,E,0.0,0.0,ddmmyy,,,A*hh\r\n" for now (UTC). */
	static String sentence() {
		Calendar now = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
		String time = pad( now.get( Calendar.HOUR_OF_DAY ), 2 ) + pad( now.get( Calendar.MINUTE ), 2 ) + pad( now.get( Calendar.SECOND ), 2 ) + ".000";
		String date = pad( now.get( Calendar.DAY_OF_MONTH ), 2 ) + pad( now.get( Calendar.MONTH ) + 1, 2 ) + pad( now.get( Calendar.YEAR ) % 100, 2 );
		String latitude = System.getProperty( "stub.gps.latitude" );
		String longitude = System.getProperty( "stub.gps.longitude" );
		String body;
		if( latitude == null || longitude == null ) {
			body = "GPRMC," + time + ",V,,,,,,," + date + ",,,N";
		} else {
			body = "GPRMC," + time + ",A," + toNmea( Double.parseDouble( latitude ), 2, "NS" ) + "," + toNmea( Double.parseDouble( longitude ), 3, "EW" ) + ",0.0,0.0," + date + ",,,A";
		}
		int checksum = 0;
		for( int i = 0; i < body.length(); i++ ) {
			checksum ^= body.charAt( i );
		}
		String hex = Integer.toHexString( checksum ).toUpperCase();
		return "$" + body + "*" + ( hex.length() < 2 ? "0" : "" ) + hex + "\r\n";
	}

	/** Decimal degrees to "ddmm.mmmm,N" (degreeDigits 2) or "dddmm.mmmm,E" (3). */
	private static String toNmea( double degrees, int degreeDigits, String hemispheres ) {
		long tenThousandthsOfMinutes = Math.round( Math.abs( degrees ) * 600000 );
		long minutes = tenThousandthsOfMinutes % 600000;
		return pad( tenThousandthsOfMinutes / 600000, degreeDigits ) + pad( minutes / 10000, 2 ) + "." + pad( minutes % 10000, 4 )
			+ "," + hemispheres.charAt( degrees < 0 ? 1 : 0 );
	}

	private static String pad( long value, int digits ) {
		String s = Long.toString( value );
		while( s.length() < digits ) {
			s = "0" + s;
		}
		return s;
	}

}
