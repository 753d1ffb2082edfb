/* Part of the forum API stand-in (stubs/server): boards, topics, replies, attachments, drafts, favorites. */
package forum;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ForumActions {
	static final int TOPIC_POINTS = 5, REPLY_POINTS = 2;
	private static final Pattern ATTACH = Pattern.compile("\\s*\\[attachimg\\](\\d+)\\[/attachimg\\]");

	static void register(ForumServer server) {
		// the top boards in their order, and the sub-boards of each
		server.on("GetTopicCategory", r -> {
			Map<String, Object> top = new LinkedHashMap<String, Object>(), childs = new LinkedHashMap<String, Object>();
			for (Map<String, Object> forum : server.data.where("forums", "f_parent_id", 0)) {
				List<Object> children = new ArrayList<Object>();
				for (Map<String, Object> child : server.data.where("forums", "f_parent_id", forum.get("f_id"))) {
					children.add(Data.row("f_id", child.get("f_id"), "name", child.get("name")));
				}
				top.put(String.valueOf(forum.get("f_id")), Data.row("name", forum.get("name"), "f_id", forum.get("f_id")));
				childs.put(String.valueOf(forum.get("f_id")), children);
			}
			return Data.answer("top", top, "childs", childs);
		});
		// the six module lists of boards (by f_module) with their counts, and the banner
		server.on("GetTopicIndexContent", r -> {
			Data data = server.data;
			List<Object> modules = new ArrayList<Object>(), flash = new ArrayList<Object>();
			for (int i = 0; i < 6; i++) {
				List<Object> module = new ArrayList<Object>();
				for (Map<String, Object> forum : data.where("forums", "f_module", i)) {
					module.add(withCounts(data, forum));
				}
				modules.add(module);
			}
			for (Map<String, Object> item : data.table("flash")) {
				flash.add(Data.row("f_picurl", data.baseUrl + item.get("f_picurl"), "f_from", item.get("f_from"), "f_art_id", item.get("f_art_id")));
			}
			return Data.answer("module", modules, "flash", flash);
		});
		// a board's topics (a top board holds those of its sub-boards) by order, 20 a page, and its pinned ones
		ForumServer.Action topicList = r -> {
			Data data = server.data;
			String id = r.has("eid") ? r.str("eid") : r.str("id");
			Map<String, Object> forum = data.find("forums", "f_id", id);
			if (forum == null) {
				throw new Refused("版块不存在");
			}
			String key = r.str("order").equals("date") ? "f_timefield" : r.str("order").equals("replay") ? "f_replies" : "f_lasttime";
			List<Map<String, Object>> topics = topicsOf(data, id);
			topics.sort(Comparator.comparingInt((Map<String, Object> t) -> Data.number(t.get(key))).thenComparingInt(t -> Data.number(t.get("f_id"))).reversed());
			List<Object> pinned = new ArrayList<Object>(), list = new ArrayList<Object>();
			for (Map<String, Object> t : topics) {
				if (Data.number(t.get("f_top")) == 1) {
					pinned.add(Data.row("f_id", t.get("f_id"), "f_title", t.get("f_title")));
				}
			}
			for (Map<String, Object> t : Data.page(topics, r.num("page"), 20)) {
				Map<String, Object> row = new LinkedHashMap<String, Object>(t);
				row.put("f_reviews", t.get("f_replies"));
				row.put("f_attachment", imagesOf(t).size());
				row.put("f_is_new", Data.now() - Data.number(t.get("f_timefield")) < 86400 ? 1 : 0);
				row.put("f_avatar", avatar(data, t));
				list.add(row);
			}
			Map<String, Object> info = withCounts(data, forum);
			info.put("id", forum.get("f_id"));
			info.put("parentid", forum.get("f_parent_id"));
			return Data.answer("total", Data.pages(topics, 20), "topTopic", pinned, "info", info, "topicList", list);
		};
		server.on("GetTopicLevel1Content", topicList);
		server.on("GetTopicLevel2Content", topicList);
		// the topic and a page of its posts (10 a page; the opening post first), or the author's posts only
		server.on("GetTopicByIdNew", r -> {
			Data data = server.data;
			Map<String, Object> topic = topic(data, r.str("id"));
			List<Map<String, Object>> posts = posts(data, topic);
			if (r.has("authorid")) {
				posts.removeIf(p -> !Data.same(p.get("f_user_id"), r.str("authorid")));
			}
			if (r.num("page") == 0) {
				topic.put("f_views", Data.number(topic.get("f_views")) + 1);
			}
			List<Object> review = new ArrayList<Object>();
			for (Map<String, Object> post : Data.page(posts, r.num("page"), 10)) {
				review.add(post(data, post));
			}
			Map<String, Object> answerTopic = new LinkedHashMap<String, Object>(topic);
			answerTopic.put("f_reviews", topic.get("f_replies"));
			return Data.answer("total", Data.pages(posts, 10), "copy_url", "http://mobile.site.example/bbs/" + topic.get("f_id") + ".shtml", "topic", answerTopic, "review", review);
		});
		// the page of the topic that holds the reply (or the reply it answers)
		server.on("findpost", r -> {
			Data data = server.data;
			Map<String, Object> reply = reply(data, r.str("reviewid"));
			Object floor = Data.number(reply.get("f_pid")) == 0 ? reply.get("f_id") : reply.get("f_pid");
			List<Map<String, Object>> posts = posts(data, topic(data, r.str("topicid")));
			int index = 1;
			while (index < posts.size() && !Data.same(posts.get(index).get("f_id"), floor)) {
				index++;
			}
			return Data.answer("page", index / 10);
		});
		server.on("GetReviewById", r -> Data.answer("info", post(server.data, reply(server.data, r.str("rid")))));
		server.on("UploadAttach", r -> {
			Data data = server.data;
			Map<String, Object> user = data.auth(r);
			if (r.file("Filedata") == null) {
				throw new Refused("请选择图片");
			}
			String url = data.storeFile(r.file("Filedata"), r.fileName("Filedata"));
			Map<String, Object> attach = data.insert("attachments", Data.row("f_uid", user.get("f_id"), "f_url", url, "f_timefield", Data.now()));
			return data.answer(user, "attach", Data.row("id", attach.get("f_id")));
		});
		server.on("CreateTopic", r -> {
			Data data = server.data;
			Map<String, Object> user = data.auth(r);
			if (!r.has("title") || !r.has("message")) {
				throw new Refused("标题和内容不能为空");
			}
			int now = Data.now();
			data.insert("topics", Data.row("f_forum_id", r.str("category"), "f_eid", r.str("endid"), "f_user_id", user.get("f_id"), "f_uname", user.get("f_loginname"),
					"f_title", r.str("title"), "f_content", text(r.str("message")), "f_images", images(data, r.str("message")), "f_timefield", now, "f_lasttime", now,
					"f_replies", 0, "f_views", 0, "f_digest", 0, "f_top", 0, "f_help", r.num("help"), "f_cream", r.num("cream")));
			data.table("drafts").removeIf(d -> Data.same(d.get("f_id"), r.str("draftid")) && Data.same(d.get("f_user_id"), user.get("f_id")));
			data.addPoints(user, TOPIC_POINTS, "发帖");
			return data.answer(user, "msg", "发帖成功", "score", TOPIC_POINTS);
		});
		// a new floor, or (with pid) an answer inside the floor it answers; the topic's author (when another) gets a notice
		server.on("reply", r -> {
			Data data = server.data;
			Map<String, Object> user = data.auth(r);
			Map<String, Object> topic = topic(data, r.str("topicid"));
			if (!r.has("message")) {
				throw new Refused("内容不能为空");
			}
			Map<String, Object> reply = data.insert("replies", Data.row("f_topic_id", topic.get("f_id"), "f_user_id", user.get("f_id"), "f_uname", user.get("f_loginname"), "f_pid", r.num("pid"),
					"f_content", text(r.str("message")), "f_images", images(data, r.str("message")), "f_timefield", Data.now()));
			if (!Data.same(topic.get("f_user_id"), user.get("f_id"))) {
				data.insert("sysmessages", Data.row("f_uid", topic.get("f_user_id"), "f_type", "freply", "f_content", Data.row("uname", user.get("f_loginname"), "uid", user.get("f_id"),
						"title", topic.get("f_title"), "topicid", topic.get("f_id"), "reviewid", reply.get("f_id"), "femo", ""), "f_timefield", Data.now(), "f_isread", 0));
			}
			topic.put("f_replies", Data.number(topic.get("f_replies")) + 1);
			topic.put("f_lasttime", Data.now());
			data.addPoints(user, REPLY_POINTS, "回帖");
			return data.answer(user, "msg", "回复成功", "score", REPLY_POINTS);
		});
		server.on("CreateDraft", r -> {
			Data data = server.data;
			Map<String, Object> user = data.auth(r);
			Map<String, Object> draft = Data.row("f_user_id", user.get("f_id"), "f_forum_id", r.str("category"), "f_eid", r.str("endid"), "f_help", r.num("help"),
					"f_title", r.str("title"), "f_content", r.str("message"), "f_timefield", Data.now());
			Map<String, Object> old = data.find("drafts", "f_id", r.str("draftid"));
			if (old != null && Data.same(old.get("f_user_id"), user.get("f_id"))) {
				old.putAll(draft);
			} else {
				data.insert("drafts", draft);
			}
			return data.answer(user, "msg", "已保存到草稿箱");
		});
		server.on("GetDraftById", r -> {
			Data data = server.data;
			Map<String, Object> user = data.auth(r);
			Map<String, Object> draft = data.find("drafts", "f_id", r.str("id"));
			if (draft == null || !Data.same(draft.get("f_user_id"), user.get("f_id"))) {
				throw new Refused("草稿不存在");
			}
			return data.answer(user, "info", draft);
		});
		server.on("GetFavorite", r -> {
			Data data = server.data;
			Map<String, Object> user = data.auth(r);
			List<Object> favorites = new ArrayList<Object>();
			for (Map<String, Object> f : data.where("favorites", "f_uid", user.get("f_id"))) {
				favorites.add(0, Data.row("f_id", f.get("f_id"), "f_title", f.get("f_title"), "f_from", f.get("f_from"), "f_art_id", f.get("f_aid")));
			}
			return data.answer(user, "total", Data.pages(favorites, 20), "info", Data.page(favorites, r.num("page"), 20));
		});
		server.on("FavoriteDeleteById", r -> {
			Data data = server.data;
			Map<String, Object> user = data.auth(r);
			if (!data.table("favorites").removeIf(f -> Data.same(f.get("f_id"), r.str("id")) && Data.same(f.get("f_uid"), user.get("f_id")))) {
				throw new Refused("删除失败请重试~");
			}
			return data.answer(user, "msg", "删除成功");
		});
		// the passed sign-ups of an event, by name or phone when a keyword is given, 20 a page
		server.on("GetActivityPassedList", r -> {
			Data data = server.data;
			List<Object> passed = new ArrayList<Object>();
			for (Map<String, Object> s : data.where("signups", "f_aid", r.str("id"))) {
				String name = String.valueOf(s.get("f_name"));
				if (Data.number(s.get("f_passed")) == 1 && (name.contains(r.str("keyword")) || String.valueOf(s.get("f_phone")).contains(r.str("keyword")))) {
					Map<String, Object> user = data.find("users", "f_id", s.get("f_uid"));
					passed.add(Data.row("f_uname", name, "f_avatar", user == null ? "" : user.get("f_avatar")));
				}
			}
			return Data.answer("total", Data.pages(passed, 20), "list", Data.page(passed, r.num("p"), 20));
		});
	}

	static Map<String, Object> topic(Data data, String id) {
		Map<String, Object> topic = data.find("topics", "f_id", id);
		if (topic == null) {
			throw new Refused("帖子不存在或已被删除");
		}
		return topic;
	}

	static Map<String, Object> reply(Data data, String id) {
		Map<String, Object> reply = data.find("replies", "f_id", id);
		if (reply == null) {
			throw new Refused("回复不存在或已被删除");
		}
		return reply;
	}

	/** The topics of a board: posted in it or in one of its sub-boards. */
	static List<Map<String, Object>> topicsOf(Data data, Object forumId) {
		List<Map<String, Object>> topics = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> t : data.table("topics")) {
			if (Data.same(t.get("f_forum_id"), forumId) || Data.same(t.get("f_eid"), forumId)) {
				topics.add(t);
			}
		}
		return topics;
	}

	static Map<String, Object> withCounts(Data data, Map<String, Object> forum) {
		int reviews = 0, today = 0;
		List<Map<String, Object>> topics = topicsOf(data, forum.get("f_id"));
		for (Map<String, Object> t : topics) {
			reviews += Data.number(t.get("f_replies"));
			today += Data.now() - Data.number(t.get("f_lasttime")) < 86400 ? 1 : 0;
		}
		Map<String, Object> row = new LinkedHashMap<String, Object>(forum);
		row.put("f_threads", topics.size());
		row.put("f_reviews", reviews);
		row.put("f_todayreviews", today);
		return row;
	}

	/** The opening post (the topic) and the floors (replies that answer no other reply), in order. */
	static List<Map<String, Object>> posts(Data data, Map<String, Object> topic) {
		List<Map<String, Object>> posts = new ArrayList<Map<String, Object>>();
		posts.add(topic);
		for (Map<String, Object> reply : data.where("replies", "f_topic_id", topic.get("f_id"))) {
			if (Data.number(reply.get("f_pid")) == 0) {
				posts.add(reply);
			}
		}
		return posts;
	}

	/** A post as the topic pages read it, with the answers made to it (f_replay). */
	static Map<String, Object> post(Data data, Map<String, Object> post) {
		List<Object> answers = new ArrayList<Object>();
		if (post.containsKey("f_pid")) {
			for (Map<String, Object> answer : data.where("replies", "f_pid", post.get("f_id"))) {
				answers.add(Data.row("name", answer.get("f_uname"), "replay", html(answer), "time", answer.get("f_timefield")));
			}
		}
		Map<String, Object> user = data.find("users", "f_id", post.get("f_user_id"));
		int points = user == null ? 0 : Data.number(user.get("f_fortune"));
		return Data.row("f_id", post.get("f_id"), "f_user_id", post.get("f_user_id"), "f_avatar", user == null ? "" : user.get("f_avatar"), "f_uname", post.get("f_uname"),
				"timefield", post.get("f_timefield"), "f_content", html(post), "f_level", "LV" + (1 + points / 100), "f_replay", answers);
	}

	static Object avatar(Data data, Map<String, Object> post) {
		Map<String, Object> user = data.find("users", "f_id", post.get("f_user_id"));
		return user == null ? "" : user.get("f_avatar");
	}

	/** The text of a message without its attachment tags. */
	static String text(String message) {
		return ATTACH.matcher(message).replaceAll("").trim();
	}

	/** The addresses of the pictures a message's [attachimg]id[/attachimg] tags name. */
	static List<Object> images(Data data, String message) {
		List<Object> urls = new ArrayList<Object>();
		Matcher m = ATTACH.matcher(message);
		while (m.find()) {
			Map<String, Object> attach = data.find("attachments", "f_id", m.group(1));
			if (attach != null) {
				urls.add(attach.get("f_url"));
			}
		}
		return urls;
	}

	/** The pictures of a post (rows seeded without them have none). */
	static List<?> imagesOf(Map<String, Object> post) {
		return post.get("f_images") instanceof List ? (List<?>) post.get("f_images") : new ArrayList<Object>();
	}

	static String html(Map<String, Object> post) {
		StringBuilder html = new StringBuilder(String.valueOf(post.get("f_content")).replace("\n", "<br>"));
		for (Object url : imagesOf(post)) {
			html.append("<br><img src='").append(url).append("'>");
		}
		return html.toString();
	}
}
