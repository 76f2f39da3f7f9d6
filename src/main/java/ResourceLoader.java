import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Key/value texts read from a jar resource: one UTF-8 "key=value" line per entry
 * ('#' starts a comment line, "\n" in a value stands for a line break).
 * The base configuration is /resources/[prefix]config.txt; the localised strings of
 * a service are /resources/[serviceid]_[language].txt, falling back to English.
 */
public class ResourceLoader {
	private static final String FALLBACK_LANGUAGE = "en";

	private Hashtable values = new Hashtable();
	private String serviceId;
	private String language;

	public ResourceLoader(String prefix) {
		load("/resources/" + prefix + "config.txt");
	}

	public ResourceLoader(String serviceId, LocaleSettings settings) {
		this.serviceId = serviceId;
		loadLanguage(settings.getLanguage());
	}

	private static String stringsFile(String serviceId, String language) {
		return "/resources/" + serviceId + "_" + language + ".txt";
	}

	private static boolean exists(String path) {
		InputStream is = ResourceLoader.class.getResourceAsStream(path);
		if (is == null)
			return false;
		try {
			is.close();
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Loads the strings of the given language, or the English ones when there are none.
	 */
	private void loadLanguage(String lang) {
		if (load(stringsFile(serviceId, lang))) {
			language = lang;
		} else if (load(stringsFile(serviceId, FALLBACK_LANGUAGE))) {
			language = FALLBACK_LANGUAGE;
		}
	}

	private boolean load(String path) {
		InputStream is = ResourceLoader.class.getResourceAsStream(path);
		if (is == null) {
			SessionManager.getLogger().log(1, "Missing resource " + path);
			return false;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int r;
			while ((r = is.read(buffer)) != -1) {
				bytes.write(buffer, 0, r);
			}
			values = parse(new String(bytes.toByteArray(), "UTF-8"));
			return true;
		} catch (Exception e) {
			SessionManager.getLogger().logError(this, "load(" + path + ")", e);
			return false;
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	}

	private static Hashtable parse(String text) {
		Hashtable table = new Hashtable();
		if (text.length() > 0 && text.charAt(0) == '\uFEFF')
			text = text.substring(1);
		String[] lines = TextUtils.split(text, '\n');
		String line;
		int eq;
		for (int i = 0; i < lines.length; i++) {
			line = lines[i];
			if (line.endsWith("\r"))
				line = line.substring(0, line.length() - 1);
			eq = line.indexOf('=');
			if (line.startsWith("#") || eq <= 0)
				continue;
			table.put(line.substring(0, eq).trim(), unescape(line.substring(eq + 1)));
		}
		return table;
	}

	private static String unescape(String value) {
		if (value.indexOf('\\') == -1)
			return value;
		StringBuffer out = new StringBuffer(value.length());
		char c;
		for (int i = 0; i < value.length(); i++) {
			c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length()) {
				c = value.charAt(++i);
				if (c == 'n')
					c = '\n';
			}
			out.append(c);
		}
		return out.toString();
	}

	/**
	 * Returns the text of the key, or the key itself when it has none.
	 */
	public String getString(String key) {
		String value = (String) values.get(key);
		return value == null ? key : value;
	}

	public int getInt(String key) {
		return Integer.parseInt(getString(key).trim());
	}

	public boolean isEnabled(String key) {
		String value = getString(key).trim();
		return "true".equalsIgnoreCase(value) || "1".equals(value);
	}

	/**
	 * Returns the text of the key with its %s markers replaced by the strings
	 * and then its %d markers by the numbers, in order.
	 */
	public String format(String key, String[] args, int[] intArgs) {
		return TextUtils.formatArgs(args, intArgs, getString(key));
	}

	/**
	 * Records the language of these strings as the session's language (scratch 18).
	 */
	public void update(SessionManager session) {
		if (language == null)
			return;
		try {
			session.setScratchString(18, language);
		} catch (Exception e) {
			SessionManager.getLogger().logError(this, "update()", e);
		}
	}

	/**
	 * Reloads the strings in the session's stored language when it differs from theirs.
	 */
	public void loadFromLibraries(SessionManager session) {
		String stored = null;
		try {
			stored = session.getScratchString(18);
		} catch (Exception e) {
			SessionManager.getLogger().logError(this, "loadFromLibraries()", e);
		}
		if (serviceId != null && stored != null && stored.length() > 0 && !stored.equals(language)
				&& exists(stringsFile(serviceId, stored))) {
			loadLanguage(stored);
		}
	}

	/**
	 * Lists the languages the service has strings for, the phone's language first.
	 */
	public static String listLocales(LocaleSettings settings, String serviceId) {
		String lang = settings.getLanguage();
		if (!FALLBACK_LANGUAGE.equals(lang) && exists(stringsFile(serviceId, lang)))
			return lang + "," + FALLBACK_LANGUAGE;
		return FALLBACK_LANGUAGE;
	}
}
