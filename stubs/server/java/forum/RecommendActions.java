/* Part of the forum API stand-in (stubs/server): try-outs, daily picks, activities, picture books, events. */
package forum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

class RecommendActions {

	static void register(ForumServer server) {
		server.on("GetTryList", r -> {
			List<Map<String, Object>> tryouts = server.data.table("tryouts");
			return Data.answer("total", Data.pages(tryouts, 10), "list", Data.page(tryouts, r.num("page"), 10), "adment", server.data.find("banners", "f_place", "try"));
		});
		// one day a page, newest first: its cover (daily_title) and its other picks (daily_list)
		server.on("GetAppDaily", r -> {
			Data data = server.data;
			TreeSet<String> dates = new TreeSet<String>();
			for (Map<String, Object> row : data.table("dailies")) {
				dates.add(String.valueOf(row.get("f_date")));
			}
			List<String> days = new ArrayList<String>(dates.descendingSet());
			String day = days.get(Math.min(r.num("page"), days.size() - 1));
			List<Object> covers = new ArrayList<Object>(), picks = new ArrayList<Object>();
			for (Map<String, Object> row : data.where("dailies", "f_date", day)) {
				(Data.number(row.get("f_cover")) == 1 ? covers : picks).add(row);
			}
			return Data.answer("total", days.size(), "info", Data.row("date", day, "daily_title", covers, "daily_list", picks), "adment", data.find("banners", "f_place", "daily"));
		});
		// offline events (online=0) of the province area (all when it is 0), or the online ones
		server.on("GetActivityInfo", r -> {
			List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> row : server.data.where("activities", "f_online", r.num("online"))) {
				if (r.num("online") != 0 || r.num("area") == 0 || Data.same(row.get("f_area"), r.num("area"))) {
					events.add(row);
				}
			}
			return Data.answer("totalpage", Data.pages(events, 10), "info", Data.page(events, r.num("p"), 10), "adment", server.data.find("banners", "f_place", "activity"));
		});
		// editor picks (books marked f_pick), the first try-outs, the books mothers share, the banner
		server.on("GetHbHome", r -> {
			Data data = server.data;
			List<Object> picks = new ArrayList<Object>(), shares = new ArrayList<Object>();
			for (Map<String, Object> book : data.table("books")) {
				if (Data.number(book.get("f_pick")) == 1) {
					picks.add(Data.row("f_title", book.get("f_title"), "f_description", book.get("f_content"), "f_picurl", book.get("f_img"), "f_from", "H", "f_art_id", book.get("f_id")));
				}
				shares.add(Data.row("f_id", book.get("f_id"), "f_name", book.get("f_title"), "f_picurl", book.get("f_img")));
			}
			return Data.answer("title1", picks.size() > 0 ? picks.get(0) : null, "title2", picks.size() > 1 ? picks.get(1) : null,
					"new_activity", Data.page(data.table("tryouts"), 0, 3), "bookshare", Data.page(shares, 0, 6), "flash", data.where("banners", "f_place", "hb"));
		});
		server.on("GetHbCate", r -> Data.answer("category", server.data.table("book_cates")));
		server.on("GetHbListByCid", r -> {
			Data data = server.data;
			Map<String, Object> cate = data.find("book_cates", "f_id", r.str("tid"));
			if (cate == null) {
				throw new Refused("分类不存在");
			}
			List<Object> list = new ArrayList<Object>();
			for (Map<String, Object> book : data.where("books", "f_cid", r.str("tid"))) {
				list.add(Data.row("f_id", book.get("f_id"), "f_name", book.get("f_title"), "f_introduction", book.get("f_content"), "f_picurl", book.get("f_img")));
			}
			return Data.answer("info", Data.row("f_name", cate.get("f_name")), "total", Data.pages(list, 10), "list", Data.page(list, r.num("p"), 10));
		});
		// the book, the other books of its category, and the first page of its reviews (total: pages)
		server.on("GetHbArtById", r -> {
			Data data = server.data;
			Map<String, Object> book = book(data, r.str("id"));
			Map<String, Object> cate = data.find("book_cates", "f_id", book.get("f_cid"));
			List<Object> related = new ArrayList<Object>();
			for (Map<String, Object> other : data.where("books", "f_cid", book.get("f_cid"))) {
				if (other != book) {
					related.add(Data.row("f_id", other.get("f_id"), "f_name", other.get("f_title"), "f_picurl", other.get("f_img")));
				}
			}
			List<Map<String, Object>> reviews = data.where("book_reviews", "f_book_id", book.get("f_id"));
			return Data.answer("info", Data.row("f_name", book.get("f_title"), "f_introduction", book.get("f_content"), "age", book.get("f_age"), "author", book.get("f_author"),
					"publish_time", book.get("f_publish_time"), "f_mark", book.get("f_mark"), "f_picurl", book.get("f_img"), "cate", cate == null ? new ArrayList<Object>()
							: Collections.singletonList(Data.row("f_name", cate.get("f_name")))),
					"interfix", related, "reviews", Data.row("total", Data.pages(reviews, 5), "list", Data.page(reviews, 0, 5)));
		});
		server.on("GetHbReviewsById", r -> Data.answer("list", Data.page(server.data.where("book_reviews", "f_book_id", book(server.data, r.str("id")).get("f_id")), r.num("page"), 5)));
		// all in the query: token is the session's sid
		server.on("SetFavoriteBy", r -> {
			Data data = server.data;
			Map<String, Object> user = byToken(data, r);
			Map<String, Object> book = book(data, r.str("aid"));
			for (Map<String, Object> favorite : data.where("favorites", "f_uid", user.get("f_id"))) {
				if (Data.same(favorite.get("f_from"), r.str("from")) && Data.same(favorite.get("f_aid"), book.get("f_id"))) {
					throw new Refused("您已经收藏过了");
				}
			}
			data.insert("favorites", Data.row("f_uid", user.get("f_id"), "f_from", r.str("from"), "f_aid", book.get("f_id"), "f_title", book.get("f_title"), "f_timefield", Data.now()));
			return Data.answer("msg", "收藏成功");
		});
		// a book's review by the logged-in user (token as above): stars 1 to 5 and a text, listed after the book's other reviews
		server.on("SetHbReview", r -> {
			Data data = server.data;
			Map<String, Object> user = byToken(data, r);
			Map<String, Object> book = book(data, r.str("id"));
			if (r.num("mark") < 1 || r.num("mark") > 5 || r.str("content").trim().isEmpty()) {
				throw new Refused("请选择星级并填写点评内容");
			}
			data.insert("book_reviews", Data.row("f_book_id", book.get("f_id"), "f_uid", user.get("f_id"), "f_uname", user.get("f_loginname"), "f_comment", r.str("content"),
					"f_mark", r.num("mark"), "f_timefield", Data.now(), "f_avatar_img", user.get("f_avatar")));
			return Data.answer("msg", "点评成功");
		});
		// the old topic page: the topic itself is the first post; the event it announces, if any
		server.on("GetTopicById", r -> {
			Data data = server.data;
			Map<String, Object> topic = data.find("topics", "f_id", r.str("id"));
			if (topic == null) {
				throw new Refused("帖子不存在");
			}
			List<Map<String, Object>> replies = data.where("replies", "f_topic_id", topic.get("f_id"));
			List<Object> posts = new ArrayList<Object>();
			posts.add(post(data, topic));
			for (Map<String, Object> reply : replies) {
				posts.add(post(data, reply));
			}
			if (r.num("page") == 0) {
				topic.put("f_views", Data.number(topic.get("f_views")) + 1);
			}
			Map<String, Object> event = data.find("activities", "f_topic_id", topic.get("f_id"));
			return Data.answer("topic", Data.row("f_id", topic.get("f_id"), "f_title", topic.get("f_title"), "f_reviews", replies.size(), "f_views", topic.get("f_views")),
					"review", Data.page(posts, r.num("page"), 10), "total", Data.pages(posts, 10), "activity", event == null ? null : Data.row("f_type_id", event.get("f_type_id")));
		});
		// the sign-up of a logged-in user: its form (by the event's type) must be complete, once per user
		server.on("signUp", r -> {
			Data data = server.data;
			Map<String, Object> user = data.auth(r);
			Map<String, Object> event = open(data, r.str("topicid"));
			int type = Data.number(event.get("f_type_id"));
			String[] required = type == 2 ? new String[] { "phone", "act_name", "act_age", "act_sex", "act_date", "act_payment" }
					: type == 1 || type == 3 ? new String[] { "phone", "act_name", "act_age", "act_sex", "act_info", "act_help" } : new String[0];
			for (String key : required) {
				if (!r.has(key)) {
					throw new Refused("请填写完整的报名信息");
				}
			}
			for (Map<String, Object> signup : data.where("signups", "f_aid", event.get("f_topic_id"))) {
				if (Data.same(signup.get("f_uid"), user.get("f_id"))) {
					throw new Refused("您已经报名过了");
				}
			}
			Map<String, Object> signup = data.insert("signups", Data.row("f_aid", event.get("f_topic_id"), "f_uid", user.get("f_id"), "f_name", r.str("act_name"),
					"f_phone", r.str("phone"), "f_passed", 0, "f_timefield", Data.now(), "f_memo", r.str("fmemo")));
			for (String key : r.params.keySet()) {
				if (key.startsWith("act_")) {
					signup.put(key, r.str(key));
				}
			}
			return data.answer(user, "msg", "报名成功");
		});
		server.on("GetActivityById", r -> {
			Map<String, Object> event = event(server.data, r.str("activityid"));
			return Data.answer("info", Data.row("f_title", event.get("f_title"), "f_is_end", event.get("f_is_end"), "f_is_login", event.get("f_is_login"), "f_is_address", event.get("f_is_address")));
		});
		server.on("sendsmsmore", r -> signUpByPhone(server.data, r, false));
		server.on("validatemore", r -> signUpByPhone(server.data, r, true));
	}

	/* The sign-up form of ActivityViewInfoReg: a phone not yet known gets an SMS code (validate 1) and signs up with it
	 * (successid 1); a known one signs up at once (successid 2). Once per phone and event. */
	static Object signUpByPhone(Data data, Req r, boolean validate) {
		Map<String, Object> event = open(data, r.str("topicid"));
		String phone = r.str("phone");
		if (!r.has("name") || !r.has("expected") || phone.isEmpty() || !r.has("address") && Data.number(event.get("f_is_address")) == 1) {
			throw new Refused("请填写完整的报名信息");
		}
		if (Data.number(event.get("f_is_login")) == 1 && data.find("users", "f_id", r.str("userid")) == null) {
			throw new Refused("请先登录");
		}
		for (Map<String, Object> signup : data.where("signups", "f_aid", event.get("f_topic_id"))) {
			if (Data.same(signup.get("f_phone"), phone)) {
				throw new Refused("该手机号已经报名");
			}
		}
		Map<String, Object> sent = data.find("signup_codes", "f_phone", phone);
		if (validate) {
			if (sent == null || !Data.same(sent.get("f_code"), r.str("checknum"))) {
				throw new Refused("验证码错误");
			}
			data.table("signup_codes").remove(sent);
		} else if (data.find("signups", "f_phone", phone) == null) {
			if (sent == null) {
				sent = data.insert("signup_codes", Data.row("f_phone", phone));
			}
			sent.put("f_code", data.digits(6));
			// The code is printed to the server's console, not sent by SMS, so a tester reads it
			// from the log and passes it as checknum to validatemore.
			System.out.println("SMS to " + phone + ": 活动报名验证码 " + sent.get("f_code"));
			return Data.answer("validate", 1);
		}
		data.insert("signups", Data.row("f_aid", event.get("f_topic_id"), "f_uid", r.str("userid"), "f_name", r.str("name"), "f_phone", phone, "f_passed", 0,
				"f_timefield", Data.now(), "f_expected", r.str("expected"), "f_address", r.str("address")));
		return Data.answer("successid", validate ? 1 : 2);
	}

	/** The event announced by the topic. */
	static Map<String, Object> event(Data data, String topicId) {
		Map<String, Object> event = data.find("activities", "f_topic_id", topicId);
		if (event == null) {
			throw new Refused("活动不存在");
		}
		return event;
	}

	/** The event, refused once it has ended. */
	static Map<String, Object> open(Data data, String topicId) {
		Map<String, Object> event = event(data, topicId);
		if (Data.number(event.get("f_is_end")) == 1) {
			throw new Refused("活动已经结束");
		}
		return event;
	}

	/** The user of the query's userid whose session's sid is the query's token, else refused. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> byToken(Data data, Req r) {
		Map<String, Object> user = data.find("users", "f_id", r.str("userid"));
		Map<String, Object> session = user == null ? null : (Map<String, Object>) user.get("session");
		if (session == null || !Data.same(session.get("sid"), r.str("token"))) {
			throw new Refused(-1, "登录已失效，请重新登录");
		}
		return user;
	}

	static Map<String, Object> book(Data data, String id) {
		Map<String, Object> book = data.find("books", "f_id", id);
		if (book == null) {
			throw new Refused("图书不存在");
		}
		return book;
	}

	/** A post as the old topic page shows it, with its author's avatar. */
	static Map<String, Object> post(Data data, Map<String, Object> post) {
		Map<String, Object> author = data.find("users", "f_id", post.get("f_user_id"));
		return Data.row("f_id", post.get("f_id"), "f_uname", post.get("f_uname"), "f_avatar", author == null ? "" : author.get("f_avatar"),
				"f_content", post.get("f_content"), "timefield", post.get("f_timefield"));
	}
}
