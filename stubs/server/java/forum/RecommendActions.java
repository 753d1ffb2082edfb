/* Part of the forum API stand-in (stubs/server): try-outs, daily picks, activities, picture books, events. */
package forum;

class RecommendActions {

	static void register(ForumServer server) {
	}
}
