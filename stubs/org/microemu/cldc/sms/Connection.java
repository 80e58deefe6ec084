// Stand-in for the JSR-120 "sms://" connection (sending SMS): MicroEmulator's Connector opens
// "sms://<address>" as this class. Sending appends "<address>\t<text>" (newlines, tabs and
// backslashes in the text escaped as \n, \r, \t, \\) as one UTF-8 line to the file named by the
// system property stub.sms.outbox; without that property sending fails with an IOException.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

	private String address;
	private boolean closed;

	public javax.microedition.io.Connection open( String name ) throws IOException {
		address = name.substring( "sms://".length() );
		return this;
	}

	public Message newMessage( String type ) {
		if( !TEXT_MESSAGE.equals( type ) ) {
			throw new IllegalArgumentException( "unsupported message type " + type );
		}
		return new Text();
	}

	public void send( Message message ) throws IOException {
		if( closed ) {
			throw new IOException( "connection closed" );
		}
		String outbox = System.getProperty( "stub.sms.outbox" );
		if( outbox == null ) {
			throw new IOException( "SMS unavailable: stub.sms.outbox not set" );
		}
		if( address.length() == 0 ) {
			throw new IOException( "no address" );
		}
		String text = ( ( TextMessage )message ).getPayloadText();
		StringBuffer line = new StringBuffer( address ).append( '\t' );
		for( int i = 0; text != null && i < text.length(); i++ ) {
			char c = text.charAt( i );
			if( c == '\n' ) {
				line.append( "\\n" );
			} else if( c == '\r' ) {
				line.append( "\\r" );
			} else if( c == '\t' ) {
				line.append( "\\t" );
			} else if( c == '\\' ) {
				line.append( "\\\\" );
			} else {
				line.append( c );
			}
		}
		line.append( '\n' );
		synchronized( Connection.class ) {
			Writer writer = new OutputStreamWriter( new FileOutputStream( outbox, true ), "UTF-8" );
			try {
				writer.write( line.toString() );
			} finally {
				writer.close();
			}
		}
	}

	public void close() {
		closed = true;
	}

	private static class Text implements TextMessage {

		private String text;

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText( String text ) {
			this.text = text;
		}

	}

}
