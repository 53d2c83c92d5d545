// Stand-in for the numerics library's solver engine: hands the integration to commons-math3.
package org.opensourcephysics.numerics.ode_solvers;

import java.util.Arrays;

import org.apache.commons.math3.ode.FirstOrderDifferentialEquations;
import org.apache.commons.math3.ode.FirstOrderIntegrator;

public abstract class SolverEngine {
	/** The commons-math3 integrator taking internal steps of at most that size. */
	protected abstract FirstOrderIntegrator createIntegrator(double internalStepSize);

	/** Advances the ODE's state, whose last entry is the time, by stepSize. */
	public void step(EjsS_ODE ode, double stepSize, double internalStepSize, int maximumEvaluations) {
		double[] state = ode.getState();
		int n = state.length-1;
		FirstOrderDifferentialEquations equations = new FirstOrderDifferentialEquations() {
			public int getDimension() { return n; }
			public void computeDerivatives(double time, double[] y, double[] yDot) {
				double[] fullState = Arrays.copyOf(y, n+1), rate = new double[n+1];
				fullState[n] = time;
				ode.getRate(fullState, rate);
				System.arraycopy(rate, 0, yDot, 0, n);
			}
		};
		FirstOrderIntegrator integrator = createIntegrator(internalStepSize);
		integrator.setMaxEvaluations(maximumEvaluations);
		double[] y = Arrays.copyOf(state, n);
		integrator.integrate(equations, state[n], y, state[n]+stepSize, y);
		System.arraycopy(y, 0, state, 0, n);
		state[n] += stepSize;
	}
}
