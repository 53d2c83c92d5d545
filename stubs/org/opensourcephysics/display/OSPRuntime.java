// Stand-in for the numerics library's runtime settings: launcher mode and the look and feel.
package org.opensourcephysics.display;

import javax.swing.UIManager;

public class OSPRuntime {
	private static boolean launcherMode = false;

	public static boolean isLauncherMode() { return launcherMode; }

	public static void setLauncherMode(boolean launcher) { launcherMode = launcher; }

	/**
	 * Sets an installed look and feel, by name or class name. The windows keep the system's frames:
	 * the lab's setLookAndFeel page then sets Nimbus, which draws none.
	 */
	public static void setLookAndFeel(boolean decorate, String name) {
		for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
			if (info.getName().equalsIgnoreCase(name)) name = info.getClassName();
		try { UIManager.setLookAndFeel(name); }
		catch (Exception exc) { System.err.println("Look and feel not found: "+name); }
	}
}
