/*
 * Base for position providers that expose latitude and longitude as strings. isSupported probes
 * the platform: type 2 checks for a location API version property, and type 1 checks that the
 * Bluetooth classes can be loaded. createHandler then loads the matching implementation class by
 * name at run time.
 */
package unnamed;

public abstract class LocationHandler {

    public String latitude, longitude;
    
    public abstract boolean isReady();

    // type 2: JSR-179 location API, type 1: Bluetooth GPS
    public static boolean isSupported(int type){
        if (type == 2) {
            // тут определяем по версии
            if (System.getProperty("microedition.location.version") != null) { 
                return true;
            } else {
                return false;
            }

        } else if (type == 1) {

            try {
                Class.forName("javax.bluetooth.LocalDevice");
                return true;
            } catch (Exception e) {
                return false;
            }
        }
     return false;
    }


    /**
     * Returns null for any other type. If loading or instantiating fails, it reports a fatal
     * error, which ends the MIDlet, and also returns null.
     */
    public static LocationHandler createHandler(int type) {
        try {
            LocationHandler handler = null;

            if (type == 2) {
                handler = (LocationHandler) Class.forName("tv.sylatro.location.Location179").newInstance();

            } else if (type == 1) {
                handler = (LocationHandler) Class.forName("tv.sylatro.location.BtGpsLocation").newInstance();

            }
            return handler;
        } catch (Exception e) {
            DebugLog.fatalError("cann't create locationhandler\t" + e.toString());
            return null;
        }
    }

    public void setUrl(String url) {
    }
    
}
