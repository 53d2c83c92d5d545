// Stand-in for the numerics library's ODE: a state whose last entry is the time, and its rates.
package org.opensourcephysics.numerics.ode_solvers;

public interface EjsS_ODE {
	double[] getState();
	void getRate(double[] state, double[] rate);
	void initializeSolver();
	InterpolatorEventSolver getEventSolver();
	void setSolverClass(Class<?> solverClass);
	String setSolverClass(String solverCode);
}
