/* Part of the forum API stand-in (stubs/server): audio books and their tracks, the shop's goods. */
package forum;

class MediaActions {

	static void register(ForumServer server) {
	}
}
