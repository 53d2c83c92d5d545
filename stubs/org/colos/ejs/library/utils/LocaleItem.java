// Stand-in for the simulation runtime's language item: the default one or an ISO language code.
package org.colos.ejs.library.utils;

import java.util.Arrays;
import java.util.Locale;

public record LocaleItem(String code) {
	/** "_default_" gives the default item, a known language code its item, anything else null. */
	public static LocaleItem getLocaleItem(String code) {
		if ("_default_".equals(code) || Arrays.asList(Locale.getISOLanguages()).contains(code)) return new LocaleItem(code);
		return null;
	}

	public boolean isDefaultItem() { return "_default_".equals(code); }
}
