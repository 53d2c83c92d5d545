/*
 * Drives the lab through its window as a user would, entering text, clicking buttons and
 * dispatching mouse events, then steps the model with run and checks the model's fields. The cases
 * cover manual voltage with its dead zone, position and speed PID, tuning, saturation and dragging
 * the disturbance.
 */
package users.madrid.Servo.virtServoUNED_pkg;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;

import org.junit.jupiter.api.Test;

/** Driving the motor from the window: manual voltage, PID position and speed control, tuning, dragging. */
class ControlTest extends LabTest {

	@Test
	void manualVoltageTurnsTheMotorOutsideTheDeadZoneOnly() throws Exception {
		enter(_view.U, "5");
		run(3);
		// With 27 per volt above the dead zone, 5 V settles near 27·5 = 135 º/s.
		assertEquals(135, _model.w, 1);
		assertNotEquals(0, _model.th);
		enter(_view.U, "0.2");
		run(3);
		assertEquals(0, _model.w, 0.1);
		// At 0.3 V dw is only the −w/tau decay, while 0.31 V adds 27·0.31 with the sign of the
		// voltage.
		assertEquals(-10/_model.tau, _model.dw(10, 0.3), 1e-9);
		assertEquals((27*0.31-10)/_model.tau, _model.dw(10, 0.31), 1e-9);
		assertEquals((-27*0.31-10)/_model.tau, _model.dw(10, -0.31), 1e-9);
	}

	@Test
	void positionPidSettlesAndTakesTheShortWayRound() throws Exception {
		click(_view.PIDbutton);
		enter(_view.Setpoint, "90");
		run(20);
		assertEquals(90, _model.th, 2);
		enter(_view.Setpoint, "10");
		run(20);
		enter(_view.Setpoint, "350");
		// Going from 10º to 350º, th is checked on every 0.04 s step to stay within 30º of zero,
		// so the disk crosses zero over 20º instead of turning 340º.
		for (int i = 0; i < 500; i++) {
			run(0.04);
			assertTrue(_model.th < 30 || _model.th > 330, "th = "+_model.th);
		}
		assertEquals(350, _model.th, 2);
	}

	@Test
	void negativePositionReferencesWrap() throws Exception {
		click(_view.PIDbutton);
		enter(_view.Setpoint, "-30");
		// A setpoint of −30º becomes the reference 330º.
		assertEquals(330, _model.Refth, 1e-9);
	}

	@Test
	void speedPidSettlesOnItsReference() throws Exception {
		click(_view.SpeedControl);
		click(_view.PIDbutton);
		enter(_view.Setpoint, "100");
		run(20);
		assertEquals(100, _model.w, 1);
		// The speed slider spans ±270 º/s, kept in hundredths.
		assertEquals(-27000, _view.Reference2.getMinimum());
		assertEquals(27000, _view.Reference2.getMaximum());
		assertTrue(_view.setpoint_wdeg.isVisible());
		assertEquals(1, _view.TabbedPanel.getSelectedIndex());
	}

	@Test
	void switchingModesShowsTheReferenceMarkerInPositionPidOnly() throws Exception {
		click(_view.PIDbutton);
		assertTrue(_model.visibleRef);
		click(_view.SpeedControl);
		assertFalse(_model.visibleRef);
		click(_view.PositionControl);
		assertTrue(_model.visibleRef);
		assertEquals(0, _view.TabbedPanel.getSelectedIndex());
	}

	@Test
	void tuningChangesTheActiveControllerOnly() throws Exception {
		click(_view.SpeedControl);
		enter(_view.Kp, "0.2");
		assertEquals(0.2, _model.pidControlv[1], 1e-9);
		// Entering Kp in speed mode leaves the position controller's gain at 0.08.
		assertEquals(0.08, _model.pidControlp[1], 1e-9);
		assertEquals(0.08, _model.Kpp, 1e-9);
	}

	@Test
	void pidSaturatesAndLimitsItsIntegral() throws Exception {
		click(_view.PIDbutton);
		enter(_view.Setpoint, "170");
		// With the dynamics off the disk stays put, so the error stays at 170 and u remains
		// saturated at 10.
		onEdt(() -> _model._setPageEnabled("Dynamics", false));
		run(40);
		assertEquals(10, _model.u, 1e-9);
		// 2000 steps of error 170 wind the integral up to 907 without the anti-windup, to 223 with it.
		assertTrue(_model.pidControlp[9] < 240, "integral "+_model.pidControlp[9]);
	}

	@Test
	void switchingFromManualToPidKeepsTheManualVoltageInTheIntegral() throws Exception {
		enter(_view.U, "5");
		run(1);
		click(_view.PIDbutton);
		onEdt(_model::_stepModel);
		// The first PID step gives the manual 5 V carried in the integral plus Kp 0.08 times −th.
		assertEquals(5-0.08*_model.th, _model.u, 1e-9);
	}

	@Test
	void draggingTheDiskToTheLeftSetsTh90() throws Exception {
		run(0.04);
		onEdt(() -> {
			javax.swing.JPanel drawing = _view.DrawingPanel;
			int width = drawing.getWidth(), height = drawing.getHeight();
			// The same scale as the drawing's for a 6 by 4.5 world; the press lands 2 world units
			// above the centre and the drag goes 2 units left of it.
			double scale = Math.min(width/6.0, height/4.5);
			int x = width/2, y = (int) Math.round(height/2.0-2*scale);
			drawing.dispatchEvent(new MouseEvent(drawing, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
			assertTrue(_model._isPaused());
			drawing.dispatchEvent(new MouseEvent(drawing, MouseEvent.MOUSE_DRAGGED, 0, 0, (int) (width/2-2*scale), height/2, 1, false, MouseEvent.BUTTON1));
			assertEquals(90, _model.th, 1);
			drawing.dispatchEvent(new MouseEvent(drawing, MouseEvent.MOUSE_RELEASED, 0, 0, (int) (width/2-2*scale), height/2, 1, false, MouseEvent.BUTTON1));
			assertTrue(_model._isPlaying());
		});
	}
}
