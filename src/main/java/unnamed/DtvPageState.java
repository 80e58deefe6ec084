/*
 * Shows one page described by the server. parsePage reads a binary stream of sections into
 * parallel item tables and a ListMenu, or into a 3×3 image grid once a grid slot appears;
 * handleKey and onPointerPressed dispatch user input on it. Activating an item usually starts an
 * HttpLoader through submitAction, submitForm or a request* method. The loader reports back
 * through onRequestComplete, which decodes the data, and then through onResult, onNetError or
 * onServerError, which update the screen and chain the next load. A finished page request becomes
 * a new DtvPageState pushed on StatesManager. The state field picks the sub-screen, overlayState
 * adds a popup menu over it, and requestKind records which network job is running.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Enumeration;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * One instance holds one page and its sub-screens. It implements NetListener so that every loader
 * it starts can call back into it with results and errors.
 */
public final class DtvPageState extends Screen implements NetListener
{
	private static final Font smallUnderlinedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
	private static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Has the same font spec as smallFont. currentFont returns it for the grid title on wide
	 * screens and returns fallbackFont otherwise.
	 */
	private static final Font plainSmallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static final Font fallbackFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	/**
	 * submitAction sends this value in place of an empty "bound" parameter.
	 */
	public static String DEFAULT_BOUND = "";
	/**
	 * submitAction requests this script once the pin is something other than "none". Before that
	 * it uses DoActionOnPage.php.
	 */
	public String pageScript = "DTVPage.php";

	/**
	 * Values of state, which choose the branch of handleKey and onUpdate that runs. The two
	 * STATE_OVERLAY_ values belong to overlayState instead and can combine with any state.
	 */
	private static final int STATE_HOME           = 100;
	private static final int STATE_MEDIA          = 101;
	private static final int STATE_OVERLAY_CLOSED = 500;
	private static final int STATE_OVERLAY_OPEN   = 501;
	private static final int STATE_UPLOAD_BROWSER = 103;
	private static final int STATE_SETTINGS       = 104;
	private static final int STATE_SOURCE_MENU    = 105;
	private static final int STATE_CAPTURE_FORMAT = 108;
	private static final int STATE_SNAPSHOT_VIEW  = 106;
	private static final int STATE_UPLOAD_MENU    = 107;
	private static final int STATE_SAVE_BROWSER   = 109;

	/**
	 * pageKind starts as the default list. The first addImageSlot call switches it to the image
	 * grid for good.
	 */
	private static final int PAGE_TYPE__DEFAULT    = 0;
	private static final int PAGE_TYPE__IMAGE_GRID = 1;

	// kinds of background requests
	private static final int REQUEST_PAGE         = 200;
	/**
	 * Values of requestKind, with REQUEST_NONE meaning idle. The network handlers treat a loaderId
	 * from 200 to 299 as one of these kinds.
	 */
	private static final int REQUEST_ENTRY_IMAGE  = 201;
	private static final int REQUEST_NONE         = 202;
	private static final int REQUEST_UPLOAD       = 207;
	private static final int REQUEST_SAVE_PICTURE = 208;

	private static final int REQUEST_CAMERA_PICTURE  = 203;
	private static final int REQUEST_OUTSIDE_PICTURE = 204;
	private static final int REQUEST_FORM            = 205;
	private static final int REQUEST_CHANNEL_PICTURE = 206;

	/**
	 * requestMode records which source the shown picture came from, so that requestPicture can ask
	 * that source again. cameraMode reuses MODE_CAMERA for a file upload and MODE_OUTDOOR_CAM for
	 * a camera snapshot upload.
	 */
	private static final int MODE_CAMERA       = 1;
	private static final int MODE_OUTDOOR_CAM  = 2;
	private static final int MODE_PLAYBACK = 3;

	/**
	 * imageState is ACTIVE while loadInterfaceImages may have a grid-image loader running. Its
	 * value is also passed as the kind of that loader, which places the loader in the 300–399
	 * loaderId band.
	 */
	private static final int IMG_STATE_IDLE    = 300;
	private static final int IMG_STATE_ACTIVE = 301;

	private int state;
	/**
	 * While this is neither REQUEST_NONE nor REQUEST_ENTRY_IMAGE, handleKey swallows every key
	 * except hash, and activateItem ignores activations.
	 */
	private int requestKind;
	private int imageState;
	private int overlayState;
	private ListMenu pageList;
	private ListMenu settingsList;
	private ListMenu subMenu;
	private String sourceUrl;
	/**
	 * Holds MODE_CAMERA, MODE_OUTDOOR_CAM or MODE_PLAYBACK. sourceIndex holds the matching index
	 * into that source's own arrays.
	 */
	private int requestMode;
	private int sourceIndex;
	/**
	 * Filled from the headers of a channel picture response. These values become part of sourceId.
	 */
	private String mobileChannel;
	private int imageIndex;
	private int pageKind = PAGE_TYPE__DEFAULT;
	private String serverUrl = "http://api.example/";

	private int itemCount;
	private int groupCount;
	private int linkCount;
	private int entryCount;
	private int cameraCount;
	private int outsideCameraCount;
	private int fieldCount;
	private int formCount;
	private int choiceCount;
	private int selectCount;
	private int inputCount;
	private int activationCount;
	private int smsCount;
	private int mapCount;
	private int routeCount;
	private int placeCount;
	private int channelCount;

	/**
	 * Parallel tables with one slot per allocItem call. itemTypes holds the type code read in
	 * parsePage, itemIndexes the index into that type's own arrays (or the grid cell for type 13),
	 * and itemWidgetIds the pageList widget. Types with no own arrays leave itemIndexes unset.
	 * addText, addActivation, addSmsItem and the combobox case leave itemWidgetIds unset.
	 */
	private int[] itemTypes;
	private int[] itemIndexes;
	private int[] itemWidgetIds;
	/**
	 * Type-3 groups are server actions. The title is sent as the page name, keys and values are
	 * its parameters, and groupSizes gives the used length of each row; each row starts with 5
	 * slots.
	 */
	private String[] groupTitles;
	private String[][] groupKeys;
	private String[][] groupValues;
	private int[] groupSizes;

	/**
	 * Type 9 and 22 list images. A name is an object id for type 9 and a URL for type 22.
	 * entryLinks is filled from the loader's advLink when an image arrives.
	 */
	private String[] entryNames;
	private int[] entryFlags;
	private String[] entryLinks;
	private byte[] entryTypes;

	private String[] fieldNames;
	private String[] formActions;
	private String[][] formKeys, formValues;
	private int[] formSizes;
	/**
	 * URLs of type-21 link items, opened with platformRequest when the link is activated.
	 */
	private String[] linkUrls;

	private String[] cameraIds, cameraTitles;
	private String[] outsideCameraIds, outsideCameraTitles;
	private String[] outsideCameraUrls;
	/**
	 * Numeric camera ids. requestOutsideCamera sends them as RealId and also uses them as
	 * sourceId, which names saved files.
	 */
	private int[] outsideCameraRealIds = new int[10];
	private String[] choiceGroups, choiceValues;
	private String[] selectNames, selectValues;
	private String[] inputNames = new String[10], inputLabels = new String[10];
	private byte[] inputTypes = new byte[10];
	private int[] inputMaxLengths = new int[10], inputFlags = new int[10];
	/**
	 * Value of each type-18 input. An upload response writes it, and submitForm sends it only when
	 * it is not null.
	 */
	private String[] inputTexts = new String[10];

	private String[] activationNumbers, activationTexts;
	private String[] smsNumbers, smsTexts;

	/**
	 * Grid data indexed by cell 0–8. These four arrays have 10 slots each and are created by the
	 * first addImageSlot call. Empty cells keep imageSlots at -1.
	 */
	private String[] imageNames;
	private Image[] images;
	private byte[] imageSlots;
	private String[] imageTitles;

	private int[] mapIds;
	private String[] mapNames;
	private String[] mapImages;

	private String[] routeIds, routeNames;
	/**
	 * Per-route direction read from the page and handed to RouteStopsPage.
	 */
	private int[] routeDirections = new int[10];

	private String[] placeNames = new String[10];
	private String[] placeLabels = new String[10];
	private byte[] placeZooms = new byte[10];
	private String[] placeLongitudes = new String[10];
	private String[] placeLatitudes = new String[10];
	private String[] placeImages = new String[10];

	/**
	 * Channel ids plus per-channel request parameters. requestMobileChannel sends the parameters
	 * before ChannelId.
	 */
	private String[] channelIds = new String[10];
	private String[][] channelKeys;
	private String[][] channelValues;
	private int[] channelSizes;

	// background loaders
	private HttpLoader currentRequest;
	private HttpLoader imageRequest;
	private MenuManager cacheLoader;

	/**
	 * Decoded by onRequestComplete for picture requests and set to null when decoding fails.
	 * onResult then shows an error instead of STATE_MEDIA.
	 */
	private Image mediaImage;
	/**
	 * Set by parsePage when a script section contains a type-1 entry. onResult then runs the
	 * page's first group instead of showing the page.
	 */
	private boolean hasScript = false;
	/**
	 * Id of the shown source. It prefixes the names of saved picture files; for channels it
	 * becomes "channel;index".
	 */
	private String sourceId;
	private ListMenu browserList;
	/**
	 * File-browser path, kept ending in '/' so that entry names can be appended. resetState saves
	 * it as general record 25.
	 */
	private String currentPath;
	private CameraHandler snapshotGrabber;
	private String selectedFormat;
	/**
	 * Grid cell 0–8 that has focus, or -1 until a grid page is first shown.
	 */
	private int focusIndex = -1;
	private String pageName;
	private String[] boundKeys;
	private String[] boundValues;
	/**
	 * Taken from the page_version header. null or "none" keeps the page out of the MenuManager
	 * cache.
	 */
	public String pageVersion;
	/**
	 * Style 5 hides the soft-key labels, and hash no longer leaves the page.
	 */
	private int pageStyle;
	private ListMenu overlayMenu;

	private boolean mainMenuSet = false;
	/**
	 * -1 turns auto refresh off. Any other value is the number of milliseconds counted since the
	 * last refresh.
	 */
	private int refreshElapsed = -1;
	private int refreshInterval = 5000;
	/**
	 * True until parsePage fills the page or a page is built in code with this cleared. A
	 * transient page only shows a wait text and, on show, requests pageTitle with paramKeys and
	 * paramValues. On errors it goes back to its parent.
	 */
	private boolean transientPage = true;
	private String pageTitle;
	private String[] paramKeys;
	private String[] paramValues;

	private WrappedText waitingView;

	/**
	 * Item index last passed to activateItem. The REQUEST_UPLOAD result writes into that item's
	 * input text and widget.
	 */
	private int currentItem;
	private int cameraMode;
	/**
	 * Snapshot bytes kept by showSnapshotPreview for requestUpload.
	 */
	private byte[] uploadBytes;

	/**
	 * When true, the next page or form request adds a "partner" parameter, and the flag is then
	 * cleared.
	 */
	private boolean partnerPending;

	/**
	 * Grid geometry set by computeGrid. Cell (c, r) starts at gridX + c*cellWidth, gridY +
	 * r*cellHeight.
	 */
	private int gridX;
	private int gridY;
	private int cellWidth;
	private int cellHeight;

	private boolean wideScreen;
	private int gridWidth;
	private int gridHeight;
	/**
	 * Format byte read by configureRequest. A value of 1 gives saved files a .png extension; any
	 * other value gives .jpg.
	 */
	private byte imageFormat;

	/**
	 * Looks up the entry's name in the DTV image cache. On a hit it decodes the data into the list
	 * and returns the entry index; on a miss it returns -1, so requestImage knows it must go to
	 * the network.
	 */
	private int loadCachedEntry(int entry)
	{
		byte[] data = MainCanvas.getDtvImages().get(entryNames[entry]);
		if (null == data) {
			return -1;
		}
		decodeImage(entry, data);
		return entry;
	}

	/**
	 * Removes any cached data under the same name before put, so the cache holds one copy per
	 * name. Returns false only when put reports -1.
	 */
	private boolean storeEntry(int entry, byte[] image)
	{
		ImageCache imagesCache = MainCanvas.getDtvImages();
		int cacheIdx = imagesCache.indexOf(entryNames[entry]);
		if (cacheIdx != -1) {
			imagesCache.remove(cacheIdx);
			cacheIdx = imagesCache.put(entryNames[entry], "none", image);
			if (cacheIdx == -1) {
				return false;
			}
		} else {
			cacheIdx = imagesCache.put(entryNames[entry], "none", image);
			if (cacheIdx == -1) {
				return false;
			}
		}
		return true;
	}

    /**
     * Joins the fields with NUL characters, so different page and parameter sets give different
     * keys: "1400" with key "a" and value "b" gives "1400\0\0a\0b". A null boundKeys gives the
     * title plus one NUL. boundValues must be at least as long as boundKeys.
     */
    public static String buildCacheKey(String pageTitle, String[] boundKeys, String[] boundValues) {
        StringBuffer keyBuf = new StringBuffer(pageTitle);
        keyBuf.append('\0');
        if (boundKeys != null) {
            for (int i = 0; i < boundKeys.length; ++i) {
                keyBuf.append('\0').append(boundKeys[i]).append('\0').append(boundValues[i]);
            }
        }
        return keyBuf.toString();
    }

	/**
	 * Same as the other constructor, but the first page or form request made by this page also
	 * sends the partner parameter.
	 */
	public DtvPageState(Screen parent, boolean partner)
	{
		this(parent);
		partnerPending = true;
	}

	public DtvPageState(Screen parent)
	{
		// Per-type tables start with 10 slots and item tables with 20. The grow helpers widen them
		// while parsePage adds items. The list is one font height shorter than the screen.
		super(parent);
		pageList = new ListMenu();
		pageList.setWidth(MainCanvas.screenWidth);
		pageList.height = MainCanvas.screenHeight - MainCanvas.fontHeight;
		itemTypes = new int[20];
		groupTitles = new String[10];
		entryNames = new String[10];
		entryFlags = new int[10];
		entryTypes = new byte[10];
		entryLinks = new String[10];
		itemIndexes = new int[20];
		itemWidgetIds = new int[20];
		groupKeys = new String[10][];
		groupValues = new String[10][];
		groupSizes = new int[10];
		formActions = new String[10];
		formKeys = new String[10][];
		formValues = new String[10][];
		formSizes = new int[10];
		linkUrls = new String[10];
		channelKeys = new String[10][];
		channelValues = new String[10][];
		channelSizes = new int[10];
		cameraIds = new String[10];
		cameraTitles = new String[10];
		outsideCameraIds = new String[10];
		outsideCameraTitles = new String[10];
		outsideCameraUrls = new String[10];
		fieldNames = new String[10];
		choiceGroups = new String[10];
		choiceValues = new String[10];
		selectNames = new String[10];
		selectValues = new String[10];
		activationNumbers = new String[10];
		activationTexts = new String[10];
		smsNumbers = new String[10];
		smsTexts = new String[10];
		mapIds = new int[10];
		mapNames = new String[10];
		mapImages = new String[10];
		routeIds = new String[10];
		routeNames = new String[10];
		partnerPending = false;
	}

	/**
	 * Lets a page taken from the cache, or the first grid page, be re-parented without being
	 * rebuilt.
	 */
	private void setParentState(Screen parent)
	{
		this.parent = parent;
	}

