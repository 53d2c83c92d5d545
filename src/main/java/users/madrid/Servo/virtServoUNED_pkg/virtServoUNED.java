/*
 * Simulates a DC servo disk whose angle th (degrees) and speed w are driven by a control voltage
 * u, and closes the loop with a discrete PID controller in either position or speed mode, or
 * leaves u to a manual slider. Each model step first integrates the ODE state (th, w, tejs)
 * through an InterpolatorEventSolver, then _evolution2 computes the controller output, wraps and
 * clamps the shown values in updateView, and appends a row to a rolling text log. The fields are
 * shared state between the ODE, the controller arrays pidControlp/pidControlv and the view
 * callbacks; changing th or w outside the solver is picked up by __pushState, which forces the
 * solver to reinitialize. Initialization pages must run in order: _resetModel allocates the PID
 * arrays, _initialization1 fills them, and _initialization2 creates the buffers and formatter that
 * recordData and generaMfile cast and use.
 */
package users.madrid.Servo.virtServoUNED_pkg;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.colos.ejs.library.LauncherApplet;
import org.colos.ejs.library.Simulation;
import org.colos.ejs.library.View;
import org.colos.ejs.library.collaborative.AbstractModelCollaborative;
import org.colos.ejs.library.collaborative.SimulationCollaborative;
import org.colos.ejs.library.control.EjsControl;
import org.colos.ejs.library.control.swing.ControlWindow;
import org.colos.ejs.library.utils.HtmlPageInfo;
import org.colos.ejs.library.utils.LocaleItem;
import org.colos.ejs.library.utils.TranslatorResourceUtil;
import org.opensourcephysics.display.OSPRuntime;
import org.opensourcephysics.numerics.ode_solvers.EjsS_ODE;
import org.opensourcephysics.numerics.ode_solvers.InterpolatorEventSolver;
import org.opensourcephysics.numerics.ode_solvers.SolverEngine;
import org.opensourcephysics.numerics.ode_solvers.rk.RK4;
import org.opensourcephysics.numerics.ode_solvers.symplectic.VelocityVerletSavvy;
import org.opensourcephysics.tools.ResourceLoader;

public class virtServoUNED extends AbstractModelCollaborative {
	
	public virtServoUNEDSimulation _simulation = null;
	public virtServoUNEDView _view = null;

	//--------------------- Start of included vars ------------------------- 
	public double xmin = -3;
	public double xmax = 3;
	public double ymin = -2.25;
	public double ymax = 2.25;
	public int fps = 25;
	public int npoints = 200;
	public int marker = 1;
	public int markerSize = 2;
	public int skip = 5;
	public boolean connectPoints = false;
	public boolean visibleRef = false;
	public double tant = 0;
	public double t = 0;
	public double tlab = 0;
	public double tejs = 0;
	public double dt = 0.020;
	public boolean grabar = false;
	public Object sb = null;
	public Object sbuilder = null;
	public Object sbuilderSave = null;
	public Object df = null;
	public Object simbolos = null;
	public Object backcolor = Color.white;
	public double th = 0;
	public double thrad = 0;
	public double w = 0;
	public double uslider = 0;
	public double u = 0;
	public double A = 27;
	public double tau = 0.253;
	public double dw = 0;
	public double deadzoneright = 0.3;
	public double deadzoneleft = -0.3;
	public double ratioCircle = 2;
	public double x0;
	public double y0;
	/**
	 * Disturbance marker size is 3% of the vertical range: (2.25 - -2.25) * 0.03 = 0.135.
	 */
	public double sizeDisturbance = (ymax - ymin) * 0.03;
	public double Kpp = 0.08;
	public double Tip = 0.6;
	public double Tdp = 0;
	public double TTp = 10;
	public double Np = 1;
	public double Bp = 1;
	public double Kpv = 0.08;
	public double Tiv = 0.6;
	public double Tdv = 0;
	public double TTv = 10;
	public double Nv = 1;
	public double Bv = 1;
	/**
	 * Kp..B are the gains the user edits; resetControls copies them into the position set (…p) or
	 * speed set (…v), depending on the active mode.
	 */
	public double Kp = Kpp;
	public double Ti = Tip;
	public double Td = Tdp;
	public double TT = TTp;
	public double N = Np;
	public double B = Bp;
	public double umax = 10;
	public double umin = -10;
	public double Referenceslider = 0;
	public double Reference = 0;
	public double ref_real = 0;
	public double Refmin = 0;
	public double Refmax = 360;
	public double Refth = 0;
	public double Refw = 0;
	public boolean manualControl = true;
	public boolean positionControl = true;
	public boolean velocityControl = false;
	/**
	 * Each PID array has 11 slots: 0 previous input, 1 Kp, 2 setpoint weight B, 3/4 saturation
	 * limits, 5 integral gain, 6 anti-windup gain, 7 filter pole, 8 derivative gain, 9 integral
	 * state, 10 derivative state.
	 */
	public int pidVariables = 11;
	public double[] pidControlp;
	public double[] pidControlv;
	public double Iactionp = 0;
	public double Dactionp = 0;
	public double Iactionv = 0;
	public double Dactionv = 0;
	public double u_real = 0;
	public String typeControlLabel = "Parameters for Position Control";
	public String setpointIndicatorLabel = "Ref[º/sec] =";
	//--------------------- End of included vars ------------------------- 
	public virtServoUNED _model = this;
	/**
	 * Maps a page group id to its pages, one HtmlPageInfo per locale; created in the static block
	 * before any _addHtmlPageInfo call.
	 */
	private static Map<String,Set<HtmlPageInfo>> __htmlPagesMap;
	
