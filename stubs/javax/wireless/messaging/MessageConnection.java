// Stand-in for JSR-120 javax.wireless.messaging.MessageConnection (SMS); opened as "sms://<address>"
// through Connector, see org.microemu.cldc.sms.Connection.
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

	String TEXT_MESSAGE = "text";

	Message newMessage( String type );

	void send( Message message ) throws IOException, InterruptedIOException;

}