	public final void onShow()
	{
		// Every show starts on the main sub-screen.
		state = STATE_HOME;
		// A transient page has no content yet. It clears images and the overlay, then fetches its
		// page with the name and parameters stored by setParams.
		if (transientPage) {
			showMain();
			resetImageState();
			closeOverlay();
			submitAction(pageTitle, paramKeys == null ? 0 : paramKeys.length, paramKeys, paramValues);
			return;
		}
		if (pageKind == PAGE_TYPE__DEFAULT) {
			resetImageState();
			String centerLabel = "главная";
			String rightLabel = "назад";
			if (null == parent) {
				centerLabel = null;
				rightLabel = "выход";
			}
			Screen.display.showStatus(centerLabel, rightLabel);
			// Entry images load one at a time starting at entry 0; onResult starts the next one.
			// With no entries, the wait view is built and refreshed with MenuManager's current
			// page text.
			if (entryCount > 0) {
				requestImage(0);
			} else {
				endRequest();
				updateWaiting();
				onUpdate();
			}
		} else if (pageKind == PAGE_TYPE__IMAGE_GRID) {
			computeGrid();
			// The first time a grid page is shown it loses its parent and becomes the main menu,
			// so hash on it exits the application.
			if (!mainMenuSet) {
				focusIndex = 0;
				mainMenuSet = true;
				setParentState(null);
				StatesManager.setMainMenu(this);
			}
			// A grid page draws itself in onUpdate and has no list. loadInterfaceImages fetches
			// any cell images that are missing.
			pageList = null;
			endRequest();
			Screen.display.showStatus(null, "выход");
			loadInterfaceImages();
		}
		// Registers the cache key of every group on this page with MenuManager before the page is
		// drawn.
		syncBoundValues();
		showMain();
	}

	public final void onHide()
	{
		// Stops both loaders and clears the soft keys.
		endRequest();
		resetImageState();
		Screen.display.menu = null;
		Screen.display.hideStatus();
		// Dropping the grid images makes loadInterfaceImages fetch them again the next time the
		// page is shown.
		if (pageKind == PAGE_TYPE__IMAGE_GRID) {
			images = new Image[10];
		}
	}

	public final boolean onResult(HttpLoader request)
	{
		// Runs after onRequestComplete has decoded the data; this method changes the screen and
		// chains follow-up requests. Branches on requestKind, not on loaderId, inside the 200
		// band.
		int loaderId = request.loaderId;
		if (loaderId >= 200) {
			if (loaderId < 300) {
				// Picture requests show the decoded mediaImage, or an error box when decoding
				// failed.
				if (requestKind == REQUEST_CAMERA_PICTURE ||
					requestKind == REQUEST_OUTSIDE_PICTURE ||
					requestKind == REQUEST_CHANNEL_PICTURE)
				{
					if (mediaImage == null) {
						new MessageBox("Ошибка", "Не удается загрузить картинку", "ok", null).show(MainCanvas.canvas);
					} else {
						showPicture();
					}
					if (requestKind == REQUEST_CHANNEL_PICTURE) {
						// A channel response names its channel and image index in headers, so
						// sourceId becomes, for example, "5;12". A missing or bad header leaves
						// mobileChannel empty and imageIndex at -1.
						try {
							mobileChannel = request.getHeader("mobilechannel");
							imageIndex = request.getIntHeader("imageindex");
							sourceId = new StringBuffer().append(mobileChannel).append(";").append(imageIndex).toString();
						} catch (Exception e) {
							mobileChannel = "";
							imageIndex = -1;
						}
					}
					endRequest();
				} else if (requestKind == REQUEST_PAGE || requestKind == REQUEST_FORM) {
					// The new page's parent is this page, or this page's parent when this page is
					// transient, so going back skips the loading page.
					DtvPageState pageState = new DtvPageState(transientPage ? parent : this);
					DebugLog.printInfo("load DTVp from server: " + serverUrl);
					pageState.pageName = pageTitle;
					pageState.boundKeys = paramKeys;
					pageState.boundValues = paramValues;
					pageState.serverUrl = serverUrl;
					pageState.parsePage(request.data);
					String version = pageState.pageVersion;
					// Only plain page requests with a real version are cached, keyed by the name
					// and bound parameters that submitAction stored.
					final boolean shouldStore = requestKind == REQUEST_PAGE
						&& version != null && !version.equals("none");
					if (shouldStore) {
						MenuManager.submitPage(pageName, boundKeys, boundValues, version, request.data);
					}
					// A script page is never shown. Its first group is submitted straight away as
					// a new page request.
					if (pageState.hasScript) {
						requestKind = REQUEST_PAGE;
						submitAction(pageState.groupTitles[0],
							pageState.groupSizes[0], pageState.groupKeys[0], pageState.groupValues[0]);
					} else {
						StatesManager.push(pageState);
					}
				} else if (requestKind == REQUEST_ENTRY_IMAGE) {
					// request.priority holds the entry index set by requestImage, so each finished
					// image starts the next entry until all entryCount entries are done. On a
					// cache hit this branch is reached directly from requestImage.
					onUpdate();
					final int nextIdx = request.priority + 1;
					if (nextIdx < entryCount) {
						requestImage(nextIdx);
					} else {
						endRequest();
					}
				} else if (requestKind == REQUEST_UPLOAD) {
					// The server's reply text becomes the value of the input that started the
					// upload, and submitForm sends it later.
					inputTexts[itemIndexes[currentItem]] = new String(request.data);
					pageList.setItemText(itemWidgetIds[currentItem], "Фотография прикреплена. Вы можете добавить к ней комментарий перед отправкой, либо просто отправить.");
					endRequest();
					showMain();
				} else if (requestKind == REQUEST_SAVE_PICTURE) {
					// Saved file name is sourceId, "_", year-month-day, "_", hour-minute, then the
					// extension. The month is Calendar.MONTH plus 1 because Calendar counts months
					// from 0. No field is zero-padded.
					Calendar calendar = Calendar.getInstance();
					String ext = ".jpg";
					if (imageFormat == 1) {
						ext = ".png";
					}
					FileHandle file = FileHandle.createHandler(currentPath + sourceId + "_" +
						calendar.get(Calendar.YEAR) + "-" +
						(calendar.get(Calendar.MONTH) + 1) + "-" +
						calendar.get(Calendar.DAY_OF_MONTH) + "_" +
						calendar.get(Calendar.HOUR_OF_DAY) + "-" +
						calendar.get(Calendar.MINUTE) + ext
						, true);
					OutputStream output = null;
					try {
						// put the image on the file
						output = file.openOutputStream();
						output.write(request.data);
					} catch (IOException e) {
						DebugLog.warn(e.getMessage());
						e.printStackTrace();
					} finally {
						// Closes the stream before the file handle. Close failures are ignored, so
						// the UI still returns to the picture.
						try {
							if (null != output) {
								output.close();
							}
							if (null != file) {
								file.close();
							}
						} catch (IOException e) {
						}
					}
					endRequest();
					showPicture();
				}
			} else if (loaderId < 400) {
				// A grid image arrived; draw it and let loadInterfaceImages start the next missing
				// one.
				onUpdate();
				loadInterfaceImages();
			}
		}
		return true;
	}

	public final boolean onNetError(HttpLoader response, int errorCode, String errorMessage)
	{
		// A transient page has nothing to fall back to, so it returns to its parent.
		if (transientPage) {
			MainCanvas.showAlert("Ошибка", "Страница недоступна", null);
			StatesManager.push(parent);
			return true;
		}
		final int loaderId = response.loaderId;
		if (loaderId >= 200) {
			if (loaderId < 300) {
				// Page and picture failures end the job and show a message. Error codes without
				// their own text are shown as the code number.
				endRequest();
				String msg = null;
				switch (errorCode) {
				case 1:
					msg = "Не удается подключиться к серверу"; break;
				case 2:
					msg = "Не удается загрузить данные"; break;
				case 4:
					msg = "Доступ в интернет запрещен. Необходимо перезапустить приложение"; break;
				default:
					msg = "Код ошибки " + errorCode; break;
				}
				new MessageBox("Ошибка соединения", msg, null, "ок").show(null);
			} else if (loaderId < 400) {
				// A failed grid image gets the status image as a placeholder, so
				// loadInterfaceImages treats the slot as filled and moves on.
				images[response.priority] = Screen.display.statusImage;
				loadInterfaceImages();
			}
		}
		// Puts the list back as the active menu unless a picture is on screen, and restores the
		// back or exit label.
		if (state != STATE_MEDIA) {
			Screen.display.menu = pageList;
		}
		Screen.display.showStatus(null, (parent == null) ? "выход" : "назад");
		onUpdate();
		return true;
	}

	public final boolean onServerError(final HttpLoader response, int errorCode, String errorMessage) {
		if (transientPage) {
			MainCanvas.showAlert("Ошибка", "Страница недоступна", null);
			StatesManager.push(parent);
			return true;
		}

		final int loaderId = response.loaderId;
		if (loaderId >= 200) {
			if (loaderId < 300) {
				// A failed entry image is skipped, and loading goes on with the next entry, so one
				// bad image does not stop the rest.
				if (loaderId == REQUEST_ENTRY_IMAGE) {
					final int nextIdx = response.priority + 1;
					if (nextIdx < entryCount) {
						requestImage(nextIdx);
					} else {
						endRequest();
					}
				} else {
					// 403 gets no alert here, and neither do code 351 or 402. Every other code
					// shows the server's message followed by the code.
					if (errorCode == HttpConnection.HTTP_FORBIDDEN) {
						// MainCanvas.dispatchEvent has already shown "Доступ запрещен"
					} else if (errorCode != 351 && errorCode != HttpConnection.HTTP_PAYMENT_REQUIRED) {
						MainCanvas.showAlert("Ошибка", errorMessage + '\n' + errorCode, null);
					}
					endRequest();
				}
			} else if (loaderId < 400) {
				images[response.priority] = Screen.display.statusImage;
				loadInterfaceImages();
			}
		}
		if (state != STATE_MEDIA) {
			Screen.display.menu = pageList;
		}
		Screen.display.showStatus(null, (parent == null) ? "выход" : "назад");
		onUpdate();
		return true;
	}

	/**
	 * @return -1 if no cell matches the coordinates
	 */
	private int findCellAt(int x, int y)
	{
		// Takes the cell image size from the first type-13 item, so every cell image is assumed to
		// be the same size. Widths are halved because each grid image holds two frames side by
		// side (see onUpdate). Example: gridX 20, cellWidth 66 and half width 40 give column 0 an
		// image span of 33 to 73, exclusive.
		int idx = 0;
		for (int i = 0; i < itemCount; ++i) {
			if (itemTypes[i] == 13) {
				idx = itemIndexes[i];
				break;
			}
		}
		Image cellImage = images[idx];
		DebugLog.checkOrExit(cellImage != null, "Image can't be null");
		final int imageWidth = (cellImage.getWidth() >> 1);
		final int imageHeight = cellImage.getHeight();
		// i is the column and j the row, so the result is a cell index from 0 to 8.
		for (int i = 0; i < 3; ++i) {
			int imageX = gridX + cellWidth * i + ((cellWidth - imageWidth) >> 1);
			if (imageX < x && x < imageX + imageWidth) {
				for (int j = 0; j < 3; ++j) {
					int imageY = gridY + cellHeight * j + ((cellHeight - imageHeight) >> 1);
					if (imageY < y && y < imageY + imageHeight) {
						return i + j * 3;
					}
				}
			}
		}
		return -1;
	}

	public final void onDownloadImage()
	{
		DebugLog.printInfo("onDownloadImageEvent");
		// Opens the save browser, or an alert when the phone has no file access.
		promptFileSystem();
	}

	public final boolean onPointerPressed(int x, int y)
	{
		DebugLog.printInfo("DtvPageState.onPointerPressedEvent");
		// The base class gets first chance at the tap. On the grid, a tap on a cell focuses it and
		// acts as Fire; on a picture, a tap acts as the '0' key, which equals Canvas.KEY_NUM0 and
		// reloads.
		if (super.onPointerPressed(x, y)) {
			return true;
		}

		switch (state) {
			case STATE_HOME:
				if (pageKind == PAGE_TYPE__IMAGE_GRID) {
					int cellIdx = findCellAt(x, y);
					if (cellIdx == -1) {
						break;
					}
					focusIndex = cellIdx;
					handleKey(Screen.display.keyFire);
					return true;
				}
				break;
			case STATE_MEDIA:
				handleKey('0');
				break;
		}
		return false;
	}