	public static void _addHtmlPageInfo(String groupId, String language, String title, String pageURL) {
		// Creates the group's set on first use; if the language is not a known LocaleItem the page
		// is dropped, though the empty group still remains in the map.
		Set<HtmlPageInfo> list = __htmlPagesMap.get(groupId);
		if(list==null) {
			list = new HashSet<HtmlPageInfo>();
			__htmlPagesMap.put(groupId,list);
		}
		LocaleItem thisItem = LocaleItem.getLocaleItem(language);
		if(thisItem!=null)
			list.add(new HtmlPageInfo(thisItem,title,pageURL));
	}
	
	public static HtmlPageInfo _getHtmlPageClassInfo(String groupId, LocaleItem locItem) {
		// An exact locale match returns at once; otherwise the entry whose locale is the default
		// item is returned, and null if the group is unknown or has no default.
		Set<HtmlPageInfo> list = __htmlPagesMap.get(groupId);
		if(list==null) return null;
		HtmlPageInfo defaultItem = null;
		for(HtmlPageInfo info : list) {
			if(info.getLocaleItem().isDefaultItem())
				defaultItem = info;
			if(info.getLocaleItem().equals(locItem))
				return info;
		}
		return defaultItem;
	}
	
	@Override
	public HtmlPageInfo _getHtmlPageInfo(String groupId, LocaleItem locItem) { 
		return _getHtmlPageClassInfo(groupId,locItem);
	}
	
	public static String _getEjsModel() {
		return "/users/madrid/Servo/virtServoUNED.ejs";
	}
	
	public static String _getModelDirectory() {
		return "users/madrid/Servo/";
	}

	public static Dimension _getEjsAppletDimension() {
		return new Dimension(750,578);
	}

	public static Set<String> _getEjsResources() {
		Set<String>  resources = new HashSet<String> ();
		resources.add("/users/madrid/Servo/library/flag_es.png");
		resources.add("/users/madrid/Servo/library/saveSmall.gif");
		resources.add("/users/madrid/Servo/library/servo.jpg");
		resources.add("/users/madrid/Servo/library/PlottingPanel.gif");
		resources.add("/users/madrid/Servo/library/flag_en.png");
		resources.add("/users/madrid/Servo/library/graspingHand.gif");
		resources.add("/users/madrid/Servo/Servo_UNED.html");
		resources.add("/users/madrid/Servo/library/Tune_Icon2.gif");
		resources.add("/users/madrid/Servo/library/servo_logo.png");
		resources.add("/users/madrid/Servo/Servo_Intro.html");
		return resources;
	}

	/**
	 * Application entry point
	 * @param args
	 */
	public static void main(String[] args) {
		// On failed initialization a launcher-hosted run just returns instead of ending the whole
		// JVM.
		if (!_common_initialization(args)) {
			if(OSPRuntime.isLauncherMode()) return;
			System.exit(-1);
		}
		new virtServoUNED(args);
	}
	
	public static JComponent getModelPane(String[] args, JFrame owner) {
		if (!_common_initialization(args)) return null;
		// Builds the model with "MainFrame" as its starting page under the given owner, then hands
		// back that window's component so it can be embedded elsewhere.
		virtServoUNED model = new virtServoUNED("MainFrame",owner,null,null,args,true);
		JComponent pane = (JComponent) model._getView().getComponent("MainFrame");
		return pane;
	}

	public static boolean _common_initialization(String[] args) {
		String lookAndFeel = null;
		boolean decorateWindows = true;
		// "-_lookAndFeel" consumes the next argument as its value; the two decoration flags only
		// matter when a look and feel is also given.
		if (args!=null) for (int i=0; i<args.length; i++) {
		  if (args[i].equals("-_lookAndFeel")) lookAndFeel = args[++i];
		  else if (args[i].equals("-_decorateWindows")) decorateWindows = true;
		  else if (args[i].equals("-_doNotDecorateWindows")) decorateWindows = false;
		}
		if(lookAndFeel != null) {
			OSPRuntime.setLookAndFeel(decorateWindows, lookAndFeel);
		}
		ResourceLoader.addSearchPath("users/madrid/Servo/");
		
		boolean setResetPath = false;
		// Property lookups can throw when access is restricted, so each is wrapped and its failure
		// ignored.
		try { if ("true".equals(System.getProperty("org.osp.launcher")))
			OSPRuntime.setLauncherMode(true); 
		} catch (Exception any) {}
		try { if (System.getProperty("osp_ejs")!=null) {
			String path = "/Users/ejsuser/Documents/EJS_Workspace/bin/config/";
			Simulation.setPathToLibrary(path);
			setResetPath = true;
		} } catch (Exception any) { setResetPath = false; }
		// A missing or non-numeric "screen" property makes parseInt throw, which leaves the
		// default screen untouched.
		try { EjsControl.setDefaultScreen(Integer.parseInt(System.getProperty("screen")));
		} catch (Exception any) { }
		if(!setResetPath) {
			String path = "/Users/ejsuser/Documents/EJS_Workspace/bin/config/";
			Simulation.setPathToLibrary(path);
		}
		// Both pages are registered under the "_default_" language, so _getHtmlPageClassInfo
		// returns them as the fallback for any locale.
		_addHtmlPageInfo("Intro Page","_default_","Intro Page","/users/madrid/Servo/Servo_Intro.html");
		_addHtmlPageInfo("UNED Remote Labs","_default_","UNED Remote Labs","/users/madrid/Servo/Servo_UNED.html");

		return true;
	}

	public virtServoUNED() { this (null,null,null,null,null,false); }

	public virtServoUNED(String[] args) { this (null,null,null,null,args,true); }

