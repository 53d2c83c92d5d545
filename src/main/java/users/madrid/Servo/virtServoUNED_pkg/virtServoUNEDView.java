/*
 * Builds the servo lab's window: a drawing of the disk and its disturbance, two time charts, and
 * rows of controls bound to fields and action methods of the model. Each control comes from a
 * small factory (button, radio, slider, numberField) that writes the user's value into the model
 * and then runs the model's action through act, which ends with update. update copies the model's
 * state back into every element and feeds the charts, with the updating flag set so that the
 * listeners this fires write nothing back and run no action. clearData empties the charts, and the
 * runner's reset calls it before update.
 */
package users.madrid.Servo.virtServoUNED_pkg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.function.DoubleConsumer;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

import org.colos.ejs.library.View;
import org.colos.ejs.library.control.EjsControl;
import org.colos.ejs.library.control.swing.ControlWindow;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.opensourcephysics.display.OSPRuntime;
import org.opensourcephysics.tools.ResourceLoader;

public class virtServoUNEDView extends EjsControl implements View {
	private final virtServoUNED _model;
	/**
	 * Gives at most two decimals with a dot whatever the default locale, so 5 shows as "5" and
	 * 0.08 as "0.08"; show compares these exact strings to decide whether a field needs rewriting.
	 */
	private final DecimalFormat format = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));
	/**
	 * Each measured series sits next to its reference in the same chart; graph caps all of them at
	 * the model's npoints, so the oldest points drop off.
	 */
	private final XYSeries thSeries = new XYSeries("th"), RefthSeries = new XYSeries("Refth");
	private final XYSeries wSeries = new XYSeries("w"), RefwSeries = new XYSeries("Refw");
	/** True while the view writes the model's values into its elements, which then call no action. */
	private boolean updating = false;
	/**
	 * Starts at NaN because NaN equals nothing, so the first update after creation or clearData
	 * always records a point.
	 */
	private double lastTime = Double.NaN;
	/**
	 * Counts distinct model times, and a point is kept when it is a multiple of _model.skip, which
	 * therefore must be at least 1; with skip 3 the times counted 0 to 6 keep points at 0, 3 and
	 * 6.
	 */
	private int timesSinceLastPoint = 0;

	/**
	 * Public because getComponent finds elements by field name through reflection, so renaming one
	 * breaks readTexts and any lookup by name. MainFrame is the content panel for a host, or the
	 * ControlWindow that holds it.
	 */
	public Container MainFrame;
	public JPanel DrawingPanel, parametersPanel;
	public JTabbedPane TabbedPanel;
	public ChartPanel GraphPos, GraphSpeed;
	public JRadioButton PositionControl, SpeedControl;
	public JButton MANUALbutton, PIDbutton, Play, Pause, Reset, SaveGraph, SaveRegister, Spanish, English;
	public JSlider Umanual, Reference2;
	public JTextField U, Setpoint, Kp, Ti, Td;
	public JLabel uLabel, setpointLabel, setpoint_wdeg;

	/** Builds MainFrame as a window, undecorated if !decorate, or as a panel for a host. */
	public virtServoUNEDView(virtServoUNED model, boolean asPanel, boolean decorate) {
		// Set first: graph reads npoints, connectPoints and the marker from the model, and Drawing
		// paints from it.
		_model = model;
		DrawingPanel = new Drawing();
		GraphPos = graph("th [º]", thSeries, RefthSeries);
		GraphSpeed = graph("w [º/s]", wSeries, RefwSeries);
		// The tab titles stay empty until readTexts; index 0 must stay the position chart and
		// index 1 the speed chart, since readTexts titles them by index.
		TabbedPanel = new JTabbedPane();
		TabbedPanel.addTab("", GraphPos);
		TabbedPanel.addTab("", GraphSpeed);
		JPanel top = new JPanel(new GridLayout(1, 2));
		top.add(DrawingPanel);
		top.add(TabbedPanel);

		// Selecting position control runs two model actions in a row and then update; deselecting
		// either mode runs its off action alone, without update.
		PositionControl = radio(() -> { _model._method_for_PositionControl_action(); _model._method_for_PositionControl_actionon(); }, _model::_method_for_PositionControl_actionoff);
		SpeedControl = radio(_model::_method_for_SpeedControl_action, _model::_method_for_SpeedControl_actionoff);
		// In the group, selecting one mode deselects the other, so its off action runs too.
		ButtonGroup modes = new ButtonGroup();
		modes.add(PositionControl);
		modes.add(SpeedControl);
		MANUALbutton = button(_model::_method_for_MANUALbutton_action, null);
		PIDbutton = button(_model::_method_for_PIDbutton_action, null);
		Spanish = button(_model::_method_for_Spanish_action, "library/flag_es.png");
		English = button(_model::_method_for_English_action, "library/flag_en.png");
		uLabel = new JLabel();
		// The slider works in hundredths, so the consumer gets the slider value divided by 100.
		Umanual = slider(v -> _model.uslider = v, _model::_method_for_Umanual_pressaction, _model::_method_for_Umanual_action);
		U = numberField(v -> _model.u = v, _model::_method_for_U_action);
		setpointLabel = new JLabel();
		Setpoint = numberField(v -> _model.Reference = v, _model::_method_for_Setpoint_action);
		Reference2 = slider(v -> _model.Referenceslider = v, _model::_method_for_Reference2_pressaction, _model::_method_for_Reference2_action);
		setpoint_wdeg = new JLabel();
		Kp = numberField(v -> _model.Kp = v, _model::_method_for_Kp_action);
		Ti = numberField(v -> _model.Ti = v, _model::_method_for_Ti_action);
		Td = numberField(v -> _model.Td = v, _model::_method_for_Td_action);
		// The border's title stays empty here; update sets it from typeControlLabel.
		parametersPanel = row(new JLabel("Kp"), Kp, new JLabel("Ti"), Ti, new JLabel("Td"), Td);
		parametersPanel.setBorder(new TitledBorder(""));
		Play = button(_model::_method_for_Play_action, null);
		Pause = button(_model::_method_for_Pause_action, null);
		Reset = button(_model::_method_for_Reset_action, null);
		SaveGraph = button(_model::_method_for_SaveGraph_action, "library/saveSmall.gif");
		SaveRegister = button(_model::_method_for_SaveRegister_action, "library/saveSmall.gif");

		Box controls = Box.createVerticalBox();
		controls.add(row(PositionControl, SpeedControl, MANUALbutton, PIDbutton, Spanish, English));
		controls.add(row(uLabel, Umanual, U, setpointLabel, Setpoint, Reference2, setpoint_wdeg));
		controls.add(row(parametersPanel, Play, Pause, Reset, SaveGraph, SaveRegister));
		JPanel content = new JPanel(new BorderLayout());
		content.add(top, BorderLayout.CENTER);
		content.add(controls, BorderLayout.SOUTH);
		content.setPreferredSize(virtServoUNED._getEjsAppletDimension());
		MainFrame = content;
		if (!asPanel) {
			ControlWindow frame = new ControlWindow();
			frame.setUndecorated(!decorate);
			frame.setContentPane(content);
			// Closing is left to the listener, which runs the model's closing action first, then
			// disposes only this window in launcher mode or otherwise ends the JVM.
			frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			frame.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					_model._method_for_MainFrame_onClosing();
					if (OSPRuntime.isLauncherMode()) frame.dispose();
					else System.exit(0);
				}
			});
			frame.pack();
			centerOnDefaultScreen(frame);
			MainFrame = frame;
		}
		// Runs after MainFrame may have become the window, so the title is set, and before it is
		// shown, so it never appears without texts.
		readTexts();
		if (!asPanel) MainFrame.setVisible(true);
	}

	/**
	 * Any name that is not a public field, or whose value is not a Component, gives null rather
	 * than an exception.
	 */
	public Component getComponent(String name) {
		try { return (Component) getClass().getField(name).get(this); }
		catch (Exception exc) { return null; }
	}

	public Container getContainer(String name) {
		return (Container) getComponent(name);
	}

	/**
	 * Each button's text key is its field name; setpointLabel and setpoint_wdeg get their texts in
	 * update instead.
	 */
	public void readTexts() {
		for (String name : new String[] { "PositionControl", "SpeedControl", "MANUALbutton", "PIDbutton", "Spanish", "English", "Play", "Pause", "Reset", "SaveGraph", "SaveRegister" })
			((AbstractButton) getComponent(name)).setText(_model._getStringProperty(name));
		uLabel.setText(_model._getStringProperty("uLabel"));
		TabbedPanel.setTitleAt(0, _model._getStringProperty("GraphPos"));
		TabbedPanel.setTitleAt(1, _model._getStringProperty("GraphSpeed"));
		if (MainFrame instanceof ControlWindow) ((ControlWindow) MainFrame).setTitle(_model._getStringProperty("MainFrame"));
	}

	/**
	 * Putting the counter back to 0 makes the next update keep its point, so right after a reset
	 * the charts hold the single point at the start time.
	 */
	public void clearData() {
		for (XYSeries series : new XYSeries[] { thSeries, RefthSeries, wSeries, RefwSeries }) series.clear();
		lastTime = Double.NaN;
		timesSinceLastPoint = 0;
	}

	public void update() {
		updating = true;
		DrawingPanel.repaint();
		// A repeated update at the same model time, as after a button action, adds no duplicate
		// point.
		if (_model.t != lastTime) {
			lastTime = _model.t;
			if (timesSinceLastPoint++ % _model.skip == 0) {
				thSeries.add(_model.t, _model.th);
				RefthSeries.add(_model.t, _model.Refth);
				wSeries.add(_model.t, _model.w);
				RefwSeries.add(_model.t, _model.Refw);
			}
		}
		// These calls fire item events, which the radios ignore because updating is set.
		PositionControl.setSelected(_model.positionControl);
		SpeedControl.setSelected(_model.velocityControl);
		MANUALbutton.setEnabled(_model._method_for_MANUALbutton_enabled());
		setSlider(Umanual, _model.umin, _model.umax, _model.uslider);
		show(U, _model.u);
		setpointLabel.setText(_model.setpointIndicatorLabel);
		show(Setpoint, _model.Reference);
		Setpoint.setEditable(_model._method_for_Setpoint_editable());
		Reference2.setEnabled(_model._method_for_Reference2_enabled());
		setSlider(Reference2, _model.Refmin, _model.Refmax, _model.Referenceslider);
		setpoint_wdeg.setText("Refw = "+format.format(_model.Refw)+" º/s");
		setpoint_wdeg.setVisible(_model._method_for_setpoint_wdeg_visible());
		show(Kp, _model.Kp);
		show(Ti, _model.Ti);
		show(Td, _model.Td);
		// The title is only replaced and repainted when it differs, so a running lab does not
		// repaint the border on every tick.
		TitledBorder border = (TitledBorder) parametersPanel.getBorder();
		if (!_model.typeControlLabel.equals(border.getTitle())) {
			border.setTitle(_model.typeControlLabel);
			parametersPanel.repaint();
		}
		Pause.setEnabled(_model._method_for_Pause_enabled());
		Reset.setEnabled(_model._method_for_Reset_enabled());
		updating = false;
	}

	/** Runs one of the model's actions, then shows the model as it left it. */
	private void act(Runnable action) {
		action.run();
		update();
	}

	private JPanel row(JComponent... components) {
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
		for (JComponent component : components) row.add(component);
		return row;
	}

	private JButton button(Runnable action, String icon) {
		JButton button = icon == null ? new JButton() : new JButton(ResourceLoader.getIcon(icon));
		// A click runs the model's action and then redraws the whole view from the model.
		button.addActionListener(e -> act(action));
		return button;
	}

	/** A radio button whose actions run when the user selects it and when it is deselected. */
	private JRadioButton radio(Runnable selected, Runnable deselected) {
		JRadioButton radio = new JRadioButton();
		// Events that update causes are skipped, so writing the model's mode into the radios never
		// runs a model action.
		radio.addItemListener(e -> {
			if (updating) return;
			if (e.getStateChange() == ItemEvent.SELECTED) act(selected);
			else deselected.run();
		});
		return radio;
	}

	/** A slider on a model value, in hundredths: pressing, moving and releasing it set the value and call the actions. */
	private JSlider slider(DoubleConsumer set, Runnable press, Runnable release) {
		JSlider slider = new JSlider();
		slider.setPreferredSize(new Dimension(140, 24));
		// Moving the knob writes the value continuously; the updating guard stops setSlider's own
		// changes from being written back.
		slider.addChangeListener(e -> { if (!updating) set.accept(slider.getValue()/100.0); });
		slider.addMouseListener(new MouseAdapter() {
			// Disabled sliders still get mouse events, so the actions are only run while the
			// slider is enabled.
			public void mousePressed(MouseEvent e) { if (slider.isEnabled()) act(press); }
			public void mouseReleased(MouseEvent e) { if (slider.isEnabled()) act(release); }
		});
		return slider;
	}

	private void setSlider(JSlider slider, double min, double max, double value) {
		// Converts to hundredths, so a range of -270 to 270 becomes -27000 to 27000 with a zero
		// extent; while the user drags, the model's value is not pushed back, so the knob does not
		// jump under the mouse.
		if (!slider.getValueIsAdjusting()) slider.getModel().setRangeProperties((int) Math.round(value*100), 0, (int) Math.round(min*100), (int) Math.round(max*100), false);
	}

	/** A number field on a model value: enter sets the value and calls the action. */
	private JTextField numberField(DoubleConsumer set, Runnable action) {
		JTextField field = new JTextField(5);
		field.addActionListener(e -> {
			// An action event on a read-only field changes nothing.
			if (!field.isEditable()) return;
			try { set.accept(Double.parseDouble(field.getText().trim())); }
			catch (NumberFormatException exc) { field.putClientProperty("shown", null); update(); return; }
			act(action);
		});
		return field;
	}

	/** Shows the value unless it is the one shown already, so that what the user types stays. */
	private void show(JTextField field, double value) {
		String text = format.format(value);
		// While the model's value keeps formatting to the same text, text the user has typed but
		// not yet entered is not overwritten.
		if (text.equals(field.getClientProperty("shown"))) return;
		field.putClientProperty("shown", text);
		field.setText(text);
	}

	private ChartPanel graph(String yLabel, XYSeries... series) {
		XYSeriesCollection data = new XYSeriesCollection();
		for (XYSeries one : series) {
			one.setMaximumItemCount(_model.npoints);
			data.addSeries(one);
		}
		JFreeChart chart = ChartFactory.createXYLineChart(null, "t [s]", yLabel, data);
		// Lines are drawn if connectPoints is set, markers only if marker is nonzero, each marker
		// a circle markerSize across, centred on the point.
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(_model.connectPoints, _model.marker != 0);
		renderer.setAutoPopulateSeriesShape(false);
		renderer.setDefaultShape(new Ellipse2D.Double(-_model.markerSize/2.0, -_model.markerSize/2.0, _model.markerSize, _model.markerSize));
		chart.getXYPlot().setRenderer(renderer);
		ChartPanel panel = new ChartPanel(chart);
		panel.setPreferredSize(new Dimension(360, 300));
		return panel;
	}

	/** The world [xmin,xmax]x[ymin,ymax], y upwards, with Disco2, disturbance and reference. */
	private class Drawing extends JPanel {
		private final Image disk = ResourceLoader.getIcon("library/servo.jpg").getImage();
		private boolean dragging = false;

		Drawing() {
			MouseAdapter mouse = new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					// A drag only starts within 2·sizeDisturbance of the disturbance's centre,
					// four times the radius of the circle drawn.
					dragging = toWorld(e).distance(_model.x0, _model.y0) <= 2*_model.sizeDisturbance;
					if (dragging) act(_model::_method_for_disturbance_pressAction);
				}
				public void mouseDragged(MouseEvent e) {
					if (!dragging) return;
					Point2D point = toWorld(e);
					_model.x0 = point.getX();
					_model.y0 = point.getY();
					act(_model::_method_for_disturbance_dragAction);
				}
				public void mouseReleased(MouseEvent e) {
					if (dragging) act(_model::_method_for_disturbance_releaseAction);
					// Cleared on every release, so a later drag needs a new press on the
					// disturbance.
					dragging = false;
				}
			};
			addMouseListener(mouse);
			addMouseMotionListener(mouse);
		}

		private double scale() {
			// Pixels per world unit, the smaller of the two ratios so the whole world fits; a
			// 600×300 panel on a 6×4.5 world gives min(100, 66.7) = 66.7.
			return Math.min(getWidth()/(_model.xmax-_model.xmin), getHeight()/(_model.ymax-_model.ymin));
		}

		private Point2D toWorld(MouseEvent e) {
			// Inverts paintComponent's transform: the panel's centre maps to the world's centre
			// and screen y is flipped so world y points up.
			return new Point2D.Double((_model.xmin+_model.xmax)/2 + (e.getX()-getWidth()/2.0)/scale(),
				(_model.ymin+_model.ymax)/2 - (e.getY()-getHeight()/2.0)/scale());
		}

		protected void paintComponent(Graphics graphics) {
			// Works on a copy so the transforms below do not leak into the panel's Graphics; the
			// copy is disposed at the end.
			Graphics2D g = (Graphics2D) graphics.create();
			g.setColor((Color) _model.backcolor);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// Applied in this order, a world point (x, y) lands at centre + scale·(x − xc, −(y −
			// yc)) in pixels.
			g.translate(getWidth()/2.0, getHeight()/2.0);
			g.scale(scale(), -scale());
			g.translate(-(_model.xmin+_model.xmax)/2, -(_model.ymin+_model.ymax)/2);
			Graphics2D diskGraphics = (Graphics2D) g.create();
			diskGraphics.rotate(_model.thrad);
			// The image is scaled from its pixel size to the disk's world size, and the negative y
			// factor undoes the world's flip so the picture is not mirrored; it is drawn centred
			// on the origin after turning by thrad.
			diskGraphics.scale(_model._method_for_Disco2_sizeX()/disk.getWidth(null), -_model._method_for_Disco2_sizeY()/disk.getHeight(null));
			diskGraphics.drawImage(disk, -disk.getWidth(null)/2, -disk.getHeight(null)/2, null);
			diskGraphics.dispose();
			double size = _model.sizeDisturbance;
			g.setColor(Color.blue);
			g.fill(new Ellipse2D.Double(_model.x0-size/2, _model.y0-size/2, size, size));
			if (_model.visibleRef) {
				double y = _model._method_for_reference_y();
				Path2D.Double arrow = new Path2D.Double();
				// A triangle whose tip lies 0.3 below its base, placed at the model's reference
				// height, then turned about the origin by Refth degrees.
				arrow.moveTo(0, y-0.2);
				arrow.lineTo(-0.12, y+0.1);
				arrow.lineTo(0.12, y+0.1);
				arrow.closePath();
				g.rotate(Math.toRadians(_model.Refth));
				g.setColor(Color.red);
				g.fill(arrow);
			}
			g.dispose();
		}
	}
}
