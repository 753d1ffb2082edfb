/* Part of the forum API stand-in (stubs/server): registration, login, third-party sign-in and binding, passwords, daily sign-in, search. */
package forum;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * register() binds each request name to a lambda on ForumServer. Each lambda reads its fields
 * through Req, changes rows of the users, sms and signs tables of server.data, and answers through
 * Data.login or Data.answer, or refuses by throwing Refused with an error code and message. The
 * openfrom value 0 to 2 picks the users field in OPEN that holds that platform's open id. The
 * phone steps depend on call order: PhoneSendSms stores a six-digit code and resets f_passed, and
 * PhoneValidate stamps f_passed. After that, register and ResetPassword accept the phone only
 * while validated() still holds, and ResetPassword then removes the sms row.
 */
class AccountActions {
	// the users field holding the open id of each openfrom: 0 QQ, 1 Sina Weibo, 2 WeChat
	static final String[] OPEN = { "f_qq_openid", "f_sina_openid", "f_wx_openid" };
	static final int SIGN_POINTS = 5;

	static void register(ForumServer server) {
		server.on("login", r -> server.data.login(checked(server.data, r)));
		// logs in the account bound to the open id; else registers one under the third-party nickname, refused when it is taken
		server.on("LoginByOpen", r -> {
			Map<String, Object> user = server.data.find("users", OPEN[r.num("openfrom")], r.str("openid"));
			return user != null ? server.data.login(user) : openUser(server.data, r, 1);
		});
		server.on("OpenAutoLogin", r -> openUser(server.data, r, 2));
		server.on("BindAccount", r -> {
			Map<String, Object> user = checked(server.data, r);
			user.put(OPEN[r.num("openfrom")], r.str("openid"));
			return server.data.login(user);
		});
		// error 0: the phone belongs to an account
		server.on("IsRegByPhone", r -> {
			if (!r.has("phone") || server.data.find("users", "f_phone", r.str("phone")) == null) {
				throw new Refused(1, "该手机号尚未注册");
			}
			return Data.answer();
		});
		server.on("PhoneSendSms", r -> {
			Data data = server.data;
			Map<String, Object> sms = data.find("sms", "f_phone", r.str("phone"));
			if (sms == null) {
				sms = data.insert("sms", Data.row("f_phone", r.str("phone")));
			}
			sms.put("f_code", data.digits(6));
			sms.put("f_passed", 0);
			System.out.println("SMS to " + r.str("phone") + ": " + sms.get("f_code"));
			return Data.answer("msg", "验证码已发送");
		});
		server.on("PhoneValidate", r -> {
			Map<String, Object> sms = server.data.find("sms", "f_phone", r.str("phone"));
			if (sms == null || !r.has("code") || !Data.same(sms.get("f_code"), r.str("code"))) {
				throw new Refused(1, "验证码错误");
			}
			sms.put("f_passed", Data.now());
			return Data.answer();
		});
		server.on("register", r -> {
			Data data = server.data;
			String name = r.str("regname");
			if (name.isEmpty()) {
				throw new Refused(1, "用户名不能为空");
			}
			if (data.find("users", "f_loginname", name) != null) {
				throw new Refused(1, "该用户名已被注册");
			}
			if (r.has("phone") && data.find("users", "f_phone", r.str("phone")) != null) {
				throw new Refused(1, "该手机号已被注册");
			}
			newPassword(r.str("regpwd"), r.str("rpwd"));
			Map<String, Object> user = data.newUser(name, r.str("regpwd"));
			user.put("f_phone", validated(data, r.str("phone")) ? r.str("phone") : "");
			if (r.has("openid")) {
				user.put(OPEN[r.num("openfrom")], r.str("openid"));
			}
			place(user, r);
			return data.login(user);
		});
		server.on("terms", r -> Data.answer("sHTML", server.data.table("terms").get(0).get("f_content")));
		// a new password for the phone's account, only just after the phone passed PhoneValidate
		server.on("ResetPassword", r -> {
			Data data = server.data;
			Map<String, Object> user = data.find("users", "f_phone", r.str("phone"));
			if (user == null || !validated(data, r.str("phone"))) {
				throw new Refused(1, "请先验证手机号码");
			}
			newPassword(r.str("inputpwd"), r.str("rinputpwd"));
			user.put("f_password", r.str("inputpwd"));
			data.table("sms").remove(data.find("sms", "f_phone", r.str("phone")));
			return Data.answer("msg", "密码重置成功");
		});
		// setpasswd 1: the account has no password of its own yet
		server.on("CheckPwds", r -> {
			Map<String, Object> user = server.data.auth(r);
			return server.data.answer(user, "setpasswd", hasPassword(user) ? 0 : 1);
		});
		server.on("EditPassword", r -> {
			Map<String, Object> user = server.data.auth(r);
			if (hasPassword(user) && !Data.same(user.get("f_password"), r.str("oldpwd"))) {
				throw new Refused(1, "原密码错误");
			}
			newPassword(r.str("inputpwd"), r.has("rinputpwd") ? r.str("rinputpwd") : r.str("surepwd"));
			user.put("f_password", r.str("inputpwd"));
			return server.data.answer(user, "msg", "密码修改成功");
		});
		server.on("GetPlatformLimit", r -> {
			Map<String, Object> user = server.data.find("users", "f_id", r.str("userid"));
			if (user == null) {
				throw new Refused(1, "用户不存在");
			}
			return Data.answer("info", Data.row("have_passwd", hasPassword(user) ? 0 : 1, "qq", bound(user, 0), "wb", bound(user, 1), "wx", bound(user, 2)));
		});
		server.on("BindAccountByLogined", r -> {
			Map<String, Object> user = server.data.auth(r);
			Map<String, Object> owner = server.data.find("users", OPEN[r.num("openfrom")], r.str("openid"));
			if (owner != null && owner != user) {
				throw new Refused(1, "该账号已绑定其他用户");
			}
			user.put(OPEN[r.num("openfrom")], r.str("openid"));
			return server.data.answer(user, "msg", "绑定成功");
		});
		// error 1: the account has no password, so it must set one before it gives up a sign-in
		server.on("UnBindAccount", r -> {
			Map<String, Object> user = server.data.find("users", "f_id", r.str("uid"));
			if (user == null) {
				throw new Refused(2, "用户不存在");
			}
			if (!hasPassword(user)) {
				throw new Refused(1, "请先设置密码");
			}
			user.remove(OPEN[r.num("openfrom")]);
			return Data.answer("msg", "解绑成功");
		});
		// f_length: the days signed in a row up to today
		server.on("signcheck", r -> {
			Map<String, Object> user = server.data.auth(r);
			Set<String> days = new HashSet<String>();
			for (Map<String, Object> sign : server.data.where("signs", "f_uid", user.get("f_id"))) {
				days.add(String.valueOf(sign.get("f_day")));
			}
			LocalDate day = days.contains(LocalDate.now().toString()) ? LocalDate.now() : LocalDate.now().minusDays(1);
			int length = 0;
			for (; days.contains(day.toString()); day = day.minusDays(1)) {
				length++;
			}
			return server.data.answer(user, "sign", Data.row("f_length", length));
		});
		server.on("sign", r -> {
			Data data = server.data;
			Map<String, Object> user = data.auth(r);
			String today = LocalDate.now().toString();
			if (!r.has("sign")) {
				throw new Refused(1, "签到内容不能为空");
			}
			for (Map<String, Object> sign : data.where("signs", "f_uid", user.get("f_id"))) {
				if (today.equals(sign.get("f_day"))) {
					throw new Refused(1, "您今天已经签到过了!");
				}
			}
			data.insert("signs", Data.row("f_uid", user.get("f_id"), "f_day", today, "f_text", r.str("sign"), "f_timefield", Data.now()));
			data.addPoints(user, SIGN_POINTS, "签到");
			return data.answer(user, "msg", "签到成功，积分+" + SIGN_POINTS);
		});
		// t: 1 knowledge articles, 2 forum topics, 3 picture books; total is the number of pages
		server.on("search", r -> {
			List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> row : server.data.table(r.num("t") == 2 ? "topics" : r.num("t") == 3 ? "books" : "articles")) {
				if (r.has("wd") && (String.valueOf(row.get("f_title")) + row.get("f_content")).contains(r.str("wd"))) {
					found.add(row);
				}
			}
			return Data.answer("total", Data.pages(found, 10), "arrMusicList", Data.page(found, r.num("page"), 10));
		});
	}

	/** The account the name (or phone) and password belong to, else refused. */
	static Map<String, Object> checked(Data data, Req r) {
		for (Map<String, Object> user : data.table("users")) {
			if ((Data.same(user.get("f_loginname"), r.str("useremail")) || Data.same(user.get("f_phone"), r.str("useremail")))
					&& hasPassword(user) && Data.same(user.get("f_password"), r.str("userpwd"))) {
				return user;
			}
		}
		throw new Refused(1, "用户名或密码错误");
	}

	/** A new account for the open id under the name regname, logged in; refused with `taken` when the name is in use. */
	static Map<String, Object> openUser(Data data, Req r, int taken) {
		String name = r.str("regname");
		if (name.isEmpty() || "null".equals(name)) {
			throw new Refused(1, "用户名不能为空");
		}
		if (data.find("users", "f_loginname", name) != null) {
			throw new Refused(taken, "您的账户昵称已经被占用，请填写新的昵称");
		}
		Map<String, Object> user = data.newUser(name, "");
		user.put(OPEN[r.num("openfrom")], r.str("openid"));
		user.put("f_avatar", "null".equals(r.str("profileImage")) ? "" : r.str("profileImage"));
		place(user, r);
		return data.login(user);
	}

	static void place(Map<String, Object> user, Req r) {
		user.put("f_province", r.num("province"));
		user.put("f_city", r.num("city"));
		if (r.has("bdstatus")) {
			user.put("f_status", r.str("bdstatus"));
		}
	}

	static void newPassword(String password, String confirm) {
		if (!password.equals(confirm)) {
			throw new Refused(1, "两次输入密码不同");
		}
		if (password.length() < 6) {
			throw new Refused(1, "密码不能少于6个字符");
		}
	}

	static boolean hasPassword(Map<String, Object> user) {
		return String.valueOf(user.get("f_password")).length() > 0;
	}

	static int bound(Map<String, Object> user, int openfrom) {
		return user.get(OPEN[openfrom]) != null ? 1 : 0;
	}

	/** Whether the phone passed PhoneValidate in the last ten minutes. */
	static boolean validated(Data data, String phone) {
		Map<String, Object> sms = data.find("sms", "f_phone", phone);
		return sms != null && Data.number(sms.get("f_passed")) > Data.now() - 600;
	}
}
