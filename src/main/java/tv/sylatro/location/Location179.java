/*
 * Gets positions from the device's JSR-179 location API. The constructor asks for a provider with
 * an empty Criteria and leaves provider null when none can be had, in which case isReady always
 * returns false. isReady blocks on a single fix and copies its coordinates into the inherited
 * latitude and longitude fields as decimal text, while the listener callbacks turn each update or
 * outage into a location or location-failed event for MainCanvas.
 */
package tv.sylatro.location;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationProvider;

import unnamed.DebugLog;
import unnamed.LocationHandler;
import unnamed.MainCanvas;
import unnamed.TaskCommand;

public class Location179 extends LocationHandler implements javax.microedition.location.LocationListener {

	private LocationProvider provider;

	public Location179() {
		super();
		Criteria crit = new Criteria();
		try {
			provider = LocationProvider.getInstance( crit );
		} catch( LocationException le ) {
			provider = null;
		}
	}

	public final boolean isReady() {
		boolean result = false;
		if( provider != null ) {
			try {
				// -1 asks for the provider's default timeout; an invalid fix leaves the fields
				// untouched and returns false.
				Location location = provider.getLocation( -1 );
				if( location.isValid() ) {
					Coordinates coord = location.getQualifiedCoordinates();
					latitude = Double.toString( coord.getLatitude() );
					longitude = Double.toString( coord.getLongitude() );

					result = true;
				}
			} catch( Exception e ) {
				DebugLog.printInfo( "cann't refresh coordinate (gsr179): " + e.toString() + " " + e.getMessage() );
			}
		}
		return result;
	}

	public void locationUpdated( LocationProvider locationProvider, Location location ) {
		TaskCommand c;
		if( location.isValid() ) {
			Coordinates coord = location.getQualifiedCoordinates();
			c = TaskCommand.createLocation( Double.toString( coord.getLatitude() ), Double.toString( coord.getLongitude() ) );
		} else {
			c = TaskCommand.createLocationFailed();
		}
		MainCanvas.enqueueEvent( c );
	}

	public void providerStateChanged( LocationProvider locationProvider, int newState ) {
		if( newState == LocationProvider.TEMPORARILY_UNAVAILABLE || newState == LocationProvider.OUT_OF_SERVICE ) {
			MainCanvas.enqueueEvent( TaskCommand.createLocationFailed() );
		}
	}

}
