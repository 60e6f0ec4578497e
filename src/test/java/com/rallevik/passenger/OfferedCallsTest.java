/*
 * Exercises request classes and dialogs directly rather than through screens. Each request is
 * started with a callback that stores what it receives in an AtomicReference, and await blocks
 * until that reference is set. Several requests can therefore run at once and be collected in any
 * order. The first test builds a full ride in the backend before asking, because the location,
 * get-off and contribution replies are read from that metered and charged order. The second test
 * checks failures, and the third walks the voice-result dialog into the POI search and keyboard
 * dialogs.
 */
package com.rallevik.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rallevik.passenger.model.ContriButionModel;
import com.rallevik.passenger.model.LocationImageModel;
import com.rallevik.passenger.model.PassLocationModel;
import com.rallevik.passenger.model.TargetLocationModel;
import com.rallevik.passenger.net.GetContriButionRequest;
import com.rallevik.passenger.net.GetPassGetOffLocationImageRequest;
import com.rallevik.passenger.net.GetPassLocationRequest;
import com.rallevik.passenger.net.GetUserIdRequest;
import com.rallevik.passenger.net.SetConfirmBillRequest;
import com.rallevik.passenger.net.StartCarpoolRequest;
import com.rallevik.passenger.widget.KeyboardInputDialog;
import com.rallevik.passenger.widget.RecognizerResultDialog;
import com.rallevik.passenger.widget.SearchPoiResultDialog;
import com.rallevik.passenger.widget.ServerExceptionDialog;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OfferedCallsTest extends AppTestSupport {

	/** What a request's callback handed over: {isSuccess, model}. */
	private static Object[] await(String what, AtomicReference<Object[]> box) {
		// A null reference means the callback has not run yet; the array it stores is never null.
		waitFor(what, () -> box.get() != null);
		return box.get();
	}

	@Test
	public void fourRequestsCallBackWithModelsFromTheBackend() {
		String userId = backend.addUser("13800002222");
		String placeId = backend.addPlace(userId, "国贸大厦", 39.909, 116.461);
		// startMain prepares the main screen for this user; only its application is kept, for
		// getDpi.
		PassengerApplication app = (PassengerApplication) startMain(userId).getApplication();
		AtomicReference<Object[]> started = new AtomicReference<>(), confirmed = new AtomicReference<>(),
				pass = new AtomicReference<>(), off = new AtomicReference<>(), contri = new AtomicReference<>(),
				newId = new AtomicReference<>();
		// a shared ride picked up at 39.92,116.41, metered over 0.01° of latitude (1.11 km) and charged
		new StartCarpoolRequest(ok -> started.set(new Object[] { ok }), userId, placeId, "1", "116.41", "39.92", "1").start();
		// The fourth and fifth arguments come back below as longitude 116.41 and latitude 39.92 of
		// the pass location.
		assertEquals(true, await("the order", started)[0]);
		String orderId = backend.orderOf(userId);
		// The backend steps follow ride order: driver placed, accepted, meter started, bill
		// confirmed, driver moved 0.01° north, then charged.
		backend.driverAt(39.915, 116.404);
		backend.driverAccepts(userId);
		backend.meterStarted(userId);
		new SetConfirmBillRequest(ok -> confirmed.set(new Object[] { ok }), userId, orderId).start();
		assertEquals(true, await("the meter", confirmed)[0]);
		backend.driverAt(39.925, 116.404);
		backend.charge(userId);

		// All four requests are started before any is awaited, so their replies may arrive in any
		// order.
		new GetPassLocationRequest((ok, m) -> pass.set(new Object[] { ok, m }), userId, app.getDpi(), orderId).start();
		new GetPassGetOffLocationImageRequest((ok, m) -> off.set(new Object[] { ok, m }), userId, app.getDpi(), orderId).start();
		new GetContriButionRequest((ok, m) -> contri.set(new Object[] { ok, m }), userId).start();
		new GetUserIdRequest((ok, id) -> newId.set(new Object[] { ok, id }), "26", "android").start();

		PassLocationModel where = (PassLocationModel) await("the pass location", pass)[1];
		assertEquals(39.92, where.getLat(), 1e-6);
		assertEquals(116.41, where.getLng(), 1e-6);
		LocationImageModel getOff = (LocationImageModel) await("the get-off point", off)[1];
		assertEquals("国贸大厦", getOff.getDest());
		assertEquals("国贸大厦", getOff.getGetoff1());
		assertEquals("建国门外大街", getOff.getGetoff2());
		assertEquals("建国门外大街", getOff.getRoadName1());
		assertEquals("4.5公里", getOff.getGetoffOver());
		ContriButionModel sum = (ContriButionModel) await("the contribution", contri)[1];
		assertEquals("1", sum.getTotalRides());
		assertEquals("1", sum.getTotalCar());
		assertEquals("1.11", sum.getTotalMileage());
		assertEquals(0.18, sum.getTotalExhaust(), 1e-9);
		assertEquals(1.0, sum.getRate(), 1e-9);
		// GetUserIdRequest makes a fresh user whose name is 乘客 plus the new id, and the market
		// value "26" reaches the backend unchanged.
		String id = (String) await("the new user id", newId)[1];
		assertNotEquals(userId, id);
		assertEquals("乘客" + id, backend.userName(id));
		assertEquals("26", backend.lastParams("passengerperson/getuserid").get("market"));
	}

	@Test
	public void failedCallsHandBackNothingAndShowTheServerMessage() {
		String userId = backend.addUser("13800004444");
		startMain(userId);
		AtomicReference<Object[]> pass = new AtomicReference<>(), contri = new AtomicReference<>();
		// Order 999999 is never created, so the call fails, hands back a null model and also shows
		// the server's message in a dialog.
		new GetPassLocationRequest((ok, m) -> pass.set(new Object[] { ok, m }), userId, "480x800", "999999").start();
		assertEquals(false, await("the pass location", pass)[0]);
		assertNull(pass.get()[1]);
		waitFor("the failure", () -> ShadowDialog.getLatestDialog() instanceof ServerExceptionDialog);
		Dialog shown = ShadowDialog.getLatestDialog();
		assertEquals("此订单不存在", ((TextView) shown.findViewById(R.id.tv_exception_msg)).getText().toString());

		// An unknown user fails the same way; only the callback is checked here.
		new GetContriButionRequest((ok, m) -> contri.set(new Object[] { ok, m }), "no-such-user").start();
		assertEquals(false, await("the contribution", contri)[0]);
		assertNull(contri.get()[1]);
	}

	@Test
	public void recognizedPhrasesLeadToAPlaceOrToTheKeyboard() {
		MainActivity main = startMain(backend.addUser("13800003333"));
		PassengerApplication app = (PassengerApplication) main.getApplication();
		AtomicReference<TargetLocationModel> picked = new AtomicReference<>();
		// Both dialogs report picks through this one callback, so picked holds the latest place
		// chosen.
		SearchPoiResultDialog.SearchPoiResultInterface callback = (ok, place) -> picked.set(place);

		RecognizerResultDialog phrases = new RecognizerResultDialog(app, main, main, R.style.MyDialogStyle,
				Arrays.asList("北京", "国贸"), callback);
		phrases.show();
		ListView phraseList = (ListView) phrases.findViewById(R.id.lv_recognizer_result);
		// populateItems creates the list's child views, which getChildCount and the item click
		// below need under Robolectric.
		shadowOf(phraseList).populateItems();
		assertEquals(2, phraseList.getChildCount());
		assertEquals("国贸", ((TextView) phraseList.getChildAt(1).findViewById(R.id.tv_text)).getText().toString());
		// Picking a phrase closes the phrase dialog and opens a SearchPoiResultDialog that
		// searches for that phrase.
		shadowOf(phraseList).clickFirstItemContainingText("北京");
		assertFalse(phrases.isShowing());

		SearchPoiResultDialog search = (SearchPoiResultDialog) ShadowDialog.getLatestDialog();
		assertTrue(search.isShowing());
		ListView places = (ListView) search.findViewById(R.id.lv_poi_search_result);
		waitFor("the POIs", () -> places.getAdapter().getCount() > 0);
		assertEquals("北京", backend.lastParams("commoncity/getpoi").get("keyword"));
		assertEquals("131", backend.lastParams("commoncity/getpoi").get("citycode"));
		shadowOf(places).populateItems();
		assertEquals(3, places.getChildCount()); // 北京站, 北京西站, 北京南站; not 广州's 北京路步行街
		shadowOf(places).clickFirstItemContainingText("北京西站");
		assertEquals("北京西站", picked.get().getName());
		assertEquals(39.8946, picked.get().getLat(), 1e-6);
		assertFalse(search.isShowing());

		RecognizerResultDialog again = new RecognizerResultDialog(app, main, main, R.style.MyDialogStyle,
				Arrays.asList("国贸"), callback);
		again.show();
		// The keyboard icon swaps the phrase dialog for a KeyboardInputDialog, whose picks reach
		// the same callback.
		again.findViewById(R.id.iv_recognizer_keyboard).performClick();
		assertFalse(again.isShowing());
		KeyboardInputDialog keyboard = (KeyboardInputDialog) ShadowDialog.getLatestDialog();
		assertTrue(keyboard.isShowing());
		((EditText) keyboard.findViewById(R.id.input_dialog_edittext2)).setText("国贸");
		ListView typed = (ListView) keyboard.findViewById(R.id.lv_keyboard_input_result);
		waitFor("the typed POIs", () -> typed.getAdapter().getCount() > 0);
		shadowOf(typed).populateItems();
		shadowOf(typed).clickFirstItemContainingText("国贸");
		assertEquals("国贸", picked.get().getName());
	}
}
