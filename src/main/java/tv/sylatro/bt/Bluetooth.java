/*
 * Finds nearby Bluetooth devices and their services through JSR-82 and reports progress as queued
 * events. init starts a general inquiry; each discovered device is appended to devices and its
 * index is posted, and completion, or a failure to start, posts an inquiry-completed event.
 * connect(index) starts a service search on one of those devices, and the record arrays collect in
 * services until the search-completed event. getDevices then turns the collected records into
 * connection URLs, so init must come before connect and connect before getDevices.
 */
package tv.sylatro.bt;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

import unnamed.BtHandler;
import unnamed.DebugLog;
import unnamed.MainCanvas;
import unnamed.TaskCommand;

/**
 * Discovery results are not handled here; each one is passed on as a TaskCommand through
 * MainCanvas.enqueueEvent.
 */
public class Bluetooth extends BtHandler implements javax.bluetooth.DiscoveryListener {

	private LocalDevice localDevice;
	private DiscoveryAgent discoveryAgent;
	private Vector devices;
	/**
	 * Transaction id of the running service search; -1 means none, and connect checks it to cancel
	 * an earlier search first.
	 */
	private int searchId = -1;
	/**
	 * One ServiceRecord array per servicesDiscovered callback, in arrival order; each connect
	 * replaces it with a new empty Vector.
	 */
	private Vector services;

	public final void init() {
		devices = new Vector();
		try {
			localDevice = LocalDevice.getLocalDevice();
			discoveryAgent = localDevice.getDiscoveryAgent();
			discoveryAgent.startInquiry( DiscoveryAgent.GIAC, this ); // bluetooth discoveryAgent
		} catch( Exception e ) {
			// A failed start is reported as a completed inquiry, so the end event arrives whether
			// or not the inquiry ever ran.
			MainCanvas.enqueueEvent( TaskCommand.createBtInquiryCompleted() );
		}
	}

	public final void stop() {
		discoveryAgent.cancelInquiry( this );
	}

	public final void connect( int index ) {
		if( searchId != -1 ) {
			disconnect();
		}
		services = new Vector();
		RemoteDevice device = ( RemoteDevice )devices.elementAt( index );
		// Searches for services whose records carry this one short UUID; the null attribute set
		// passed below asks only for the default attributes.
		UUID[] mySerialPort = { new UUID( 0x0003L ) };
		try {
			searchId = discoveryAgent.searchServices( null, mySerialPort, device, this );
		} catch( Exception e ) {
			MainCanvas.enqueueEvent( TaskCommand.createBtServiceSearchCompleted() );
		}
    }

    public final void disconnect() {
		discoveryAgent.cancelServiceSearch( searchId );
		searchId = -1;
	}

	public void deviceDiscovered( RemoteDevice device, DeviceClass deviceClass ) {
		DebugLog.printInfo( "new bt device" );
		devices.addElement( device );
		// The posted index is the device's position in devices, the same index that connect and
		// getDeviceName take.
		MainCanvas.enqueueEvent( TaskCommand.createBtDeviceDiscovered( devices.size() - 1 ) );
	}

	public void inquiryCompleted( int discType ) {
		DebugLog.printInfo( "device inquire complete" );
		MainCanvas.enqueueEvent( TaskCommand.createBtInquiryCompleted() );
	}

	public void servicesDiscovered( int transId, ServiceRecord[] records ) {
		DebugLog.printInfo( "new service" );
		services.addElement( records );
	}

	public void serviceSearchCompleted( int transId, int respCode ) {
		DebugLog.printInfo( "service search completed" );
		MainCanvas.enqueueEvent( TaskCommand.createBtServiceSearchCompleted() );
	}

	// возвращает описание устройства
	public final String getDeviceName( int index ) {
		RemoteDevice device = ( RemoteDevice )devices.elementAt( index );
		String friendlyName;
		try {
			friendlyName = device.getFriendlyName( false );
		} catch( Exception e ) {
			friendlyName = "\u043d\u0435\u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0435\u043d\u043d\u044b\u0439" ;
		}
		return friendlyName;
	}

	// возвращает список сервисов для подключения с выбранному устройству
	public final Vector getDevices() {
		Vector result = new Vector();
		for( int i = 0; i < services.size(); i ++ ) {
			ServiceRecord[] records = ( ServiceRecord[])services.elementAt( i );
			for( int j = 0; j < records.length; j ++ ) {
				ServiceRecord record = records[ j ];
				// No authentication and no encryption are requested; false means the local side does
				// not demand the master role.
				String url = record.getConnectionURL( ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false );
				result.addElement( url );
			}
		}
		return result;
	}



}
