// Stand-in for the simulation runtime's window: while windows are kept hidden, those asked to show wait.
package org.colos.ejs.library.control.swing;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

public class ControlWindow extends JFrame {
	private static boolean keepHidden = false;
	private static final List<ControlWindow> waiting = new ArrayList<ControlWindow>();

	public static void setKeepHidden(boolean keep) {
		keepHidden = keep;
		if (keep) return;
		for (ControlWindow window : waiting) window.setVisible(true);
		waiting.clear();
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible && keepHidden) waiting.add(this);
		else super.setVisible(visible);
	}
}
