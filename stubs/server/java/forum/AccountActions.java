/* Part of the forum API stand-in (stubs/server): registration, login, third-party sign-in and binding, passwords, daily sign-in, search. */
package forum;

class AccountActions {

	static void register(ForumServer server) {
	}
}
