/*
 * Shows a modal full-screen prompt. show puts the box on the display and blocks the calling thread
 * in wait. A star or hash key, or a soft-key tap, calls dismiss, which restores the previous
 * screen and notifies the waiting thread. The text sits in a ListMenu sized from the static width
 * and height, and the static display and keys must be set before use. okPressed tells the caller
 * which choice ended the prompt.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * A message box is an object that prompts the player with a text and buttons
 * (ok/cancel). The prompts are customizable.
 * 
 */
public final class MessageBox extends Canvas {

	public static Display		display;

	public static int			width;

	public static int			height;

	public static MainCanvas	keys;

	/**
	 * The labels are static, so each new box replaces the labels drawn by any other box.
	 */
	private static String		confirmLabel;

	private static String		cancelLabel;

	private Displayable			previous;

	private ListMenu			content;

	public boolean				okPressed;

	public MessageBox(String title, String text, String confirmLabel,
			String cancelLabel) {
		setFullScreenMode(true);

		content = new ListMenu();
		content.setTitle(title);
		int textItem = content.addTextBlock();

		content.setItemText(textItem, text);

		content.setWidth(width);
		content.height = height;

		MessageBox.confirmLabel = confirmLabel;
		MessageBox.cancelLabel = cancelLabel;
	}

	/**
	 * previous is the screen to return to: the given one, or the current one when null is passed.
	 * The wait releases this lock, which lets the synchronized dismiss notify.
	 */
	public final synchronized void show(Displayable nextDisplayable) {
		DebugLog.checkOrExit(display != null,
				"MessageBox hasn't been initialized");

		previous = (nextDisplayable == null) ? display.getCurrent()
				: nextDisplayable;
		display.setCurrent(this);

		try {
			this.wait();
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
	}

	/**
	 * Soft key 0 maps to -7 and soft key 1 maps to -6, then goes through keyPressed; taps
	 * elsewhere are ignored.
	 */
	public final void pointerPressed(int x, int y) {
		int keyCode;
		switch (MainCanvas.softKeyAt(x, y)) {
		case 0:
			keyCode = -7;
			break;
		case 1:
			keyCode = -6;
			break;
		default:
			return;
		}
		keyPressed(keyCode);

	}
	
	public final void keyPressed(int keyCode) {
		// Star confirms only if a confirm label is set. Hash cancels only if a cancel label is set.
		if (confirmLabel != null && MainCanvas.isStarKey(keyCode)) {
			okPressed = true;
			dismiss();
			return;
		} else if (cancelLabel != null && MainCanvas.isHashKey(keyCode)) {
			okPressed = false;
			dismiss();
			return;
		} else if (keyCode == keys.keyUp) {
			content.movePrevious(false);
		} else if (keyCode == keys.keyDown) {
			content.moveNext(false);
		} else if (keyCode == keys.keyLeft) {
			content.scrollUp();
		} else if (keyCode == keys.keyRight) {
			content.scrollDown();
		} else {
			return;
		}

		repaint();
	}

	/**
	 * Held keys only move the selection; confirm and cancel react to single presses.
	 */
	public final void keyRepeated(int keyCode) {
		if (keyCode == keys.keyUp) {
			content.movePrevious(false);
		} else if (keyCode == keys.keyDown) {
			content.moveNext(false);
		} else {
			return;
		}
		repaint();
	}

	public final void paint(Graphics g) {

		content.paint(g);

		keys.drawSoftKeys(g, confirmLabel, cancelLabel);
	}

	/**
	 * The screen is swapped back before waking the blocked caller of show.
	 */
	private synchronized void dismiss() {
		display.setCurrent(previous);

		this.notify();
	}

}
