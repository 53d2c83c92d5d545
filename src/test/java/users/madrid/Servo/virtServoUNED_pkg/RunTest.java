/*
 * Runs the whole lab through its real timer, windows and files, as a user and a hosting program
 * would. The cases cover starting from main, real-time play with pause and reset, closing the
 * window, saving the log and the graphs, switching language, finding description pages, embedding
 * in a host's frame, choosing and failing ODE solvers, and turning model pages on and off. Most
 * checks read the model's fields or the charts' point counts after waiting on the event thread.
 */
package users.madrid.Servo.virtServoUNED_pkg;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.border.TitledBorder;

import org.colos.ejs.library.Simulation;
import org.colos.ejs.library.control.swing.ControlWindow;
import org.colos.ejs.library.utils.HtmlPageInfo;
import org.colos.ejs.library.utils.LocaleItem;
import org.jfree.chart.ChartPanel;
import org.junit.jupiter.api.Test;
import org.opensourcephysics.display.OSPRuntime;

/** Starting, running, closing, saving, languages, description pages and the calls for a host. */
class RunTest extends LabTest {

	@Test
	void mainOpensTheLabPaused() throws Exception {
		onEdt(() -> virtServoUNED.main(new String[] { "-_lookAndFeel", "Metal", "-_doNotDecorateWindows" }));
		// The window opened last is taken to be the lab's.
		ControlWindow window = (ControlWindow) Window.getWindows()[Window.getWindows().length-1];
		assertTrue(window.isShowing());
		assertEquals("Virtual DC servo motor", window.getTitle());
		assertTrue(find(window, button("Play")).isEnabled());
		assertFalse(find(window, button("Pause")).isEnabled());
	}

	@Test
	void playRunsInRealTimePauseStopsAndResetRestarts() throws Exception {
		enter(_view.U, "5");
		// Entering a voltage starts the lab, so after 2 s of wall time its own time is about 2,
		// within 0.6.
		Thread.sleep(2000);
		onEdt(() -> {
			assertEquals(2, _model.tejs, 0.6);
			assertTrue(_view.Pause.isEnabled() && !_view.Reset.isEnabled());
			assertTrue(points(_view.GraphSpeed) > 1);
		});
		click(_view.Pause);
		double tejs = _model.tejs;
		Thread.sleep(200);
		// Once paused, the time must not move at all, hence the exact comparison.
		assertEquals(tejs, _model.tejs);
		click(_view.Reset);
		assertTrue(_model.tejs == 0 && _model.w == 0 && _model.u == 0);
		// After the reset, the charts hold only the point at time zero.
		assertEquals(1, points(_view.GraphSpeed));
	}