	public virtServoUNED(String _startingPageName, Frame _owner, URL _htmlURL, LauncherApplet _applet, String[] args, boolean decorate)  {
		// Windows stay hidden while the simulation is built and its arguments processed, and are
		// released afterwards.
		ControlWindow.setKeepHidden(true);		
		__theArguments = args;
		__theApplet = _applet;
		
		// Set "." as the decimal separator
		NumberFormat nf = NumberFormat.getInstance();
		if (nf instanceof DecimalFormat) {
			DecimalFormatSymbols simbolosForLocalStartup = ((DecimalFormat) nf).getDecimalFormatSymbols();
			simbolosForLocalStartup.setDecimalSeparator('.');
		}	
		
		// The simulation object takes this model and builds the view, which is why _view is not
		// assigned in this class.
		_simulation = new virtServoUNEDSimulation(this,_startingPageName,_owner,_htmlURL,decorate);
		_simulation.processArguments(args);
		ControlWindow.setKeepHidden(false);		
 		}
 
	static {
		__translatorUtil = new TranslatorResourceUtil( "users.madrid.Servo.virtServoUNED_pkg.virtServoUNED");
		__translatorUtil.addTranslation("es");
		//--------------------- Start of included blocks ------------------------- 
		__htmlPagesMap = new HashMap<String,Set<HtmlPageInfo>>();
		//--------------------- End of included blocks ------------------------- 
	}

	public String _getClassEjsModel() { return _getEjsModel(); }
	public Set<String> _getClassEjsResources() { return _getEjsResources(); }
	public String _getClassModelDirectory() { return _getModelDirectory(); }
	public View _getView() { return _view; }
	public Simulation _getSimulation() { return _simulation; }
	public SimulationCollaborative getSimulationCollaborative() { return _simulation; }	
	public int _getPreferredStepsPerDisplay() { return 2; }

	private boolean _isEnabled_initialization1 = true;
	private boolean _isEnabled_initialization2 = true;
	private boolean _isEnabled_initialization3 = true;
	private boolean _isEnabled_evolution1 = true;
	private boolean _isEnabled_evolution2 = true;
	private _ODE_evolution1 _ODEi_evolution1;
	
	public void _setPageEnabled(String pageName,boolean enabled) {
		boolean found = false;
		// Every comparison is tested, not just the first hit; an unmatched name only prints a
		// warning.
		if ("InitControl".equals(pageName)) { found = true; _isEnabled_initialization1 = enabled; }
		if ("InitRegisters".equals(pageName)) { found = true; _isEnabled_initialization2 = enabled; }
		if ("setLookAndFeel".equals(pageName)) { found = true; _isEnabled_initialization3 = enabled; }
		// Toggling the ODE page flags the solver for reinitialization so it does not resume from
		// stale internal data.
		if ("Dynamics".equals(pageName)) { found = true; _isEnabled_evolution1 = enabled; _automaticResetSolvers(); }
		if ("Control".equals(pageName)) { found = true; _isEnabled_evolution2 = enabled; }
		if(!found) System.out.println("_setPageEnabled() warning. Page not found: "+pageName);
	}
	
	public void _resetModel() {
		_isEnabled_initialization1 = true;
		_isEnabled_initialization2 = true;
		_isEnabled_initialization3 = true;
		_isEnabled_evolution1 = true;
		_isEnabled_evolution2 = true;
		// Restores the declared defaults; ymin/ymax are reset before sizeDisturbance and the …p
		// gains before Kp..B, because those later lines are computed from them.
		xmin = -3;
		xmax = 3;
		ymin = -2.25;
		ymax = 2.25;
		fps = 25;
		npoints = 200;
		marker = 1;
		markerSize = 2;
		skip = 5;
		connectPoints = false;
		visibleRef = false;
		tant = 0;
		t = 0;
		tlab = 0;
		tejs = 0;
		dt = 0.020;
		grabar = false;
		sb = null;
		sbuilder = null;
		sbuilderSave = null;
		df = null;
		simbolos = null;
		backcolor = Color.white;
		th = 0;
		thrad = 0;
		w = 0;
		uslider = 0;
		u = 0;
		A = 27;
		tau = 0.253;
		dw = 0;
		deadzoneright = 0.3;
		deadzoneleft = -0.3;
		ratioCircle = 2;
		sizeDisturbance = (ymax - ymin) * 0.03;
		Kpp = 0.08;
		Tip = 0.6;
		Tdp = 0;
		TTp = 10;
		Np = 1;
		Bp = 1;
		Kpv = 0.08;
		Tiv = 0.6;
		Tdv = 0;
		TTv = 10;
		Nv = 1;
		Bv = 1;
		Kp = Kpp;
		Ti = Tip;
		Td = Tdp;
		TT = TTp;
		N = Np;
		B = Bp;
		umax = 10;
		umin = -10;
		Referenceslider = 0;
		Reference = 0;
		ref_real = 0;
		Refmin = 0;
		Refmax = 360;
		Refth = 0;
		Refw = 0;
		manualControl = true;
		positionControl = true;
		velocityControl = false;
		pidVariables = 11;
		// The PID arrays are only allocated here, so _initialization1 and the controller need
		// _resetModel to have run first.
		pidControlp = new double[pidVariables];
		pidControlv = new double[pidVariables];
		Iactionp = 0;
		Dactionp = 0;
		Iactionv = 0;
		Dactionv = 0;
		u_real = 0;
		typeControlLabel = "Parameters for Position Control";
		setpointIndicatorLabel = "Ref[º/sec] =";
		// A new ODE object re-registers itself under "Dynamics", replacing the previous entry in
		// _privateOdesList.
		_ODEi_evolution1 = new _ODE_evolution1();
	}
	
	public void _initializeSolvers() {
		for(EjsS_ODE _theODE : _privateOdesList.values()) _theODE.initializeSolver();
	}

	public void _initializeModel() {
		__shouldBreak = false;
		// Flags are captured before running, so a page that toggles another page's flag does not
		// affect this pass; __shouldBreak set during a page stops the remaining pages.
		final boolean _execute_initialization1 = _isEnabled_initialization1;
		final boolean _execute_initialization2 = _isEnabled_initialization2;
		final boolean _execute_initialization3 = _isEnabled_initialization3;
		if(_execute_initialization1) _initialization1();
		if(__shouldBreak) return;
		if(_execute_initialization2) _initialization2();
		if(__shouldBreak) return;
		if(_execute_initialization3) _initialization3();
		if(__shouldBreak) return;
		// Solvers are initialized last so they start from the state left by the initialization
		// pages.
		_initializeSolvers();
	}

