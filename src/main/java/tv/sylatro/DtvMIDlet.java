package tv.sylatro;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.DebugLog;
import unnamed.MainCanvas;
import unnamed.MenuManager;

public class DtvMIDlet extends MIDlet implements javax.microedition.lcdui.CommandListener {

	private MainCanvas canvas;
	public boolean paused = false;

	final private Display display = Display.getDisplay( this );

	
	//**************************************************************************
	// midlet commands
	//**************************************************************************
	public void startApp() throws MIDletStateChangeException {
		// startApp runs both at first launch and after pauseApp; the paused flag separates
		// resuming the existing canvas from building everything anew through init().
		if( paused ) {
			paused = false;
			canvas.resume();
		}
		else {
			init();
		}
	}

	public void pauseApp() {
		paused = true;
		canvas.pause();
	}

	public void destroyApp(boolean unconditional) {
		canvas.stop();
		MenuManager.destroy(); // нужно ли чистить данные?
		// если да - то как определить, что вызов был не из stop()
		// а после того, как был вызван destroyApp() -> notifyDestroyed()
		// + сделать проверку на pause
	}

	// стандартная команда exit - здесь можно освободить не освобожденные ресурсы
	final public void exit() {
		// Resources are released through destroyApp before the platform is told the MIDlet is
		// gone; a destroy started by the platform calls only destroyApp.
		destroyApp( false );
		notifyDestroyed();
	}

	final public void showScreen( Displayable d ) {
		display.setCurrent( d );
	}

	public void commandAction( javax.microedition.lcdui.Command c, Displayable d ) {
		int type = c.getCommandType();

		switch( type ) {
			case Command.EXIT:
				// EXIT reports destruction directly, so destroyApp is not called on this path.
				notifyDestroyed();
				break;
			case Command.OK:
				// OK clears the debug store, sets flag 7 of "general" to false, then rebuilds the
				// canvas and menus.
				DebugLog.deleteDebugStore();
				MainCanvas.saveBoolean( "general", 7, false );
				init();
				break;
		}
	}


	private void init() {
		DebugLog.setMidlet( this );
		canvas = MainCanvas.getInstance( this );
		canvas.start();
		MenuManager.init();
	}
	
}
