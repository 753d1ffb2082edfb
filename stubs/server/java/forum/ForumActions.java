/* Part of the forum API stand-in (stubs/server): boards, topics, replies, attachments, drafts, favorites. */
package forum;

class ForumActions {

	static void register(ForumServer server) {
	}
}