	public void _automaticResetSolvers() {
		_ODEi_evolution1.automaticResetSolver();
	}
	
	public void _resetSolvers() {
		_ODEi_evolution1.resetSolver();
	}

	public void _stepModel() {
		__shouldBreak = false;
		final boolean _execute_evolution1 = _isEnabled_evolution1;
		final boolean _execute_evolution2 = _isEnabled_evolution2;
		// The ODE step runs first so the controller in _evolution2 sees the updated th, w and
		// tejs.
		if(_execute_evolution1) _ODEi_evolution1.step();
		if(__shouldBreak) return;
		if(_execute_evolution2) _evolution2();
		if(__shouldBreak) return;
	}

	public void _updateModel() {
		__shouldBreak = false;
	}

	public void _freeMemory() {
		// After this, pidControlp, pidControlv and _ODEi_evolution1 are null until _resetModel
		// allocates them again.
		getSimulation().setEnded();
		pidControlp = null;
		pidControlv = null;
		_ODEi_evolution1 = null;
		System.gc();
	}

	/** All the ODEs used in this model */
  protected Hashtable<String,EjsS_ODE> _privateOdesList = new Hashtable<String,EjsS_ODE>();

	public EjsS_ODE _getODE(String _odeName) {
		// A missing name makes the ODE lookup return null and the event-solver lookup throw, so
		// both methods end up returning null.
		try { return _privateOdesList.get(_odeName); } 
		catch (Exception exc) { return null; }
	}

	public InterpolatorEventSolver _getEventSolver(String _odeName) {
		try { return _privateOdesList.get(_odeName).getEventSolver(); }
		catch (Exception exc) { return null; }
	}

	public void _setSolverClass(String _odeName, Class<?> _solverClass) {
		try { _privateOdesList.get(_odeName).setSolverClass(_solverClass); } 
		catch (Exception exc) { System.err.println("There is no ODE with this name "+_odeName); }
	}

	public String _setSolverClass(String className,String solverCode) { 
		if(solverCode==null) {
			System.err.println("Null solver class name!");
			return null;
		}
		try { return _privateOdesList.get(className).setSolverClass(solverCode); }
		catch (Exception exc) { 
			System.err.println("There is no ODE with this name "+className); 
			return null;
		}
  }

	private class _ODE_evolution1 implements EjsS_ODE, VelocityVerletSavvy {
		private SolverEngine __solver = null;
		private InterpolatorEventSolver __eventSolver = null;
		private Class<?> __solverClass = null;
		private double[] __state = null;
		private boolean __ignoreErrors = false; 
		private boolean __mustInitialize = true;
		private boolean __isEnabled = true;
		private boolean __mustUserReinitialize = false;
		private boolean __mustReinitialize = true;
		
		_ODE_evolution1() {
			// RK4 is the default integrator until setSolverClass picks another.
			__solverClass = RK4.class;
			__instantiateSolver();
			_privateOdesList.put("Dynamics",this);
		}
		
		public InterpolatorEventSolver getEventSolver() { return __eventSolver; }
		
		public void setSolverClass(Class<?> _solverClass) {
			__solverClass = _solverClass;
			__instantiateSolver();
		}
		
		public String setSolverClass(String code) { 
			String className = "org.opensourcephysics.numerics.ode_solvers.";
			String solverCode = code.trim().toLowerCase();
			// Codes are matched by substring in this order, so "Euler-Richardson" hits "euler"
			// then "rich"; an unmatched code returns null and leaves the solver as it was.
			if(solverCode.indexOf("euler")>=0) {
				if(solverCode.indexOf("rich")>=0) className += "rk.EulerRichardson"; 
				else className += "rk.Euler"; 
			}
			else if(solverCode.indexOf("verlet")>=0) className += "symplectic.VelocityVerlet";
			else if(solverCode.indexOf("runge")>=0) className += "rk.RK4"; 
			else if(solverCode.indexOf("rk4")>=0) className += "rk.RK4"; 
			else if(solverCode.indexOf("boga")>=0) className += "rk.BogackiShampine23"; 
			else if(solverCode.indexOf("cash")>=0) className += "rk.CashKarp45"; 
			else if(solverCode.indexOf("fehl")>=0) {
				// A Fehlberg code containing "7", such as "fehlberg78", picks Fehlberg78;
				// otherwise Fehlberg8. Likewise a Dormand–Prince code containing "8" picks
				// Dopri853.
				if(solverCode.indexOf("7")>=0) className += "rk.Fehlberg78"; 
				else className += "rk.Fehlberg8"; 
			}
			else if(solverCode.indexOf("dorm")>=0 || solverCode.indexOf("dopri")>=0) {
				if(solverCode.indexOf("8")>=0) className += "rk.Dopri853"; 
				else className += "rk.Dopri5"; 
			}
			else if(solverCode.indexOf("radau")>=0) className += "rk.Radau5"; 
			else {
				System.err.println("There is no solver with this name "+solverCode);
				return null;
			}
			// The class name is returned even if loading it fails; the failure is only printed.
			try { setSolverClass(Class.forName(className)); }
			catch (Exception exc) { exc.printStackTrace(); }
			return className;
		}		
		
		private void __instantiateSolver() {
			// The state vector holds th, w and tejs in that order, matching getRate and
			// __privateStep.
			__state = new double[3];
			__pushState();
			try { 
				__solver = (SolverEngine) __solverClass.getDeclaredConstructor().newInstance();
			} catch (Exception exc) { exc.printStackTrace(); }
			__eventSolver = new InterpolatorEventSolver(__solver,this);
			__mustInitialize = true;
		}
		