	@Test
	void closingTheWindowResetsTheLabAndInLauncherModeClosesOnlyIt() throws Exception {
		// Launcher mode makes closing dispose the window instead of ending the JVM; it is switched
		// back before the checks so a failure cannot leave it on.
		OSPRuntime.setLauncherMode(true);
		run(1);
		Window window = (Window) _view.MainFrame;
		onEdt(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
		OSPRuntime.setLauncherMode(false);
		assertFalse(window.isDisplayable());
		assertEquals(0, _model.tejs);
	}

	@Test
	void saveRegisterWritesTheLogAsAScript() throws Exception {
		Path file = Path.of("registroMotor.m");
		enter(_view.U, "5");
		run(2);
		click(_view.SaveRegister);
		// Saving twice still leaves a single header, so the file is written anew rather than
		// appended to.
		click(_view.SaveRegister);
		String text = Files.readString(file);
		Files.delete(file);
		assertTrue(text.startsWith("% Data from console in simulation mode\n"));
		assertEquals(1, text.split("% Data from console").length-1);
		String[] rows = text.substring(text.indexOf("dat=[\n")+6, text.indexOf("];")).split("\n");
		// The 2 s run gives 100 rows, and the last row reads t, th, w, u and ref, with u at 5.00
		// and ref at 0.00.
		assertEquals(100, rows.length);
		assertTrue(rows[99].matches("2\\.\\d\\d \\d+\\.\\d\\d 1\\d\\d\\.\\d\\d 5\\.00 0\\.00"), rows[99]);
		assertTrue(text.contains("kp=0.08;\nti=0.60;") && text.endsWith("plot([t'],[th'; w'; u'; ref']);"));
	}

	@Test
	void theLogKeepsAboutAThousandRows() throws Exception {
		// At the 50 rows per second seen when saving, 25 s would give 1250 rows, yet the log stays
		// near 1000, and recording one more row does not grow it.
		run(25);
		long rows = _model.sbuilder.toString().lines().count();
		assertTrue(rows >= 999 && rows <= 1001, rows+" rows");
		onEdt(_model::recordData);
		assertEquals(rows, _model.sbuilder.toString().lines().count());
	}

	@Test
	void saveGraphWritesTheGraphOfTheMode() throws Exception {
		run(1);
		click(_view.SaveGraph);
		click(_view.SpeedControl);
		click(_view.SaveGraph);
		// The position graph goes to POS.png and the speed graph to VEL.png, each as wide as the
		// chart panel.
		for (String name : new String[] { "POS.png", "VEL.png" }) {
			File file = new File(name);
			assertEquals(_view.GraphPos.getWidth(), ImageIO.read(file).getWidth());
			assertTrue(file.delete());
		}
	}

	@Test
	void spanishAndEnglishSwitchTheTexts() throws Exception {
		click(_view.Play);
		click(_view.Spanish);
		// Switching language pauses a running lab.
		assertTrue(_model._isPaused());
		assertEquals("Iniciar", _view.Play.getText());
		click(_view.SpeedControl);
		assertEquals("Parámetros del control de velocidad", ((TitledBorder) _view.parametersPanel.getBorder()).getTitle());
		click(_view.English);
		assertEquals("Play", _view.Play.getText());
	}

	@Test
	void descriptionPagesAreFoundByGroupAndLanguage() {
		HtmlPageInfo page = virtServoUNED._getHtmlPageClassInfo("Intro Page", LocaleItem.getLocaleItem("es"));
		assertNotNull(getClass().getResource(page.link()));
		// An unknown page name gives null, as does a page added only for a language that is not
		// asked for.
		assertNull(virtServoUNED._getHtmlPageClassInfo("No Page", LocaleItem.getLocaleItem("_default_")));
		virtServoUNED._addHtmlPageInfo("Other Page", "zz", "Other", "/other.html");
		assertNull(virtServoUNED._getHtmlPageClassInfo("Other Page", LocaleItem.getLocaleItem("_default_")));
	}

	@Test
	void getModelPaneGivesAWorkingLabForTheHostsWindow() throws Exception {
		JFrame frame = new JFrame();
		onEdt(() -> {
			JComponent pane = virtServoUNED.getModelPane(null, frame);
			frame.add(pane);
			frame.pack();
			frame.setVisible(true);
			assertEquals(1, Arrays.stream(Window.getWindows()).filter(window -> window instanceof ControlWindow && window.isShowing()).count());
			((AbstractButton) find(pane, button("Play"))).doClick();
		});
		Thread.sleep(1000);
		// The chart found in the host's frame gains points, so the lab runs inside the host.
		onEdt(() -> assertTrue(points((ChartPanel) find(frame.getContentPane(), component -> component instanceof ChartPanel)) > 1));
	}

	@Test
	void solversAreChosenByCode() throws Exception {
		double[] w = new double[3];
		String[] codes = { "rk4", "euler", "dopri5" };
		for (int i = 0; i < 3; i++) {
			int solver = i;
			onEdt(() -> {
				_model._reset();
				assertTrue(_model._setSolverClass("Dynamics", codes[solver]).endsWith(new String[] { "RK4", "Euler", "Dopri5" }[solver]));
				_model.u = 5;
			});
			run(0.4);
			w[i] = _model.w;
		}
		// After 0.4 s at 5 V, Euler stays within 3 º/s of RK4 and Dopri5 within 0.01, yet neither
		// matches RK4 exactly.
		assertTrue(w[0] != w[1] && Math.abs(w[0]-w[1]) < 3 && w[0] != w[2] && Math.abs(w[0]-w[2]) < 0.01);
		Object solver = _model._getEventSolver("Dynamics");
		// An unknown solver code returns null and keeps the current solver.
		assertNull(_model._setSolverClass("Dynamics", "nothing"));
		assertSame(solver, _model._getEventSolver("Dynamics"));
		assertTrue(printed(System.err, () -> _model._setSolverClass("Nothing", "rk4")).contains("There is no ODE with this name Nothing"));
	}

	@Test
	void aFailingSolverAsksWhetherToGoOn() throws Exception {
		onEdt(() -> {
			_model._setSolverClass("Dynamics", "dopri5");
			// A tiny tau makes the adaptive solver fail, which opens the question dialog.
			_model.tau = 1e-6;
			_model.u = 5;
			_model._play();
		});
		JDialog dialog = null;
		// Polls for up to 5 s until the dialog shows.
		for (int i = 0; i < 50 && dialog == null; i++) {
			Thread.sleep(100);
			dialog = (JDialog) Arrays.stream(Window.getWindows()).filter(window -> window instanceof JDialog && window.isShowing()).findFirst().orElse(null);
		}
		JOptionPane question = (JOptionPane) find(dialog.getContentPane(), component -> component instanceof JOptionPane);
		assertEquals(Simulation.getEjsString("ODEError.Continue"), question.getMessage());
		// Answering yes closes the dialog and leaves the lab playing.
		onEdt(() -> question.setValue(JOptionPane.YES_OPTION));
		Thread.sleep(500);
		assertFalse(Arrays.stream(Window.getWindows()).anyMatch(window -> window instanceof JDialog && window.isShowing()));
		assertTrue(_model._isPlaying());
	}

	@Test
	void pagesTurnOnAndOff() throws Exception {
		click(_view.PIDbutton);
		enter(_view.Setpoint, "90");
		run(1);
		// With the control page off, u stays frozen while the disk keeps moving; with the dynamics
		// off as well, th, w and the time all stop.
		_model._setPageEnabled("Control", false);
		double u = _model.u, th = _model.th;
		run(1);
		assertTrue(_model.u == u && _model.th != th);
		_model._setPageEnabled("Dynamics", false);
		double w = _model.w, tejs = _model.tejs;
		th = _model.th;
		run(1);
		assertTrue(_model.th == th && _model.w == w && _model.tejs == tejs);
		assertTrue(printed(System.out, () -> _model._setPageEnabled("Nothing", true)).contains("_setPageEnabled() warning. Page not found: Nothing"));
	}

	private static int points(ChartPanel graph) {
		return graph.getChart().getXYPlot().getDataset().getItemCount(0);
	}

	/** What the action prints on that stream. */
	private static String printed(PrintStream stream, Runnable action) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream printStream = new PrintStream(out, true);
		// The stream is put back in finally, so a throwing action cannot leave System.out or
		// System.err redirected.
		if (stream == System.out) System.setOut(printStream); else System.setErr(printStream);
		try { action.run(); }
		finally { if (stream == System.out) System.setOut(stream); else System.setErr(stream); }
		return out.toString();
	}
}
