/*
 * Robolectric tests of the book detail screen against the server's data. open starts the screen
 * for a book id and waits for its details to arrive. The tests check paged reviews behind a
 * footer, that a review is refused while logged out and then stored and listed once logged in, and
 * that adding a favourite needs a login and happens only once.
 */
package cn.taldabex.activity.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.taldabex.TestServer;
import cn.taldabex.activity.user.UserLoginActivity;
import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.ReviewDialog;

import forum.Data;
import forum.ForumServer;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HBBookIndexTest {

	/**
	 * A non-empty title shows that the detail response has been applied.
	 */
	static HBBookIndex open(int id) throws Exception {
		HBBookIndex book = Robolectric.buildActivity(HBBookIndex.class, new Intent(RuntimeEnvironment.getApplication(), HBBookIndex.class).putExtra("id", id)).setup().get();
		TestServer.idleUntil(() -> ((TextView) book.findViewById(R.id.title)).getText().length() > 0);
		return book;
	}

	static String text(HBBookIndex book, int id) {
		return ((TextView) book.findViewById(id)).getText().toString();
	}

	@Test
	public void aBookWithItsReviewsPageByPage() throws Exception {
		ForumServer server = TestServer.start();
		for (int i = 0; i < 4; i++) {
			// Book 1 already has 2 seeded reviews, so these four make 6 in all. The screen shows 5
			// first, with the footer visible.
			server.data.insert("book_reviews", Data.row("f_book_id", 1, "f_uname", "妈妈" + i, "f_comment", "好看", "f_mark", 3, "f_timefield", 1714000000));
		}
		HBBookIndex book = open(1);
		assertEquals("猜猜我有多爱你", text(book, R.id.title));
		assertEquals("山姆·麦克布雷尼", text(book, R.id.author));
		assertEquals(5f, ((RatingBar) book.findViewById(R.id.ratingBar)).getRating(), 0f);
		ListView reviews = (ListView) book.findViewById(R.id.listview);
		assertEquals(5, reviews.getAdapter().getCount());
		assertEquals(View.VISIBLE, book.findViewById(R.id.foodview).getVisibility());

		// Clicking the footer text loads the remaining review. The footer is then hidden because
		// none are left.
		book.findViewById(R.id.xlistview_footer_hint_textview).performClick();
		TestServer.idleUntil(() -> reviews.getAdapter().getCount() == 6);
		assertEquals(View.GONE, book.findViewById(R.id.foodview).getVisibility());
		// Position 5 is the last review inserted, so rows follow insertion order.
		assertEquals("妈妈3", ((TextView) reviews.getAdapter().getView(5, null, reviews).findViewById(R.id.user_name)).getText().toString());
	}

	@Test
	public void aReviewIsRefusedWithoutLoginAndOnceLoggedInIsStoredAndShownWithTheOthers() throws Exception {
		ForumServer server = TestServer.start();
		HBBookIndex book = open(1);
		review(book, 4, "宝宝很喜欢");
		// No session is stored yet, so the server refuses the review with the expired-login toast.
		// The count staying at 2 confirms nothing was saved.
		TestServer.idleUntil(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, server.data.where("book_reviews", "f_book_id", 1).size());

		// loggedIn writes uid, sid, code and btime to the device store, so the next review is sent
		// with them.
		Map<String, Object> user = TestServer.loggedIn("乐乐妈");
		review(book, 4, "宝宝很喜欢");
		ListView reviews = (ListView) book.findViewById(R.id.listview);
		// 3 is the 2 seeded reviews plus the new one.
		TestServer.idleUntil(() -> reviews.getAdapter().getCount() == 3);
		Map<String, Object> stored = server.data.find("book_reviews", "f_comment", "宝宝很喜欢");
		// Joining both values into one string checks the reviewer's uid and the 4-star mark in a
		// single assertion.
		assertEquals(user.get("f_id") + " 4", stored.get("f_uid") + " " + stored.get("f_mark"));
		// The new review appears at position 2, after the seeded ones.
		View row = reviews.getAdapter().getView(2, null, reviews);
		assertEquals("乐乐妈 宝宝很喜欢", ((TextView) row.findViewById(R.id.user_name)).getText() + " " + ((TextView) row.findViewById(R.id.user_content)).getText());
		assertEquals(4f, ((RatingBar) row.findViewById(R.id.user_rating)).getRating(), 0f);
	}

	/**
	 * Opens the review dialog, sets the star rating and text, and commits. The dialog must close
	 * on commit whether or not the server accepts the review.
	 */
	static void review(HBBookIndex book, int stars, String text) {
		book.findViewById(R.id.dianpingBtn).performClick();
		ReviewDialog dialog = (ReviewDialog) ShadowDialog.getLatestDialog();
		((RatingBar) dialog.findViewById(R.id.rating)).setRating(stars);
		((EditText) dialog.findViewById(R.id.edit)).setText(text);
		dialog.findViewById(R.id.commit).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void addingTheBookToMyFavoritesOnceAndOnlyWhenLoggedIn() throws Exception {
		ForumServer server = TestServer.start();
		HBBookIndex book = open(2);
		// While logged out the button opens the login screen instead of sending a request.
		book.findViewById(R.id.collect).performClick();
		assertEquals(UserLoginActivity.class.getName(), shadowOf(book).getNextStartedActivity().getComponent().getClassName());

		Map<String, Object> user = TestServer.loggedIn("豆豆妈");
		book.findViewById(R.id.collect).performClick();
		TestServer.idleUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		List<Map<String, Object>> favorites = server.data.where("favorites", "f_uid", user.get("f_id"));
		assertEquals(1, favorites.size());
		// The favourite records its source as "H" and, through String.valueOf, the book id "2",
		// whether the id was stored as a number or as text.
		assertEquals("H", favorites.get(0).get("f_from"));
		assertEquals("2", String.valueOf(favorites.get(0).get("f_aid")));
		assertEquals("好饿的毛毛虫", favorites.get(0).get("f_title"));

		// A second tap must be refused with "您已经收藏过了" and must leave exactly one favourite row.
		book.findViewById(R.id.collect).performClick();
		TestServer.idleUntil(() -> "您已经收藏过了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, server.data.where("favorites", "f_uid", user.get("f_id")).size());
	}
}