		public void setEnabled(boolean _enabled) { __isEnabled = _enabled; }
		public double getIndependentVariableValue() { return __eventSolver.getIndependentVariableValue(); }
		public double getInternalStepSize() { return __eventSolver.getInternalStepSize(); }
		
		// VelocityVerletSavvy interface implementation
		// returns true if the acceleration dw/dt does not depend on w nor t
		public boolean isAccelerationIndependentOfVelocity() {
			return false;
		}
		
		public void initializeSolver() {
			__pushState();
			// Events are cleared and exceptions disabled, so solver problems surface only through
			// getErrorCode and __errorAction.
			__eventSolver.initialize(dt);
			__eventSolver.setBestInterpolation(false);
			__eventSolver.setMaximumInternalSteps(10000);
			__eventSolver.removeAllEvents();
			__eventSolver.setEstimateFirstStep(false);
			__eventSolver.setEnableExceptions(false);
			__mustReinitialize = true;
			__mustInitialize = false;
		}
		
		private void __pushState() {
			int i = 0;
	    // Copies the model fields into the solver state, flagging a reinitialization whenever a
	    // field was changed outside the solver, e.g. th set by moveDisk or wrapped by updateView.
	    if(__state[i] != th) __mustReinitialize = true;
	    __state[i++] = th;
	    if(__state[i] != w) __mustReinitialize = true;
	    __state[i++] = w;
	    if(__state[i] != tejs) __mustReinitialize = true;
	    __state[i++] = tejs;
		}
		
		public void resetSolver() { __mustUserReinitialize = true; }
		public void automaticResetSolver() { __mustReinitialize = true; }
		
		private void __errorAction() {
			if(__ignoreErrors) return;
			System.err.println(__eventSolver.getErrorMessage());
			// Yes silences all later error dialogs, Cancel pauses the simulation, No just
			// continues; in every case the solver is reinitialized on the next step.
			int select = JOptionPane.showConfirmDialog(_view.getComponent(_simulation.getMainWindow()),Simulation.getEjsString("ODEError.Continue"),
					Simulation.getEjsString("Error"),JOptionPane.YES_NO_CANCEL_OPTION);
			if(select == JOptionPane.YES_OPTION) __ignoreErrors = true;
			else if(select == JOptionPane.CANCEL_OPTION) _pause();
			__mustReinitialize = true;
		}
		
		public double step() { return __privateStep(false); } // Take a usual step
		
		public double solverStep() { return __privateStep(true); } // Take a solver's internal step
		
	  private double __privateStep(boolean maxStep) { // Taking a step
			// A disabled ODE or a zero dt makes the step a no-op that returns 0 and leaves the
			// fields untouched.
			if(!__isEnabled) return 0;
			if(dt==0) return 0;
			if(__mustInitialize) initializeSolver();
			__eventSolver.setStepSize(dt);
			__eventSolver.setInternalStepSize(dt);
			__eventSolver.setMaximumInternalSteps(10000);
			__pushState();
			double step = 0;
			// A user-requested reinitialization takes priority and also clears the automatic
			// request, so at most one reinitialization happens per step.
			if(__mustUserReinitialize) { // Reinitialization was forced by the user
				__eventSolver.userReinitialize();
				__mustUserReinitialize = false;
				__mustReinitialize = false;
				if(__eventSolver.getErrorCode() != InterpolatorEventSolver.ERROR.NO_ERROR)
					__errorAction();
			}
			else if(__mustReinitialize) { // Reinitialization is mandated
				__eventSolver.reinitialize();
				__mustReinitialize = false;
				if(__eventSolver.getErrorCode() != InterpolatorEventSolver.ERROR.NO_ERROR)
					__errorAction();
			}
			// maxStep advances by the solver's own internal step; step advances by dt.
			step = maxStep ? __eventSolver.maxStep() : __eventSolver.step();
			int i=0;
			// The integrated values are written back into the model fields so the controller and
			// view see them.
			th = __state[i++];
			w = __state[i++];
			tejs = __state[i++];
			if(__eventSolver.getErrorCode() != InterpolatorEventSolver.ERROR.NO_ERROR)
				__errorAction();
			return step;
		}
	  
	  // EjsS_ODE interface implementation
		public double[] getState() { return __state; }
		
		public void getRate(double[] _state_,double[] _rate_) {
			_rate_[_rate_.length-1] = 0.0;
			int i = -1;
      // Unpacks the same th, w, tejs layout that __pushState fills.
      double th = _state_[++i];
      double w = _state_[++i];
      double tejs = _state_[++i];
            i = 0;
            _rate_[i++]=w;
            // dth/dt = w, dw/dt from the motor model using the current u (held constant over the
            // step), and dtejs/dt = 1 so tejs tracks simulated time.
            _rate_[i++]=dw(w,u);
            _rate_[i++]=1;
  	}
	}

	public void _initialization1() {
		// Clears every slot of both controllers, then loads the stored integral and derivative
		// states and rebuilds the gains through resetControls.
		for(int i=0; i<pidVariables; i++) {
			pidControlp[i]=0.0;
			pidControlv[i]=0.0;
		}
		init_IDaction(pidControlp,Iactionp,Dactionp);
		init_IDaction(pidControlv,Iactionv,Dactionv);
		_setFPS(fps);
		resetControls();
	}

	public void _initialization2() {
		// These objects are kept in Object fields, so recordData and generaMfile cast them back;
		// they must exist before the first step.
		sb = new StringBuffer();
		sbuilder = new StringBuilder();
		sbuilderSave = new StringBuilder();
		simbolos = new DecimalFormatSymbols();
		((DecimalFormatSymbols)simbolos).setDecimalSeparator('.');
		df = new DecimalFormat("0.00",(DecimalFormatSymbols)simbolos);
	}

