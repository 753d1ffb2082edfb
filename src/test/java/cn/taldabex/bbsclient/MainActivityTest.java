/*
 * Drives the main screen's start-up against the local forum test server in two cases: a first
 * start with no stored province, and a later start with province and city already stored. The
 * first case follows the location fix into the background service and through the city picker. It
 * then checks that the device row the server stores combines the picked place with the GPS fix and
 * the saved address. The second case checks the splash download, the splash screen's
 * click-through, and the two-way link between the bottom tabs and the view pager.
 */
package cn.taldabex.bbsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.taldabex.TestServer;
import cn.taldabex.library.UserDataStore;
import cn.taldabex.library.WheelView;
import cn.taldabex.service.LocationGPSService;

import forum.ForumServer;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void firstStartAsksTheProvinceAndCityThenTellsTheServerWhereTheDeviceIs() throws Exception {
		final ForumServer server = TestServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// Permission and a last-known GPS fix must be in place before the activity starts, because
		// the service started from it reads them. The fix's longitude and latitude reappear in the
		// final assertion.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location place = new Location(LocationManager.GPS_PROVIDER);
		place.setLongitude(113.32);
		place.setLatitude(23.13);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, place);
		// UserDataStore takes the value first and the key second. This address is expected back
		// unchanged in the server's device row.
		new UserDataStore(app).putString("天河区 体育西路&1号", "nAddress");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Robolectric records started services without running them, so the service is created
		// here from the intent MainActivity issued.
		Robolectric.buildService(LocationGPSService.class, shadowOf(main).getNextStartedService()).create();

		// With no province stored, the city picker opens, and its back extra is false.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertFalse(next.getBooleanExtra("back", true));
		Activity city = Robolectric.buildActivity(ActCityActivity.class, next).setup().get();
		WheelView wheel = (WheelView) city.findViewById(R.id.wheelView);
		city.findViewById(R.id.reg_province).performClick();
		// The fourth province is picked and the city is confirmed at the wheel's current item. The
		// city label must then show exactly the item the wheel holds.
		wheel.setCurrentItem(3);
		city.findViewById(R.id.button_type_ok).performClick();
		city.findViewById(R.id.reg_city).performClick();
		city.findViewById(R.id.button_type_ok).performClick();
		assertEquals(wheel.getAdapter().getItem(wheel.getCurrentItem()), ((TextView) city.findViewById(R.id.reg_city)).getText().toString());
		city.findViewById(R.id.button_ok).performClick();
		assertTrue(city.isFinishing());

		// The upload happens off the main thread, so the test polls until the server holds a
		// device row for the chosen province.
		TestServer.idleUntil(() -> server.data.find("devices", "province", "5") != null);
		Map<String, Object> device = server.data.find("devices", "province", "5");
		// One joined string checks the stored province and city names and every device field at
		// once, so a mismatch shows all the values together.
		assertEquals("广东 广州 5 109 113.32 23.13 天河区 体育西路&1号", new UserDataStore(app).getString("provinceText") + " " + new UserDataStore(app).getString("cityText")
				+ " " + device.get("province") + " " + device.get("city") + " " + device.get("nLongitude") + " " + device.get("nLatitude") + " " + device.get("nAddress"));
	}

	@Test
	public void laterStartShowsTheSplashPictureTheConfigNamedAndTheTabsSwitchPages() throws Exception {
		final ForumServer server = TestServer.start();
		UserDataStore prefs = new UserDataStore(RuntimeEnvironment.getApplication());
		// A stored province and city mark this as a later start, so MainActivity opens the splash
		// screen instead of the picker.
		prefs.putInt(2, "province");
		prefs.putInt(100, "city");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(LogoActvity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		final File picture = new File(main.getFilesDir(), "splash_beijing");
		TestServer.idleUntil(() -> {
			// Each poll advances the main looper by 200 ms so that delayed posts run. It stops
			// once the splash file is saved and the server has the device row for city 100.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return picture.exists() && server.data.find("devices", "city", "100") != null;
		});
		assertEquals("splash_beijing.png", prefs.getString("picName"));

		// The splash screen shows the saved picture as the first child of its content view.
		// Clicking it opens the item with aid 1 and finishes the splash.
		Activity logo = Robolectric.buildActivity(LogoActvity.class).setup().get();
		ImageView image = (ImageView) ((ViewGroup) logo.findViewById(android.R.id.content)).getChildAt(0);
		assertNotNull(image.getDrawable());
		image.performClick();
		assertEquals("1", shadowOf(logo).getNextStartedActivity().getStringExtra("aid"));
		assertTrue(logo.isFinishing());

		// Tab buttons and pager stay in step both ways: the user button selects page 3, and moving
		// the pager to page 1 checks the recommendation button.
		main.findViewById(R.id.rBtn_user).performClick();
		assertEquals(3, main.viewPager.getCurrentItem());
		main.viewPager.setCurrentItem(1);
		assertTrue(((RadioButton) main.findViewById(R.id.rBtn_rec)).isChecked());
	}
}
