// Stand-in for the numerics library's Euler solver: commons-math3's fixed-step EulerIntegrator.
package org.opensourcephysics.numerics.ode_solvers.rk;

import org.apache.commons.math3.ode.FirstOrderIntegrator;
import org.apache.commons.math3.ode.nonstiff.EulerIntegrator;
import org.opensourcephysics.numerics.ode_solvers.SolverEngine;

public class Euler extends SolverEngine {
	protected FirstOrderIntegrator createIntegrator(double internalStepSize) { return new EulerIntegrator(internalStepSize); }
}
