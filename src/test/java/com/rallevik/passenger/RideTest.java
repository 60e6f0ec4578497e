/*
 * Drives the passenger's ride screen through Robolectric against the in-process backend from
 * AppTestSupport. startRide seeds a saved place, starts the main screen and waits for its first
 * quick-location label. openRide then taps that label, takes the started intent and builds
 * CarpoolInfoActivity with MyService's binder registered for bindService. The static main and ride
 * fields carry state from helper to helper within a test, so endRide runs after each test and
 * destroys any ride screen still open. noGuides zeroes the three guide counters first, so no
 * GuideDialog opens over the carpool dialogs unless a test sets them itself.
 */
package com.rallevik.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rallevik.passenger.util.Preferences;
import com.rallevik.passenger.widget.CountdownCarpoolDialog;
import com.rallevik.passenger.widget.DriverBouncingDialog;
import com.rallevik.passenger.widget.DriverRejectionDialog;
import com.rallevik.passenger.widget.EnterCarpoolDialog;
import com.rallevik.passenger.widget.GuideDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The ride, part 1: from the quick location to the driver's answer, the driver's events given to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RideTest extends AppTestSupport {
	/**
	 * These must equal what the backend reports for the accepting driver: driverAgreed waits on
	 * the plate text, and the dial test compares the tel: intent against DRIVER_TEL.
	 */
	static final String PLATE = "京A12345", DRIVER_TEL = "13800138000";
	/**
	 * Set by startRide and reused by openRide, so openRide on its own only works after startRide
	 * has run earlier in the same test.
	 */
	static MainActivity main;
	/**
	 * Null when no ride screen is open; endRide checks it before destroying and nulls it
	 * afterwards.
	 */
	static ActivityController<CarpoolInfoActivity> ride;

	@Before
	public void noGuides() {
		// All zeros means every guide counter is already used up.
		guides(0, 0, 0);
	}

	@After
	public void endRide() {
		// The null and isDestroyed checks let a test call endRide itself mid-test and let the
		// @After call still follow without destroying the same activity twice.
		if (ride != null && !ride.get().isDestroyed()) {
			ride.destroy(); // stops the listener service and the ride's requests
		}
		ride = null;
	}

	/**
	 * Writes the three guide counters to Preferences; guidePicturesShowWhileTheCountersLast passes
	 * (1, 1, 0) and expects two GuideDialogs, after which the first two counters read back as 0.
	 */
	static void guides(int g1, int g2, int g3) {
		Preferences p = new Preferences(context());
		p.setGuide1(g1);
		p.setGuide2(g2);
		p.setGuide3(g3);
	}

	/** The main screen of a user with one saved place, then the ride screen the app opens for it. */
	static CarpoolInfoActivity startRide(String userId) {
		backend.addPlace(userId, "国贸大厦", 39.909, 116.461);
		main = startMain(userId);
		// The label only turns visible once the main screen has loaded the saved place, so tapping
		// it before then would start nothing.
		waitFor("the quick location", () -> main.findViewById(R.id.tv_hot_01).getVisibility() == View.VISIBLE);
		return openRide();
	}

	/** Taps the first quick location and builds the CarpoolInfoActivity the main screen started. */
	static CarpoolInfoActivity openRide() {
		main.findViewById(R.id.tv_hot_01).performClick();
		// peekNextStartedActivity leaves the intent queued while waiting; getNextStartedActivity
		// on the next line takes it off the queue.
		waitFor("the ride screen", () -> shadowOf(main).peekNextStartedActivity() != null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// host wiring: Robolectric answers bindService with the app's own MyService binder
		MyService service = Robolectric.buildService(MyService.class).create().get();
		shadowOf((Application) context()).setComponentNameAndServiceForBindService(
				new ComponentName(context(), MyService.class), service.onBind(intent));
		// setup runs the create, start and resume calls, so any bindService made during them is
		// answered from the binder registered just above, which is why the registration comes
		// first.
		ride = Robolectric.buildActivity(CarpoolInfoActivity.class, intent).setup();
		return ride.get();
	}

	/** One rider, carpool; the driver accepts; returns once the map panel shows the car. */
	static CarpoolInfoActivity driverAgreed(String userId) {
		CarpoolInfoActivity a = startRide(userId);
		// iv_carpool_01 is one rider with carpool, which the first test's table shows being sent
		// as passernumber 1 and iscarpool 1.
		shown(EnterCarpoolDialog.class).findViewById(R.id.iv_carpool_01).performClick();
		// The backend can only accept an order that exists, so driverAccepts waits until the order
		// is in the matching state.
		waitFor("the order", () -> "matching".equals(backend.orderState(userId)));
		backend.driverAccepts(userId);
		// The plate showing on the map panel means the driver info request has returned and its
		// data is on screen.
		waitFor("the map panel", () -> PLATE.equals(text(a.findViewById(R.id.tv_map_carplate))));
		return a;
	}

	/**
	 * Scans from the newest shown dialog back, so a later dialog of the same type wins. Only
	 * dialogs still showing count, which skips a dismissed countdown. Returns null when nothing
	 * matches.
	 */
	static <T extends Dialog> T shown(Class<T> type) {
		List<Dialog> all = ShadowDialog.getShownDialogs();
		for (int i = all.size() - 1; i >= 0; i--) {
			if (type.isInstance(all.get(i)) && all.get(i).isShowing()) {
				return type.cast(all.get(i));
			}
		}
		return null;
	}

	static <T extends Dialog> T waitShown(Class<T> type) {
		// shown is called again after the wait because the lambda can only report whether the
		// dialog exists, not hand it back.
		waitFor(type.getSimpleName(), () -> shown(type) != null);
		return shown(type);
	}

	static String text(View v) {
		// Unchecked cast: v must be a TextView.
		return ((TextView) v).getText().toString();
	}

	/** The picture an ImageView shows, or null. */
	static Bitmap picture(View v) {
		Drawable d = ((ImageView) v).getDrawable();
		// Any drawable that is not a BitmapDrawable, or none at all, gives null, so a non-null
		// result proves a bitmap was actually set.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	static void seconds(int n) {
		// Moves the main looper's clock forward n seconds and runs every task that falls due in
		// that span, such as countdown ticks and distance polls.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
	}

	static int count(String endpoint) {
		return backend.requestCount(endpoint);
	}

	/**
	 * Callers pass the count read before their action plus one, so requests already made earlier
	 * in the test do not satisfy the wait.
	 */
	static void waitCount(String endpoint, int n) {
		waitFor(endpoint, () -> count(endpoint) == n);
	}

	@Test
	public void carpoolChoiceIsSentAndCountdownShowsMatchedCarsUntilCancel() {
		String user = backend.addUser("13800002001");
		// choice and sent are parallel: iv_carpool_01 sends "1 1", iv_carpool_02 sends "2 1" and
		// iv_no_carpool sends "1 0". Each pair is passernumber then iscarpool, joined with a space
		// so one assertEquals checks both.
		int[] choice = { R.id.iv_carpool_01, R.id.iv_carpool_02, R.id.iv_no_carpool };
		String[] sent = { "1 1", "2 1", "1 0" };
		for (int i = 0; i < 3; i++) {
			// Counts are read again each round, so each round waits for exactly one new start and
			// one new cancel.
			int starts = count("passengeroperation/startcarpool"), cancels = count("passengeroperation/cancelmatching");
			// Round 0 seeds the place and starts the main screen; later rounds reuse main and only
			// tap the quick location again.
			CarpoolInfoActivity a = i == 0 ? startRide(user) : openRide();
			shown(EnterCarpoolDialog.class).findViewById(choice[i]).performClick();
			waitCount("passengeroperation/startcarpool", starts + 1);
			Map<String, String> p = backend.lastParams("passengeroperation/startcarpool");
			assertEquals(sent[i], p.get("passernumber") + " " + p.get("iscarpool"));
			assertEquals(String.valueOf(LAT), p.get("lat"));
			CountdownCarpoolDialog countdown = shown(CountdownCarpoolDialog.class);
			// After one second the matched-car count reads 1 and the seek bar has advanced one
			// step.
			seconds(1);
			waitFor("the matched cars", () -> "1".equals(text(countdown.findViewById(R.id.tv_match_car_num))));
			assertEquals("已通知附近1辆车，请耐心等待", text(countdown.findViewById(R.id.tv_bottom_msg)));
			assertEquals(1, ((SeekBar) countdown.findViewById(R.id.sb_countdown)).getProgress());

			countdown.findViewById(R.id.iv_countdown_cancel).performClick();
			waitCount("passengeroperation/cancelmatching", cancels + 1);
			assertEquals("cancelled", backend.orderState(user));
			assertTrue(a.isFinishing());
			assertFalse(countdown.isShowing());
			// Ends this round's ride so the next openRide builds a fresh activity, and leaves ride
			// null for the @After call.
			endRide();
		}
	}

	@Test
	public void driverAgreesShowsCarDistancesAndPickUpPanel() {
		String user = backend.addUser("13800002002");
		CarpoolInfoActivity a = driverAgreed(user);
		assertNull(shown(CountdownCarpoolDialog.class));
		assertEquals(backend.orderOf(user), ((PassengerApplication) a.getApplication()).getOrderId());
		TextView driverKm = a.findViewById(R.id.tv_map_driver_distance);
		// Before the driver moves, the driver's distance is shown in metres, while the passenger's
		// own distance already shows the arrival text.
		waitFor("the distances", () -> text(driverKm).endsWith("米") && "已到达".equals(text(a.findViewById(R.id.tv_map_owner_km))));
		backend.driverAt(LAT, LNG); // the driver reaches the pick-up point (where the passenger stood)
		waitFor("the driver's arrival", () -> {
			seconds(1); // the next distance poll, once the last one has returned
			return "已到达".equals(text(driverKm));
		});

		// lay_map_not_ride swaps the map panel for the carpool info panel, and
		// tv_carpool_info_gomap below swaps it back.
		a.findViewById(R.id.lay_map_not_ride).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.map_info).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.carpool_info).getVisibility());
		assertEquals(PLATE, text(a.findViewById(R.id.tv_carpool_info_carplate)));
		assertEquals("已到达", text(a.findViewById(R.id.tv_carpool_info_driver_distance)));
		assertEquals("王府井附近", text(a.findViewById(R.id.tv_carpool_info_geton_1)));
		assertEquals("长安街", text(a.findViewById(R.id.tv_geton_right)));
		waitFor("the road image", () -> picture(a.findViewById(R.id.iv_geton_car)) != null);

		a.findViewById(R.id.tv_carpool_info_gomap).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.map_info).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.carpool_info).getVisibility());
		a.findViewById(R.id.iv_map_phone).performClick();
		// The phone icon must start ACTION_CALL on tel: plus DRIVER_TEL.
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + DRIVER_TEL, call.getDataString());
	}

	@Test
	public void noCarpoolStopsListeningAndCountdownOffersToContinue() {
		String user = backend.addUser("13800002003");
		startRide(user);
		shown(EnterCarpoolDialog.class).findViewById(R.id.iv_carpool_02).performClick();
		waitFor("the order", () -> "matching".equals(backend.orderState(user)));
		CountdownCarpoolDialog countdown = shown(CountdownCarpoolDialog.class);
		backend.noCarpool(user);
		// The listener service's connection showing up among the unbound connections is the sign
		// that listening stopped; exactly one is expected.
		waitFor("the listener to stop", () -> shadowOf((Application) context()).getUnboundServiceConnections().size() == 1);

		// After 91 seconds of ticks the bar stands at 90 and the continue button is visible, so
		// the countdown stops at 90 instead of running on.
		seconds(91);
		assertEquals(90, ((SeekBar) countdown.findViewById(R.id.sb_countdown)).getProgress());
		View goOn = countdown.findViewById(R.id.iv_continue_match);
		assertEquals(View.VISIBLE, goOn.getVisibility());
		int starts = count("passengeroperation/startcarpool");
		goOn.performClick();
		waitCount("passengeroperation/startcarpool", starts + 1);
		// Continuing resends the rider count chosen before, here 2 from iv_carpool_02.
		assertEquals("2", backend.lastParams("passengeroperation/startcarpool").get("passernumber"));
		assertEquals(View.GONE, goOn.getVisibility());
		// One second after continuing, the bar reads 1, so the countdown restarted from 0.
		seconds(1);
		assertEquals(1, ((SeekBar) countdown.findViewById(R.id.sb_countdown)).getProgress());
		waitFor("matching again", () -> "matching".equals(backend.orderState(user)));
	}

	@Test
	public void driverBouncingDialogWaitsOrOpensComplaint() {
		String user = backend.addUser("13800002004");
		CarpoolInfoActivity a = driverAgreed(user);
		backend.bounce(user);
		DriverBouncingDialog bouncing = waitShown(DriverBouncingDialog.class);
		assertNotNull(picture(bouncing.findViewById(R.id.iv_bouncing_phone)));
		int waits = count("passengeroperation/tryagainwait");
		bouncing.findViewById(R.id.tv_bouncing_wait_btn).performClick();
		waitCount("passengeroperation/tryagainwait", waits + 1);
		// The wait request has to carry the ride's current order id.
		assertEquals(backend.orderOf(user), backend.lastParams("passengeroperation/tryagainwait").get("orderid"));
		assertFalse(bouncing.isShowing());

		// A second bounce in the same ride opens a fresh dialog; its complaint button shows the
		// complaint panel on the ride screen.
		backend.bounce(user);
		DriverBouncingDialog again = waitShown(DriverBouncingDialog.class);
		again.findViewById(R.id.tv_bouncing_complaints_btn).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.complatint_info).getVisibility());
	}

	@Test
	public void bounceAfterTheDriverInfoFailedToLoadStillShowsItsDialog() {
		String user = backend.addUser("13800002007");
		startRide(user);
		shown(EnterCarpoolDialog.class).findViewById(R.id.iv_carpool_01).performClick();
		waitFor("the order", () -> "matching".equals(backend.orderState(user)));
		// Only the next driver-info request fails. The bounce is sent after that failed request
		// has been counted, and the dialog must still show the phone picture.
		backend.failNext("passengerdata/getcarpooldriver", "服务器忙");
		int loads = count("passengerdata/getcarpooldriver");
		backend.driverAccepts(user);
		waitCount("passengerdata/getcarpooldriver", loads + 1);
		backend.bounce(user);
		DriverBouncingDialog bouncing = waitShown(DriverBouncingDialog.class);
		assertNotNull(picture(bouncing.findViewById(R.id.iv_bouncing_phone)));
	}

	@Test
	public void driverRejectionDialogCancelClosesTheScreen() {
		String user = backend.addUser("13800002005");
		CarpoolInfoActivity a = driverAgreed(user);
		backend.reject(user);
		DriverRejectionDialog rejection = waitShown(DriverRejectionDialog.class);
		// Cancel both dismisses the rejection dialog and finishes the ride screen.
		rejection.findViewById(R.id.tv_rejection_cancel_btn).performClick();
		assertTrue(a.isFinishing());
		assertFalse(rejection.isShowing());
	}

	@Test
	public void guidePicturesShowWhileTheCountersLast() {
		guides(1, 1, 0);
		String user = backend.addUser("13800002006");
		driverAgreed(user);
		// getShownDialogs keeps dialogs that were already dismissed, so this counts every
		// GuideDialog shown so far: two counters at 1 give two.
		assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof GuideDialog).count());
		Preferences prefs = new Preferences(context());
		// Each counter drops to 0 once its picture has been shown.
		assertEquals(0, prefs.getGuide1() + prefs.getGuide2());
		endRide();
		openRide();
		// With the counters at 0, the total stays 2 on the second ride, so no new guide opened.
		assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof GuideDialog).count());
	}
}
