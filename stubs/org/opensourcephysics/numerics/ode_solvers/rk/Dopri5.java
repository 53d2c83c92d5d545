// Stand-in for the numerics library's Dormand-Prince 5(4) solver: commons-math3's adaptive DormandPrince54Integrator.
package org.opensourcephysics.numerics.ode_solvers.rk;

import org.apache.commons.math3.ode.FirstOrderIntegrator;
import org.apache.commons.math3.ode.nonstiff.DormandPrince54Integrator;
import org.opensourcephysics.numerics.ode_solvers.SolverEngine;

public class Dopri5 extends SolverEngine {
	/**
	 * The minimum step is 1.0e-10 and the maximum is the internal step size; the absolute and
	 * relative tolerances are both 1.0e-6.
	 */
	protected FirstOrderIntegrator createIntegrator(double internalStepSize) { return new DormandPrince54Integrator(1.0e-10, internalStepSize, 1.0e-6, 1.0e-6); }
}
