// Stand-in for the simulation runtime's collaborative runner: the plain runner.
package org.colos.ejs.library.collaborative;

import org.colos.ejs.library.Simulation;

public abstract class SimulationCollaborative extends Simulation {
	protected SimulationCollaborative(AbstractModelCollaborative _model) { super(_model); }
}
