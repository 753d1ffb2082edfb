/* Part of the forum API stand-in (stubs/server): profile, my topics, private and system messages, follows and fans. */
package forum;

class UserCenterActions {

	static void register(ForumServer server) {
	}
}
