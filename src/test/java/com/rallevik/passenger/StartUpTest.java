/*
 * Exercises MainActivity startup with Robolectric and the in-process backend: version check,
 * network and GPS checks, city lookup, user data, service phone and breach count. Tests set the
 * backend, the device position or system services first, then build MainActivity and wait on
 * dialogs or application state. ServerExceptionDialog handling depends on the failure message.
 * assertExits swaps in a SecurityManager so a System.exit call becomes a catchable exception.
 */
package com.rallevik.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallevik.passenger.util.Preferences;
import com.rallevik.passenger.widget.AlertGPSDialog;
import com.rallevik.passenger.widget.ServerExceptionDialog;
import com.rallevik.passenger.widget.UpdateDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest extends AppTestSupport {

	@Test
	public void registeredUserStartUpLoadsCityAndUserData() {
		String userId = backend.addUser("13800001111");
		backend.addPlace(userId, "国贸大厦", 39.909, 116.461);
		backend.addPlace(userId, "西单商场", 39.910, 116.374);
		backend.addBreach(userId);
		MainActivity main = startMain(userId);
		// Two saved places make tv_hot_02 visible, and that is the signal that the places have
		// loaded.
		waitFor("the quick locations", () -> main.findViewById(R.id.tv_hot_02).getVisibility() == View.VISIBLE);

		// Each label shows the first character of a place name, newest place first; with only two
		// places, the third label stays hidden.
		assertEquals("西", ((TextView) main.findViewById(R.id.tv_hot_01)).getText().toString());
		assertEquals("国", ((TextView) main.findViewById(R.id.tv_hot_02)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.tv_hot_03).getVisibility());
		assertEquals("乘客1111", ((TextView) main.findViewById(R.id.tv_setting_nickname)).getText().toString());
		assertNotNull(((ImageView) main.findViewById(R.id.iv_setting_nickname)).getDrawable());
		PassengerApplication app = (PassengerApplication) main.getApplication();
		// The city lookup at this position gives code 131, and the request carries lng 116.404.
		assertEquals("131", app.getCityModel().getCityCode());
		assertEquals(userId, app.getUserId_2());
		assertEquals("116.404", backend.lastParams("commoncity/getlocationcity").get("lng"));
		waitFor("the service phone", () -> new Preferences(main).getServicePhone() != null);
		waitFor("the breach count", () -> app.getBreachCount() == 1);
		assertTrue(app.isBreach());
	}

	@Test
	public void forcedUpdateOffersTheDownloadAndCannotBeCancelled() {
		// A minimum version of 9.0 is above the version the app sends (1.0 below), which forces
		// the update dialog.
		backend.setMinVersion("9.0");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
		Dialog update = ShadowDialog.getLatestDialog();
		// The forced update dialog cannot be cancelled.
		assertFalse(shadowOf(update).isCancelable());
		update.findViewById(R.id.update_dialog_update).performClick();
		Intent download = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		// The update button opens the download address as ACTION_VIEW without finishing the main
		// screen.
		assertEquals("http://api.example:25599/download?file=passenger.apk", download.getDataString());
		assertEquals("1.0", backend.lastParams("passengerdata/isupdate").get("verno"));
		assertFalse(main.isFinishing());
		update.findViewById(R.id.update_dialog_cancel).performClick();
		// Only cancel ends the screen, and no city lookup was ever made, so a forced update blocks
		// the rest of startup.
		assertTrue(main.isFinishing());
		assertEquals(0, backend.requestCount("commoncity/getlocationcity"));
	}

	@Test
	public void aFailedVersionCheckStillLetsTheStartGoOn() {
		String userId = backend.addUser("13800001118");
		// A failed version check does not stop startup: the city still loads.
		backend.failNext("passengerdata/isupdate", "服务器忙");
		MainActivity main = startMain(userId);
		assertEquals("131", ((PassengerApplication) main.getApplication()).getCityModel().getCityCode());
	}

	@Test
	public void anUnansweredRequestTimesOutAndTheRequestsBehindItRun() {
		// The version request gets no answer. startMain still returns, and exactly one request was
		// made, so it timed out without a retry and the later requests ran.
		backend.stall("passengerdata/isupdate");
		startMain(backend.addUser("13800001119"));
		assertEquals(1, backend.requestCount("passengerdata/isupdate"));
	}

	@Test
	public void aCityServerWhoseNameHoldsItsPortServesTheStart() {
		deviceAt(31.23, 121.47); // 上海
		MainActivity main = startMain(backend.addUser("13800001120"));
		// The Shanghai position resolves to city code 289.
		assertEquals("289", ((PassengerApplication) main.getApplication()).getCityModel().getCityCode());
	}

	@Test
	public void withoutNetworkTheRetryWaitsForOneAndQuitEndsTheApp() {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the try button keeps the dialog up and the quit button calls
		// System.exit(0).
		shadowOf(cm).setDefaultNetworkActive(false);
		String userId = backend.addUser("13800001113");
		new Preferences(context()).setUserId(userId);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Dialog network = ShadowDialog.getLatestDialog();
		assertTrue(network instanceof MainActivity.NetworkDialog);
		network.findViewById(R.id.tv_network_dialog_try).performClick();
		assertTrue(network.isShowing());
		assertExits(() -> network.findViewById(R.id.tv_network_dialog_quit).performClick());

		shadowOf(cm).setDefaultNetworkActive(true);
		// Once the network is active, try closes the dialog and startup goes on to load the user.
		network.findViewById(R.id.tv_network_dialog_try).performClick();
		assertFalse(network.isShowing());
		waitFor("the user data", () -> ((PassengerApplication) main.getApplication()).getUser_2() != null);
	}

	@Test
	public void gpsDialogStaysUntilGpsStarts() {
		LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		// GPS is off, so startup stops at the GPS dialog; the settings button leaves it up, and no
		// city request is made meanwhile.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		String userId = backend.addUser("13800001114");
		new Preferences(context()).setUserId(userId);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the GPS dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertGPSDialog);
		Dialog gps = ShadowDialog.getLatestDialog();
		gps.findViewById(R.id.alert_dialog_set).performClick();
		assertTrue(gps.isShowing());
		assertFalse(shadowOf(gps).isCancelable());
		assertEquals(0, backend.requestCount("commoncity/getlocationcity"));

		// No tap follows: turning the provider on is enough for startup to resume and close the
		// dialog.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		waitFor("the user data", () -> ((PassengerApplication) main.getApplication()).getUser_2() != null);
		assertFalse(gps.isShowing());
	}

	@Test
	public void failureRepliesShowTheMessageAndGoWhereTheyAsk() {
		String userId = backend.addUser("13800001115");
		// "服务器忙" only closes the dialog, while "此订单不存在" finishes the main screen and starts a new
		// MainActivity.
		backend.failNext("passengerperson/getuserinfo", "服务器忙");
		new Preferences(context()).setUserId(userId);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Dialog failure = waitForServerException("服务器忙");
		failure.findViewById(R.id.tv_exception_enter_btn).performClick();
		assertFalse(failure.isShowing());
		assertFalse(main.isFinishing());

		backend.failNext("passengerperson/getuserinfo", "此订单不存在");
		main.onActivityResult(0, 1, null); // a child screen asks for the profile again
		failure = waitForServerException("此订单不存在");
		failure.findViewById(R.id.tv_exception_enter_btn).performClick();
		assertTrue(main.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aCityOutsideTheServiceEndsTheApp() {
		// A position outside the service cities makes the exception dialog's button exit the
		// process.
		deviceAt(45.75, 126.63);
		new Preferences(context()).setUserId(backend.addUser("13800001116"));
		Robolectric.buildActivity(MainActivity.class).setup();
		Dialog failure = waitForServerException("系统暂时没有覆盖到您所在的城市");
		assertExits(() -> failure.findViewById(R.id.tv_exception_enter_btn).performClick());
	}

	@Test
	public void backTwiceEndsTheMainScreen() {
		MainActivity main = startMain(backend.addUser("13800001117"));
		// The same key event is sent twice with no looper time in between. The first press only
		// toasts, and the second finishes the screen.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(main.isFinishing());
		assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
	}

	private static Dialog waitForServerException(String message) {
		// getLatestDialog can return an already dismissed dialog, so the wait also requires it to
		// be showing.
		waitFor("the server exception dialog", () -> ShadowDialog.getLatestDialog() instanceof ServerExceptionDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(message, ((TextView) dialog.findViewById(R.id.tv_exception_msg)).getText().toString());
		return dialog;
	}

	/** Runs the action with System.exit refused, and checks that it asked to end the process. */
	private static void assertExits(Runnable action) {
		SecurityManager before = System.getSecurityManager();
		// Allows every permission except exit. checkExit throws with the status in its message, so
		// the JVM keeps running and the catch can check for status 0.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			action.run();
			// Reached only if the action returned without asking to exit.
			fail("the app did not end");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// The earlier manager is restored even on failure, so later tests run with it.
			System.setSecurityManager(before);
		}
	}
}
