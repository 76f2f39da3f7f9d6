/**
 * The phone's locale, read from the microedition.locale property
 * (e.g. "en-GB": language "en", country token "GB").
 */
public class LocaleSettings {
	private String language = "en";
	private String token = "";

	public LocaleSettings() {
		String locale = System.getProperty("microedition.locale");
		if (locale != null && locale.length() >= 2) {
			language = locale.substring(0, 2).toLowerCase();
			if (locale.length() > 3) {
				// the country follows a '-' or '_' separator
				token = locale.substring(3).toUpperCase();
			}
		}
	}

	public String getLanguage() {
		return language;
	}

	public String getToken() {
		return token;
	}
}
