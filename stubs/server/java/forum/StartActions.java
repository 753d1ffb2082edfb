/* Part of the forum API stand-in (stubs/server): what the app sends and asks at its start. */
package forum;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class StartActions {

	static void register(ForumServer server) {
		// the device's push id, place and channel, kept per push id (code)
		server.on("identity", r -> {
			Data data = server.data;
			Map<String, Object> device = data.find("devices", "code", r.str("code"));
			if (device == null) {
				device = data.insert("devices", Data.row("code", r.str("code")));
			}
			for (String key : new String[] { "jpush", "type", "province", "city", "channel_id", "nLongitude", "nLatitude", "nAddress" }) {
				if (r.has(key)) {
					device.put(key, r.str(key));
				}
			}
			device.put("f_timefield", Data.now());
			return Data.answer();
		});
		// the splash picture for the province (or the city within it), else the default one
		server.on("config", r -> {
			Data data = server.data;
			Map<String, Object> screen = null;
			for (Map<String, Object> row : data.table("screens")) {
				boolean province = Data.same(row.get("f_province"), r.num("province"));
				boolean city = Data.number(row.get("f_city")) == 0 || Data.same(row.get("f_city"), r.num("cityId"));
				if (screen == null && Data.number(row.get("f_province")) == 0 || province && city) {
					screen = row;
				}
			}
			if (screen == null) {
				return Data.answer("screen_name", "default.png");
			}
			String picUrl = String.valueOf(screen.get("screen_picurl"));
			return Data.answer("screen_name", screen.get("screen_name"), "screen_picurl", picUrl.startsWith("/") ? data.baseUrl + picUrl : picUrl,
					"screen_from", screen.get("screen_from"), "screen_art_id", screen.get("screen_art_id"));
		});
		// the unread system notifications and private letters of the user
		server.on("GetMyMessages", r -> {
			Data data = server.data;
			Map<String, Object> user = data.auth(r);
			return data.answer(user, "system", unread(data.where("sysmessages", "f_uid", user.get("f_id"))),
					"message", String.valueOf(unread(data.where("letters", "f_accept_uid", user.get("f_id")))));
		});
		// the user tab: my profile, level, baby and contact details, today's sign-in and unread messages
		server.on("GetUserInfoByUid", r -> {
			Data data = server.data;
			Map<String, Object> user = data.auth(r);
			Map<String, Object> info = new LinkedHashMap<String, Object>(user);
			for (String key : new String[] { "f_password", "session", "baby", "contact" }) {
				info.remove(key);
			}
			for (Map<String, Object> level : data.table("levels")) {
				if (Data.number(user.get("f_fortune")) >= Data.number(level.get("f_min"))) {
					info.put("f_level", level.get("f_level"));
					info.put("f_level_num", level.get("f_level_num"));
				}
			}
			info.put("f_babybirth", UserCenterActions.babyBirth(user));
			if (String.valueOf(user.get("f_avatar")).isEmpty()) {
				info.put("f_avatar", data.baseUrl + "/files/avatar.png");
			}
			boolean signed = false;
			for (Map<String, Object> sign : data.where("signs", "f_uid", user.get("f_id"))) {
				signed |= LocalDate.now().toString().equals(sign.get("f_day"));
			}
			Map<?, ?> messages = (Map<?, ?>) server.action("GetMyMessages").handle(r);
			return data.answer(user, "userinfo", info, "baby", user.get("baby"), "contact", user.get("contact"), "userconfig", Data.row(),
					"sign", Data.row("text", signed ? "今天已签到" : "今天还没有签到", "isview", signed ? 0 : 1),
					"msg", Data.row("system", messages.get("system"), "message", messages.get("message")));
		});
		// the forum tab's feed: all topics, last active first, with their likes (f_is_goods: liked by userid)
		server.on("GetTWTopicList", r -> {
			Data data = server.data;
			List<Map<String, Object>> topics = new ArrayList<Map<String, Object>>(data.table("topics"));
			topics.sort(Comparator.comparingInt((Map<String, Object> t) -> Data.number(t.get("f_lasttime"))).thenComparingInt(t -> Data.number(t.get("f_id"))).reversed());
			List<Object> list = new ArrayList<Object>();
			for (Map<String, Object> t : Data.page(topics, r.num("page"), r.num("limit"))) {
				Map<String, Object> row = new LinkedHashMap<String, Object>(t);
				row.put("f_avatar", ForumActions.avatar(data, t));
				row.put("f_images", ForumActions.imagesOf(t));
				row.put("f_reviews", Data.number(t.get("f_replies")));
				row.put("f_likes", data.where("topic_likes", "f_topic_id", t.get("f_id")).size());
				row.put("f_is_goods", like(data, t.get("f_id"), r.str("userid")) == null ? "0" : "1");
				row.put("adment", Data.row());
				list.add(row);
			}
			return Data.answer("topic", list);
		});
		// like (act=add) or unlike (act=delete) a topic
		server.on("TopicAddGoods", r -> {
			Data data = server.data;
			Map<String, Object> user = data.auth(r);
			ForumActions.topic(data, r.str("topicid"));
			Map<String, Object> like = like(data, r.str("topicid"), user.get("f_id"));
			if (r.str("act").equals("add") == (like != null)) {
				throw new Refused(1, like != null ? "您已经赞过了" : "您还没有赞过");
			}
			if (like != null) {
				data.table("topic_likes").remove(like);
			} else {
				data.insert("topic_likes", Data.row("f_topic_id", r.str("topicid"), "f_uid", user.get("f_id"), "f_timefield", Data.now()));
			}
			return data.answer(user);
		});
		// a knowledge article (search results, pushes)
		server.on("GetArticleById", r -> {
			Map<String, Object> article = server.data.find("articles", "f_id", r.str("id"));
			if (article == null) {
				throw new Refused("文章不存在");
			}
			return Data.answer("info", article);
		});
		// an app a push offers for download
		server.on("GetAppById", r -> {
			Map<String, Object> app = server.data.find("down_apps", "f_id", r.str("id"));
			if (app == null) {
				throw new Refused("应用不存在");
			}
			return Data.answer("info", Data.row("f_title", app.get("f_title"), "f_url", server.data.baseUrl + app.get("f_url")));
		});
	}

	static Map<String, Object> like(Data data, Object topicId, Object uid) {
		for (Map<String, Object> like : data.where("topic_likes", "f_topic_id", topicId)) {
			if (Data.same(like.get("f_uid"), uid)) {
				return like;
			}
		}
		return null;
	}

	static int unread(List<Map<String, Object>> rows) {
		int count = 0;
		for (Map<String, Object> row : rows) {
			if (Data.number(row.get("f_isread")) == 0) {
				count++;
			}
		}
		return count;
	}
}
