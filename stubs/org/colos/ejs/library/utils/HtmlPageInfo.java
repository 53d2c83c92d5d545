// Stand-in for the simulation runtime's description page: its language, title and resource link.
package org.colos.ejs.library.utils;

public record HtmlPageInfo(LocaleItem localeItem, String title, String link) {
	public LocaleItem getLocaleItem() { return localeItem; }
}
