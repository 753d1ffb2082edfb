/* Part of the forum API stand-in (stubs/server): one request's action and fields (query and form merged). */
package forum;

import java.util.HashMap;
import java.util.Map;

public class Req {
	public final String action;
	final Map<String, String> params = new HashMap<String, String>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final Map<String, String> fileNames = new HashMap<String, String>();

	Req(String action) {
		this.action = action;
	}

	/** The field's text, "" when absent. */
	public String str(String key) {
		String value = params.get(key);
		return value == null ? "" : value;
	}

	/** The field as a number, 0 when absent or not a number. */
	public int num(String key) {
		try {
			return Integer.parseInt(str(key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean has(String key) {
		return str(key).length() > 0;
	}

	public byte[] file(String key) {
		return files.get(key);
	}

	public String fileName(String key) {
		return fileNames.get(key);
	}

	@Override
	public String toString() {
		return action + " " + params + (files.isEmpty() ? "" : " files=" + files.keySet());
	}
}
