// Stand-in for the simulation runtime's applet launcher: a type only, the lab always passes null.
package org.colos.ejs.library;

public class LauncherApplet {
}
