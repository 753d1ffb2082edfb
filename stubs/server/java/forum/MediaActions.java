/* Part of the forum API stand-in (stubs/server): audio books and their tracks, the shop's goods. */
package forum;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

class MediaActions {

	static void register(ForumServer server) {
		// the shop's home: banners, categories and a page of goods (the audio books screen reads the banners)
		server.on("getHomeList", r -> {
			Data data = server.data;
			return Data.answer("info", Data.row("commend", data.table("shop_banners"), "cate", data.table("shop_cates"),
					"goods_info", Data.page(data.table("goods"), r.num("page"), 10)));
		});
		// a page of one category's goods
		server.on("getCateList", r -> Data.answer("goods_info", Data.page(server.data.where("goods", "cate_id", r.str("cate_id")), r.num("page"), 10)));
		// a track with its book's cover
		server.on("GetMusicById", r -> {
			Data data = server.data;
			Map<String, Object> track = new LinkedHashMap<String, Object>(track(data, r.str("id")));
			track.put("musicCover", url(data, data.find("audiobooks", "f_id", track.get("f_book_id")).get("f_cover")));
			return Arrays.asList(track);
		});
		// the address the track's file is served at, as plain text
		server.on("GetMusicURL", r -> url(server.data, track(server.data, r.str("id")).get("f_url")));
	}

	static Map<String, Object> track(Data data, String id) {
		Map<String, Object> track = data.find("tracks", "f_id", id);
		if (track == null) {
			throw new Refused(1, "曲目不存在");
		}
		return track;
	}

	static String url(Data data, Object path) {
		return String.valueOf(path).startsWith("/") ? data.baseUrl + path : String.valueOf(path);
	}
}
