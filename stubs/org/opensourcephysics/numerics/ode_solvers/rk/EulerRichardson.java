// Stand-in for the numerics library's Euler-Richardson (midpoint) solver: commons-math3's fixed-step MidpointIntegrator.
package org.opensourcephysics.numerics.ode_solvers.rk;

import org.apache.commons.math3.ode.FirstOrderIntegrator;
import org.apache.commons.math3.ode.nonstiff.MidpointIntegrator;
import org.opensourcephysics.numerics.ode_solvers.SolverEngine;

public class EulerRichardson extends SolverEngine {
	protected FirstOrderIntegrator createIntegrator(double internalStepSize) { return new MidpointIntegrator(internalStepSize); }
}
