// Stand-in for the numerics library's event solver: steps an ODE with its engine and keeps the engine's
// error. It has no events and no interpolation.
package org.opensourcephysics.numerics.ode_solvers;

import org.apache.commons.math3.exception.MaxCountExceededException;

public class InterpolatorEventSolver {
	public enum ERROR { NO_ERROR, TOO_MANY_STEPS_ERROR, INTERNAL_SOLVER_ERROR }

	private final SolverEngine engine;
	private final EjsS_ODE ode;
	private double stepSize, internalStepSize;
	private int maximumInternalSteps = 10000;
	private boolean enableExceptions = true;
	private ERROR errorCode = ERROR.NO_ERROR;
	private String errorMessage = "";

	public InterpolatorEventSolver(SolverEngine engine, EjsS_ODE ode) {
		this.engine = engine;
		this.ode = ode;
	}

	public void initialize(double stepSize) {
		this.stepSize = internalStepSize = stepSize;
		reinitialize();
	}

	/** The engine reads the state at each step: only the error is cleared. */
	public void reinitialize() { errorCode = ERROR.NO_ERROR; }
	public void userReinitialize() { reinitialize(); }

	public void setStepSize(double stepSize) { this.stepSize = stepSize; }
	public void setInternalStepSize(double stepSize) { internalStepSize = stepSize; }
	public double getInternalStepSize() { return internalStepSize; }
	/** commons-math3 limits the evaluations of the rates, so the limit applies to those. */
	public void setMaximumInternalSteps(int steps) { maximumInternalSteps = steps; }
	public void setEnableExceptions(boolean enable) { enableExceptions = enable; }
	public void setBestInterpolation(boolean best) { }
	public void setEstimateFirstStep(boolean estimate) { }
	public void removeAllEvents() { }

	public double getIndependentVariableValue() {
		double[] state = ode.getState();
		return state[state.length-1];
	}

	public ERROR getErrorCode() { return errorCode; }
	public String getErrorMessage() { return errorMessage; }

	/** Advances one step size. */
	public double step() { return advance(stepSize); }

	/** Advances one internal step. */
	public double maxStep() { return advance(internalStepSize); }

	private double advance(double size) {
		errorCode = ERROR.NO_ERROR;
		try { engine.step(ode, size, internalStepSize, maximumInternalSteps); }
		catch (RuntimeException exc) {
			if (enableExceptions) throw exc;
			errorCode = exc instanceof MaxCountExceededException ? ERROR.TOO_MANY_STEPS_ERROR : ERROR.INTERNAL_SOLVER_ERROR;
			errorMessage = "Solver error at t = "+getIndependentVariableValue()+": "+exc.getMessage();
			return 0;
		}
		return size;
	}
}
