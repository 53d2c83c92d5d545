// Stand-in for the simulation runtime's model base: the runner's calls, texts and saving files.
package org.colos.ejs.library.collaborative;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.colos.ejs.library.LauncherApplet;
import org.colos.ejs.library.Simulation;
import org.colos.ejs.library.View;
import org.colos.ejs.library.utils.HtmlPageInfo;
import org.colos.ejs.library.utils.LocaleItem;
import org.colos.ejs.library.utils.TranslatorResourceUtil;

/**
 * Passes the runner's calls to the model's Simulation, reads texts from the shared static
 * translator, and prints saving errors instead of throwing them.
 */
public abstract class AbstractModelCollaborative {
	public static TranslatorResourceUtil __translatorUtil;
	protected static String[] __theArguments;
	protected static LauncherApplet __theApplet;
	protected boolean __shouldBreak = false;

	public abstract Simulation _getSimulation();
	public abstract View _getView();
	public abstract int _getPreferredStepsPerDisplay();
	public abstract void _resetModel();
	public abstract void _initializeModel();
	public abstract void _stepModel();
	public abstract void _updateModel();
	public abstract HtmlPageInfo _getHtmlPageInfo(String groupId, LocaleItem locItem);

	public Simulation getSimulation() { return _getSimulation(); }
	public void _play() { getSimulation().play(); }
	public void _pause() { getSimulation().pause(); }
	public void _reset() { getSimulation().reset(); }
	public boolean _isPlaying() { return getSimulation().isPlaying(); }
	public boolean _isPaused() { return getSimulation().isPaused(); }
	public void _setFPS(int fps) { getSimulation().setFPS(fps); }

	/** The key's text in the current language. */
	public String _getStringProperty(String key) { return __translatorUtil.getString(key); }

	/** Writes the text to that file. */
	public void _saveText(String fileName, String text) {
		try { Files.writeString(Path.of(fileName), text); }
		catch (IOException exc) { exc.printStackTrace(); }
	}

	/** Writes a PNG of that view element as it is shown; ".png" is added to a name with no extension. */
	public void _saveImage(String elementName, String fileName) {
		Component element = _getView().getComponent(elementName);
		BufferedImage image = new BufferedImage(element.getWidth(), element.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics graphics = image.getGraphics();
		element.paint(graphics);
		graphics.dispose();
		// Only the last part of the path counts, so "out.d/plot" becomes "out.d/plot.png" while
		// "plot.gif" stays as given.
		if (!new File(fileName).getName().contains(".")) fileName += ".png";
		try { ImageIO.write(image, "png", new File(fileName)); }
		catch (IOException exc) { exc.printStackTrace(); }
	}
}
