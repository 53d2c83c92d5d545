// Stand-in for the numerics library's hint to Verlet solvers.
package org.opensourcephysics.numerics.ode_solvers.symplectic;

public interface VelocityVerletSavvy {
	boolean isAccelerationIndependentOfVelocity();
}
