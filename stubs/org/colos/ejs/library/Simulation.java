// Stand-in for the simulation runtime's runner: a Swing timer steps the model and updates its view.
package org.colos.ejs.library;

import java.util.Map;

import javax.swing.Timer;

import org.colos.ejs.library.collaborative.AbstractModelCollaborative;

public abstract class Simulation {
	private static final Map<String,String> ejsStrings = Map.of(
		"ODEError.Continue", "The ODE solver failed. Yes: ignore further errors, No: go on, Cancel: pause.",
		"Error", "Error");
	private final AbstractModelCollaborative model;
	private final Timer timer;
	/** A dialog that a step opens lets the timer tick again: such a tick takes no step. */
	private boolean stepping = false;

	protected Simulation(AbstractModelCollaborative _model) {
		model = _model;
		timer = new Timer(40, e -> step());
	}

	public abstract String getMainWindow();

	/** The runner's own texts. */
	public static String getEjsString(String key) { return ejsStrings.get(key); }

	/** The stand-in keeps all it needs in the jar, so there is no library folder to read. */
	public static void setPathToLibrary(String path) { }

	/** The lab reads its options in _common_initialization; the runner takes none of its own. */
	public void processArguments(String[] args) { }

	public void step() {
		if (stepping) return;
		stepping = true;
		try { for (int i = 0; i < model._getPreferredStepsPerDisplay(); i++) model._stepModel(); }
		finally { stepping = false; }
		model._updateModel();
		model._getView().update();
	}

	public void play() {
		timer.start();
		model._getView().update();
	}

	public void pause() {
		timer.stop();
		model._getView().update();
	}

	public void reset() {
		timer.stop();
		model._resetModel();
		model._initializeModel();
		model._getView().clearData();
		model._getView().update();
	}

	public boolean isPlaying() { return timer.isRunning(); }

	public boolean isPaused() { return !timer.isRunning(); }

	public void setFPS(int fps) { timer.setDelay(1000/fps); }

	public void setEnded() { timer.stop(); }

	public void setLocale(String language) {
		AbstractModelCollaborative.__translatorUtil.setLanguage(language);
		model._getView().readTexts();
	}
}
