// Stand-in for the numerics library's classical fourth-order Runge-Kutta solver: commons-math3's fixed-step ClassicalRungeKuttaIntegrator.
package org.opensourcephysics.numerics.ode_solvers.rk;

import org.apache.commons.math3.ode.FirstOrderIntegrator;
import org.apache.commons.math3.ode.nonstiff.ClassicalRungeKuttaIntegrator;
import org.opensourcephysics.numerics.ode_solvers.SolverEngine;

public class RK4 extends SolverEngine {
	protected FirstOrderIntegrator createIntegrator(double internalStepSize) { return new ClassicalRungeKuttaIntegrator(internalStepSize); }
}
