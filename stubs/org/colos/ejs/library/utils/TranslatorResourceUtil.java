// Stand-in for the simulation runtime's translator: the texts of the chosen language from a resource bundle.
package org.colos.ejs.library.utils;

import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

public class TranslatorResourceUtil {
	private final String bundleName;
	private final Set<String> translations = new HashSet<String>();
	private ResourceBundle texts;

	public TranslatorResourceUtil(String name) { bundleName = name; }

	public void addTranslation(String language) { translations.add(language); }

	/** A language with no translation, as English, gives the default texts, whatever the machine's locale. */
	public void setLanguage(String language) {
		Locale locale = translations.contains(language) ? new Locale(language) : Locale.ROOT;
		texts = ResourceBundle.getBundle(bundleName, locale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
	}

	public String getString(String key) {
		if (texts == null) setLanguage("en");
		return texts.getString(key);
	}
}
