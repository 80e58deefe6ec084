package tv.sylatro.sms;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import unnamed.DebugLog;

public class WmaSms {

	public final boolean sendSms( String target , String text ) throws SecurityException {
		MessageConnection connection = null;
		boolean result = false;
		try{
			StringBuffer addr = new StringBuffer();
			addr.append( "sms://" ).append( target );
			connection = ( MessageConnection ) Connector.open( addr.toString() );

			TextMessage textMessage = ( TextMessage ) connection.newMessage( MessageConnection.TEXT_MESSAGE );
			textMessage.setPayloadText( text );
			connection.send( textMessage );

			// Only reached when send returned without an exception.
			result = true;
		} catch ( Exception e ) {
			DebugLog.warn( "cann't send SMS - " + e.toString() );
		} finally {
			if( connection != null ) {
				try { connection.close(); } catch( Exception e ) {}
			}
		}
		return result;
	}
	
}
