/* Part of the forum API stand-in (stubs/server): profile, my topics, private and system messages, follows and fans. */
package forum;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
class UserCenterActions {
	static final int SIZE = 10;

	static void register(ForumServer server) {
		// profile: the fields of the user, the baby and the contact details
		server.on("EditUser", r -> {
			Map<String, Object> user = server.data.auth(r);
			user.put("f_name", r.str("name"));
			user.put("f_sex", r.str("sex"));
			user.put("f_province", r.num("province"));
			user.put("f_city", r.num("city"));
			user.put("f_birth", r.str("year") + "-" + r.str("mouth") + "-" + r.str("day"));
			user.put("f_hide_city", r.num("hidecity"));
			user.put("f_status", r.str("bdstatus"));
			return server.data.answer(user, "msg", "修改成功");
		});
		server.on("EditBaby", r -> {
			Map<String, Object> user = server.data.auth(r);
			String birth = r.str("year") + "-" + r.str("mouth") + "-" + r.str("day");
			user.put("baby", Data.row("f_babybirth", birth, "f_baby", Data.row("name", r.str("name"), "sex", r.str("sex"), "note", r.str("note"))));
			user.put("f_babybirth", birth);
			return server.data.answer(user, "msg", "修改成功");
		});
		server.on("EditContact", r -> {
			Map<String, Object> user = server.data.auth(r);
			Map<String, Object> contact = (Map<String, Object>) user.get("contact");
			for (String key : new String[] { "name", "address", "phone", "qq", "msn" }) {
				if (r.has(key)) {
					contact.put("f_" + key, r.str(key));
				}
			}
			return server.data.answer(user, "msg", "修改成功");
		});
		server.on("SetAvatar", r -> {
			Map<String, Object> user = server.data.auth(r);
			if (r.file("Filedata") == null) {
				throw new Refused("请选择图片");
			}
			user.put("f_avatar", server.data.storeFile(r.file("Filedata"), r.fileName("Filedata")));
			return server.data.answer(user, "msg", "上传成功");
		});

		// my topics, the ones I replied to, my essence topics, my drafts; another user's topics
		server.on("GetMyPosts", r -> {
			Map<String, Object> user = server.data.auth(r);
			List<Map<String, Object>> rows = topics(server.data, server.data.where("topics", "f_user_id", user.get("f_id")));
			return server.data.answer(user, "total", Data.pages(rows, SIZE), "topic", Data.page(rows, r.num("page"), SIZE));
		});
		server.on("GetMyDigestPosts", r -> {
			Map<String, Object> user = server.data.auth(r);
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> topic : topics(server.data, server.data.where("topics", "f_user_id", user.get("f_id")))) {
				if (Data.number(topic.get("f_digest")) == 1) {
					rows.add(topic);
				}
			}
			return server.data.answer(user, "total", Data.pages(rows, SIZE), "digest", Data.page(rows, r.num("page"), SIZE));
		});
		server.on("GetMyJoinPosts", r -> {
			Map<String, Object> user = server.data.auth(r);
			Map<Object, Map<String, Object>> joined = new LinkedHashMap<Object, Map<String, Object>>();
			for (Map<String, Object> reply : newestFirst(server.data.where("replies", "f_user_id", user.get("f_id")))) {
				Map<String, Object> topic = server.data.find("topics", "f_id", reply.get("f_topic_id"));
				if (topic != null && !joined.containsKey(topic.get("f_id"))) {
					Map<String, Object> row = topic(server.data, topic);
					row.put("f_rid", reply.get("f_id"));
					joined.put(topic.get("f_id"), row);
				}
			}
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>(joined.values());
			return server.data.answer(user, "total", Data.pages(rows, SIZE), "actor", Data.page(rows, r.num("page"), SIZE));
		});
		server.on("GetDraft", r -> {
			Map<String, Object> user = server.data.auth(r);
			List<Map<String, Object>> rows = topics(server.data, server.data.where("drafts", "f_user_id", user.get("f_id")));
			return server.data.answer(user, "total", Data.pages(rows, SIZE), "arrDraft", Data.page(rows, r.num("page"), SIZE));
		});
		server.on("GetTopicByStrangerId", r -> {
			List<Map<String, Object>> rows = topics(server.data, server.data.where("topics", "f_user_id", r.str("strangid")));
			return Data.answer("total", Data.pages(rows, SIZE), "list", Data.page(rows, r.num("page"), SIZE));
		});
		// deletes my topic ("topic", sent with a trailing space) or my reply ("review")
		server.on("DeleteTopic", r -> {
			Map<String, Object> user = server.data.auth(r);
			boolean topic = r.str("from").trim().equals("topic");
			Map<String, Object> row = server.data.find(topic ? "topics" : "replies", "f_id", r.str("id"));
			if (row == null || !Data.same(row.get("f_user_id"), user.get("f_id"))) {
				throw new Refused("删除失败请重试~");
			}
			server.data.table(topic ? "topics" : "replies").remove(row);
			if (topic) {
				server.data.table("replies").removeAll(server.data.where("replies", "f_topic_id", row.get("f_id")));
			} else {
				Map<String, Object> parent = server.data.find("topics", "f_id", row.get("f_topic_id"));
				if (parent != null) {
					parent.put("f_replies", Data.number(parent.get("f_replies")) - 1);
				}
			}
			return server.data.answer(user, "msg", "删除成功");
		});
		server.on("DeleteDraft", r -> {
			Map<String, Object> user = server.data.auth(r);
			Map<String, Object> draft = server.data.find("drafts", "f_id", r.str("id"));
			if (draft == null || !Data.same(draft.get("f_user_id"), user.get("f_id"))) {
				throw new Refused("删除失败请重试~");
			}
			server.data.table("drafts").remove(draft);
			return server.data.answer(user, "msg", "删除成功");
		});

