package users.madrid.Servo.virtServoUNED_pkg;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Starts the lab as main does, and drives it on the event thread as a user would. */
abstract class LabTest {
	interface Action { void run() throws Exception; }

	protected virtServoUNED _model;
	protected virtServoUNEDView _view;

	@BeforeEach
	void start() throws Exception {
		onEdt(() -> {
			virtServoUNED._common_initialization(null);
			_model = new virtServoUNED(null);
			_view = _model._view;
		});
	}

	@AfterEach
	void stop() throws Exception {
		onEdt(() -> {
			_model._pause();
			for (Window window : Window.getWindows()) window.dispose();
		});
	}

	static void onEdt(Action action) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			try { action.run(); }
			catch (Exception exc) { throw new RuntimeException(exc); }
		});
	}

	/** Runs the lab for that many seconds of its time, one display step at a time. */
	void run(double seconds) throws Exception {
		onEdt(() -> {
			_model._pause();
			for (int i = 0; i < Math.round(seconds/0.04); i++) _model._simulation.step();
		});
	}

	void click(AbstractButton button) throws Exception { onEdt(button::doClick); }

	void enter(JTextField field, String text) throws Exception {
		onEdt(() -> {
			field.setText(text);
			field.postActionEvent();
		});
	}

	/** The first component below that container that passes the test. */
	static Component find(Container container, Predicate<Component> test) {
		for (Component component : container.getComponents()) {
			if (test.test(component)) return component;
			Component found = component instanceof Container ? find((Container) component, test) : null;
			if (found != null) return found;
		}
		return null;
	}

	static Predicate<Component> button(String text) {
		return component -> component instanceof AbstractButton && text.equals(((AbstractButton) component).getText());
	}
}
