// Stand-in for the numerics library's resource loader: looks resources up in the classpath's search paths.
package org.opensourcephysics.tools;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

public class ResourceLoader {
	private static final List<String> searchPaths = new ArrayList<String>();

	public static void addSearchPath(String path) {
		if (!searchPaths.contains(path)) searchPaths.add(path);
	}

	/** The image of that name in the first search path holding it, or null. */
	public static ImageIcon getIcon(String name) {
		for (String path : searchPaths) {
			URL url = ResourceLoader.class.getResource("/"+path+name);
			if (url != null) return new ImageIcon(url);
		}
		return null;
	}
}