		// private letters: a conversation is the letters of one f_subject_id
		server.on("WriteMessage", r -> {
			Map<String, Object> user = server.data.auth(r);
			Map<String, Object> to = server.data.find("users", "f_id", r.str("frid"));
			if (to == null) {
				throw new Refused("收件人不存在");
			}
			Map<String, Object> letter = letter(server.data, user, to, 0, r.str("subject"), r.str("content"));
			letter.put("f_subject_id", letter.get("f_id"));
			return server.data.answer(user, "msg", "发送成功");
		});
		server.on("ReplyStationLetters", r -> {
			Map<String, Object> user = server.data.auth(r);
			Map<String, Object> to = server.data.find("users", "f_id", r.str("accept"));
			Map<String, Object> first = server.data.find("letters", "f_subject_id", r.str("subject_id"));
			if (to == null || first == null) {
				throw new Refused("回复失败");
			}
			letter(server.data, user, to, first.get("f_subject_id"), first.get("f_subject"), r.str("content"));
			return server.data.answer(user, "msg", "回复成功");
		});
		server.on("GetInBox", r -> box(server.data, r, "f_accept_uid", "f_send"));
		server.on("GetOutBox", r -> box(server.data, r, "f_send_uid", "f_accept"));
		server.on("GetStationLettersById", r -> {
			Map<String, Object> user = server.data.auth(r);
			List<Map<String, Object>> replies = new ArrayList<Map<String, Object>>();
			Map<String, Object> first = null;
			for (Map<String, Object> letter : server.data.where("letters", "f_subject_id", r.str("id"))) {
				boolean toMe = Data.same(letter.get("f_accept_uid"), user.get("f_id"));
				if (toMe || Data.same(letter.get("f_send_uid"), user.get("f_id"))) {
					first = first == null ? letter : first;
					if (toMe) {
						letter.put("f_isread", 1);
					}
					replies.add(Data.row("f_content", letter.get("f_content"), "f_username", letter.get("f_send_name"),
							"f_avatar", avatar(server.data, letter.get("f_send_uid")), "f_timefield", letter.get("f_timefield")));
				}
			}
			if (first == null) {
				throw new Refused("站内信不存在");
			}
			boolean sentByMe = Data.same(first.get("f_send_uid"), user.get("f_id"));
			return server.data.answer(user, "subject", Data.row("f_subject_id", first.get("f_subject_id"), "f_subject", first.get("f_subject"),
					"f_rec_id", first.get("f_accept_uid"), "f_rec_name", first.get("f_accept_name")),
					"accept", Data.row("userid", first.get(sentByMe ? "f_accept_uid" : "f_send_uid"), "name", first.get(sentByMe ? "f_accept_name" : "f_send_name")),
					"reply", replies);
		});