	public final boolean handleKey(int keyCode)
	{
		// Order matters: the open overlay handles the key first, then a running request swallows
		// it, and only then does the current state handle it.
		DebugLog.printInfo("DtvPageState: onKeyPressedEvent.state = " + state + " state5 = " + overlayState);
		if (overlayState == STATE_OVERLAY_OPEN) {
			// actions inside the overlay menu
			if (state == STATE_MEDIA) {
				if (MainCanvas.isHashKey(keyCode)) {
					closeOverlay();
					return true;
				}
				if (keyCode == Screen.display.keyFire) {
					// The option numbers follow the order of the options built in openOverlay for
					// STATE_MEDIA.
					final int option = overlayMenu.selected;
					if (option == 0) {
						// Turns auto refresh on with the period setting in seconds: 10 gives 10000
						// ms. refreshElapsed starts at the full interval, so the next onTimer tick
						// reloads at once. A second use turns refresh off.
						if (refreshElapsed == -1) {
							refreshInterval = 1000 * MainCanvas.loadInt("general", 10);
							refreshElapsed = refreshInterval;
						} else {
							refreshElapsed = -1;
						}
						closeOverlay();
						return true;
					}
					else if (option == 1) { keyCode = '3'; }
					else if (option == 2) { keyCode = '0'; }
					else if (option == 3) {
						closeOverlay();
						// The info page to open depends on the kind of camera being shown.
						if (requestMode == MODE_CAMERA) {
							submitAction("1405", 0, null, null);
						} else if (requestMode == MODE_OUTDOOR_CAM) {
							submitAction("1406", 0, null, null);
						}
						return true;
					}
					else if (option == 4) {
						closeOverlay();
						promptFileSystem();
						return true;
					}
				}
				// Any other key closes the overlay and is then handled as a normal key.
				closeOverlay();
			}
			else if (state == STATE_HOME) {
				if (MainCanvas.isHashKey(keyCode)) {
					closeOverlay();
					return true;
				}
				if (keyCode == Screen.display.keyFire) {
					final int option = overlayMenu.selected;
					if (option == 0) {
						closeOverlay();
						showSettings();
					}
					else if (option == 1) {
						// Switching region drops the current job and asks the fixed server for a
						// page with REQUEST_PAGE, so onResult pushes the returned page.
						closeOverlay();
						cancelPendingRequest();
						serverUrl = "http://api.example/";
						requestKind = REQUEST_PAGE;
						currentRequest = Screen.display.createRequest(requestKind, serverUrl + "RoamUser.php");
						currentRequest.setParam("pin", Screen.display.pin);
						currentRequest.start();
					}
					else if (option == 2) {
						// A page built in code needs transientPage false so that onShow shows it
						// directly. activateItem handles its "friend_sms" form.
						DtvPageState friendPage = new DtvPageState(this);
						friendPage.addText("Введите номер телефона");
						friendPage.addField("phone", "+7");
						friendPage.addForm("friend_sms", "Послать");
						friendPage.transientPage = false;

						closeOverlay();
						StatesManager.push(friendPage);
						return true;
					}
					else if (option == 3) {
						closeOverlay();
						submitAction("1400", 0, null, null);
						return true;
					}
					else if (option == 4) {
						closeOverlay();
						try {
							// platformRequest returns true when the application must exit before
							// the request can be handled.
							if (Screen.display.midlet.platformRequest("http://wap.example")) {
								Screen.display.exitApp(true);
							}
						} catch (Exception e) {
						}
					}
				}
				closeOverlay();
				return true;
			} else if (state == STATE_SAVE_BROWSER) {
				if (MainCanvas.isHashKey(keyCode)) {
					closeOverlay();
					return true;
				}
				if (keyCode == Screen.display.keyFire) {
					final int option = overlayMenu.selected;
					if (option == 0) {
						// Option 0 goes one folder up. Option 1 asks the same source again, and
						// with state still on the save browser, the request kind becomes a save.
						goUp(STATE_SAVE_BROWSER);
						onUpdate();
					} else if (option == 1) {
						closeOverlay();
						requestPicture(REQUEST_SAVE_PICTURE);
					}
				}
				closeOverlay();
				return true;
			}
		}
		// Only hash does anything during a page, form, picture or upload job: it cancels the job
		// and restores the list.
		if (requestKind != REQUEST_NONE && requestKind != REQUEST_ENTRY_IMAGE) {
			if (MainCanvas.isHashKey(keyCode)) {
				endRequest();
				Screen.display.menu = pageList;
				Screen.display.showStatus("меню", (parent == null) ? "выход" : "назад");
				onUpdate();
			}
			return true;
		}
		if (state == STATE_HOME) {
			if (pageKind == PAGE_TYPE__IMAGE_GRID) {
				// Digit keys 1–9 pick cells 0–8 directly, so '5' picks cell 4. Empty cells are
				// ignored.
				if (keyCode - Canvas.KEY_NUM0 >= 1 && keyCode - Canvas.KEY_NUM0 <= 9) {
					int idx = keyCode - Canvas.KEY_NUM0 - 1;
					if (imageSlots[idx] != -1) {
						focusIndex = idx;
						activateItem(imageSlots[idx]);
					}
				} else if (keyCode == Screen.display.keyFire) {
					int idx;
					// Finds the grid item whose cell is the focused one. Nothing happens when no
					// item holds that cell.
					for (idx = 0; idx < itemCount && (itemTypes[idx] != 13 || itemIndexes[idx] != focusIndex); ++idx) {
					}
					if (idx == itemCount) {
						return true;
					}
					activateItem(imageSlots[itemIndexes[idx]]);
				} else if (keyCode == Screen.display.keyLeft) {
					if (pageKind == PAGE_TYPE__IMAGE_GRID) {
						// Walks left with wrap-around: from cell 0 it tries 8, 7 and onward, and
						// stops on the first filled cell or back at the start.
						for (int idx = focusIndex - 1; idx != focusIndex; --idx) {
							if (idx == -1) {
								idx = 8;
							}
							if (imageSlots[idx] != -1) {
								focusIndex = idx;
								onUpdate();
								return true;
							}
						}
						return true;
					}
				} else if (keyCode == Screen.display.keyRight) {
					if (pageKind == PAGE_TYPE__IMAGE_GRID) {
						for (int idx = focusIndex + 1; idx != focusIndex; ++idx) {
							if (idx == 9) {
								idx = 0;
							}
							if (imageSlots[idx] != -1) {
								focusIndex = idx;
								onUpdate();
								return true;
							}
						}
						return true;
					}
				} else if (keyCode == Screen.display.keyUp) {
					DebugLog.checkOrExit(pageKind == PAGE_TYPE__IMAGE_GRID,
						"DtvPageState.onKeyPressedEvent(): pageType == PAGE_TYPE__DEFAULT");
					// Moves up one row with wrap-around. From cell 1 it tries -2 plus 9, which is
					// 7, then 4, and stops when it is back at 1.
					for (int idx = focusIndex - 3; idx != focusIndex; idx -= 3) {
						if (idx < 0) {
							idx += 9;
						}
						if (imageSlots[idx] != -1) {
							focusIndex = idx;
							onUpdate();
							return true;
						}
					}
					return true;
				} else if (keyCode == Screen.display.keyDown) {
					DebugLog.checkOrExit(pageKind == PAGE_TYPE__IMAGE_GRID,
						"DtvPageState.onKeyPressedEvent(): pageType == PAGE_TYPE__DEFAULT");
					// Moves down one row with wrap-around. From cell 7 it tries 10 minus 9, which
					// is 1, then 4, then 7.
					for (int idx = focusIndex + 3; idx != focusIndex; idx += 3) {
						if (idx >= 9) {
							idx -= 9;
						}
						if (imageSlots[idx] != -1) {
							focusIndex = idx;
							onUpdate();
							return true;
						}
					}
					return true;
				} else if (MainCanvas.isHashKey(keyCode)) {
					if (null != parent) {
						StatesManager.push(parent);
					} else {
						Screen.display.exitApp(true);
					}
				} else if (MainCanvas.isStarKey(keyCode)) {
					openOverlay();
				}
				return true;
			}
			if (keyCode == Screen.display.keyFire) {
				int i = pageList.selected;
				if (i != -1) {
					switch (pageList.getItemType(i)) {
						case ListMenu.TYPE_CHECKBOX: {
							// the other choices of the same group are unchecked
							final String group = choiceGroups[itemIndexes[pageList.getItemValue(i)]];
							for (int j = 0; j < pageList.itemCount; ++j) {
								if (pageList.getItemType(j) == ListMenu.TYPE_CHECKBOX && choiceGroups[itemIndexes[pageList.getItemValue(j)]].equals(group)) {
									pageList.setCheckboxChecked(j, false);
								}
							}
							pageList.setCheckboxChecked(i, true);
							onUpdate();
							break;
						}
						case ListMenu.TYPE_RADIOBUTTON: {
							// Select items toggle on their own and are sent as "1" or "0" by
							// submitForm.
							pageList.setRadioChecked(i, !pageList.isRadioChecked(i));
							onUpdate();
							break;
						}
						default:
							final int itemIndex = pageList.getItemValue(pageList.selected);
							if (itemIndex != -1) {
								activateItem(itemIndex);
							}
							break;
					}
				}
			} else if (MainCanvas.isHashKey(keyCode)) {
				// Pages with style 5 cannot be left with hash.
				if (pageStyle != 5) {
					if (null != parent) {
						StatesManager.push(parent);
					} else {
						Screen.display.exitApp(true);
					}
				}
			} else if (MainCanvas.isStarKey(keyCode) && parent != null) {
				StatesManager.showMainMenu();
			}
			return true;
		}
		if (state == STATE_MEDIA) {
			if (MainCanvas.isStarKey(keyCode)) {
				openOverlay();
			} else if (MainCanvas.isHashKey(keyCode)) {
				showMain();
				endRequest();
			} else if ((keyCode == Canvas.KEY_NUM0) || (keyCode == Screen.display.keyFire)) {
				requestPicture(REQUEST_CAMERA_PICTURE);
			} else if (keyCode == Canvas.KEY_NUM3) {
				StatesManager.push(new PicturePlayerState(requestMode, sourceId, sourceUrl, this));
			}
			return true;
		}
		if (state == STATE_SOURCE_MENU) {
			if (MainCanvas.isHashKey(keyCode)) {
				showMain();
			} else if (keyCode == Screen.display.keyFire) {
				// Item 0 is the file source and needs file access; item 1 is the camera source and
				// needs video capture.
				switch (subMenu.selected) {
					case 0:
						if (FileHandle.isFileConnectionSupported()) {
							cameraMode = MODE_CAMERA;
							openDirectory(STATE_UPLOAD_BROWSER);
							return true;
						}
						MainCanvas.showAlert("Инфо",
							"Работа с файловой системой не поддерживается телефоном",
							null);
						break;
					case 1:
						if (CameraHandler.isVideoCaptureSupported()) {
							cameraMode = MODE_OUTDOOR_CAM;
							selectSnapshotFormat();
							return true;
						}
						MainCanvas.showAlert("Инфо",
							"Работа с камерой не поддерживается телефоном",
							null);
						break;
					default:
						return true;
				}
			}
		} else if (state == STATE_UPLOAD_BROWSER) {
			if (keyCode == Screen.display.keyFire) {
				int idx = browserList.selected;
				if (idx != -1) {
					String label = browserList.getItemText(idx);
					// Fire on a folder moves into it; on a file it shows the attach menu. Star
					// goes up one level unless the path is already the root.
					FileHandle handle = FileHandle.createHandler(currentPath + label, false);
					if (handle.isDirectory()) {
						currentPath += label;
						loadDirectory(STATE_UPLOAD_BROWSER);
						onUpdate();
					} else {
						showChosenFile(label);
					}
					try {
						if (handle != null) {
							handle.close();
						}
					} catch (IOException e) {
						DebugLog.warn(e.getMessage());
						e.printStackTrace();
					}
				}
			} else if (MainCanvas.isStarKey(keyCode)) {
				if (!currentPath.equals("/")) {
					goUp(STATE_UPLOAD_BROWSER);
					onUpdate();
				}
			} else if (MainCanvas.isHashKey(keyCode)) {
				showMain();
			}
		} else if (state == STATE_UPLOAD_MENU) {
			if (MainCanvas.isHashKey(keyCode)) {
				showMain();
			} else if (keyCode == Screen.display.keyFire) {
				// Item 0 of the upload menu is the file name or the picture. Item 1 picks another
				// file or retakes the snapshot, and item 2 uploads.
				switch (subMenu.selected) {
					case 1: {
						if (cameraMode == MODE_CAMERA) {
							openDirectory(STATE_UPLOAD_BROWSER);
							break;
						}
						showSnapshot();
						break;
					}
					case 2: {
						requestUpload();
						break;
					}
				}
			}
		} else if (state == STATE_CAPTURE_FORMAT) {
			int idx;
			if (keyCode == Screen.display.keyFire && (idx = subMenu.selected) != -1) {
				// A label item confirms the first checked format and opens the viewfinder. A
				// checkbox item becomes the only one checked.
				switch (subMenu.getItemType(idx)) {
					case ListMenu.TYPE_LABEL: {
						for (int i = 0; i < subMenu.itemCount; ++i) {
							if (subMenu.getItemType(i) == ListMenu.TYPE_CHECKBOX && subMenu.isCheckboxChecked(i)) {
								selectedFormat = subMenu.getItemText(i);
								break;
							}
						}
						showSnapshot();
						break;
					}
					case ListMenu.TYPE_CHECKBOX: {
						for (int i = 0; i < subMenu.itemCount; ++i) {
							if (subMenu.getItemType(i) == ListMenu.TYPE_CHECKBOX) {
								subMenu.setCheckboxChecked(i, false);
							}
						}
						subMenu.setCheckboxChecked(idx, true);
						onUpdate();
						break;
					}
				}
			}
		} else if (state == STATE_SNAPSHOT_VIEW) {
			if (MainCanvas.isHashKey(keyCode)) {
				showMain();
			} else if (MainCanvas.isStarKey(keyCode) || keyCode == Screen.display.keyFire) {
				try {
					// Takes a snapshot in selectedFormat and shows it for review before upload.
					showSnapshotPreview(snapshotGrabber.takeSnapshot(selectedFormat));
				} catch (MediaException e) {
					DebugLog.warn("cann't get snapshot" + e.toString());
				}
			}
		} else if (state == STATE_SETTINGS) {
			if (MainCanvas.isHashKey(keyCode)) {
				showMain();
			} else if (MainCanvas.isStarKey(keyCode)) {
				// The fixed indexes follow the add order in showSettings: 1 is the period, 3
				// brightness, 5 quality, 7 and 8 jpg and png, 10 and 11 location on and off. Text
				// that does not parse leaves the form open.
				int period;
				int brightness;
				int quality;
				int format;
				try {
					period = Integer.parseInt(settingsList.getItemText(1));
					brightness = Integer.parseInt(settingsList.getItemText(3));
					quality = Integer.parseInt(settingsList.getItemText(5));
					format = settingsList.isCheckboxChecked(7) ? 0 : 1;
				} catch (Exception e) {
					return true;
				}
				// Accepted ranges: period 1–60 s, quality 20–100, brightness 0–100. Any value out
				// of range leaves the form open without saving.
				if (period < 1 || period > 60 || quality < 20 || quality > 100 || brightness < 0 || brightness > 100) {
					return true;
				}
				RecordStore store = null;
				try {
					store = RecordStore.openRecordStore("general", false);
					// Records in the "general" store: 10 period, 12 quality, 11 format (0 jpg, 1
					// png), 14 brightness, 13 location sending.
					MainCanvas.saveInt(store, 10, period);
					MainCanvas.saveByte(store, 12, (byte) quality);
					MainCanvas.saveByte(store, 11, (byte) format);
					MainCanvas.saveByte(store, 14, (byte) brightness);
					MainCanvas.saveBoolean(store, 13, settingsList.isCheckboxChecked(10));
				} catch (Exception e) {
					// nothing was saved: the form stays open
					MainCanvas.showAlert("Ошибка", "Настройки не сохранены", null);
					return true;
				} finally {
					try {
						store.closeRecordStore();
					} catch (Exception e) {
					}
				}
				showMain();
			} else if (keyCode == Screen.display.keyFire) {
				// 7 and 8, and likewise 10 and 11, are exclusive pairs, so checking one clears the
				// other.
				int idx = settingsList.selected;
				if (idx == 7) {
					settingsList.setCheckboxChecked(idx, true);
					settingsList.setCheckboxChecked(8, false);
				} else if (idx == 8) {
					settingsList.setCheckboxChecked(idx, true);
					settingsList.setCheckboxChecked(7, false);
				} else if (idx == 10) {
					settingsList.setCheckboxChecked(idx, true);
					settingsList.setCheckboxChecked(11, false);
				} else if (idx == 11) {
					settingsList.setCheckboxChecked(idx, true);
					settingsList.setCheckboxChecked(10, false);
				}
				onUpdate();
			}
		} else if (state == STATE_SAVE_BROWSER) {
			// Fire only moves into folders; saving is started from the overlay that star opens.
			if (keyCode == Screen.display.keyFire) {
				int idx = browserList.selected;
				if (idx != -1) {
					String label = browserList.getItemText(idx);
					FileHandle handle = FileHandle.createHandler(currentPath + label, false);
					if (handle.isDirectory()) {
						currentPath += label;
						loadDirectory(STATE_SAVE_BROWSER);
						onUpdate();
					}
					try {
						if (handle != null) {
							handle.close();
						}
					} catch (IOException e) {
						DebugLog.warn("DPS.onKeyPressedEvent:" + e.getMessage());
						e.printStackTrace();
					}
				}
				return true;
			}
			if (MainCanvas.isStarKey(keyCode)) {
				if (!currentPath.equals("/")) {
					openOverlay();
				}
				return true;
			}
			if (MainCanvas.isHashKey(keyCode)) {
				showMain();
			}
		} else if (MainCanvas.isHashKey(keyCode)) {
			showMain();
		}
		return true;
	}

	private void promptFileSystem() {
		// The save browser needs file access. Without it only an alert is shown.
		if (FileHandle.isFileConnectionSupported()) {
			openDirectory(STATE_SAVE_BROWSER);
			return;
		}
		MainCanvas.showAlert("Инфо",
			"Работа с файловой системой не поддерживается телефоном",
			null);
	}

	private void goUp(int browserState) {
		closeOverlay();

		// Cuts the last folder from the path while keeping its trailing slash. For "/a/b/",
		// endSlash is 4 and lastSlash is 2, so leftName is "b/" and the path becomes "/a/". The
		// folder that was left is then selected in the new listing.
		int endSlash = currentPath.length() - 1;
		int lastSlash = currentPath.lastIndexOf('/', endSlash - 1);
		String leftName = currentPath.substring(lastSlash + 1);
		currentPath = currentPath.substring(0, lastSlash + 1);
		loadDirectory(browserState);
		final int count = browserList.itemCount;
		for (int i = 0; i < count; ++i) {
			if (browserList.getItemText(i).equals(leftName)) {
				browserList.selectItem(i);
				return;
			}
		}
	}

