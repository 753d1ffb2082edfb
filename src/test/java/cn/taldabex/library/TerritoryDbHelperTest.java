/*
 * Checks TerritoryDbHelper. ensureDatabase puts territory.db in the app's files directory, and the
 * opened database has provinces under parent id 1, at least one city under each province, and the
 * expected name for id 2.
 */
package cn.taldabex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TerritoryDbHelperTest {

	@Test
	public void copiesTheDatabaseAndAnswersTheProvinceAndCityQueries() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TerritoryDbHelper helper = new TerritoryDbHelper(activity);
		helper.ensureDatabase();
		assertTrue(new File(activity.getFilesDir(), "territory.db").exists());

		SQLiteDatabase database = helper.openDatabase();
		Cursor provinces = database.rawQuery("select f_id,f_description from em_territory where f_parent_id = 1", null);
		// Every province row must have a non-zero id and at least one city whose f_parent_id is
		// that id.
		assertTrue(provinces.getCount() > 0);
		while (provinces.moveToNext()) {
			int province = Integer.parseInt(provinces.getString(provinces.getColumnIndex("f_id")));
			assertTrue(province != 0);
			// The province id is bound as a string argument, because rawQuery takes only strings.
			Cursor cities = database.rawQuery("select f_id,f_description from em_territory where f_parent_id = ?",
					new String[] { String.valueOf(province) });
			assertTrue(provinces.getString(1) + " has cities", cities.getCount() > 0);
			// Each city cursor is closed inside the loop, so at most one is open at a time.
			cities.close();
		}
		provinces.close();
		// Id 2 is looked up by value, and its description is read from column 1 after moveToFirst.
		Cursor beijing = database.rawQuery("select f_id,f_description from em_territory where f_id = ?", new String[] { "2" });
		beijing.moveToFirst();
		assertEquals("北京", beijing.getString(1));
		helper.close();
	}
}
