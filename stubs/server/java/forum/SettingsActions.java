/* Part of the forum API stand-in (stubs/server): push switch, feedback, more apps, update check, share info. */
package forum;

class SettingsActions {

	static void register(ForumServer server) {
	}
}
