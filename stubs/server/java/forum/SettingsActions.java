/* Part of the forum API stand-in (stubs/server): push switch, feedback, more apps, update check, share info. */
package forum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class SettingsActions {

	static void register(ForumServer server) {
		// whether the device (its push id, the app's token) gets pushes; on until it is switched off
		server.on("GetIsPush", r -> Data.answer("f_ispush", Data.number(device(server.data, r).get("f_ispush"))));
		server.on("SetIsPush", r -> {
			device(server.data, r).put("f_ispush", r.num("ispush"));
			return Data.answer();
		});
		server.on("Suggest", r -> {
			server.data.insert("suggests", Data.row("f_mail", r.str("mail"), "f_content", r.str("content"), "f_from", r.str("from"), "f_timefield", Data.now()));
			return Data.answer();
		});
		server.on("GetCommendImg", r -> {
			List<Map<String, Object>> apps = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> app : server.data.table("commend_apps")) {
				apps.add(Data.row("f_title", app.get("f_title"), "f_description", app.get("f_description"), "picurl", url(server.data, app.get("picurl")), "f_url", app.get("f_url")));
			}
			return Data.answer("info", apps);
		});
		// the update check (AppUpdater) sends only v; the password change goes to the account area's handler
		ForumServer.Action password = server.action("EditPassword");
		server.on("EditPassword", r -> {
			if (!r.has("v")) {
				return password == null ? null : password.handle(r);
			}
			Map<String, Object> newest = null;
			for (Map<String, Object> version : server.data.table("app_versions")) {
				if (newest == null || Data.number(version.get("f_version")) > Data.number(newest.get("f_version"))) {
					newest = version;
				}
			}
			return Data.answer("version", Data.number(newest.get("f_version")), "url", url(server.data, newest.get("f_url")));
		});
		// B the app, T a topic, Y an audio track (from and id in the query or the form)
		server.on("GetShareInfo", r -> {
			Data data = server.data;
			String from = r.str("from").equals("T") || r.str("from").equals("Y") ? r.str("from") : "B";
			Map<String, Object> share = data.find("share_texts", "from", from);
			Map<String, Object> info = Data.row("title", share.get("title"), "content", share.get("content"), "url", share.get("url"),
					"picurl", url(data, data.find("share_texts", "from", "B").get("picurl")));
			if (!from.equals("B")) {
				Map<String, Object> item = data.find(from.equals("T") ? "topics" : "tracks", "f_id", r.str("id"));
				if (item == null) {
					throw new Refused("分享的内容不存在");
				}
				info.put("title", item.get("f_title"));
				if (item.get("f_content") != null) {
					info.put("content", item.get("f_content"));
				}
				info.put("url", String.format(String.valueOf(share.get("url")), r.str("id")));
			}
			return Data.answer("info", info);
		});
	}

	static Map<String, Object> device(Data data, Req r) {
		Map<String, Object> device = data.find("devices", "code", r.str("token"));
		if (device == null) {
			device = data.insert("devices", Data.row("code", r.str("token")));
		}
		if (!device.containsKey("f_ispush")) {
			device.put("f_ispush", 1);
		}
		return device;
	}

	static String url(Data data, Object path) {
		return String.valueOf(path).startsWith("/") ? data.baseUrl + path : String.valueOf(path);
	}
}
