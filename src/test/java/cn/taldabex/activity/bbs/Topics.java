/*
 * Inserts topic and reply rows straight into the server's tables, with the fields the posting
 * screens store, so tests can seed data without the UI. Topics are authored by user 7 and replies
 * by user 8, which the author-only and notice assertions rely on.
 */
package cn.taldabex.activity.bbs;

import forum.Data;
import forum.ForumServer;

import java.util.ArrayList;
import java.util.Map;

/** Topics and replies stored as the stand-in server's CreateTopic and reply store them. */
class Topics {

	static Map<String, Object> topic(ForumServer server, int forum, int board, String title, int time) {
		return server.data.insert("topics", Data.row("f_forum_id", forum, "f_eid", board, "f_user_id", 7, "f_uname", "王妈妈", "f_title", title, "f_content", title + "的内容",
				"f_images", new ArrayList<Object>(), "f_timefield", time, "f_lasttime", time, "f_replies", 0, "f_views", 0, "f_digest", 0, "f_top", 0, "f_help", 0));
	}

	/**
	 * pid 0 attaches the reply to the topic itself, while a reply's id nests it under that reply;
	 * the time comes from Data.now().
	 */
	static Map<String, Object> reply(ForumServer server, Object topicId, int pid, String content) {
		return server.data.insert("replies", Data.row("f_topic_id", topicId, "f_user_id", 8, "f_uname", "李妈妈", "f_pid", pid, "f_content", content,
				"f_images", new ArrayList<Object>(), "f_timefield", Data.now()));
	}
}
