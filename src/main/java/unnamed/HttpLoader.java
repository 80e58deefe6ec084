/*
 * Runs one HTTP request on its own thread and reports the outcome as a TaskCommand queued through
 * MainCanvas. Callers add form fields, file paths and in-memory blobs, then call start. If
 * anything was added, run sends it all as a multipart/form-data POST; otherwise the connection's
 * default method is used. The response headers and body land in headers and data, and getProgress
 * reads bytesRead against totalLength while the download runs. The state field decides whether a
 * finish is reported: complete queues an event only while the loader is working, and restart marks
 * it so later results are dropped.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpLoader implements Runnable {

	/**
	 * Lifecycle: PLANNED after construction, WORKED once start runs, COMPLETE after an event is
	 * queued, and RESTART when a running load is abandoned.
	 */
	private static final int	STATE_PLANNED	= 51;

	private static final int	STATE_WORKED	= 52;

	private static final int	STATE_COMPLETE	= 53;

	private static final int	STATE_RESTART	= 55;

	public int					priority, loaderId;

	public NetListener			listener;

	private String				url;

	/**
	 * Response body, trimmed to the bytes actually read; it is filled before the listener and the
	 * result event see this loader.
	 */
	public byte					data[];

	private int					state;

	private HttpConnection		connection;

	private InputStream			inputStream			= null;

	private OutputStream		outputStream		= null;

	/**
	 * Number of response bytes skipped before reading; it is also added to bytesRead, so progress
	 * counts them.
	 */
	private int					startOffset			= 0;

	/**
	 * totalLength comes from connection.getLength and is -1 when the server sends no length.
	 */
	private long				totalLength, bytesRead = 0;

	/**
	 * paramNames and paramValues are parallel arrays with paramCount entries in use; both are
	 * grown before each append.
	 */
	private String[]			paramNames			= new String[30];

	private String[]			paramValues			= new String[30];

	private int					paramCount;

	private String[]			filePaths			= new String[1];

	private String[]			fileFieldNames		= new String[1];

	private int					fileCount;

	private String[]			blobNames			= new String[1];

	private byte[][]			blobs				= new byte[1][];

	private int					blobCount;

	public int					errorCode;

	public String				advLink;

	/**
	 * Response headers by name; start replaces the table, so headers never carry over between
	 * runs.
	 */
	private Hashtable			headers				= new Hashtable();

	/**
	 * Separator between multipart parts; it must not occur inside any value or file that is sent.
	 */
	private static final String	BOUNDARY			= "1BEF0A57BE110FD467A";

	private static final int	FORM_DATA_BUF_SIZE	= 10000;

	public HttpLoader(int loaderId, String url) {
		this.url = url;
		this.loaderId = loaderId;
		state = STATE_PLANNED;
	}

	/**
	 * Builds a fresh PLANNED loader with the same id, URL, offset, params, files, listener and
	 * priority so the request can be issued again. Blobs are not carried over. Params keep their
	 * stored names, including any "[]" suffix.
	 */
	public final HttpLoader copy() {
		HttpLoader loader = new HttpLoader(loaderId, url);

		loader.startOffset = startOffset;
		for (int i = 0; i < paramCount; i++) {
			loader.addOrSetParam(paramNames[i], paramValues[i], true);
		}
		for (int i = 0; i < fileCount; i++) {
			loader.addFile(fileFieldNames[i], filePaths[i]);
		}
		loader.listener = this.listener;
		loader.priority = priority;
		return loader;
	}

	public final String getHeader(String key) {
		return (String) headers.get(key);
	}

	/**
	 * Throws NumberFormatException when the header is absent or not numeric; run relies on this to
	 * fall back to the HTTP status.
	 */
	public final int getIntHeader(String key) {
		return Integer.parseInt(getHeader(key));
	}

	public final void setParam(String key, int value) {
		setParam(key, Integer.toString(value));
	}

	public final void setParam(String key, String value) {
		addOrSetParam(key, value, true);
	}

	/**
	 * With replace, an existing key gets its value overwritten in place. Without it, "[]" is
	 * appended to the key and a new entry is always added, so repeated keys form an array field.
	 */
	private void addOrSetParam(String key, String value, boolean replace) {
		if (replace) {
			for (int i = 0; i < paramCount; i++) {
				if (paramNames[i].equals(key)) {
					paramValues[i] = value;
					return;
				}
			}
		} else {
			key += "[]";
		}
		paramNames = MainCanvas.growStringArray(paramNames, paramCount);
		paramValues = MainCanvas.growStringArray(paramValues, paramCount);
		paramNames[paramCount] = key;
		paramValues[paramCount] = value;
		paramCount++;
	}

	public final void addFile(String fileKey, String path) {
		fileFieldNames = MainCanvas.growStringArray(fileFieldNames, fileCount);
		filePaths = MainCanvas.growStringArray(filePaths, fileCount);
		fileFieldNames[fileCount] = fileKey;
		filePaths[fileCount] = path;
		fileCount++;
	}

	public final void addBlob(String key, byte[] data) {
		blobNames = MainCanvas.growStringArray(blobNames, blobCount);
		blobs = MainCanvas.growByteMatrix(blobs, blobCount);
		blobNames[blobCount] = key;
		blobs[blobCount] = data;
		blobCount++;
	}

	/**
	 * Integer percent; e.g. 300 of 1200 bytes gives 25. Returns 0 while the length is unknown (-1)
	 * or not yet read.
	 */
	public final int getProgress() {
		if (totalLength > 0) {
			return (int) (bytesRead * 100 / totalLength);
		}
		return 0;
	}

	public final String getProgressText() {
		if (totalLength <= 0)
			return "0 %";
		else
			return (Long.toString(bytesRead * 100 / totalLength) + "%");
	}

	/**
	 * Must not be called while a load is running. Headers and bytesRead are reset before the
	 * worker thread starts, so progress begins at zero.
	 */
	public final void start() {
		DebugLog.checkOrExit(state != STATE_WORKED,
				"Loader.start(): state != STATE_WORKED");
		headers = new Hashtable();
		state = STATE_WORKED;
		bytesRead = 0;
		new Thread(this).start();
	}

	/**
	 * Only an unfinished loader can be restarted. The state becomes RESTART and the new thread
	 * only closes streams. The running thread then returns at its next state check, and its
	 * completion event is refused.
	 */
	public final synchronized boolean restart() {
		if (state != STATE_COMPLETE) {
			state = STATE_RESTART;
			new Thread(this).start();
			return true;
		}
		return false;
	}

	public final void run() {
		if (state == STATE_RESTART) {
			closeStreams();
			return;
		}

		try {
			DebugLog.printInfo("Loader.run(): URL= " + url);

			connection = (HttpConnection) Connector.open(url);

			connection.setRequestProperty("User-Agent","vc");

			// POST with a multipart body is used only when there is something to upload.
			if (paramCount > 0 || fileCount > 0 || blobCount > 0) {

				connection.setRequestMethod(HttpConnection.POST);

				connection.setRequestProperty("Content-Type",
						"multipart/form-data; boundary=" + BOUNDARY);
				outputStream = connection.openOutputStream();

				byte[] buffer;
				if (paramCount > 0) {
					final StringBuffer sb = new StringBuffer();
					for (int i = 0; i < paramCount; i++) {
						DebugLog.printInfo(paramNames[i] + " : " + paramValues[i]);
						// Each field is its own part: boundary line, Content-Disposition header, a
						// blank line, then the value ended by CRLF.
						sb.append("--").append(BOUNDARY).append("\r\n");
						sb.append("Content-Disposition: form-data; name=\"")
								.append(paramNames[i]).append("\"\r\n\r\n");
						sb.append(paramValues[i]).append("\r\n");
					}
					buffer = MainCanvas.stringToUtf8Bytes(sb.toString());
					outputStream.write(buffer);
				}

				if (fileCount > 0) {
					for (int i = 0; i < fileCount; i++) {
						FileHandle inputFile = null;
						InputStream fileInputStream = null;
						byte[] tempBuffer;

						try {
							// The part's filename is the last path segment; e.g. "/a/b/pic.jpg"
							// gives "pic.jpg".
							String fileName = filePaths[i]
									.substring(filePaths[i].lastIndexOf('/') + 1);

							buffer = MainCanvas.stringToUtf8Bytes("--" + BOUNDARY
									+ "\r\n"
									+ "Content-Disposition: form-data; name=\""
									+ fileFieldNames[i]
									+ "\"; filename=\""
									+ fileName
									+ "\"\r\n"
									+ "Content-Type: application/octet-stream"
									+ "\r\n\r\n");
							outputStream.write(buffer);

							inputFile = FileHandle.createHandler(filePaths[i],false);
							inputFile.fileSize();
							fileInputStream = inputFile
									.openInputStream();

							tempBuffer = new byte[FORM_DATA_BUF_SIZE];
							int count = 0;
							while ((count = fileInputStream.read(tempBuffer, 0, tempBuffer.length)) != -1) {
								outputStream.write(tempBuffer, 0, count);
							}

							// CRLF ends the part body before the next boundary line.
							outputStream.write('\r');
							outputStream.write('\n');
						} finally {
							// Each close has its own try, so a failure in one, or a null left when
							// opening failed, does not skip the other.
							try {
								inputFile.close();
							} catch (Exception ignored) {
							}
							try {
								fileInputStream.close();
							} catch (Exception ignored) {
							}
						}
					}
				}

				if (blobCount > 0) {
					for (int i = 0; i < blobCount; i++) {

						buffer = MainCanvas.stringToUtf8Bytes("--" + BOUNDARY
								+ "\r\n"
								+ "Content-Disposition: form-data; name=\""
								+ blobNames[i]
								+ "\"; filename=\""
								+ "photo.bin"
								+ "\"\r\n"
								+ "Content-Type: application/octet-stream"
								+ "\r\n\r\n");
						outputStream.write(buffer);

						outputStream.write(blobs[i], 0, blobs[i].length);

						outputStream.write('\r');
						outputStream.write('\n');
					}
				}

				// The closing boundary, with the "--" suffix, ends the multipart body.
				buffer = MainCanvas
						.stringToUtf8Bytes("--" + BOUNDARY + "--");
				outputStream.write(buffer);

			}

			inputStream = connection.openInputStream();

			// These state checks come after steps that can block, so an abandoned load stops
			// without reporting.
			if (state == STATE_RESTART)
				return;

			String headerKey;
			int headerIndex = 0;
			// Header indices are read in order until the key comes back null.
			while ((headerKey = connection.getHeaderFieldKey(headerIndex)) != null) {
				String headerValue = connection.getHeaderField(headerIndex);
				headers.put(headerKey, headerValue);
				headerIndex++;
			}

			totalLength = connection.getLength();

			// skip may skip fewer bytes than asked, so it is repeated until startOffset bytes are
			// consumed.
			int count = 0;
			while (count < startOffset) {
				count += inputStream.skip(startOffset - count);
			}
			bytesRead += startOffset;

			// When the length is known the buffer fits exactly what is left; e.g. totalLength 5000
			// with startOffset 1000 gives 4000. Otherwise it starts at 4096 and doubles.
			int bufferSize = 4096;
			if (totalLength != -1)
				bufferSize = (int) (totalLength - bytesRead);
			data = new byte[bufferSize];

			int offset = 0;

			while ((count = inputStream.read(data, offset, bufferSize - offset)) != -1) {

				bytesRead += count;
				offset += count;
				// Stops as soon as the declared length is reached, before the full buffer would be
				// doubled.
				if (bytesRead == totalLength)
					break;

				if (offset == bufferSize) {
					byte[] temp = new byte[bufferSize * 2];
					System.arraycopy(data, 0, temp, 0, bufferSize);
					data = temp;
					bufferSize *= 2;
				}
			}

			// Trims the buffer so data.length equals the bytes read; e.g. 4096 allocated with 1500
			// read leaves 1500.
			if (offset < bufferSize) {
				byte[] temp = new byte[offset];
				System.arraycopy(data, 0, temp, 0, offset);
				data = temp;
			}

			advLink = getHeader("dtvadvlink");

			// An error_code header overrides the HTTP status; if it is absent or not numeric, the
			// response code is used.
			try {
				errorCode = getIntHeader("error_code");
			} catch (Exception e) {
				errorCode = connection.getResponseCode();
			}

			if (state == STATE_RESTART) {
				return;
			}

			// On a non-200 code a server error event is queued and the listener is not called.
			if (errorCode != 200) {
				String msg = connection.getResponseMessage();
				if (msg == null)
					msg = "";
				complete(TaskCommand.createServerError(this, errorCode, msg));
				DebugLog.printInfo("--- FAIL server " + errorCode);
				return;
			}

			// The listener runs on this worker thread, before the result event is queued.
			if (listener != null) {
				listener.onRequestComplete(this);
			}

			if (state == STATE_RESTART) {
				return;
			}

			DebugLog.printInfo("--- READY");
			complete(TaskCommand.createResult(this));

		} catch (ConnectionNotFoundException cnfe) {
			// Each failure kind gets its own net error code: 1 for no connection, 2 for I/O, 4 for
			// security and 5 for anything else.
			DebugLog.printInfo("--- FAIL connect");
			complete(TaskCommand.createNetError(this, 1,
					"\u043d\u0435 \u0443\u0434\u0430\u0435\u0442\u0441\u044f \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f \u043a \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442"));
		} catch (IOException ioe) {
			DebugLog.printInfo("--- FAIL io");
			complete(TaskCommand.createNetError(this, 2,
					"\u043e\u0448\u0438\u0431\u043a\u0430 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f"));
		} catch (SecurityException se) {
			DebugLog.printInfo("--- FAIL security");
			complete(TaskCommand.createNetError(this, 4,
					"\u0434\u043e\u0441\u0442\u0443\u043f \u0432 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442 \u0437\u0430\u043f\u0440\u0435\u0449\u0435\u043d"));
		} catch (Throwable e) {
			DebugLog.printInfo(e.toString() + " *** " + e.getMessage());
			DebugLog.printInfo("--- FAIL other");
			complete(TaskCommand.createNetError(this, 5, e.toString()));
		} finally {
			// Closed here after a restart too: the restart thread closes only what was already open
			// when it ran.
			closeStreams();
			// The fields are cleared so a later restart's closeStreams does not touch these closed
			// objects.
			inputStream = null;
			connection = null;
		}
	}

	/**
	 * Each close has its own try; null or already closed members are ignored.
	 */
	private void closeStreams() {
		try {
			inputStream.close();
		} catch (Exception ignored) {
		}
		try {
			outputStream.close();
		} catch (Exception ignored) {
		}
		try {
			connection.close();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Synchronized with restart so the state check and update are atomic. Only the first
	 * completion while WORKED is queued.
	 */
	private synchronized boolean complete(TaskCommand event) {
		if (state == STATE_WORKED) {
			MainCanvas.enqueueEvent(event);
			state = STATE_COMPLETE;
			return true;
		}
		DebugLog.printInfo("--- CANCELED");
		return false;
	}

}
