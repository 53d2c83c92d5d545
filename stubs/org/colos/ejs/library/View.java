// Stand-in for the simulation runtime's view: what the model and the runner call on it.
package org.colos.ejs.library;

import java.awt.Component;

public interface View {
	/** The element of that name, or null. */
	Component getComponent(String name);
	/** Reads the model's fields into the elements. */
	void update();
	/** Empties the graphs. */
	void clearData();
	/** Reads the texts again after a change of language. */
	void readTexts();
}
