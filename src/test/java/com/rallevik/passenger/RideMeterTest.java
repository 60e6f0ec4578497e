/*
 * Checks the later part of a ride on CarpoolInfoActivity. This covers the ride dialog when the
 * driver arrives and starts the meter, the meter panel and map, the bill and receipt, complaints
 * in both directions, and notifications while the screen is paused. Backend calls such as arrived,
 * meterStarted, meterUpdate, charge and complain produce each event. The screen is reached through
 * RideTest's static helpers and its shared ride controller. rideDialog and metering build on each
 * other: a ride needs a showing EnterRideDialog before it can be confirmed into metering, and a
 * charge yields a bill only after that confirmation.
 */
package com.rallevik.passenger;

import static com.rallevik.passenger.RideTest.count;
import static com.rallevik.passenger.RideTest.driverAgreed;
import static com.rallevik.passenger.RideTest.seconds;
import static com.rallevik.passenger.RideTest.shown;
import static com.rallevik.passenger.RideTest.text;
import static com.rallevik.passenger.RideTest.waitCount;
import static com.rallevik.passenger.RideTest.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.rallevik.passenger.model.AccountTreeElement;
import com.rallevik.passenger.net.GetReceiptMonthRequest;
import com.rallevik.passenger.widget.DriverComplaintDialog;
import com.rallevik.passenger.widget.EnterRideDialog;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The ride, part 2: arrival, meter, payment, complaints and notifications, the driver's events given to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RideMeterTest extends AppTestSupport {
	/** Drop-off point: RideTest.startRide saves 国贸大厦 here. */
	private static final GeoPoint DROP_OFF = new GeoPoint(39909000, 116461000);

	@Before
	public void noGuides() {
		RideTest.guides(0, 0, 0);
	}

	/**
	 * JUnit runs this after every test, failed ones included, so no ride is left open for the next
	 * test.
	 */
	@After
	public void endRide() {
		new RideTest().endRide();
	}

	/** Driver arrived and started the meter: the ride dialog shows. */
	private static EnterRideDialog rideDialog(String user) {
		// The backend events follow the driver's agreement in ride order: arrival, then meter
		// start.
		driverAgreed(user);
		backend.arrived(user);
		backend.meterStarted(user);
		return waitShown(EnterRideDialog.class);
	}

	/** The ride dialog confirmed; returns once the meter panel shows the backend's first figures. */
	private static CarpoolInfoActivity metering(String user) {
		// Counting confirmations first means the wait needs the click's own setconfirmbill
		// request.
		int confirms = count("passengeroperation/setconfirmbill");
		rideDialog(user).findViewById(R.id.tv_ride_enter_btn).performClick();
		waitCount("passengeroperation/setconfirmbill", confirms + 1);
		CarpoolInfoActivity a = RideTest.ride.get();
		// 10.40 is the 13.00 starting price less the 20% rate: 13.00 × 0.8 = 10.40.
		waitFor("the meter panel", () -> text(a.findViewById(R.id.tv_meter_info_money)).equals("10.40"));
		return a;
	}

	@Test
	public void aChargeBeforeTheRideIsConfirmedIsIgnoredAndListeningGoesOn() {
		String user = backend.addUser("13800003006");
		EnterRideDialog dialog = rideDialog(user);
		// After the charge, the test only waits for at least four more requests counted under "l".
		// The ride dialog must still be up, and no service connection may have been unbound.
		int polls = count("l");
		backend.charge(user);
		waitFor("polls after the charge", () -> count("l") >= polls + 4);
		assertTrue(dialog.isShowing());
		assertEquals(0, shadowOf((Application) context()).getUnboundServiceConnections().size());
	}

	@Test
	public void meterStartShowsRideDialogThenBackendFigures() {
		String user = backend.addUser("13800003001");
		backend.addBreach(user);
		backend.driverAt(39.91, 116.40);
		EnterRideDialog dialog = rideDialog(user);
		// After addBreach the application reports a breach.
		assertTrue(((PassengerApplication) context()).isBreach());
		assertEquals("13.00", text(dialog.findViewById(R.id.tv_ride_starting)));
		assertEquals("2.30", text(dialog.findViewById(R.id.tv_ride_univalent)));
		TextView rate = dialog.findViewById(R.id.tv_ride_rates);
		assertEquals("20%", text(rate));
		assertEquals(context().getColor(R.color.hot03), rate.getCurrentTextColor());
		assertEquals(RideTest.PLATE, text(dialog.findViewById(R.id.tv_ride_plate)));
		dialog.findViewById(R.id.tv_ride_enter_btn).performClick();
		CarpoolInfoActivity a = RideTest.ride.get();
		waitFor("the meter panel", () -> text(a.findViewById(R.id.tv_meter_info_money)).equals("10.40"));
		// Confirming moves the backend order to metering and shows the meter panel at 0.00km
		// before the driver moves.
		assertEquals("metering", backend.orderState(user));
		assertEquals(View.VISIBLE, a.findViewById(R.id.meter_info).getVisibility());
		assertEquals("国贸大厦", text(a.findViewById(R.id.tv_meter_info_getoff_posstion)));
		assertEquals("2.30", text(a.findViewById(R.id.tv_meter_info_univalent)));
		assertEquals("0.00km", text(a.findViewById(R.id.tv_meter_info_mileage)));
		assertEquals("费率：20%", text(a.findViewById(R.id.tv_meter_info_rates)));

		backend.driverAt(39.94, 116.40); // 3.34 km north: (13 + 0.34 km × 2.3) less 20 %
		backend.meterUpdate(user);
		waitFor("the meter event", () -> "3.34km".equals(text(a.findViewById(R.id.tv_meter_info_mileage))));
		assertEquals("11.02", text(a.findViewById(R.id.tv_meter_info_money)));

		// The map button shows the map in its riding layout, with the fare prefixed by ￥.
		a.findViewById(R.id.tv_meter_info_gomap).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.map_info).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.lay_map_ride).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.lay_map_not_ride).getVisibility());
		assertEquals("￥11.02", text(a.findViewById(R.id.tv_map_money)));
		MapView map = a.findViewById(R.id.bmapsView);
		// Each check first calls RideTest.seconds(1), so the overlays are looked at again after
		// every such call.
		waitFor("the drop-off point on the map", () -> {
			seconds(1);
			return hasPoint(map, DROP_OFF);
		});
	}

	private static boolean hasPoint(MapView map, GeoPoint p) {
		// Iterates a copy of the overlay list, so changes the map makes to its own list do not
		// disturb the loop.
		for (Overlay o : new ArrayList<>(map.getOverlays())) {
			// Only ItemizedOverlay items are read. The index climbs until getItem throws
			// IndexOutOfBoundsException, which ends that overlay; other overlay types skip the
			// loop entirely.
			for (int i = 0; o instanceof ItemizedOverlay; i++) {
				try {
					GeoPoint q = ((ItemizedOverlay) o).getItem(i).getPoint();
					// GeoPoint holds microdegrees, so DROP_OFF's 39909000 is 39.909, and the match
					// is exact integer equality.
					if (q.getLatitudeE6() == p.getLatitudeE6() && q.getLongitudeE6() == p.getLongitudeE6()) {
						return true;
					}
				} catch (IndexOutOfBoundsException e) {
					break;
				}
			}
		}
		return false;
	}

	@Test
	public void chargeShowsTheBillAndWritesAReceipt() {
		String user = backend.addUser("13800003002");
		CarpoolInfoActivity a = metering(user);
		backend.charge(user);
		waitFor("the bill", () -> a.findViewById(R.id.payment_info).getVisibility() == View.VISIBLE);
		// The pickup 王府井附近 and the drop-off 国贸大厦 follow their localized labels.
		assertEquals(a.getString(R.string.goon_position) + "王府井附近", text(a.findViewById(R.id.tv_payment_into_geton)));
		assertEquals(a.getString(R.string.gooff_position) + "国贸大厦", text(a.findViewById(R.id.tv_payment_into_getoff)));
		assertEquals(a.getString(R.string.price) + "2.30", text(a.findViewById(R.id.tv_payment_into_price)));
		assertEquals(a.getString(R.string.mileage) + "0.00km", text(a.findViewById(R.id.tv_payment_into_mileage)));
		assertEquals("费率：20%", text(a.findViewById(R.id.tv_payment_into_rate)));
		// 2.6 matches 13.00 less the 10.40 charged.
		assertTrue(text(a.findViewById(R.id.tv_payment_into_save)).contains("2.6"));
		assertEquals("10.40", text(a.findViewById(R.id.tv_payment_into_money)));
		// The date is checked only by its yyyy-MM-dd HH:mm shape, since its value depends on the
		// clock.
		assertTrue(text(a.findViewById(R.id.tv_payment_into_date)).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertEquals(View.GONE, a.findViewById(R.id.meter_info).getVisibility());

		a.findViewById(R.id.tv_payment_into_enter).performClick();
		// Confirming the bill finishes the screen, and a receipt request afterwards finds one
		// month of receipts for the user.
		assertTrue(a.isFinishing());
		AtomicReference<ArrayList<AccountTreeElement>> months = new AtomicReference<>();
		new GetReceiptMonthRequest((ok, list) -> months.set(list), user).start();
		waitFor("the receipts", () -> months.get() != null);
		assertEquals(1, months.get().size());
	}

	@Test
	public void complaintPanelNeedsAReasonSendsItAndBackReturnsToTheDialog() {
		String user = backend.addUser("13800003003");
		EnterRideDialog dialog = rideDialog(user);
		CarpoolInfoActivity a = RideTest.ride.get();
		View panel = a.findViewById(R.id.complatint_info);
		// The complaints button swaps the ride dialog for the complaint panel. Sending with no
		// reason checked only shows a toast, and back restores the dialog.
		dialog.findViewById(R.id.tv_ride_complaints_btn).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertFalse(dialog.isShowing());
		int sent = count("passengercomplaint/setcomplaint");
		a.findViewById(R.id.tv_complatint_info_enter_btn).performClick();
		assertEquals("请选择投诉内容", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.tv_complatint_info_back_btn).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		assertTrue(dialog.isShowing());

		dialog.findViewById(R.id.tv_ride_complaints_btn).performClick();
		((CheckBox) a.findViewById(R.id.cb_complatint_info_no_come)).setChecked(true);
		((EditText) a.findViewById(R.id.et_complatint_info_content)).setText("等了很久");
		// The no-come checkbox is sent as complainttype 司机没来, with the typed text as content. The
		// reply then shows a DriverComplaintDialog with a picture.
		a.findViewById(R.id.tv_complatint_info_enter_btn).performClick();
		waitCount("passengercomplaint/setcomplaint", sent + 1);
		assertEquals("司机没来", backend.lastParams("passengercomplaint/setcomplaint").get("complainttype"));
		assertEquals("等了很久", backend.lastParams("passengercomplaint/setcomplaint").get("content"));
		DriverComplaintDialog done = waitShown(DriverComplaintDialog.class);
		assertNotNull(RideTest.picture(done.findViewById(R.id.iv_dirver_complaint_msg)));
	}

	@Test
	public void driverComplaintStopsListeningAndShowsItsImage() throws InterruptedException {
		String user = backend.addUser("13800003004");
		CarpoolInfoActivity a = driverAgreed(user);
		// A pause and resume restarts listening, which the complaint is then expected to stop.
		RideTest.ride.pause().resume(); // listening starts again
		backend.complain(user);
		DriverComplaintDialog dialog = waitShown(DriverComplaintDialog.class);
		// The first sleep lets a poll already in flight finish; the count must then stay unchanged
		// over the next 2.2 seconds.
		Thread.sleep(1200); // a poll already under way
		int polls = count("l");
		Thread.sleep(2200);
		assertEquals(polls, count("l"));
		assertNotNull(RideTest.picture(dialog.findViewById(R.id.iv_dirver_complaint_msg)));
		// Once listening stops, exactly one service connection has been unbound.
		assertEquals(1, shadowOf((Application) context()).getUnboundServiceConnections().size());
		dialog.findViewById(R.id.iv_dirver_complaint_msg).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void pausedScreenNotifiesAndShowsEachEventAndResumeRestoresOnlyAMapItHid() {
		String user = backend.addUser("13800003005");
		CarpoolInfoActivity a = driverAgreed(user);
		NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		// While paused, each backend event must raise a notification under NOTIFI_ID.
		RideTest.ride.pause();
		String ride = CarpoolInfoActivity.class.getName(), home = MainActivity.class.getName();
		// Each row holds the event, the expected notification text and the activity its tap opens.
		// bounce and meterStarted share the time-out text and both open MainActivity.
		String[][] events = { { "arrived", a.getString(R.string.notifi_driver_arriver), ride },
				{ "bounce", a.getString(R.string.notifi_time_out), home }, { "meterStarted", a.getString(R.string.notifi_time_out), home },
				{ "complain", a.getString(R.string.notifi_driver_complaint), home } };
		for (String[] e : events) {
			// Clearing first means the size check sees only this event's notification.
			nm.cancelAll();
			switch (e[0]) {
			case "arrived": backend.arrived(user); break;
			case "bounce": backend.bounce(user); break;
			case "meterStarted": backend.meterStarted(user); break;
			default: backend.complain(user);
			}
			waitFor(e[0] + " notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
			Notification n = shadowOf(nm).getNotification(CarpoolInfoActivity.NOTIFI_ID);
			assertEquals(e[0], e[1], n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			assertEquals(e[0], e[2], shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		}
		// The events hid the map while paused; resume shows it again, along with the complaint
		// dialog.
		assertEquals(View.GONE, a.findViewById(R.id.map_info).getVisibility());
		RideTest.ride.resume();
		assertEquals(View.VISIBLE, a.findViewById(R.id.map_info).getVisibility());
		assertNotNull(shown(DriverComplaintDialog.class));

		// A map hidden by tapping lay_map_not_ride stays hidden across a pause and resume, and the
		// carpool panel shows instead.
		a.findViewById(R.id.lay_map_not_ride).performClick();
		RideTest.ride.pause().resume();
		assertEquals(View.GONE, a.findViewById(R.id.map_info).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.carpool_info).getVisibility());
	}
}