		// system messages, grouped by day (GetSystemMessages) or paged (the older screen's notification)
		server.on("GetSystemMessages", r -> {
			Map<String, Object> user = server.data.auth(r);
			List<String> order = new ArrayList<String>();
			Map<String, Object> groups = new LinkedHashMap<String, Object>();
			for (Map<String, Object> message : newestFirst(server.data.where("sysmessages", "f_uid", user.get("f_id")))) {
				String day = day(message.get("f_timefield"));
				if (!groups.containsKey(day)) {
					order.add(day);
					groups.put(day, new ArrayList<Object>());
				}
				((List<Object>) groups.get(day)).add(sysmessage(message));
			}
			return server.data.answer(user, "order", order, "sysmessage", groups);
		});
		server.on("notification", r -> {
			Map<String, Object> user = server.data.auth(r);
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> message : newestFirst(server.data.where("sysmessages", "f_uid", user.get("f_id")))) {
				rows.add(sysmessage(message));
			}
			return server.data.answer(user, "totalpage", Data.pages(rows, SIZE), "info",
					Collections.singletonList(Data.row("info", Data.page(rows, r.num("page"), SIZE))));
		});
		server.on("SetNotiRead", r -> {
			Map<String, Object> user = server.data.auth(r);
			for (Map<String, Object> message : server.data.where("sysmessages", "f_uid", user.get("f_id"))) {
				if (Data.same(message.get("f_id"), r.str("id"))) {
					message.put("f_isread", 1);
				}
			}
			return server.data.answer(user, "msg", "");
		});
		server.on("SetMsgReadByApp", r -> {
			Map<String, Object> user = server.data.auth(r);
			for (Map<String, Object> message : server.data.where("sysmessages", "f_uid", user.get("f_id"))) {
				message.put("f_isread", 1);
			}
			return server.data.answer(user, "msg", "设置成功");
		});
		server.on("DelSysMessages", r -> {
			Map<String, Object> user = server.data.auth(r);
			server.data.table("sysmessages").removeAll(server.data.where("sysmessages", "f_uid", user.get("f_id")));
			return server.data.answer(user, "msg", "清空成功");
		});

		// follows: whom a user follows, who follows a user; both callers of FollowUser read error 1 as success
		server.on("GetFollowByUid", r -> {
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> follow : server.data.where("follows", "f_uid", r.str("userid"))) {
				Map<String, Object> friend = server.data.find("users", "f_id", follow.get("f_friend_uid"));
				rows.add(Data.row("f_frd_id", friend.get("f_id"), "f_frd_name", friend.get("f_loginname"), "f_frd_avatar", friend.get("f_avatar"),
						"f_babybirth", babyBirth(friend)));
			}
			return Data.answer("total", Data.pages(rows, SIZE), "list", Data.page(rows, r.num("p"), SIZE));
		});
		server.on("GetFollowToMeByUid", r -> {
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> follow : server.data.where("follows", "f_friend_uid", r.str("userid"))) {
				Map<String, Object> fan = server.data.find("users", "f_id", follow.get("f_uid"));
				rows.add(Data.row("f_user_id", fan.get("f_id"), "f_frd_name", fan.get("f_loginname"), "f_avatar", fan.get("f_avatar"),
						"f_babybirth", babyBirth(fan), "f_is_mutualfans", follows(server.data, r.str("userid"), fan.get("f_id")) ? 1 : 0));
			}
			return Data.answer("total", Data.pages(rows, SIZE), "list", Data.page(rows, r.num("p"), SIZE));
		});
		server.on("FollowUser", r -> {
			Map<String, Object> user = server.data.auth(r);
			Map<String, Object> friend = server.data.find("users", "f_id", r.str("frienduid"));
			if (friend == null || friend == user) {
				throw new Refused(2, "不能关注该用户");
			}
			if (follows(server.data, user.get("f_id"), friend.get("f_id"))) {
				throw new Refused(2, "您已经关注过了");
			}
			server.data.insert("follows", Data.row("f_uid", user.get("f_id"), "f_friend_uid", friend.get("f_id"), "f_timefield", Data.now()));
			server.data.insert("sysmessages", Data.row("f_uid", friend.get("f_id"), "f_type", "friend", "f_content",
					Data.row("uname", user.get("f_loginname"), "uid", user.get("f_id"), "title", "", "femo", ""), "f_timefield", Data.now(), "f_isread", 0));
			return server.data.answer(user, "error", 1, "msg", "关注成功");
		});
		server.on("GetUserInfoByStrangerId", r -> {
			Map<String, Object> other = server.data.find("users", "f_id", r.str("strangid"));
			if (other == null) {
				throw new Refused("用户不存在");
			}
			Object level = "";
			for (Map<String, Object> row : server.data.table("levels")) {
				if (Data.number(other.get("f_fortune")) >= Data.number(row.get("f_min"))) {
					level = row.get("f_level");
				}
			}
			return Data.answer("userinfo", Data.row("f_avatar", other.get("f_avatar"), "f_loginname", other.get("f_loginname"),
					"f_level", level, "f_fortune", other.get("f_fortune"),
					"f_follow_friend", server.data.where("follows", "f_friend_uid", other.get("f_id")).size(),
					"f_friend_total", server.data.where("follows", "f_uid", other.get("f_id")).size(), "f_babybirth", babyBirth(other),
					"f_is_friend", follows(server.data, r.str("userid"), other.get("f_id")) ? 1 : 0));
		});
		// what the users I follow did: topics (T), replies (R), follows (U), sign-ins (S)
		server.on("GetFeedByUid", r -> {
			Data data = server.data;
			Map<String, Object> user = data.auth(r);
			List<Map<String, Object>> feed = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> follow : data.where("follows", "f_uid", user.get("f_id"))) {
				Map<String, Object> friend = data.find("users", "f_id", follow.get("f_friend_uid"));
				for (Map<String, Object> topic : data.where("topics", "f_user_id", friend.get("f_id"))) {
					feed.add(feed(friend, "T", topic, Data.row("subject", topic.get("f_title"), "topicid", topic.get("f_id"))));
				}
				for (Map<String, Object> reply : data.where("replies", "f_user_id", friend.get("f_id"))) {
					Map<String, Object> topic = data.find("topics", "f_id", reply.get("f_topic_id"));
					feed.add(feed(friend, "R", reply, Data.row("subject", topic == null ? "" : topic.get("f_title"), "topicid", reply.get("f_topic_id"),
							"reviewid", reply.get("f_id"))));
				}
				for (Map<String, Object> followed : data.where("follows", "f_uid", friend.get("f_id"))) {
					Map<String, Object> to = data.find("users", "f_id", followed.get("f_friend_uid"));
					feed.add(feed(friend, "U", followed, Data.row("touser", Collections.singletonList(Data.row("fname", to.get("f_loginname"), "fid", to.get("f_id"))))));
				}
				for (Map<String, Object> sign : data.where("signs", "f_uid", friend.get("f_id"))) {
					feed.add(feed(friend, "S", sign, Data.row("times", sign.get("f_timefield"), "subject", sign.get("f_text"))));
				}
			}
			feed = newestFirst(feed);
			return data.answer(user, "total", Data.pages(feed, SIZE), "info", Data.page(feed, r.num("p"), SIZE));
		});

		// the events I signed up for (the event from the activities, else its topic)
		server.on("GetMyActivity", r -> {
			Map<String, Object> user = server.data.auth(r);
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> signup : newestFirst(server.data.where("signups", "f_uid", user.get("f_id")))) {
				Map<String, Object> event = server.data.find("activities", "f_topic_id", signup.get("f_aid"));
				Map<String, Object> topic = event != null ? event : server.data.find("topics", "f_id", signup.get("f_aid"));
				rows.add(Data.row("f_id", signup.get("f_id"), "f_topic_id", signup.get("f_aid"), "f_title", topic == null ? "" : topic.get("f_title"),
						"f_endtime", event == null ? "" : event.get("f_endtime"), "f_status", Data.number(signup.get("f_passed"))));
			}
			return server.data.answer(user, "total", Data.pages(rows, SIZE), "list", Data.page(rows, r.num("page"), SIZE));
		});
	}

	/** A topic (or draft) row as the lists show it: newest first, with its board's name and the flags the rows parse. */
	static List<Map<String, Object>> topics(Data data, List<Map<String, Object>> rows) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : newestFirst(rows)) {
			list.add(topic(data, row));
		}
		return list;
	}

	static Map<String, Object> topic(Data data, Map<String, Object> row) {
		Map<String, Object> topic = new LinkedHashMap<String, Object>(row);
		Map<String, Object> forum = data.find("forums", "f_id", row.get("f_eid"));
		forum = forum == null ? data.find("forums", "f_id", row.get("f_forum_id")) : forum;
		topic.put("f_typename", forum == null ? "" : forum.get("name"));
		topic.put("f_reviews", Data.number(row.get("f_replies")));
		for (String flag : new String[] { "f_digest", "f_help", "f_attachment", "f_views" }) {
			topic.put(flag, Data.number(row.get(flag)));
		}
		return topic;
	}

	static List<Map<String, Object>> newestFirst(List<Map<String, Object>> rows) {
		List<Map<String, Object>> sorted = new ArrayList<Map<String, Object>>(rows);
		Collections.reverse(sorted);
		sorted.sort((a, b) -> Data.number(b.get("f_timefield")) - Data.number(a.get("f_timefield")));
		return sorted;
	}

	static Map<String, Object> letter(Data data, Map<String, Object> from, Map<String, Object> to, Object subjectId, Object subject, String content) {
		return data.insert("letters", Data.row("f_subject_id", subjectId, "f_send_uid", from.get("f_id"), "f_send_name", from.get("f_loginname"),
				"f_accept_uid", to.get("f_id"), "f_accept_name", to.get("f_loginname"), "f_subject", subject, "f_content", content,
				"f_timefield", Data.now(), "f_isread", 0));
	}

	/** The inbox (letters to me) or outbox (letters from me): a conversation a row, its latest letter shown. */
	static Object box(Data data, Req r, String mine, String other) {
		Map<String, Object> user = data.auth(r);
		Map<Object, Map<String, Object>> conversations = new LinkedHashMap<Object, Map<String, Object>>();
		for (Map<String, Object> letter : newestFirst(data.where("letters", mine, user.get("f_id")))) {
			Map<String, Object> row = conversations.get(letter.get("f_subject_id"));
			if (row == null) {
				String prefix = other.equals("f_send") ? "f_sender_" : "f_rec_";
				row = Data.row("f_subject_id", letter.get("f_subject_id"), "f_subject", letter.get("f_subject"), prefix + "name", letter.get(other + "_name"),
						prefix + "avatar", avatar(data, letter.get(other + "_uid")), "f_content", letter.get("f_content"),
						"f_timefield", letter.get("f_timefield"), "f_read", 1);
				conversations.put(letter.get("f_subject_id"), row);
			}
			if (Data.number(letter.get("f_isread")) == 0) {
				row.put("f_read", 0);
			}
		}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>(conversations.values());
		return data.answer(user, "total", Data.pages(rows, SIZE), "list", Data.page(rows, r.num("page"), SIZE));
	}

	static Object avatar(Data data, Object uid) {
		Map<String, Object> user = data.find("users", "f_id", uid);
		return user == null ? "" : user.get("f_avatar");
	}

	static String day(Object unixSeconds) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(Data.number(unixSeconds) * 1000L));
	}

	static Map<String, Object> sysmessage(Map<String, Object> message) {
		String type = String.valueOf(message.get("f_type"));
		Map<String, Object> content = (Map<String, Object>) message.get("f_content");
		String html = type.equals("friend") ? "关注了您" : type.equals("freply") ? "回复了您的帖子" : type.equals("fmadd") ? "您的帖子被设为精华" : "{title}";
		return Data.row("f_id", message.get("f_id"), "f_type", type, "f_read", Data.number(message.get("f_isread")), "html", html,
				"f_content", content, "content", html.replace("{title}", String.valueOf(content.get("title"))), "f_timefield", message.get("f_timefield"));
	}

	static boolean follows(Data data, Object uid, Object friendUid) {
		for (Map<String, Object> follow : data.where("follows", "f_uid", uid)) {
			if (Data.same(follow.get("f_friend_uid"), friendUid)) {
				return true;
			}
		}
		return false;
	}

	static Object babyBirth(Map<String, Object> user) {
		Map<String, Object> baby = (Map<String, Object>) user.get("baby");
		return baby == null ? "" : baby.get("f_babybirth");
	}

	static Map<String, Object> feed(Map<String, Object> friend, String from, Map<String, Object> source, Map<String, Object> content) {
		return Data.row("f_from", from, "f_uname", friend.get("f_loginname"), "f_picurl", friend.get("f_avatar"), "f_timefield", source.get("f_timefield"),
				"f_today", day(source.get("f_timefield")).equals(day(Data.now())) ? 1 : 0, "f_data", content);
	}
}
