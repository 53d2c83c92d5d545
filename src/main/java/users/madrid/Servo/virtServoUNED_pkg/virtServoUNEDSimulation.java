package users.madrid.Servo.virtServoUNED_pkg;

import java.awt.Frame;
import java.net.URL;

import org.colos.ejs.library.collaborative.SimulationCollaborative;

public class virtServoUNEDSimulation extends SimulationCollaborative {

	/**
	 * Builds the view and resets the model. With _replaceName "MainFrame" the main window is built as
	 * a panel that its caller places in _replaceOwner, else it is a window, undecorated if !_decorate.
	 */
	public virtServoUNEDSimulation(virtServoUNED _model, String _replaceName, Frame _replaceOwner, URL _codebase, boolean _decorate) {
		super(_model);
		_model._simulation = this;
		_model._view = new virtServoUNEDView(_model, "MainFrame".equals(_replaceName), _decorate);
		reset();
	}

	public String getMainWindow() {
		return "MainFrame";
	}
}
