/*
 * Wraps camera access behind three abstract operations and adds static helpers that read MMAPI
 * system properties: whether video capture is supported and which snapshot encodings the device
 * lists. createInstance loads the concrete implementation by reflection, logs a fatal error and
 * returns null if loading fails.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.MediaException;

public abstract class CameraHandler {

	public abstract void drawSnapshot(Canvas c, int x, int y, int width)
			throws IOException, MediaException;

	public abstract byte[] takeSnapshot(String snapshotType) throws MediaException;

	public abstract void release();

	public static boolean isVideoCaptureSupported() {
		String capture = System.getProperty("supports.video.capture");
		if (capture != null) {
			if (capture.equals("true")) {
				return true;
			}
		}
		return false;
	}

	public static CameraHandler createInstance() {
		try {
			return (CameraHandler) Class
					.forName("tv.sylatro.mmapi.Camera")
					.newInstance();
		} catch (Exception e) {
			DebugLog.fatalError("cann't create camerahandler\t"+e.toString());
		}
		return null;

	}

	public static String[] getSnapshotEncodings() {
		String encodings = System.getProperty("video.snapshot.encodings");
		if (encodings == null)
			return new String[0];

		// A trailing space makes the last encoding end at a space, so the loop below also catches
		// it; e.g. "jpeg png" becomes "jpeg png " and yields two entries.
		encodings += ' ';
		String[] encodingsArray = new String[50];

		int start = 0;
		int end = 0;
		int count = 0;
		while ((end = encodings.indexOf(' ', start)) != -1) {
			encodingsArray[count++] = encodings.substring(start, end);
			// Skips the whole run of spaces after a token, so repeated separators do not produce
			// empty entries.
			do {
				end++;
			} while (end < encodings.length() && encodings.charAt(end) == ' ');
			start = end;
		}

		String[] res = new String[count];
		System.arraycopy(encodingsArray, 0, res, 0, count);
		return res;
	}

}