	/**
	 * Periodic update; times the auto refresh of the shown picture.
	 * @param deltaTime elapsed time
	 */
	public final boolean onTimer(int deltaTime)
	{
		// While a job runs, its progress text is shown in the status bar.
		if ((requestKind != REQUEST_NONE) && (currentRequest != null)) {
			Screen.display.setStatusText(currentRequest.getProgressText());
		}
		// Counts time only on the picture screen with refresh on. A refresh due while another job
		// runs is skipped, and the counter still restarts from 0.
		if (state == STATE_MEDIA && refreshElapsed != -1) {
			refreshElapsed += deltaTime;
			if (refreshElapsed >= refreshInterval) {
				refreshElapsed = 0;
				if (requestKind == REQUEST_NONE) {
					requestPicture(REQUEST_CAMERA_PICTURE);
				}
			}
		}
		return true;
	}

	// returns null if the image can not be decoded
	// caller should call onUpdate() by itself
	private Image decodeImage(final int entry, byte[] imageData)
	{
		// Finds the list item of type 9 or 22 that holds this entry and sets its widget image and
		// size. A missing item stops the program through checkOrExit.
		Image image = null;
		try {
			image = Image.createImage(imageData, 0, imageData.length);
		} catch (Exception e) {
			DebugLog.printInfo("cann't create image: " + e.toString());
			return null;
		}
		int item = -1;
		for (int i = 0; i < itemCount; ++i) {
			if (itemTypes[i] == 9 || itemTypes[i] == 22) {
				if (itemIndexes[i] == entry) {
					item = i;
					break;
				}
			}
		}
		DebugLog.checkOrExit(item != -1, "DtvPageState.preprocessData(): currPointer != -1");
		pageList.setItemImage(itemWidgetIds[item], image);
		pageList.setImageSize(itemWidgetIds[item], image.getWidth(), image.getHeight());
		return image;
	}

	/**
	 * Only decodes and stores data. Screen changes and follow-up requests happen in onResult.
	 */
	public final void onRequestComplete(HttpLoader response) {
		int loaderId = response.loaderId;
		byte[] data = response.data;
		if (loaderId >= 200) {
			if (loaderId < 300) {
				if (requestKind == REQUEST_CAMERA_PICTURE ||
				    requestKind == REQUEST_OUTSIDE_PICTURE ||
				    requestKind == REQUEST_CHANNEL_PICTURE)
				{
					// mediaImage is null after a decoding failure, and onResult checks for that.
					try {
						mediaImage = Image.createImage(data, 0, data.length);
						return;
					} catch (Exception e) {
						mediaImage = null;
						return;
					}
				}
				// A decoded entry image records its advertising link. Only type-9 images are
				// written to the image cache, since type 22 is fetched from its own URL.
				if (requestKind == REQUEST_ENTRY_IMAGE && decodeImage(response.priority, data) != null) {
					entryLinks[response.priority] = response.advLink;
					if (entryTypes[response.priority] == 9) {
						storeEntry(response.priority, data);
						return;
					}
				}
			} else {
				// Falls back to the status image when decoding fails. Good data is also put in the
				// interface image cache under the slot's name, so the next show finds it without
				// the network.
				Image image = Screen.display.statusImage;
				int slot = response.priority;
				try {
					image = Image.createImage(data, 0, data.length);
					MainCanvas.getInterfaceImages().put(imageNames[slot], "", data);
				} catch (Exception e) {}
				images[slot] = image;
			}
		}
	}

