/* Part of the forum API stand-in (stubs/server): points ledger, gifts and their exchange. */
package forum;

class PointsActions {

	static void register(ForumServer server) {
	}
}
