/* Part of the forum API stand-in (stubs/server): what the app sends and asks at its start. */
package forum;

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