	private int addGroup(String title, String text)
	{
		// Each grow call must leave room at the current count, because the next lines write there.
		groupTitles = MainCanvas.growStringArray(groupTitles, groupCount);
		groupKeys = MainCanvas.growStringMatrix(groupKeys, groupCount);
		groupValues = MainCanvas.growStringMatrix(groupValues, groupCount);
		groupSizes = MainCanvas.growIntArray(groupSizes, groupCount);
		final int id = allocItem(3);
		groupTitles[groupCount] = title;
		groupKeys[groupCount] = new String[5];
		groupValues[groupCount] = new String[5];
		groupSizes[groupCount] = 0;
		itemIndexes[id] = groupCount++;
		// The group is shown as a selectable text block. Its widget value points back to the item,
		// which handleKey passes to activateItem.
		final int itemIndex = pageList.addTextBlock();
		pageList.setItemText(itemIndex, text);
		pageList.setItemFont(itemIndex, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		pageList.setItemSelectable(itemIndex, true);
		pageList.setItemValue(itemIndex, id);
		pageList.setItemBackColor(itemIndex, -2);
		itemWidgetIds[id] = itemIndex;
		return id;
	}

	private void addGroupItem(int index, String key, String value)
	{
		// index is an item index. itemIndexes turns it into the group row that gets the new key
		// and value.
		final int idx = itemIndexes[index];
		final int cnt = groupSizes[idx];
		groupSizes = MainCanvas.growIntArray(groupSizes, cnt);
		groupKeys[idx] = MainCanvas.growStringArray(groupKeys[idx], cnt);
		groupValues[idx] = MainCanvas.growStringArray(groupValues[idx], cnt);
		groupKeys[idx][cnt] = key;
		groupValues[idx][cnt] = value;
		groupSizes[idx] = cnt + 1;
	}

	private int addEntry(String entryName, int entryFlag, byte entryType)
	{
		// Entries show as 26×26 images until decodeImage sets the real size. Only type 22 can be
		// selected, and activating it follows its link.
		entryNames = MainCanvas.growStringArray(entryNames, entryCount);
		entryFlags = MainCanvas.growIntArray(entryFlags, entryCount);
		entryTypes = MainCanvas.growByteArray(entryTypes, entryCount);
		final int newItemIdx = allocItem(entryType);
		entryNames[entryCount] = entryName;
		entryFlags[entryCount] = entryFlag;
		entryTypes[entryCount] = entryType;
		itemIndexes[newItemIdx] = entryCount++;
		final int itemIndex = pageList.addImage();
		if (entryType == 22) {
			pageList.setItemSelectable(itemIndex, true);
			pageList.setItemValue(itemIndex, newItemIdx);
		}
		pageList.setImageSize(itemIndex, 26, 26);
		itemWidgetIds[newItemIdx] = itemIndex;
		return newItemIdx;
	}

	private int addTextLabel(String text)
	{
		// Type 5. activateItem dials the digits and '+' signs found in its text.
		final int newItemIdx = allocItem(5);
		final int newTextIdx = pageList.addTextBlock();
		pageList.setItemText(newTextIdx, text);
		pageList.setItemSelectable(newTextIdx, true);
		pageList.setItemValue(newTextIdx, newItemIdx);
		itemWidgetIds[newItemIdx] = newTextIdx;
		pageList.setItemBackColor(newTextIdx, -2);
		return newItemIdx;
	}

	private int addHeading(final String title)
	{
		// Type 2. activateItem opens the heading text itself as a URL.
		final int newItemIdx = allocItem(2);
		final int newTextIdx = pageList.addTextBlock();
		pageList.setItemText(newTextIdx, title);
		pageList.setItemFont(newTextIdx, smallUnderlinedFont);
		pageList.setItemSelectable(newTextIdx, true);
		pageList.setItemValue(newTextIdx, newItemIdx);
		pageList.setItemBackColor(newTextIdx, -2);
		itemWidgetIds[newItemIdx] = newTextIdx;
		return newItemIdx;
	}

	private int addLink(String url, String text)
	{
		// Type 21. The URL is kept apart from the shown text.
		linkUrls = MainCanvas.growStringArray(linkUrls, linkCount);
		final int newItemIdx = allocItem(21);
		linkUrls[linkCount] = url;
		itemIndexes[newItemIdx] = linkCount++;
		final int newTextIdx = pageList.addTextBlock();
		pageList.setItemText(newTextIdx, text);
		pageList.setItemFont(newTextIdx, smallUnderlinedFont);
		pageList.setItemSelectable(newTextIdx, true);
		pageList.setItemValue(newTextIdx, newItemIdx);
		pageList.setItemBackColor(newTextIdx, -2);
		itemWidgetIds[newItemIdx] = newTextIdx;
		return newItemIdx;
	}

	private int addMapItem(int mapId, String mapName, String mapImage)
	{
		// Type 14. Activating it opens MapState; mapIds, mapNames and mapImages are only stored
		// here.
		mapIds = MainCanvas.growIntArray(mapIds, mapCount);
		mapNames = MainCanvas.growStringArray(mapNames, mapCount);
		mapImages = MainCanvas.growStringArray(mapImages, mapCount);
		final int idx = allocItem(14);
		mapIds[mapCount] = mapId;
		mapNames[mapCount] = mapName;
		mapImages[mapCount] = mapImage;
		itemIndexes[idx] = mapCount++;
		final int textIdx = pageList.addTextBlock();
		pageList.setItemText(textIdx, "Карта");
		pageList.setItemSelectable(textIdx, true);
		pageList.setItemValue(textIdx, idx);
		pageList.setItemBackColor(textIdx, -2);
		itemWidgetIds[idx] = textIdx;
		return idx;
	}

	private int addCameraItem(String cameraId, String cameraName)
	{
		// Type 10. Activating it asks GetImageFromInsideCamera.php for this camera's picture.
		cameraIds = MainCanvas.growStringArray(cameraIds, cameraCount);
		cameraTitles = MainCanvas.growStringArray(cameraTitles, cameraCount);
		final int idx = allocItem(10);
		cameraIds[cameraCount] = cameraId;
		cameraTitles[cameraCount] = cameraName;
		itemIndexes[idx] = cameraCount++;
		final int textIdx = pageList.addTextBlock();
		pageList.setItemText(textIdx, cameraName);
		pageList.setItemFont(textIdx, smallFont);
		pageList.setItemValue(textIdx, idx);
		pageList.setItemSelectable(textIdx, true);
		pageList.setItemBackColor(textIdx, -2);
		itemWidgetIds[idx] = textIdx;
		return idx;
	}

	private int addRouteItem(String routeId, String routeName, int direction)
	{
		// Type 15. Activating it opens RouteStopsPage with the route id and direction.
		routeIds = MainCanvas.growStringArray(routeIds, routeCount);
		routeNames = MainCanvas.growStringArray(routeNames, routeCount);
		routeDirections = MainCanvas.growIntArray(routeDirections, routeCount);
		final int idx = allocItem(15);
		routeIds[routeCount] = routeId;
		routeNames[routeCount] = routeName;
		routeDirections[routeCount] = direction;
		itemIndexes[idx] = routeCount++;
		final int textIdx = pageList.addTextBlock();
		pageList.setItemText(textIdx, routeName);
		pageList.setItemFont(textIdx, smallFont);
		pageList.setItemValue(textIdx, idx);
		pageList.setItemSelectable(textIdx, true);
		pageList.setItemBackColor(textIdx, -2);
		itemWidgetIds[idx] = textIdx;
		return idx;
	}

	private int addOutsideCamera(int realId, String cameraId, String cameraName, String image)
	{
		// Type 11. The string id is sent as camId and the numeric id as RealId.
		outsideCameraIds = MainCanvas.growStringArray(outsideCameraIds, outsideCameraCount);
		outsideCameraTitles = MainCanvas.growStringArray(outsideCameraTitles, outsideCameraCount);
		outsideCameraUrls = MainCanvas.growStringArray(outsideCameraUrls, outsideCameraCount);
		outsideCameraRealIds = MainCanvas.growIntArray(outsideCameraRealIds, outsideCameraCount);
		final int idx = allocItem(11);
		outsideCameraIds[outsideCameraCount] = cameraId;
		outsideCameraTitles[outsideCameraCount] = cameraName;
		outsideCameraUrls[outsideCameraCount] = image;
		outsideCameraRealIds[outsideCameraCount] = realId;
		itemIndexes[idx] = outsideCameraCount++;
		final int textIdx = pageList.addTextBlock();
		pageList.setItemText(textIdx, cameraName);
		pageList.setItemFont(textIdx, smallFont);
		pageList.setItemValue(textIdx, idx);
		pageList.setItemSelectable(textIdx, true);
		pageList.setItemBackColor(textIdx, -2);
		itemWidgetIds[idx] = textIdx;
		return idx;
	}

	private int addChannel(String id, String label)
	{
		// Type 17. Options are added afterwards with addChannelOption and are sent with the
		// channel request.
		channelIds = MainCanvas.growStringArray(channelIds, channelCount);
		channelKeys = MainCanvas.growStringMatrix(channelKeys, channelCount);
		channelValues = MainCanvas.growStringMatrix(channelValues, channelCount);
		channelSizes = MainCanvas.growIntArray(channelSizes, channelCount);
		final int idx = allocItem(17);
		channelIds[channelCount] = id;
		channelKeys[channelCount] = new String[5];
		channelValues[channelCount] = new String[5];
		channelSizes[channelCount] = 0;
		itemIndexes[idx] = channelCount++;
		final int textIdx = pageList.addTextBlock();
		pageList.setItemText(textIdx, label);
		pageList.setItemValue(textIdx, idx);
		pageList.setItemSelectable(textIdx, true);
		itemWidgetIds[idx] = textIdx;
		pageList.setItemBackColor(textIdx, -2);
		return idx;
	}

	private void addChannelOption(int id, String key, String value)
	{
		final int idx = itemIndexes[id];
		final int cnt = channelSizes[idx];
		channelSizes = MainCanvas.growIntArray(channelSizes, cnt);
		channelKeys[idx] = MainCanvas.growStringArray(channelKeys[idx], cnt);
		channelValues[idx] = MainCanvas.growStringArray(channelValues[idx], cnt);
		channelKeys[idx][cnt] = key;
		channelValues[idx][cnt] = value;
		channelSizes[idx] = cnt + 1;
	}

	private int addText(String text)
	{
		// Type 0. Plain text that cannot be selected, so it has no widget value and no item index.
		final int newItemIdx = allocItem(0);
		final int newTextIdx = pageList.addTextBlock();
		pageList.setItemText(newTextIdx, text);
		return newItemIdx;
	}

	private int addField(String name, String text)
	{
		// Type 1. The button widget holds the editable text, which submitForm sends under this
		// field's name.
		fieldNames = MainCanvas.growStringArray(fieldNames, fieldCount);
		final int newItemIdx = allocItem(1);
		fieldNames[fieldCount] = name;
		itemIndexes[newItemIdx] = fieldCount++;
		final int newFieldIdx = pageList.addButton();
		pageList.setItemText(newFieldIdx, text);
		pageList.setItemValue(newFieldIdx, newItemIdx);
		pageList.setItemSelectable(newFieldIdx, true);
		itemWidgetIds[newItemIdx] = newFieldIdx;
		return newItemIdx;
	}

	private int addForm(String action, String label)
	{
		// Type 4. Its label submits the form, and the fixed fields added with addFormField are
		// sent after the user's values.
		formActions = MainCanvas.growStringArray(formActions, formCount);
		formKeys = MainCanvas.growStringMatrix(formKeys, formCount);
		formValues = MainCanvas.growStringMatrix(formValues, formCount);
		formSizes = MainCanvas.growIntArray(formSizes, formCount);
		final int newItemIdx = allocItem(4);
		formActions[formCount] = action;
		formKeys[formCount] = new String[5];
		formValues[formCount] = new String[5];
		formSizes[formCount] = 0;
		itemIndexes[newItemIdx] = formCount++;
		final int newTextIdx = pageList.addTextBlock();
		pageList.setItemText(newTextIdx, label);
		pageList.setItemSelectable(newTextIdx, true);
		pageList.setItemValue(newTextIdx, newItemIdx);
		pageList.setItemBackColor(newTextIdx, -2);
		itemWidgetIds[newItemIdx] = newTextIdx;
		return newItemIdx;
	}

	private void addFormField(final int index, String name, String value)
	{
		final int idx = itemIndexes[index];
		final int cnt = formSizes[idx];
		formSizes = MainCanvas.growIntArray(formSizes, cnt);
		formKeys[idx] = MainCanvas.growStringArray(formKeys[idx], cnt);
		formValues[idx] = MainCanvas.growStringArray(formValues[idx], cnt);
		formKeys[idx][cnt] = name;
		formValues[idx][cnt] = value;
		formSizes[idx] = cnt + 1;
	}

	private int addChoice(String name, String label, String value)
	{
		// Type 6. Choices sharing a name form one group in which only one box stays checked.
		choiceGroups = MainCanvas.growStringArray(choiceGroups, choiceCount);
		choiceValues = MainCanvas.growStringArray(choiceValues, choiceCount);
		final int newItemIdx = allocItem(6);
		choiceGroups[choiceCount] = name;
		choiceValues[choiceCount] = value;
		itemIndexes[newItemIdx] = choiceCount++;
		final int newCheckboxIdx = pageList.addCheckbox(label);
		itemWidgetIds[newItemIdx] = newCheckboxIdx;
		pageList.setItemSelectable(newCheckboxIdx, true);
		pageList.setItemValue(newCheckboxIdx, newItemIdx);
		return newItemIdx;
	}

	private int addPlaceItem(String name, String label, byte zoom, String latitude, String longitude, String imageName)
	{
		// Type 16. Activating it opens the map at this place's zoom and coordinates.
		placeNames = MainCanvas.growStringArray(placeNames, placeCount);
		placeLabels = MainCanvas.growStringArray(placeLabels, placeCount);
		placeZooms = MainCanvas.growByteArray(placeZooms, placeCount);
		placeLatitudes = MainCanvas.growStringArray(placeLatitudes, placeCount);
		placeLongitudes = MainCanvas.growStringArray(placeLongitudes, placeCount);
		placeImages = MainCanvas.growStringArray(placeImages, placeCount);
		final int idx = allocItem(16);
		placeNames[placeCount] = name;
		placeLabels[placeCount] = label;
		placeZooms[placeCount] = zoom;
		placeLatitudes[placeCount] = latitude;
		placeLongitudes[placeCount] = longitude;
		placeImages[placeCount] = imageName;
		itemIndexes[idx] = placeCount++;
		final int textIdx = pageList.addTextBlock();
		pageList.setItemText(textIdx, label);
		itemWidgetIds[idx] = textIdx;
		pageList.setItemSelectable(textIdx, true);
		pageList.setItemBackColor(textIdx, -2);
		pageList.setItemValue(textIdx, idx);
		return idx;
	}

	private int addInput(String name, String label, byte type, int maxLength)
	{
		// Type 18. Inputs of type 2 open the photo source menu; inputTexts starts out null.
		inputNames = MainCanvas.growStringArray(inputNames, inputCount);
		inputLabels = MainCanvas.growStringArray(inputLabels, inputCount);
		inputTypes = MainCanvas.growByteArray(inputTypes, inputCount);
		inputMaxLengths = MainCanvas.growIntArray(inputMaxLengths, inputCount);
		inputFlags = MainCanvas.growIntArray(inputFlags, inputCount);
		inputTexts = MainCanvas.growStringArray(inputTexts, inputCount);
		final int idx = allocItem(18);
		inputNames[inputCount] = name;
		inputLabels[inputCount] = label;
		inputTypes[inputCount] = type;
		inputMaxLengths[inputCount] = maxLength;
		itemIndexes[idx] = inputCount++;
		final int textIdx = pageList.addTextBlock();
		pageList.setItemText(textIdx, label);
		pageList.setItemFont(textIdx, smallUnderlinedFont);
		pageList.setItemSelectable(textIdx, true);
		itemWidgetIds[idx] = textIdx;
		pageList.setItemSelectable(textIdx, true);
		pageList.setItemValue(textIdx, idx);
		return idx;
	}

	private int addActivation(String number, String text)
	{
		// Type 12. The widget shows a fixed label, and activating it sends the payment SMS.
		activationNumbers = MainCanvas.growStringArray(activationNumbers, activationCount);
		activationTexts = MainCanvas.growStringArray(activationTexts, activationCount);
		activationNumbers[activationCount] = number;
		activationTexts[activationCount] = text;
		final int idx = allocItem(12);
		itemIndexes[idx] = activationCount++;
		final int textIdx = pageList.addTextBlock();
		pageList.setItemText(textIdx, "активировать");
		pageList.setItemValue(textIdx, idx);
		pageList.setItemSelectable(textIdx, true);
		pageList.setItemBackColor(textIdx, -2);
		return idx;
	}

	private int addSmsItem(String number, String text)
	{
		// Type 19. It adds two widgets: the number as plain text and a selectable "send" label
		// that carries the item.
		smsNumbers = MainCanvas.growStringArray(smsNumbers, smsCount);
		smsTexts = MainCanvas.growStringArray(smsTexts, smsCount);
		smsNumbers[smsCount] = number;
		smsTexts[smsCount] = text;
		final int index = allocItem(19);
		itemIndexes[index] = smsCount++;
		final int labelIndex = pageList.addTextBlock();
		pageList.setItemText(labelIndex, number);
		final int linkIndex = pageList.addLabel();
		pageList.setItemText(linkIndex, "Отправить SMS");
		pageList.setItemBackColor(linkIndex, -2);
		pageList.setItemValue(linkIndex, index);
		pageList.setItemSelectable(linkIndex, true);
		return index;
	}

	private int addHeader(String title)
	{
		// Type 20. A bold title that is not a page item; it allocates nothing and returns -1.
		final int textIdx = pageList.addTextBlock();
		pageList.setItemFont(textIdx, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		pageList.setItemText(textIdx, title);
		return -1;
	}

	private int addImageSlot(byte pos, String name, String url)
	{
		// The first slot turns the page into a grid and creates 10 empty slots marked -1. pos is
		// the cell read from the page, and itemIndexes keeps it.
		if (pageKind == PAGE_TYPE__DEFAULT) {
			pageKind = PAGE_TYPE__IMAGE_GRID;
			imageNames = new String[10];
			images = new Image[10];
			imageSlots = new byte[10];
			imageTitles = new String[10];
			for (int i = 0; i < 10; ++i) {
				imageSlots[i] = -1;
			}
		}
		final int idx = allocItem(13);
		imageNames[pos] = name;
		imageSlots[pos] = (byte)(idx - 1);
		imageTitles[pos] = url;
		itemIndexes[idx] = pos;
		return idx;
	}

    public final void setParams(String pageName, int boundCount, String[] boundKeys, String[] boundValues)
    {
    	// Marks the page as transient, so onShow fetches it. The first boundCount keys and values
    	// are copied in.
    	transientPage = true;
        this.pageTitle = pageName;
        this.paramKeys = new String[boundCount];
        this.paramValues = new String[boundCount];
        if (boundCount > 0) {
        	System.arraycopy(boundKeys, 0, this.paramKeys, 0, boundCount);
        	System.arraycopy(boundValues, 0, this.paramValues, 0, boundCount);
        }
    }

	/**
	 * @param data
	 * @return true if success
	 */
	public final boolean parsePage(byte[] data)
	{
		// The stream is a series of [section byte][int size][body] blocks: 0 header, 1 scripts, 2
		// items, 3 settings. Other sections are skipped by their size. Parsing a page makes it
		// non-transient.
		transientPage = false;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			int section = -1;
			while ((section = in.read()) != -1) {
				int blockSize = in.readInt();
				if (section == 0) {
					// Section 0: a count byte, then UTF key and value pairs for the title, version
					// and style.
					int count = in.read();
					for (int i = 0; i < count; ++i) {
						String key = in.readUTF();
						String value = in.readUTF();
						DebugLog.printInfo("dtv page header: " + key + " = " + value);
						if (key.equals("page_title")) {
							this.pageList.setTitle(value);
						} else if (key.equals("page_version")) {
							this.pageVersion = value;
						} else if (key.equals("page_style")) {
							pageStyle = Integer.parseInt(value);
						}
					}
				} else if (section == 1) { // scripts
					// Section 1: a count byte, then scripts, each a skipped byte and a list of
					// typed items. Type 1 adds a hidden action group and marks the page as a
					// script page.
					int count = in.read();
					for (int i = 0; i < count; ++i) {
						in.read();
						int scriptItems = in.read();
						for (int j = 0; j < scriptItems; ++j) {
							int type = in.read();
							switch (type) {
								case 1: {
									hasScript = true;
									String label = in.readUTF();
									int paramCount = in.read();
									int index = addGroup(label, "script");
									for (int k = 0; k < paramCount; ++k) {
										addGroupItem(index, in.readUTF(), in.readUTF());
									}
									break;
								}
								default:
									break;
							}
						}
					}
				} else if (section == 3) { // settings
					// Section 3 changes stored settings. A new server URL clears the page and
					// image caches, so nothing from the old server is reused.
					int count = in.read();
					for (int i = 0; i < count; ++i) {
						String key = in.readUTF();
						String value = in.readUTF();
						System.out.println("p: " + key + " - " + value);
						if (key.equals("server")) {
							Screen.display.serverUrl = value;
							MainCanvas.saveString("general", 4, value);
							MainCanvas.saveByte("general", 8, (byte)3);
							MenuManager.clearCache();
							MenuManager.setServerUrl(value);
							MainCanvas.initImageCaches();
						} else if (key.equals("key")) {
							// A new key is saved as the pin, and general record 23 is cleared.
							DebugLog.check(Screen.display.pin.equals("none"),
								"DtvPageState.readData(): context.getPin().equals(VcContext.DEFAULT_PIN)");
							Screen.display.setPinPair(value, null);
							MainCanvas.saveString("general", 3, value);
							MainCanvas.saveString("general", 23, "");
						} else if (key.equals("latitude")) {
							MainCanvas.saveString("general", 15, value);
						} else if (key.equals("longitude")) {
							MainCanvas.saveString("general", 16, value);
						} else if (key.equals("zoom")) {
							MainCanvas.saveInt("general", 17, Integer.parseInt(value));
						}
					}
				} else if (section == 2) { // items
					// Section 2: a count byte, then [type byte][int length][body] items. When mark
					// is supported, the stream goes back to the item start after parsing and skips
					// length bytes, so the declared length decides where the next item begins.
					final int count = in.read();
					final boolean markSupported = in.markSupported();
					for (int i = 0; i < count; ++i) {
						final int type = in.read();
						final int length = in.readInt();
						if (markSupported) {
							in.mark(1024 * 1024);
						}
						switch (type) {
							case 0: {
								addText(in.readUTF());
								break;
							}
							case 1: {
								addField(in.readUTF(), in.readUTF());
								break;
							}
							case 2: {
								addHeading(in.readUTF());
								break;
							}
							case 3: {
								in.readUTF();
								final String urlScript = in.readUTF();
								final String entryName = in.readUTF();
								final int entriesNb = in.read();
								final int newItemIdx = addGroup(entryName, urlScript);
								for (int j = 0; j < entriesNb; ++j) {
									final String name = in.readUTF();
									final String link = in.readUTF();
									addGroupItem(newItemIdx, name, link);
								}
								break;
							}
							case 4: {
								final String label = in.readUTF();
								final String actionName = in.readUTF();
								final int formItemsNb = in.read();
								final int newItemIdx = addForm(actionName, label);
								for (int j = 0; j < formItemsNb; ++j) {
									addFormField(newItemIdx, in.readUTF(), in.readUTF());
								}
								break;
							}
							case 5: {
								addTextLabel(in.readUTF());
								break;
							}
							case 6: {
								final String groupTitle = in.readUTF();
								final int groupNb = in.read();
								for (int j = 0; j < groupNb; ++j) {
									addChoice(groupTitle, in.readUTF(), in.readUTF());
								}
								final int checked = in.read();
								// checked is relative to the group. For example, with 3 choices
								// and itemCount 10 after adding them, checked 1 marks item 10 − 3
								// + 1 = 8.
								if (checked >= 0 && groupNb > 0) {
									pageList.setCheckboxChecked(itemWidgetIds[itemCount - groupNb + checked], true);
								}
								break;
							}
							case 7: {
								addSelect(in.readUTF(), in.readUTF(), in.read() > 0);
								break;
							}
							case 8: {
								// A combobox is read and discarded. It adds a "combobox" text and
								// a type-8 item that activateItem ignores.
								in.readUTF();
								int optionCount = in.read();
								for (int j = 0; j < optionCount; ++j) {
									in.readUTF();
								}
								in.read();
								in.read();
								final int textIdx = pageList.addTextBlock();
								pageList.setItemText(textIdx, "combobox");
								allocItem(8);
								break;
							}
							case 9:
							case 22: {
								// The flag comes first as a decimal string. A non-numeric flag
								// throws and ends parsing.
								final String flag = in.readUTF();
								addEntry(in.readUTF(), Integer.parseInt(flag), (byte) type);
								break;
							}
							case 10: {
								final String id = in.readUTF();
								final String title = in.readUTF();
								addCameraItem(id, title);
								break;
							}
							case 11: {
								final String title = in.readUTF();
								final String id = in.readUTF();
								final String image = in.readUTF();
								final int realId = in.readInt();
								addOutsideCamera(realId, id, title, image);
								break;
							}
							case 12: {
								final String number = in.readUTF();
								final String text = in.readUTF();
								addActivation(number, text);
								break;
							}
							case 13: {
								addImageSlot(in.readByte(), in.readUTF(), in.readUTF());
								break;
							}
							case 14: {
								final int mapId = in.read();
								final String mapName = in.readUTF();
								final String mapImage = in.readUTF();
								addMapItem(mapId, mapName, mapImage);
								break;
							}
							case 15: {
								final String routeId = in.readUTF();
								final String routeName = in.readUTF();
								final int direction = in.readInt();
								addRouteItem(routeId, routeName, direction);
								break;
							}
							case 16: {
								final String name = in.readUTF();
								final String label = in.readUTF();
								final byte zoom = in.readByte();
								final String latitude = in.readUTF();
								final String longitude = in.readUTF();
								final String imageName = in.readUTF();
								addPlaceItem(name, label, zoom, latitude, longitude, imageName);
								break;
							}
							case 17: {
								final String channelId = in.readUTF();
								final String qualityText = in.readUTF();
								final int newItemIdx = addChannel(channelId, qualityText);
								final int channelNb = in.read();
								for (int j = 0; j < channelNb; ++j) {
									final String optionKey = in.readUTF();
									final String optionValue = in.readUTF();
									addChannelOption(newItemIdx, optionKey, optionValue);
								}
								break;
							}
							case 18: {
								final String inputName = in.readUTF();
								final String inputLabel = in.readUTF();
								final byte inputType = in.readByte();
								final int maxLength = in.readInt();
								addInput(inputName, inputLabel, inputType, maxLength);
								break;
							}
							case 19: {
								final String smsNumber = in.readUTF();
								final String smsText = in.readUTF();
								addSmsItem(smsNumber, smsText);
								break;
							}
							case 20: {
								final String newsTitle = in.readUTF();
								addHeader(newsTitle);
								break;
							}
							case 21: {
								addLink(in.readUTF(), in.readUTF());
								break;
							}
							default:
                                DebugLog.printInfo("undefined page item : " + Integer.toString(type));
                                // Unknown item types are skipped by their length. A skip that
                                // makes no progress throws and ends parsing.
                                int skipped = 0;
                                while (skipped < length) {
                                    long lastSkipped;
                                    if ((lastSkipped = in.skip(length - skipped)) == 0) {
                                        throw new IOException();
                                    }
                                    skipped += lastSkipped;
                                }
								break;
						}
						if (markSupported) {
							in.reset();
                            int skipped = 0;
                            while (skipped < length) {
                                long lastSkipped;
                                if ((lastSkipped = in.skip(length - skipped)) == 0) {
                                    throw new IOException();
                                }
                                skipped += lastSkipped;
                            }
						}
					}
				} else {
					// Unknown sections are skipped by the block size read at the section's start.
					DebugLog.printInfo("undefined page section: " + Integer.toString(section));
					// skip data
					int skippedTotal = 0;
					while (skippedTotal < blockSize) {
						long skippedNow = in.skip(blockSize - skippedTotal);
						if (skippedNow == 0) {
							throw new Exception();
						}
						skippedTotal += skippedNow;
					}
				}
			}
		} catch (Exception e) {
			// Any error logs the raw data and returns false. Items added before the error stay on
			// the page.
			DebugLog.printInfo("wrong page data: " + e.getMessage());
			try {
				DebugLog.printInfo(new String(data));
			} catch (Exception e2) {
			}
			return false;
		} finally {
			try {
				in.close();
			} catch (Exception e3) {
			}
		}
		// Grid pages have no list; list pages are laid out once, after all items are added.
		if (pageKind != PAGE_TYPE__DEFAULT) {
			pageList = null;
		}
		if (pageList != null) {
			pageList.layout();
		}
		return true;
	}

	private Font currentFont() {
		// Wide screens use the small font, and others the medium font.
		return (wideScreen) ? plainSmallFont : fallbackFont;
	}

	private void computeGrid()
	{
		// The title takes one text line at the top and the rest is split into 3×3 cells. On a
		// 240×320 screen there is a 20-pixel margin at each side, so gridWidth is 200 and
		// cellWidth 66.
		wideScreen = Screen.screenWidth >= 240 && Screen.screenHeight >= 320;
		final int textHeight = currentFont().getHeight();
		gridX = 0;
		gridY = textHeight;
		gridWidth = MainCanvas.screenWidth;
		gridHeight = Screen.display.getCanvasHeight() - textHeight;
		if (wideScreen) {
			gridX += 20;
			gridY += 40;
			gridWidth -= 2 * 20;
			gridHeight -= 70;
		}
		cellWidth = gridWidth / 3;
		cellHeight = gridHeight / 3;
	}

	public final void onUpdate() {
		final GameView canvas = MainCanvas.canvas;
		final Graphics g = canvas.graphics;
		// During a page, form or picture job outside the picture screen, only the wait text is
		// drawn.
		if (state != STATE_MEDIA && requestKind != REQUEST_NONE &&
			requestKind != REQUEST_ENTRY_IMAGE && requestKind != REQUEST_UPLOAD)
		{
			g.setColor(16777215);
			Screen.display.clearCanvas();
			if (waitingView != null) {
				g.setColor(14606046);
				waitingView.draw(g, 0);
			}
			return;
		}
		if (state == STATE_HOME) {
			if (pageKind != PAGE_TYPE__DEFAULT) {
				if (pageKind == PAGE_TYPE__IMAGE_GRID) {
					final Font font = currentFont();
					canvas.resetClip();
					g.setColor(0);
					g.fillRect(0, 0, Screen.screenWidth, Screen.display.getCanvasHeight());

					g.setColor(14606046);
					g.setFont(font);
					final int titleX = Screen.screenWidth >> 1;
					final int titleY = (wideScreen) ? 15 : 0;
					// The title of the focused cell is drawn; focusIndex is set to a cell by the
					// time a grid page is drawn.
					g.drawString(imageTitles[focusIndex], titleX, titleY, Graphics.TOP | Graphics.HCENTER);
					if (wideScreen) {
						g.setColor(9218482);
						g.drawRoundRect(10, 10, 219, font.getHeight() + 9, 15, 15);
						g.drawRoundRect(gridX - 1 * 10, gridY - 1 * 10,
							gridWidth + 2 * 10 - 1, gridHeight + 2 * 10, 40, 40);
					}
					int idx;
					// Unfocused cells show the left half of their image, clipped to half its width
					// and centred in the cell.
					for (int i = 0; i < itemCount; ++i) {
						if (itemTypes[i] == 13) {
							idx = itemIndexes[i];
							if (idx > 8) {
								continue;
							}
							final int cellX = idx % 3;
							final int cellY = idx / 3;
							final Image cellImage = images[idx];
							if (cellImage != null) {
								final int imageWidth = (cellImage.getWidth() >> 1);
								final int imageHeight = cellImage.getHeight();
								final int imageX = gridX + cellWidth * cellX +
									((cellWidth - imageWidth) >> 1);
								final int imageY = gridY + cellHeight * cellY +
									((cellHeight - imageHeight) >> 1);
								if (idx != focusIndex) {
									g.setClip(imageX, imageY, imageWidth, imageHeight);
									g.drawImage(cellImage, imageX, imageY,
										Graphics.TOP | Graphics.LEFT);
								}
							}
						}
					}
					// The focused cell shows the right half. With an 80-pixel image, half is 40,
					// and drawing at activeX − 40 under a clip from activeX to activeX + 40 shows
					// image columns 40–79.
					if (focusIndex != -1) {
						final Image activeImage = images[focusIndex];
						final int focusX = focusIndex % 3;
						final int focusY = focusIndex / 3;
						if (activeImage != null) {
							final int activeHalf = (activeImage.getWidth() >> 1);
							final int activeHeight = activeImage.getHeight();
							final int activeX = gridX + cellWidth * focusX +
								((cellWidth - activeHalf) >> 1);
							final int activeY = gridY + cellHeight * focusY +
								((cellHeight - activeHeight) >> 1);
							g.setClip(activeX, activeY, activeHalf, activeHeight);
							g.drawImage(activeImage, activeX - activeHalf, activeY,
								Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			} else if (state == STATE_HOME) {
				// List page, with a progress bar along the bottom while entry images load.
				pageList.paint(g);
				if (currentRequest != null) {
					canvas.drawProgressBar(0, MainCanvas.screenHeight - 15,
						MainCanvas.screenWidth, 12, currentRequest.getProgress(), false);
				}
			} else if (state == STATE_MEDIA) {
				canvas.clearScreen();
				g.drawImage(mediaImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			} else if (state == STATE_UPLOAD_BROWSER) {
				browserList.paint(g);
			}
		} else if (state == STATE_MEDIA) {
			// The picture is centred on the canvas.
			canvas.resetClip();
			Screen.display.clearCanvas();
			g.drawImage(mediaImage, MainCanvas.screenWidth / 2, Screen.display.getCanvasHeight() / 2,
				Graphics.VCENTER | Graphics.HCENTER);
		} else if (state == STATE_UPLOAD_BROWSER || state == STATE_SAVE_BROWSER) {
			browserList.paint(g);
		} else if (state == STATE_SETTINGS) {
			settingsList.paint(g);
		} else if (state == STATE_SOURCE_MENU || state == STATE_SNAPSHOT_VIEW || state == STATE_CAPTURE_FORMAT) {
			subMenu.paint(g);
		} else if (state == STATE_UPLOAD_MENU) {
			subMenu.paint(g);
		}
		// The overlay is drawn over whichever sub-screen was painted.
		if (overlayState == STATE_OVERLAY_OPEN) {
			overlayMenu.paint(g);
		}
		// A transient page covers everything with the wait text until its page arrives.
		if (transientPage) {
			Screen.display.clearCanvas();
			g.setColor(9218482);
			g.drawString("загрузка", Screen.screenWidth >> 1, Screen.display.getCanvasHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
		}
		canvas.flushGraphics();
	}

	private int addSelect(String name, String text, boolean checked)
	{
		// Type 7. It is added as a radio widget, checked as the page says.
		selectNames = MainCanvas.growStringArray(selectNames, selectCount);
		selectValues = MainCanvas.growStringArray(selectValues, selectCount);
		final int newItemIdx = allocItem(7);
		selectNames[selectCount] = name;
		selectValues[selectCount] = text;
		itemIndexes[newItemIdx] = selectCount++;
		final int newRadioIdx = pageList.addRadio(text);
		itemWidgetIds[newItemIdx] = newRadioIdx;
		pageList.setItemSelectable(newRadioIdx, true);
		pageList.setItemValue(newRadioIdx, newItemIdx);
		pageList.setRadioChecked(newRadioIdx, checked);
		return newItemIdx;
	}

	private int allocItem(int type)
	{
		// Grows the three item tables when needed and returns the new item's index.
		itemTypes = MainCanvas.growIntArray(itemTypes, itemCount);
		itemIndexes = MainCanvas.growIntArray(itemIndexes, itemCount);
		itemWidgetIds = MainCanvas.growIntArray(itemWidgetIds, itemCount);
		itemTypes[itemCount] = type;
		return itemCount++;
	}

	private void loadDirectory(int browserState)
	{
		// Lists the current folder into a new browser list. When the path cannot be opened, the
		// browser falls back to the root and saves that path.
		browserList = new ListMenu();
		browserList.height = Screen.display.getCanvasHeight();
		browserList.setWidth(MainCanvas.screenWidth);
		FileHandle handle = null;
        try {
        	try {
				handle = FileHandle.createHandler(currentPath, false);
			} catch (Exception e) {
				currentPath = "/";
				MainCanvas.saveString("general", 25, "/");
				handle = FileHandle.createHandler(currentPath, false);
			}
            final Enumeration paths = handle.list();
            while (paths.hasMoreElements()) {
                final int widget = browserList.addTextBlock();
                browserList.setItemText(widget, (String)paths.nextElement());
                browserList.setItemSelectable(widget, true);
            }
		    browserList.setTitle(currentPath);
		    // At the root the left key has no label. Below it, the left key reads "menu" in the
		    // save browser and "up" in the upload browser.
		    if (currentPath.equals("/")) {
		    	Screen.display.showStatus(null, "назад");
	    	} else {
	    		final String left = (browserState == STATE_SAVE_BROWSER) ? "меню" : "вверх";
		    	Screen.display.showStatus(left, "назад");
	    	}
        } catch (Exception e) {
        } finally {
    		if (handle != null) {
                try {
					handle.close();
				} catch (Exception ignore) {}
    		}
        }
    	Screen.display.menu = browserList;
	}

	private void showMain()
	{
		// resetState cleans up after the old state, so it must run before state changes.
		resetState();
		state = STATE_HOME;
		Screen.display.menu = pageList;
		String left;
		String right;
		// List pages show "home" and "back", or only "exit" when the page has no parent; style 5
		// shows no labels. Grid pages show "menu" and "exit".
		if (pageKind == PAGE_TYPE__DEFAULT) {
			if (pageStyle != 5) {
				left = "главная";
				right = "назад";
				if (null == parent) {
					left = null;
					right = "выход";
				}
			} else {
				left = null;
				right = null;
			}
		} else {
			left = "меню";
			right = "выход";
		}
		Screen.display.showStatus(left, right);
		Screen.display.drawStatusBar();
		onUpdate();
	}

	/**
	 *  Show the play screen after getting the image
	 */
	private void showPicture()
	{
		// Switches to the picture screen with no list menu, so keys go to handleKey.
		resetState();
		state = STATE_MEDIA;
		Screen.display.showStatus("меню", "назад");
		Screen.display.menu = null;
		onUpdate();
	}

	private void openDirectory(int browserState)
	{
		// Resumes in the folder last saved as general record 25.
		resetState();
		state = browserState;
		currentPath = MainCanvas.loadString("general", 25);
		loadDirectory(browserState);
		onUpdate();
	}

	private void showSettings()
	{
		// Builds the settings form. The index checks in handleKey depend on the order of the add
		// calls below.
		resetState();
		state = STATE_SETTINGS;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("general", false);
			settingsList = new ListMenu();
			settingsList.setWidth(Screen.screenWidth);
			settingsList.height = Screen.display.getCanvasHeight();
			settingsList.setTitle("Настройки");
			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			Font valueFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			int periodLabel = settingsList.addTextBlock();
			settingsList.setItemFont(periodLabel, font);
			settingsList.setItemText(periodLabel, "период автообновления (сек):");
			int periodField = settingsList.addButton();
			settingsList.setItemText(periodField, Integer.toString(MainCanvas.loadInt(store, 10)));
			settingsList.setItemFont(periodField, valueFont);
			settingsList.setItemSelectable(periodField, true);
			int brightnessLabel = settingsList.addTextBlock();
			settingsList.setItemFont(brightnessLabel, font);
			settingsList.setItemText(brightnessLabel, "яркость картинки");
			int brightnessField = settingsList.addButton();
			settingsList.setItemText(brightnessField, Integer.toString(MainCanvas.loadByte(store, 14)));
			settingsList.setItemFont(brightnessField, valueFont);
			settingsList.setItemSelectable(brightnessField, true);
			int qualityLabel = settingsList.addTextBlock();
			settingsList.setItemFont(qualityLabel, font);
			settingsList.setItemText(qualityLabel, "сжатие jpg-картинки (20-100):");
			int qualityField = settingsList.addButton();
			settingsList.setItemText(qualityField, Integer.toString(MainCanvas.loadByte(store, 12)));
			settingsList.setItemFont(qualityField, valueFont);
			settingsList.setItemSelectable(qualityField, true);
			int formatLabel = settingsList.addTextBlock();
			settingsList.setItemFont(formatLabel, font);
			settingsList.setItemText(formatLabel, "формат картинки");
			int jpgBox = settingsList.addCheckbox("jpg");
			settingsList.setItemSelectable(jpgBox, true);
			settingsList.setItemFont(jpgBox, valueFont);
			int pngBox = settingsList.addCheckbox("png");
			settingsList.setItemSelectable(pngBox, true);
			settingsList.setItemFont(pngBox, valueFont);
			// Format byte 0 checks item 7 (jpg) and 1 checks item 8 (png).
			settingsList.setCheckboxChecked(7 + MainCanvas.loadByte(store, 11), true);
			int coordsLabel = settingsList.addTextBlock();
			settingsList.setItemFont(coordsLabel, font);
			settingsList.setItemText(coordsLabel, "Отправка координат");
			int onBox = settingsList.addCheckbox("включен");
			settingsList.setItemSelectable(onBox, true);
			settingsList.setItemFont(onBox, valueFont);
			int offBox = settingsList.addCheckbox("выключен");
			settingsList.setItemSelectable(offBox, true);
			settingsList.setItemFont(offBox, valueFont);
			// True checks item 10 and false checks item 11.
			settingsList.setCheckboxChecked(10 + (MainCanvas.loadBoolean(store, 13) ? 0 : 1), true);
			Screen.display.menu = settingsList;
			Screen.display.showStatus("ок", "назад");
		} catch (Exception e) {
			// When the store cannot be read, the main list comes back.
			showMain();
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
		onUpdate();
	}

	private void activateItem(int index)
	{
		// Does nothing while a page, form, picture or upload job runs. -1 is the widget value of
		// items that carry no page item.
		if (requestKind != REQUEST_NONE && requestKind != REQUEST_ENTRY_IMAGE) {
			return;
		}
		if (index == -1) {
			return;
		}
		currentItem = index;
		final int idx = itemIndexes[index];
		switch (itemTypes[index]) {
			case 2:
			case 21: {
				// Headings open their own text as a URL, and links open their stored URL.
				String url = itemTypes[index] == 2 ? pageList.getItemText(itemWidgetIds[index]) : linkUrls[idx];
				try {
					if (Screen.display.midlet.platformRequest(url)) {
						Screen.display.exitApp(true);
					}
				} catch (Exception e) {
					DebugLog.warn(e.getMessage());
				}
				return;
			}
			case 3:
				// A running job is stopped first; if restart() returns false, the activation is
				// dropped. A "nohistory" key makes this page transient, so the result page's
				// parent skips it.
				if (requestKind != REQUEST_NONE) {
					if (!currentRequest.restart()) {
						return;
					}
					endRequest();
				}
				transientPage = groupHasKey(index, "nohistory");
				submitAction(groupTitles[idx], groupSizes[idx], groupKeys[idx], groupValues[idx]);
				return;
			case 4:
				// The "friend_sms" form sends a fixed message to the number in each field item and
				// returns to the parent after each success.
				if (formActions[idx].equals("friend_sms")) {
					for (int i = 0; i < itemCount; ++i) {
						if (itemTypes[i] == 1) {
							String phone = pageList.getItemText(itemWidgetIds[i]);
							SmsSender sender = new SmsSender();
							if (sender.sendSms(phone, "Ya smotru video s probok i karty na mobilnom: http://wap.example")) {
								new MessageBox("ОК", "СМС отправлена", null, "ок").show(null);
								StatesManager.push(parent);
							} else {
								new MessageBox("Ошибка", "Не удалось отправить СМС", null, "ок").show(null);
							}
						}
					}
					return;
				}
				if (requestKind != REQUEST_NONE) {
					if (!currentRequest.restart()) {
						return;
					}
					endRequest();
				}
				transientPage = groupHasKey(index, "nohistory");
				submitForm(idx);
				return;
			case 5: {
				// Keeps only digits and '+', so "+7 (12) 3" dials "+7123".
				String text = pageList.getItemText(itemWidgetIds[index]);
				StringBuffer number = new StringBuffer();
				for (int i = 0; i < text.length(); ++i) {
					char ch = text.charAt(i);
					if (Character.isDigit(ch) || ch == '+') {
						number.append(ch);
					}
				}
				try {
					if (Screen.display.midlet.platformRequest("tel:" + number.toString())) {
						Screen.display.exitApp(true);
					}
				} catch (Exception e) {
				}
				return;
			}
			case 6: {
				// Same exclusive group check as the list checkbox in handleKey.
				String group = choiceGroups[idx];
				for (int i = 0; i < itemCount; ++i) {
					if (itemTypes[i] == 6 && choiceGroups[itemIndexes[i]].equals(group)) {
						pageList.setCheckboxChecked(itemWidgetIds[i], false);
					}
				}
				pageList.setCheckboxChecked(itemWidgetIds[index], true);
				onUpdate();
				return;
			}
			case 10:
				if (requestKind != REQUEST_NONE) {
					if (!currentRequest.restart()) {
						return;
					}
					endRequest();
				}
				requestCamera(idx, REQUEST_CAMERA_PICTURE);
				return;
			case 11:
				if (requestKind != REQUEST_NONE) {
					if (!currentRequest.restart()) {
						return;
					}
					endRequest();
				}
				requestOutsideCamera(idx);
				return;
			case 12: {
				GameView canvas = MainCanvas.canvas;
				Graphics g = canvas.graphics;
				canvas.clearScreen();
				g.setColor(14606046);
				g.drawString("Подождите, пожалуйста",
					Screen.screenWidth >> 1, Screen.display.getCanvasHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
				canvas.flushGraphics();
				SmsSender sender = new SmsSender();
				String pin = Screen.display.pin;
				int at;
				// escape '@' characters of the pin
				while ((at = pin.indexOf('@')) != -1) {
					String escaped = pin.substring(0, at) + "%40";
					if (at != pin.length() - 1) {
						escaped = escaped + pin.substring(at + 1);
					}
					pin = escaped;
				}
				// On success it marks a payment as pending, stores the time in general record 24,
				// asks GetPaid.php about it and returns to the parent after a one-second pause.
				if (sender.sendSms(activationNumbers[idx], activationTexts[idx] + ' ' + pin)) {
					Screen.display.paymentPending = true;
					MainCanvas.saveString("general", 24, Long.toString(Calendar.getInstance().getTime().getTime()));
					HttpLoader paidRequest = Screen.display.createRequest(0, Screen.display.serverUrl + "GetPaid.php");
					paidRequest.setParam("pin", Screen.display.pin);
					paidRequest.start();
					try {
						Thread.sleep(1000L);
					} catch (Exception e) {}
					StatesManager.push(parent);
					return;
				}
				new MessageBox("Ошибка", "Не удалось отправить СМС для оплаты", null, "ок").show(null);
				onUpdate();
				return;
			}
			case 14:
				StatesManager.push(new MapState(this));
				return;
			case 15:
				StatesManager.push(new RouteStopsPage(routeIds[idx], routeDirections[idx], this));
				return;
			case 16: {
				MapState mapState;
				// Reuses an existing MapState with its places cleared. On the page named "1030" no
				// marker is added; only the position is set.
				if (MapState.instance != null) {
					mapState = MapState.instance;
					mapState.clearPlaces();
					mapState.setParent(this);
				} else {
					mapState = new MapState(this);
				}
				if (pageName == null || !pageName.equals("1030")) {
					mapState.addPlace(placeLatitudes[idx], placeLongitudes[idx], placeImages[idx]);
				}
				mapState.setPosition(placeZooms[idx], placeLatitudes[idx], placeLongitudes[idx]);
				StatesManager.push(mapState);
				return;
			}
			case 17:
				requestMobileChannel(idx);
				return;
			case 18:
				// Only input type 2 has an action: choosing a photo source.
				switch (inputTypes[idx]) {
					case 2:
						showSourceMenu();
						break;
					default:
						break;
				}
				return;
			case 19: {
				GameView canvas = MainCanvas.canvas;
				Graphics g = canvas.graphics;
				canvas.clearScreen();
				g.setColor(14606046);
				g.drawString("Подождите, пожалуйста",
					Screen.screenWidth >> 1, Screen.display.getCanvasHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
				canvas.flushGraphics();
				SmsSender sender = new SmsSender();
				if (sender.sendSms(smsNumbers[idx], smsTexts[idx])) {
					StatesManager.push(parent);
					return;
				}
				new MessageBox("Ошибка", "Не удалось отправить СМС", null, "ок").show(null);
				onUpdate();
				return;
			}
			case 22: {
				// A numeric link is a page name loaded in this app. Anything else is opened
				// through platformRequest.
				String link = entryLinks[idx];
				try {
					Integer.parseInt(link);
					submitAction(link, 0, null, null);
				} catch (NumberFormatException e) {
					try {
						if (Screen.display.midlet.platformRequest(link)) {
							Screen.display.exitApp(true);
						}
					} catch (Exception e2) {
						DebugLog.warn(e2.getMessage());
					}
				}
				return;
			}
			default:
				break;
		}
	}

	private boolean groupHasKey(int index, String key)
	{
		// Looks for the key among a group's or form's parameters. Any other item type gives false.
		final int idx = itemIndexes[index];
		switch (itemTypes[index]) {
			case 3:
				for (int i = groupSizes[idx] - 1; i >= 0; --i) {
					if (groupKeys[idx][i].equals(key)) {
						return true;
					}
				}
				break;
			case 4:
				for (int i = formSizes[idx] - 1; i >= 0; --i) {
					if (formKeys[idx][i].equals(key)) {
						return true;
					}
				}
				break;
			default:
				break;
		}
		return false;
	}

	private void showSourceMenu()
	{
		resetState();
		state = STATE_SOURCE_MENU;
		// Two choices: item 0 uploads from a file and item 1 from the camera.
		subMenu = new ListMenu();
		subMenu.setTitle("Источник");
		int fromFile = subMenu.addTextBlock("из файла");
		subMenu.setItemSelectable(fromFile, true);
		int fromCamera = subMenu.addTextBlock("с камеры");
		subMenu.setItemSelectable(fromCamera, true);
		Screen.display.showStatus(null, "назад");
		subMenu.setWidth(Screen.screenWidth);
		subMenu.height = Screen.display.getCanvasHeight();
		Screen.display.menu = subMenu;
		onUpdate();
	}

	private void showChosenFile(String fileName)
	{
		resetState();
		state = STATE_UPLOAD_MENU;
		// Item 0 is the file name that requestUpload appends to currentPath.
		subMenu = new ListMenu();
		subMenu.addTextBlock(fileName);
		int change = subMenu.addTextBlock("поменять");
		subMenu.setItemFont(change, smallUnderlinedFont);
		subMenu.setItemSelectable(change, true);
		int attach = subMenu.addTextBlock("прикрепить");
		subMenu.setItemFont(attach, smallUnderlinedFont);
		subMenu.setItemSelectable(attach, true);
		subMenu.setWidth(Screen.screenWidth);
		subMenu.height = Screen.display.getCanvasHeight();
		Screen.display.menu = subMenu;
		Screen.display.showStatus(null, "назад");
		onUpdate();
	}

	private void showSnapshotPreview(byte[] snapshot)
	{
		resetState();
		state = STATE_UPLOAD_MENU;
		subMenu = new ListMenu();
		subMenu.setTitle("Результат");
		subMenu.setWidth(Screen.screenWidth);
		subMenu.height = Screen.display.getCanvasHeight();
		Image image;
		// Scales the shot to the list text width and keeps its aspect: 640×480 at width 200 gives
		// 200×150. A shot that cannot be decoded shows the status image.
		try {
			Image captured = Image.createImage(snapshot, 0, snapshot.length);
			subMenu.layout();
			int width = subMenu.getTextWidth();
			image = GameView.scaleImage(captured, width, width * captured.getHeight() / captured.getWidth());
		} catch (Exception e) {
			image = Screen.display.statusImage;
		}
		int imageIdx = subMenu.addImage();
		subMenu.setItemImage(imageIdx, image);
		int change = subMenu.addTextBlock("изменить");
		subMenu.setItemFont(change, smallUnderlinedFont);
		subMenu.setItemSelectable(change, true);
		int send = subMenu.addTextBlock("отправить");
		subMenu.setItemFont(send, smallUnderlinedFont);
		subMenu.setItemSelectable(send, true);
		Screen.display.menu = subMenu;
		Screen.display.showStatus(null, "назад");
		// The raw bytes are kept for upload.
		this.uploadBytes = snapshot;
		onUpdate();
	}

	private void showSnapshot()
	{
		resetState();
		state = STATE_SNAPSHOT_VIEW;
		// Creates the camera and draws its preview under an empty menu. resetState releases the
		// camera when this state is left.
		snapshotGrabber = CameraHandler.createInstance();
		subMenu = new ListMenu();
		subMenu.setWidth(Screen.screenWidth);
		subMenu.height = Screen.display.getCanvasHeight();
		Screen.display.menu = subMenu;
		Screen.display.showStatus("снять", "назад");
		onUpdate();
		try {
			snapshotGrabber.drawSnapshot(MainCanvas.canvas, 0, 0, Screen.screenWidth);
		} catch (Exception e) {
			DebugLog.printInfo(e.toString());
		}
	}

	private void selectSnapshotFormat()
	{
		resetState();
		state = STATE_CAPTURE_FORMAT;
		// Picks a jpg or jpeg encoding and prefers one containing "320". The first match is taken,
		// and a later one replaces it only if it contains "320" while the current one does not.
		String[] encodings = CameraHandler.getSnapshotEncodings();
		selectedFormat = null;
		for (int i = 0; i < encodings.length; ++i) {
			if ((encodings[i].indexOf("jpg") != -1 || encodings[i].indexOf("jpeg") != -1)
				&& (selectedFormat == null || selectedFormat.indexOf("320") == -1 && encodings[i].indexOf("320") != -1)) {
				selectedFormat = encodings[i];
			}
		}
		showSnapshot();
	}

	private void resetState()
	{
		// Frees whatever the current state built. Browser states also save currentPath. The
		// picture screen keeps its image.
		switch (state) {
			case STATE_MEDIA:
				return;
			case STATE_UPLOAD_BROWSER:
			case STATE_SAVE_BROWSER:
				browserList = null;
				MainCanvas.saveString("general", 25, currentPath);
				Screen.display.menu = null;
				return;
			case STATE_SETTINGS:
				settingsList = null;
				Screen.display.menu = pageList;
				return;
			case STATE_SOURCE_MENU:
			case STATE_UPLOAD_MENU:
				subMenu = null;
				Screen.display.menu = null;
				return;
			case STATE_SNAPSHOT_VIEW:
				// The camera must be released before the snapshot menu is dropped.
				snapshotGrabber.release();
				// fall through
			case STATE_CAPTURE_FORMAT:
				subMenu = null;
				break;
			default:
				break;
		}
	}

	private void requestImage(int entry)
	{
		// Asks for one entry image at the list text width, with the height scaled by the screen
		// ratio: width 230 on 240×320 gives 306.
		cancelPendingRequest();
		requestKind = REQUEST_ENTRY_IMAGE;
		final int width = pageList.getTextWidth();
		final int height = width * MainCanvas.screenHeight / MainCanvas.screenWidth;
		serverUrl = Screen.display.serverUrl;
		// Type 22 entries are fetched from their own URL; type 9 entries from GetImageOnPage.php
		// by name.
		if (entryTypes[entry] == 22) {
			currentRequest = Screen.display.createRequest(requestKind, entryNames[entry]);
		} else {
			currentRequest = Screen.display.createRequest(requestKind, serverUrl + "GetImageOnPage.php");
			currentRequest.setParam("obj", entryNames[entry]);
		}
		currentRequest.priority = entry;
		currentRequest.setParam("vsz", height);
		currentRequest.setParam("hsz", width);
		byte format = 0;
		byte quality = 50;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("general", false);
			format = MainCanvas.loadByte(store, 11);
			quality = MainCanvas.loadByte(store, 12);
			MainCanvas.loadByte(store, 14);
		} catch (Exception e) {
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
		// frm and cpr come from the settings, with defaults 0 and 50; rot and bright are fixed
		// here.
		currentRequest.setParam("frm", format);
		currentRequest.setParam("cpr", quality);
		currentRequest.setParam("rot", 1);
		currentRequest.setParam("bright", 50);
		currentRequest.setParam("pin", Screen.display.pin);
		currentRequest.listener = this;
		// On a cache hit the loader is never started; onResult is called directly and moves on to
		// the next entry.
		if (loadCachedEntry(entry) != -1) {
			onResult(currentRequest);
			return;
		}
		currentRequest.start();
	}

	private void endRequest()
	{
		// Besides going idle, it rebuilds the centred wait text: on a 240-wide screen the text is
		// 180 wide and starts at x 30.
		cancelPendingRequest();
		requestKind = REQUEST_NONE;
		Screen.display.setStatusText(null);
		waitingView = new WrappedText();
		waitingView.setWidth((Screen.screenWidth * 6) / 8);
		waitingView.height = ((Screen.screenHeight * 3) / 4);
		waitingView.setText("загрузка");
		waitingView.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		waitingView.align = Graphics.HCENTER;
		waitingView.layout();
		waitingView.setPosition(Screen.screenWidth / 8,
				(Screen.display.getCanvasHeight() - waitingView.getTextHeight()) >> 1);
	}

	private void updateWaiting()
	{
		// endRequest must have built the view. The text shows MenuManager's current page when it
		// has one.
		DebugLog.checkOrExit(waitingView != null, "Waiting screen must be created before");
		String text = MenuManager.getCurrentPage();
		if (text != null) {
			waitingView.setText(text);
		}
		waitingView.layout();
		waitingView.setPosition(Screen.screenWidth / 8,
				(Screen.display.getCanvasHeight() - waitingView.getTextHeight()) >> 1);
	}

	private void submitAction(String pageName, int paramCount, String[] keys, String[] values)
	{
		// Stops the current job before starting the page request.
		cancelPendingRequest();
		requestKind = REQUEST_PAGE;
		serverUrl = Screen.display.serverUrl;
		// DoActionOnPage.php is used while there is no pin; otherwise pageScript.
		String pageUrl = Screen.display.pin.equals("none") ?
			"DoActionOnPage.php" : pageScript;
		currentRequest = Screen.display.createRequest(requestKind, serverUrl + pageUrl);

		this.pageName = pageName;
		boundKeys = new String[paramCount];
		boundValues = new String[paramCount];
		if (paramCount > 0) {
			System.arraycopy(keys, 0, boundKeys, 0, paramCount);
			System.arraycopy(values, 0, boundValues, 0, paramCount);
		}

		// A cached page is pushed at once with the same parent rule as onResult, and no request is
		// sent.
		DtvPageState cachedPage = MenuManager.findPage(this.pageName, boundKeys, boundValues);
		if (cachedPage != null) {
			cachedPage.setParentState(transientPage ? parent : this);
			StatesManager.push(cachedPage);
			endRequest();
			return;
		}
		currentRequest.setParam("obj", this.pageName);
		if (partnerPending) {
			currentRequest.setParam("partner", Screen.display.language);
			partnerPending = false;
		}
		for (int i = 0; i < paramCount; ++i) {
			// An empty "bound" value is replaced with DEFAULT_BOUND.
			if (keys[i].equals("bound")) {
				String value = values[i];
				if (value.equals("")) {
					value = DEFAULT_BOUND;
				}
				currentRequest.setParam(keys[i], value);
			} else {
				currentRequest.setParam(keys[i], values[i]);
			}
		}
		currentRequest.setParam("pin", Screen.display.pin);
		Screen.display.showStatus(null, "стоп");
		Screen.display.menu = null;
		currentRequest.start();
		onUpdate();
	}

	private void submitForm(int formIndex)
	{
		// Sends the form action, the value of every input on the page, then the form's fixed
		// fields and the pin.
		cancelPendingRequest();
		requestKind = REQUEST_FORM;
		currentRequest = Screen.display.createRequest(requestKind, serverUrl + "DoActionOnPage.php");
		currentRequest.setParam("action", formActions[formIndex]);
		if (partnerPending) {
			currentRequest.setParam("partner", Screen.display.language);
			partnerPending = false;
		}
		for (int i = 0; i < itemCount; ++i) {
			final int type = itemTypes[i];
			if (type == 1) {
				currentRequest.setParam(fieldNames[itemIndexes[i]], pageList.getItemText(itemWidgetIds[i]));
			} else if (type == 6) {
				// Walks the run of consecutive choices in the same group and sends the checked
				// one's value. With choices x, y, z of group "g" and y checked, it sends g=y and
				// continues after z.
				int j = i;
				int pos = itemIndexes[j];
				final String key = choiceGroups[pos];
				do {
					if (pageList.isCheckboxChecked(itemWidgetIds[j])) {
						currentRequest.setParam(key, choiceValues[pos]);
					}
					++j;
				} while (j < itemCount && itemTypes[j] == 6 && choiceGroups[pos = itemIndexes[j]].equals(key));
				i = j - 1;
			} else if (type == 7) {
				currentRequest.setParam(selectNames[itemIndexes[i]],
					(pageList.isRadioChecked(itemWidgetIds[i])) ? "1" : "0");
			} else if (type == 18) {
				final int index = itemIndexes[i];
				final String value = inputTexts[index];
				if (value == null) {
					continue;
				}
				currentRequest.setParam(inputNames[index], value);
			}
		}
		final int paramCount = formSizes[formIndex];
		for (int i = 0; i < paramCount; ++i) {
			currentRequest.setParam(formKeys[formIndex][i], formValues[formIndex][i]);
		}
		currentRequest.setParam("pin", Screen.display.pin);
		Screen.display.showStatus(null, "стоп");
		Screen.display.menu = null;
		currentRequest.start();
	}

	/**
	 * Asks again for the picture on show, by requestMode: the inside camera's with this request
	 * kind, an outside camera's or a channel's.
	 */
	private void requestPicture(int kind)
	{
		// Uses the mode and index of the last picture request.
		if (requestMode == MODE_CAMERA) {
			requestCamera(sourceIndex, kind);
		} else if (requestMode == MODE_OUTDOOR_CAM) {
			requestOutsideCamera(sourceIndex);
		} else { // playback
			requestMobileChannel(sourceIndex);
		}
	}

	/**
	 * @param cameraIndex
	 * @param kind one of REQUEST_CAMERA_PICTURE or REQUEST_SAVE_PICTURE
	 */
	private void requestCamera(int cameraIndex, int kind)
	{
		// kind decides what onResult does with the picture: show it or save it to a file.
		cancelPendingRequest();
		this.requestKind = kind;
		serverUrl = Screen.display.serverUrl;
		currentRequest = Screen.display.createRequest(this.requestKind, serverUrl + "GetImageFromInsideCamera.php");
		requestMode = MODE_CAMERA;
		sourceId = cameraIds[cameraIndex];
		sourceUrl = "";
		this.sourceIndex = cameraIndex;
		currentRequest.setParam("camId", sourceId);
		configureRequest(currentRequest);
		currentRequest.setParam("advert", "1");
		currentRequest.listener = this;
		currentRequest.start();
		Screen.display.showStatus(null, "стоп");
		Screen.display.menu = null;
		onUpdate();
	}

	private void requestOutsideCamera(int cameraIndex)
	{
		cancelPendingRequest();
		// From the save browser the picture is saved; otherwise it is shown.
		this.requestKind = (state == STATE_SAVE_BROWSER) ? REQUEST_SAVE_PICTURE : REQUEST_OUTSIDE_PICTURE;
		this.requestMode = MODE_OUTDOOR_CAM;
		this.sourceUrl = outsideCameraIds[cameraIndex];
		sourceId = Integer.toString(outsideCameraRealIds[cameraIndex]);
		this.sourceIndex = cameraIndex;
		serverUrl = Screen.display.serverUrl;
		currentRequest = Screen.display.createRequest(this.requestKind,
			serverUrl + "GetImageFromOutsideCamera.php");
		currentRequest.setParam("camId", outsideCameraIds[cameraIndex]);
		currentRequest.setParam("RealId", outsideCameraRealIds[cameraIndex]);
		configureRequest(currentRequest);
		currentRequest.listener = this;
		currentRequest.start();
		Screen.display.showStatus(null, "стоп");
		Screen.display.menu = null;
		onUpdate();
	}

	private void requestMobileChannel(int streamIndex)
	{
		cancelPendingRequest();
		this.requestKind = (state == STATE_SAVE_BROWSER) ? REQUEST_SAVE_PICTURE : REQUEST_CHANNEL_PICTURE;
		this.requestMode = MODE_PLAYBACK;
		this.sourceId = channelIds[streamIndex];
		this.sourceUrl = "";
		this.sourceIndex = streamIndex;
		serverUrl = Screen.display.serverUrl;
		currentRequest = Screen.display.createRequest(this.requestKind, serverUrl + "MobileChannel.php");
		// The channel's own options come first, then its id, type 1 and the common image settings.
		for (int i = 0; i < channelSizes[streamIndex]; ++i) {
			currentRequest.setParam(channelKeys[streamIndex][i], channelValues[streamIndex][i]);
		}
		currentRequest.setParam("ChannelId", sourceId);
		currentRequest.setParam("Type", 1);
		configureRequest(currentRequest);
		currentRequest.listener = this;
		currentRequest.start();
		Screen.display.showStatus(null, "стоп");
		Screen.display.menu = null;
		onUpdate();
	}

	private void requestUpload()
	{
		cancelPendingRequest();
		requestKind = REQUEST_UPLOAD;
		// A file upload sends the chosen file, and a snapshot upload sends the kept bytes.
		currentRequest = Screen.display.createRequest(
			REQUEST_UPLOAD, serverUrl + "FileUploader.php");
		currentRequest.setParam("pin", Screen.display.pin);
		if (cameraMode == MODE_CAMERA) {
			currentRequest.addFile("userfile", currentPath + subMenu.getItemText(0));
		} else { // snapshot from the camera
			currentRequest.addBlob("userfile", uploadBytes);
		}
		Screen.display.showStatus(null, "стоп");
		Screen.display.menu = null;
		currentRequest.start();
		onUpdate();
	}

	private void cancelPendingRequest() {
		// Stops only page, form, picture and upload jobs. Entry-image and save requests keep their
		// loader.
		switch (requestKind) {
			case REQUEST_PAGE:
			case REQUEST_CAMERA_PICTURE:
			case REQUEST_OUTSIDE_PICTURE:
			case REQUEST_FORM:
			case REQUEST_CHANNEL_PICTURE:
			case REQUEST_UPLOAD:
				if (currentRequest != null) {
					currentRequest.restart();
					currentRequest = null;
				}
				break;
			default:
				break;
		}
	}

	private void resetImageState()
	{
		// Stops any grid-image loader and marks image loading idle.
		cancelImageRequestPending();
		imageState = IMG_STATE_IDLE;
	}

	private void loadInterfaceImages()
	{
		// Fills each missing grid cell from a bundled resource, then from the interface cache,
		// else from the network. Only one network request runs at a time; its result calls this
		// method again for the next cell.
		cancelImageRequestPending();
		imageState = IMG_STATE_ACTIVE;
    	for (int i = 0; i < itemCount; ++i) {
			int slot;
			// Slot 9 is skipped because the grid has only cells 0–8.
			if (itemTypes[i] == 13 && (slot = itemIndexes[i]) != 9 && images[slot] == null) {
				try {
					final StringBuffer pathName = new StringBuffer();
					pathName.append('/').append(imageNames[slot]);
					images[slot] = Image.createImage(pathName.toString());
				} catch (Exception e) {
					ImageCache imagesCache = MainCanvas.getInterfaceImages();
					byte[] imageData = imagesCache.get(imageNames[slot]);
					try {
						images[slot] = Image.createImage(imageData, 0, imageData.length);
						onUpdate();
					} catch (Exception ignore) {
						imageRequest = Screen.display.createRequest(imageState,
							serverUrl + "GetInterfaceImage.php");
						imageRequest.priority = slot;
						imageRequest.setParam("id", imageNames[slot]);
						imageRequest.setParam("screen_width", MainCanvas.screenWidth);
						imageRequest.setParam("screen_height", MainCanvas.screenHeight);
						imageRequest.setParam("pin", Screen.display.pin);
						imageRequest.listener = this;
						imageRequest.start();
						return;
					}
				}
			}
    	}
    	// all images are already loaded
    	endRequest();
		onUpdate();
	}

	private void cancelImageRequestPending()
	{
		switch (imageState) {
			case IMG_STATE_ACTIVE:
				if (imageRequest != null) {
					imageRequest.restart();
					imageRequest = null;
				}
				break;
			default:
				break;
		}
	}

	private void syncBoundValues() {
		// Registers the cache key of every group on the page with MenuManager, using copies
		// trimmed to each group's size.
		cacheLoader = MenuManager.getInstance();
		for (int i = 0; i < itemCount; ++i) {
			if (itemTypes[i] == 3) {
				final int index = itemIndexes[i];
				final int paramsSize = groupSizes[index];
				String[] keys = new String[paramsSize];
				String[] values = new String[paramsSize];
				System.arraycopy(groupKeys[index], 0, keys, 0, paramsSize);
				System.arraycopy(groupValues[index], 0, values, 0, paramsSize);
				MenuManager.putPage(buildCacheKey(groupTitles[index], keys, values));
			}
		}
	}

	private void closeOverlay() {
		// Clears the overlay and redraws without it.
		clearOverlay();
		overlayState = STATE_OVERLAY_CLOSED;
		onUpdate();
	}

	private void openOverlay() {
		// Builds the option list for the current state; handleKey reads the choice by position.
		clearOverlay();
		overlayState = STATE_OVERLAY_OPEN;
		String[] options = null;
		if (state == STATE_MEDIA) {
			options = new String[5];
			options[0] = "включить автообновление";
			options[1] = "ближе (3)";
			options[2] = "обновить (0)";
			options[3] = "О камерах";
			options[4] = "Сохранить";
			if (refreshElapsed != -1) {
				options[0] = "выключить автообновление";
			}
		} else if (state == STATE_SAVE_BROWSER) {
			options = new String[2];
			options[0] = "вверх";
			options[1] = "сохранить";
		} else {
			// An extra "update" option appears when the version stored in general record 19
			// differs from the running version.
			String storedVersion = MainCanvas.loadString("general", 19);
			if (storedVersion.equals(Screen.display.version)) {
				options = new String[4];
				options[0] = "настройки";
				options[1] = "сменить регион";
				options[2] = "посоветовать SampleApp другу";
				options[3] = "О сервисе";
			} else {
				options = new String[5];
				options[0] = "настройки";
				options[1] = "сменить регион";
				options[2] = "посоветовать SampleApp другу";
				options[3] = "О сервисе";
				options[4] = "обновить приложение";
			}
		}
		overlayMenu = Screen.buildMenu(options);
		Screen.display.showStatus(null, "скрыть");
		Screen.display.menu = overlayMenu;
		onUpdate();
	}

	private void clearOverlay() {
		// Only an open overlay is cleared, and its soft keys go back to "menu" plus back or exit.
		switch (overlayState) {
			case STATE_OVERLAY_OPEN:
				overlayMenu = null;
				Screen.display.menu = null;
				String right = (parent == null) ? "выход" : "назад";
				Screen.display.showStatus("меню", right);
				break;
			default:
				break;
		}
	}

	private void configureRequest(HttpLoader request) {
		// Reads format, quality and brightness from the settings, defaulting to 0, 50 and 60 when
		// the store cannot be read, and adds them with the size and pin to the request.
		byte format = 0;
		byte quality = 50;
		byte brightness = 60;
		RecordStore store = null;
        try {
        	store = RecordStore.openRecordStore("general", false);
		  	format = MainCanvas.loadByte(store, 11);
		  	quality = MainCanvas.loadByte(store, 12);
		  	brightness = MainCanvas.loadByte(store, 14);
        } catch (RecordStoreFullException e) {
        	DebugLog.warn("tuneCameraPictureLoader: " + e.getMessage());
	  		e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
        	DebugLog.warn("tuneCameraPictureLoader: " + e.getMessage());
	  		e.printStackTrace();
        } catch (RecordStoreException e) {
        	DebugLog.warn("tuneCameraPictureLoader: " + e.getMessage());
	  		e.printStackTrace();
        } finally {
            try {
            	if (null != store) {
            		store.closeRecordStore();
            	}
            } catch (Exception e) {
            	DebugLog.warn("tuneCameraPictureLoader: " + e.getMessage());
		  		e.printStackTrace();
			}
		}
        imageFormat = format;
        // Save requests ask for a fixed 640 by 320 size; other requests ask for the canvas size.
        if (requestKind == REQUEST_SAVE_PICTURE) {
			request.setParam("vsz", 640);
			request.setParam("hsz", 320);
        } else {
			request.setParam("vsz", Screen.display.getCanvasHeight());
			request.setParam("hsz", Screen.screenWidth);
        }
        request.setParam("frm", format);
        request.setParam("cpr", quality);
        // rot is 0 on portrait screens and 1 otherwise.
        request.setParam("rot", (Screen.screenWidth < Screen.screenHeight) ? 0 : 1);
        request.setParam("bright", brightness);
        request.setParam("pin", Screen.display.pin);
	}

}
