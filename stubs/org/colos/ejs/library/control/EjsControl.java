// Stand-in for the simulation runtime's view base: the screen on which the main window opens.
package org.colos.ejs.library.control;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;

public class EjsControl {
	private static int defaultScreen = 0;

	public static void setDefaultScreen(int screen) { defaultScreen = screen; }

	/** Centres the window on the default screen where it exists, else on the first one. */
	protected static void centerOnDefaultScreen(Window window) {
		GraphicsDevice[] screens = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		int screen = defaultScreen >= 0 && defaultScreen < screens.length ? defaultScreen : 0;
		Rectangle bounds = screens[screen].getDefaultConfiguration().getBounds();
		window.setLocation(bounds.x + (bounds.width - window.getWidth())/2, bounds.y + (bounds.height - window.getHeight())/2);
	}
}
