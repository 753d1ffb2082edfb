/* Part of the forum API stand-in (stubs/server): points ledger, gifts and their exchange. */
package forum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class PointsActions {
	// exchange record states by f_flag, as the record screens label them
	static final String[] FLAGS = { "申请中", "兑换成功", "审核未通过", "审核中", "发货中", "货物退回" };

	static void register(ForumServer server) {
		// balance, level, the earning rules and notices of a user (by id, no session)
		server.on("GetUserScoreLimit", r -> {
			Data data = server.data;
			Map<String, Object> user = data.find("users", "f_id", r.str("userid"));
			if (user == null) {
				throw new Refused("用户不存在");
			}
			int fortune = Data.number(user.get("f_fortune"));
			Map<String, Object> level = null, next = null;
			for (Map<String, Object> row : data.table("levels")) {
				if (fortune >= Data.number(row.get("f_min"))) {
					level = row;
				} else if (next == null) {
					next = row;
				}
			}
			List<Object> notices = new ArrayList<Object>();
			notices.add("您当前的等级：LV." + level.get("f_level_num") + " " + level.get("f_level"));
			if (next != null) {
				notices.add("再得" + (Data.number(next.get("f_min")) - fortune) + "积分可升至LV." + next.get("f_level_num") + " " + next.get("f_level"));
			}
			Map<String, Object> answer = Data.answer("user", Data.row("f_avatar", user.get("f_avatar"), "f_loginname", user.get("f_loginname"), "f_fortune", fortune,
					"f_level", level.get("f_level"), "f_level_num", level.get("f_level_num")), "notices", notices);
			for (Map<String, Object> rule : data.table("scorerules")) {
				answer.put((String) rule.get("f_key"), Data.row("points", rule.get("points"), "text", rule.get("text")));
			}
			return answer;
		});
		// the user's ledger, newest first
		server.on("GetMyJifenList", r -> {
			Data data = server.data;
			Map<String, Object> user = data.auth(r);
			List<Object> list = new ArrayList<Object>();
			for (Map<String, Object> row : newestFirst(data.where("jifen", "f_uid", user.get("f_id")))) {
				list.add(Data.row("f_desc", row.get("f_reason"), "f_amount", row.get("f_score"), "f_timefield", row.get("f_timefield")));
			}
			return data.answer(user, "total", Data.pages(list, 10), "list", Data.page(list, r.num("p"), 10));
		});
		server.on("GetGiftList", r -> {
			List<Map<String, Object>> gifts = server.data.table("gifts");
			return Data.answer("total", Data.pages(gifts, 6), "list", Data.page(gifts, r.num("page"), 6));
		});
		server.on("GetGiftById", r -> Data.answer("info", gift(server.data, r.str("id"))));
		server.on("GetGiftRules", r -> Data.answer("sHTML", server.data.table("giftrules").get(0).get("sHTML")));
		// both the new form (gift, the user's totals, contact) and the old one (error, msg, session) read this answer
		server.on("CheckGiftISAccord", r -> {
			Data data = server.data;
			Map<String, Object> user = data.auth(r);
			Map<String, Object> gift = gift(data, r.str("gid"));
			String refusal = refusal(user, gift);
			Map<String, Object> answer = data.answer(user, "gift", gift, "profile", Data.row("f_fortune", Data.number(user.get("f_fortune")),
					"f_prestige", Data.number(user.get("f_prestige"))), "contact", user.get("contact"));
			if (refusal != null) {
				answer.put("error", 1);
				answer.put("msg", refusal);
			}
			return answer;
		});
		// takes the points (and the flowers when the gift deducts them), lowers the stock and files a record 申请中
		server.on("ExchangeGift", r -> {
			Data data = server.data;
			Map<String, Object> user = data.auth(r);
			Map<String, Object> gift = gift(data, r.str("gid"));
			String refusal = refusal(user, gift);
			if (refusal != null) {
				throw new Refused(refusal);
			}
			if (!r.has("aName") || !r.has("aPhone") || !r.has("aAdd")) {
				throw new Refused("请填写收货人、电话和地址");
			}
			data.addPoints(user, -Data.number(gift.get("f_fortune")), "兑换礼品：" + gift.get("f_name"));
			if (Data.same(gift.get("f_is_deduct"), 1)) {
				user.put("f_prestige", Data.number(user.get("f_prestige")) - Data.number(gift.get("f_prestige")));
			}
			gift.put("f_storage", Data.number(gift.get("f_storage")) - 1);
			data.insert("giftrecords", Data.row("f_uid", user.get("f_id"), "f_gid", gift.get("f_id"), "f_name", gift.get("f_name"), "f_picurl", gift.get("f_picurl"),
					"f_fortune", gift.get("f_fortune"), "f_prestige", gift.get("f_prestige"), "f_pencil", gift.get("f_pencil"), "f_is_deduct", gift.get("f_is_deduct"),
					"f_uname", r.str("aName"), "f_phone", r.str("aPhone"), "f_address", r.str("aAdd"), "f_zip", r.str("aCode"), "f_mark", r.str("aMark"),
					"f_flag", "0", "f_timefield", Data.now()));
			return data.answer(user, "msg", "兑换申请已提交，我们将尽快处理！");
		});
		server.on("GetGiftRecordList", r -> {
			Data data = server.data;
			Map<String, Object> user = data.auth(r);
			List<Object> list = new ArrayList<Object>();
			for (Map<String, Object> row : newestFirst(data.where("giftrecords", "f_uid", user.get("f_id")))) {
				list.add(shown(row));
			}
			return data.answer(user, "total", Data.pages(list, 10), "list", Data.page(list, r.num("page"), 10));
		});
		// sent without userid: the record's owner must hold the session
		server.on("GetGiftRecordById", r -> {
			Map<String, Object> record = server.data.find("giftrecords", "f_id", r.str("pid"));
			if (record == null) {
				throw new Refused("兑换记录不存在");
			}
			r.params.put("userid", String.valueOf(record.get("f_uid")));
			return server.data.answer(server.data.auth(r), "info", shown(record));
		});
		server.on("AffirmReceiptGift", r -> {
			record(server.data, r, "4").put("f_flag", "1");
			return server.data.answer(server.data.auth(r), "msg", "已确认收货");
		});
		server.on("GiftAgainApply", r -> {
			record(server.data, r, "2", "5").put("f_flag", "0");
			return server.data.answer(server.data.auth(r), "msg", "已重新申请");
		});
		// gives back the points, the flowers and the stock
		server.on("CancelGiftRecord", r -> {
			Data data = server.data;
			Map<String, Object> user = data.auth(r);
			Map<String, Object> record = record(data, r, "0", "3");
			data.table("giftrecords").remove(record);
			data.addPoints(user, Data.number(record.get("f_fortune")), "取消兑换：" + record.get("f_name"));
			if (Data.same(record.get("f_is_deduct"), 1)) {
				user.put("f_prestige", Data.number(user.get("f_prestige")) + Data.number(record.get("f_prestige")));
			}
			Map<String, Object> gift = data.find("gifts", "f_id", record.get("f_gid"));
			gift.put("f_storage", Data.number(gift.get("f_storage")) + 1);
			return data.answer(user, "msg", "已取消申请");
		});
		server.on("GiftDeleteApply", r -> {
			server.data.table("giftrecords").remove(record(server.data, r, "2", "5"));
			return server.data.answer(server.data.auth(r), "msg", "已删除");
		});
	}

	static Map<String, Object> gift(Data data, String id) {
		Map<String, Object> gift = data.find("gifts", "f_id", id);
		if (gift == null) {
			throw new Refused("礼品不存在");
		}
		return gift;
	}

	static String refusal(Map<String, Object> user, Map<String, Object> gift) {
		if (Data.number(gift.get("f_storage")) <= 0) {
			return "该礼品已兑换完";
		}
		if (Data.number(user.get("f_fortune")) < Data.number(gift.get("f_fortune"))) {
			return "您的积分不足";
		}
		return Data.number(user.get("f_prestige")) < Data.number(gift.get("f_prestige")) ? "您的小红花不足" : null;
	}

	/** The user's record pid, refused unless its state is one of the flags. */
	static Map<String, Object> record(Data data, Req r, String... flags) {
		Map<String, Object> user = data.auth(r);
		Map<String, Object> record = data.find("giftrecords", "f_id", r.str("pid"));
		if (record == null || !Data.same(record.get("f_uid"), user.get("f_id"))) {
			throw new Refused("兑换记录不存在");
		}
		for (String flag : flags) {
			if (Data.same(record.get("f_flag"), flag)) {
				return record;
			}
		}
		throw new Refused("该兑换记录" + shown(record).get("flag_r") + "，不能进行此操作");
	}

	static Map<String, Object> shown(Map<String, Object> record) {
		Map<String, Object> row = Data.row("flag_r", FLAGS[Data.number(record.get("f_flag"))]);
		row.putAll(record);
		return row;
	}

	static List<Map<String, Object>> newestFirst(List<Map<String, Object>> rows) {
		Collections.reverse(rows);
		return rows;
	}
}