	public void _initialization3() {
		  // Each class name is tried in turn and a failure is ignored, then the main frame is
		  // redrawn with whichever look and feel is active.
		  try { UIManager.setLookAndFeel("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
		  } catch (Exception exc) { }
		  try { UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
		  } catch (Exception exc) { }
		SwingUtilities.updateComponentTreeUI( _view.getContainer("MainFrame") );
	}

	public void _evolution2() {
		// Meter en t el instante actual
		t = tejs;
		ref_real = Reference;
		u_real = u;
		if (manualControl==false) {
			if (positionControl==true) {//Control en posicion
				// In position mode the measured angle is first unwrapped to within 180° of the
				// reference, so the error never exceeds half a turn.
				u = controlSignal(pidControlp,adaptPos(th,Refth),Refth,u);
	        }
			else {//Control en velocidad
				u = controlSignal(pidControlv,w,Refw,u);
			}
			// The slider mirrors the automatic output so it shows the current u.
			uslider = u;
		}
		// The active controller runs in manual mode too, so that its integral state follows u.
		else if (positionControl==true) controlSignal(pidControlp,adaptPos(th,Refth),Refth,u);
		else controlSignal(pidControlv,w,Refw,u);
		// Values are wrapped and clamped before they are logged.
		updateView();
		recordData();
	}

	/**
	 * First-order motor model with dead zone: outside ±0.3 the speed relaxes toward A*u with time
	 * constant tau; inside it the motor is unpowered and w decays to 0. The result is also stored
	 * in the field dw.
	 */
	public double dw(
	double w,
	double u)
	{
	     // 1. T. régimen y linealidad del motor
	     if (u>deadzoneright){
	            // E.g. u = 1, w = 0 gives (27*1 - 0)/0.253 ≈ 106.7 deg/s²; the steady speed is A*u
	            // = 27.
	            dw=(A*u-w)/tau;
	     }
	     else if (u<deadzoneleft){
	            dw=(A*u-w)/tau;
	     }
	     else{
	            // E.g. u = 0.2 is inside the dead zone, so w = 10 gives -10/0.253 ≈ -39.5.
	            dw=-w/tau;
	     }
	return dw;
	}

	/*****************************************************************************************
	 * Program PID
	*****************************************************************************************/
	private void initControl(double[] con,double in,double Kp,double Tm,double Ti,double Td,
							 double Tt,double N,double B,double umin,double umax)
	{
		// Tm is the sample time (dt). With Kp = 0.08, Tm = 0.02, Ti = 0.6 and Tt = 10, the
		// integral gain is 0.08*0.02/0.6 ≈ 0.00267 and the anti-windup gain is 0.002. Slots 9 and
		// 10 are left unchanged, so integral and derivative states survive a gain change.
		con[0] = in;		//n-1th input
		con[1] = Kp;
		con[2] = B;
		con[3] = umin;		//saturation lower limit
		con[4] = umax;		//saturation upper limit
		con[5] = Kp*Tm/Ti;	//Integral gain
		con[6] = Tm/Tt;		//Anti-windup gain
		// With Td = 0 the pole and the derivative gain are both 0, which removes the derivative
		// action.
		con[7] = Td/(Td+N*Tm);	//Filter pole
		con[8] = Kp*N*con[7];	//Derivative gain
	}

	private void init_IDaction(double[] con,double Iin,double Din)
	{
		con[9] = Iin;		//n-1th integral
		con[10] = Din;		//n-1th derivative
	}

	/*****************************************************************************************
	 * control
	*****************************************************************************************/
	private double controlSignal(double[] con, double in,double Ref, double u_inst)
	{
		double v,u,u_sat;
		// Setpoint weighting: only B*Ref enters the proportional term, e.g. Kp = 0.08, B = 1, Ref
		// = 90, in = 0 gives v = 7.2.
		v = con[1]*(con[2]*Ref-in);		//calculate the output of proportional action
		// Derivative acts on the measurement change, not on the error, so a reference step
		// produces no derivative kick.
		con[10] = con[7]*con[10]-con[8]*(in-con[0]);//derivative action with filter
		// This test reads the shared field Ti, not a value stored in con.
		if (Ti==0){				//No integral action
		   u = v+con[10];		//Integral action is 0
		} else{
		   u = v+con[9]+con[10];//controller output is the sum of 3 actions
		}
		// Clamp to [con[3], con[4]]; e.g. v = 14.4 with limits ±10 gives u_sat = 10.
		if (u<con[3]) {			//saturation of control action
			u_sat  = con[3];
		}
		else if (u>con[4]) {
			u_sat  = con[4];
		}
		else {
			u_sat  = u;
		}
		if (manualControl==true) {
			// In manual mode the integral is set to the applied u, so switching to PID starts from
			// the current output without a jump.
			con[9] = u_inst;	//integral action for manual control
		} else {
			// Anti-windup trims the integral by the saturation excess: Ref = 180, in = 0, u = 14.4
			// gives 0 + 0.00267*180 + 0.002*(10 - 14.4) ≈ 0.471.
			con[9] = con[9]+con[5]*(Ref-in)+con[6]*(u_sat-u);//Integral action with integration antiwindup
		}
		// Stored for the next call's derivative difference.
		con[0] = in;		//store the input value
		return u_sat;
	}

	private void changeSaturation(double[] con,double umin, double umax)
	{
		con[3]=umin;
		con[4]=umax;
	}

	/*****************************************************************************************
	 * Position adaptation: brings th to within 180 degrees of the reference
	*****************************************************************************************/
	private double adaptPos(double th, double Ref) {
		double position;
		// Shifts th by whole turns to within ±180° of Ref. E.g. th = 350, Ref = 10: 340 > 180, so
		// the result is -10. With th = 10, Ref = 350: floor(-340/360) = -1 gives 20, so the result
		// is 370.
		position = th - Ref - 360*Math.floor((th-Ref)/360);
		if (position>180) {
			position = position + Ref - 360;
		}
		else {
			position = position + Ref;
		}
		return position;
	}

	/*****************************************************************************************
	 * Controllers
	*****************************************************************************************/
	private void setControl(int controller) {
		// Rebuilds the chosen controller's constants with the current measurement as its previous
		// input, so the next derivative term starts at zero change.
		switch (controller){
			case 1: //Position controller
					initControl(pidControlp,th,Kpp,dt,Tip,Tdp,TTp,Np,Bp,umin,umax);
				break;
			case 2: //Speed controller
					initControl(pidControlv,w,Kpv,dt,Tiv,Tdv,TTv,Nv,Bv,umin,umax);
				break;
		}
	}

	public void resetControls() {
		if (positionControl) {
			Refth = Reference;
			Referenceslider = Reference;
			// Wraps the position reference into [0, 360): -30 % 360 is -30 in Java, so 360 is
			// added to give 330.
			Refth %= 360;
			if (Refth<0) {
				Refth = Refth + 360;
			}
			// Saves the edited gains into the active mode's set before rebuilding that controller.
			Kpp = Kp;
			Tip = Ti;
			Tdp = Td;
			TTp = TT;
			Np = N;
			Bp = B;		
			setControl(1);
		}
		else {
			Refw = Reference;
			Referenceslider = Reference;
			Kpv = Kp;
			Tiv = Ti;
			Tdv = Td;
			TTv = TT;
			Nv = N;
			Bv = B;
			setControl(2);
		}
	}

	public void moveDisk() {
		// Called while the disk is dragged: the reference is re-read and the controller rebuilt
		// before th is overwritten from the drag point.
		if (positionControl==true) {
			Refth = Reference;
			resetControls();
		}
		else {
			Refw = Reference;
			resetControls();
		}
        // Project the dragged point onto the circle, keeping its angle
        double angle = Math.atan2(y0, x0);
        // The drag point is pulled back onto the circle of radius ratioCircle, keeping its
        // direction.
        x0 = ratioCircle*Math.cos(angle);
        y0 = ratioCircle*Math.sin(angle);
        // The angle is measured from the top of the circle: (0, 2) gives th = 0 and (-2, 0) gives
        // th = 90, matching the mapping in updateView.
        th = (Math.atan2(y0, x0)-Math.PI/2)*180/Math.PI;

	}

	public void updateView() { // Updates the Simulation View
        // Java's % keeps the sign, so th = -90 becomes -90 and then 270; the wrapped value later
        // triggers a solver reinitialization through __pushState.
        th = th%360;
        if (th<0) {
        	th = 360 + th;
        }
        thrad=th*Math.PI/180;
        // The inverse of moveDisk's mapping: th = 90 places the marker at (-2, 0).
        x0 = ratioCircle*Math.cos(Math.PI/2+thrad);
        y0 = ratioCircle*Math.sin(Math.PI/2+thrad);
        // Reference and u are clamped after the fact to [Refmin, Refmax] and [umin, umax].
        if (Reference>Refmax) {
        	Reference = Refmax;
        }
        else if (Reference<Refmin) {
        	Reference = Refmin;
        }
        if (u>umax) {
        	u = umax;
        }
        else if (u<umin) {
        	u = umin;
        }
	}

	public void recordData() {
		// One row "t th w u ref" per new time value, so repeated calls at the same t log nothing.
		if (t!=tant) {
			tant = t;
			((StringBuilder)sbuilder).append(((DecimalFormat)df).format(t)+" ");
			((StringBuilder)sbuilder).append(((DecimalFormat)df).format(th)+" ");
			((StringBuilder)sbuilder).append(((DecimalFormat)df).format(w)+" ");
			((StringBuilder)sbuilder).append(((DecimalFormat)df).format(u)+" ");
			((StringBuilder)sbuilder).append(((DecimalFormat)df).format(ref_real)+"\n");
			// Past 1000*dt (20 s at dt = 0.02) each new row drops the oldest line, keeping roughly
			// a 1000-row window.
			if (t>1000*dt) {
				((StringBuilder)sbuilder).delete(0, ((StringBuilder)sbuilder).indexOf("\n")+1);
			}
		}
	}

	public String generaMfile() {
		String source;
		source = "simulation";
		Date fecha = new Date();
		((StringBuffer)sb).append("% Data from console in "+source+" mode"+"\n");
		((StringBuffer)sb).append("% Date: "+fecha.toString()+"\n");
		((StringBuffer)sb).append("% UNED Remote Lab: The DC motor 2"+"\n");
		((StringBuffer)sb).append("% data format: t th w u ref"+"\n\n");
		((StringBuffer)sb).append("dat=[\n");
		((StringBuffer)sb).append(((StringBuilder)sbuilder).toString());
		((StringBuffer)sb).append("];\n");
		((StringBuffer)sb).append("kp="+((DecimalFormat)df).format(Kp)+";"+"\n");
		((StringBuffer)sb).append("ti="+((DecimalFormat)df).format(Ti)+";"+"\n");
		((StringBuffer)sb).append("td="+((DecimalFormat)df).format(Td)+";"+"\n");
		((StringBuffer)sb).append("tt="+((DecimalFormat)df).format(TT)+";"+"\n");
		((StringBuffer)sb).append("N="+((DecimalFormat)df).format(N)+";"+"\n");
		((StringBuffer)sb).append("B="+((DecimalFormat)df).format(B)+";"+"\n");
		((StringBuffer)sb).append("t=dat(:,1);\n");
		((StringBuffer)sb).append("th=dat(:,2);\n");
		((StringBuffer)sb).append("w=dat(:,3);\n");
		((StringBuffer)sb).append("u=dat(:,4);\n");
		((StringBuffer)sb).append("ref=dat(:,5);\n");
		((StringBuffer)sb).append("plot([t'],[th'; w'; u'; ref']);");

		return ((StringBuffer)sb).toString();
	}

	public void _method_for_MainFrame_onClosing() {
		_reset();
	}

	public void _method_for_SaveGraph_action() {
		// Speed mode is checked first, so it wins if both flags were ever true.
		if (velocityControl) {
			_saveImage("GraphSpeed","VEL");
		}
		else if (positionControl) {
			_saveImage("GraphPos","POS");
		}
	}

	public void _method_for_SaveRegister_action() {
		// The log is saved as registroMotor.m, and the script buffer is emptied so the next save
		// does not repeat this header and data.
		sbuilderSave = sbuilder;
		_saveText("registroMotor.m", generaMfile());
		((StringBuffer)sb).setLength(0);
	}

	public boolean _method_for_MANUALbutton_enabled() {
		return !manualControl;
	}

	public void _method_for_MANUALbutton_action() {
		manualControl = true;
		visibleRef = false;
		// The reference follows the slider value when switching to manual.
		Reference = Referenceslider;
	}

	public void _method_for_PIDbutton_action() {
		manualControl = false;
		if (positionControl==true) {
			visibleRef = true;
		}
		// Rebuilds the active controller; its integral already tracks u from manual mode, so the
		// switch is bumpless.
		resetControls();
	}

	public void _method_for_Spanish_action() {
		_pause();
		_simulation.setLocale("es");
	}

	public void _method_for_English_action() {
		_pause();
		_simulation.setLocale("en");
	}

	public double _method_for_Disco2_sizeX() {
		// Both sizes are 4.1 with the default ranges (6 - 1.9 and 4.5 - 0.4), so the disk is drawn
		// round.
		return xmax-xmin-1.9;
	}

	public double _method_for_Disco2_sizeY() {
		return ymax-ymin-0.4;
	}

	public void _method_for_disturbance_pressAction() {
		_pause();
	}

	public void _method_for_disturbance_dragAction() {
		// The drag updates th and then recomputes the marker position and clamps right away, while
		// the simulation is paused.
		moveDisk();
		updateView();
	}

	public void _method_for_disturbance_releaseAction() {		
		_play();
	}

	public double _method_for_reference_y() {
		// Puts the reference marker 0.5 outside the disk radius.
		return ratioCircle+.5;
	}

	public boolean _method_for_Reference2_enabled() {
		return !manualControl;
	}

	public void _method_for_Reference2_pressaction() {
		_pause();
	}

	public void _method_for_Reference2_action() {
		// The new slider reference is applied and the controller rebuilt before resuming.
		Reference = Referenceslider;		
		resetControls();
		_play();
	}

	public void _method_for_Umanual_pressaction() {
		_pause();
	}

	public void _method_for_Umanual_action() {
		// A manual change applies the slider voltage directly and resumes the simulation.
		u = uslider;
		_play();
	}

	public void _method_for_Kp_action() {
		resetControls();
	}

	public void _method_for_Ti_action() {
		resetControls();
	}

	public void _method_for_Td_action() {
		resetControls();
	}

	public void _method_for_PositionControl_action() {
		positionControl = true;
		velocityControl = false;
		typeControlLabel = _getStringProperty("typeControlPosition");
		setpointIndicatorLabel = _getStringProperty("pointIndPos");
		Refmin = 0;
		Refmax = 360;
		// Starting the reference at the current angle keeps the error at zero when the mode
		// changes.
		Reference = th;
		Referenceslider = th;
		// Loads the stored position gains into the editable fields; resetControls then copies them
		// back unchanged and rebuilds pidControlp.
		Kp = Kpp;
		Ti = Tip;
		Td = Tdp;
		TT = TTp;
		N = Np;
		B = Bp;
		resetControls();
		// Tab 0 holds the position view, matching the choice of GraphPos in the save-graph action.
		_view.TabbedPanel.setSelectedIndex(0);
	}

	public void _method_for_PositionControl_actionon() {
		if (manualControl==false) {
			visibleRef=true;
		}
	}

	public void _method_for_PositionControl_actionoff() {
		visibleRef=false;
	}

	public void _method_for_SpeedControl_action() {
		velocityControl = true;
		positionControl = false;
		typeControlLabel = _getStringProperty("typeControlSpeed");
		setpointIndicatorLabel = _getStringProperty("pointIndSpeed");
		// Speed references are limited to ±270, and start at the current w.
		Refmin = -270;
		Refmax = 270;
		Reference = w;
		Referenceslider = w;
		Kp = Kpv;
		Ti = Tiv;
		Td = Tdv;
		TT = TTv;
		N = Nv;
		B = Bv;
		resetControls();
		// Tab 1 is the speed view.
		_view.TabbedPanel.setSelectedIndex(1);
	}

	public void _method_for_SpeedControl_actionoff() {
		visibleRef = false;
	}

	public void _method_for_Play_action() {
		_play();
	}

	public boolean _method_for_Pause_enabled() {
		return _isPlaying();
	}

	public void _method_for_Pause_action() {
		_pause();
	}

	public boolean _method_for_Reset_enabled() {
		return _isPaused();
	}

	public void _method_for_Reset_action() {
		this._reset();
	}

	public boolean _method_for_setpoint_wdeg_visible() {
		// The speed setpoint indicator appears only in PID speed mode.
		return (!manualControl) && (velocityControl);
	}

	public boolean _method_for_Setpoint_editable() {
		return !manualControl;
	}

	public void _method_for_Setpoint_action() {
		// Typing a setpoint moves the slider to match and rebuilds the controller.
		Referenceslider = Reference;
		resetControls();
	}

	public void _method_for_U_action() {
		// Mirrors a typed u onto the slider before resuming.
		uslider = u;
		_play();
	}

}
