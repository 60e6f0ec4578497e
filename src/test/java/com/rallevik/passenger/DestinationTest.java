/*
 * Drives MainActivity's destination picking end to end against the backend from AppTestSupport. A
 * user either types a keyword into the keyboard dialog or taps one of six quick-location slots,
 * and the app then opens CarpoolInfoActivity with its EnterCarpoolDialog. Each test seeds a user
 * and saved places, starts the main screen and waits for the slots to fill. It then checks the
 * setmylocation request the pick sent and how the slots are refreshed afterwards. Around a pick,
 * carpoolScreen must come before close: carpoolScreen takes the started intent and builds the
 * screen, and close cancels and destroys that screen.
 */
package com.rallevik.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rallevik.passenger.widget.EnterCarpoolDialog;
import com.rallevik.passenger.widget.KeyboardInputDialog;
import com.rallevik.passenger.widget.ServerExceptionDialog;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DestinationTest extends AppTestSupport {
	/**
	 * Slot views in display order; index 0 holds the newest place, so slot(main, i) reads them by
	 * position.
	 */
	private static final int[] SLOTS = {R.id.tv_hot_01, R.id.tv_hot_02, R.id.tv_hot_03, R.id.tv_hot_04, R.id.tv_hot_05, R.id.tv_hot_06};

	@Test
	public void typedKeywordListsCityPlacesAndPickOpensCarpool() {
		String user = backend.addUser("13800002001");
		backend.addPlace(user, "国贸大厦", 39.909, 116.461);
		MainActivity main = startMain(user);
		// Each slot shows only the first character of a place name, so 国贸大厦 appears as 国.
		waitFor("the saved place", () -> "国".equals(slot(main, 0)));

		// search returns only once a new POI request has gone out and the result list has rows.
		ListView list = search(main, "北京");
		assertEquals("131", backend.lastParams("commoncity/getpoi").get("citycode"));
		assertEquals(3, list.getAdapter().getCount()); // not 广州's 北京路步行街
		assertEquals("北京西站", rowText(list, 1));
		// Row 1 is picked by position, so the click is given the row view the adapter builds for
		// that position.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

		ActivityController<CarpoolInfoActivity> carpool = carpoolScreen(main, "北京西站");
		Map<String, String> sent = backend.lastParams("passengerdata/setmylocation");
		assertEquals("北京西站", sent.get("pointname"));
		assertEquals(39.8946, Double.parseDouble(sent.get("lat")), 1e-6);
		assertEquals(116.322, Double.parseDouble(sent.get("lng")), 1e-6);
		// The picked place becomes the newest saved place: 北京西站 moves into slot 0 as 北, and the
		// earlier 国贸大厦 shifts to slot 1.
		waitFor("the refreshed slots", () -> "北".equals(slot(main, 0)));
		assertEquals("国", slot(main, 1));
		close(carpool);
	}

	@Test
	public void quickSlotSendsItsSavedPlaceAndOpensCarpool() {
		String user = backend.addUser("13800002002");
		backend.addPlace(user, "西单商场", 39.910, 116.374);
		backend.addPlace(user, "中关村软件园", 40.045, 116.290);
		MainActivity main = startMain(user);
		// Places are listed newest first, so with 西单商场 added before 中关村软件园, slot 0 shows 中 and
		// slot 1 shows 西.
		waitFor("the saved places", () -> "西".equals(slot(main, 1)));

		// tv_hot_02 is slot 1, the older 西单商场; after the pick it becomes the newest and moves to
		// slot 0.
		main.findViewById(R.id.tv_hot_02).performClick();
		ActivityController<CarpoolInfoActivity> carpool = carpoolScreen(main, "西单商场");
		Map<String, String> sent = backend.lastParams("passengerdata/setmylocation");
		assertEquals("西单商场", sent.get("pointname"));
		assertEquals(39.910, Double.parseDouble(sent.get("lat")), 1e-6);
		assertEquals(116.374, Double.parseDouble(sent.get("lng")), 1e-6);
		waitFor("the refreshed slots", () -> "西".equals(slot(main, 0)));
		close(carpool);
	}

	@Test
	public void harmlessMistakesListNothingClearTheFieldAndSendOnce() {
		String user = backend.addUser("13800002003");
		backend.addPlace(user, "西单商场", 39.910, 116.374);
		backend.addPlace(user, "中关村软件园", 40.045, 116.290);
		MainActivity main = startMain(user);
		waitFor("the saved places", () -> "西".equals(slot(main, 1)));

		ListView list = search(main, " 天安门 "); // sent trimmed
		assertEquals(1, list.getAdapter().getCount());
		KeyboardInputDialog dialog = (KeyboardInputDialog) ShadowDialog.getLatestDialog();
		EditText field = dialog.findViewById(R.id.input_dialog_edittext2);
		field.setText("不存在的地方");
		// An unknown place empties the list without raising a server error dialog.
		waitFor("the empty list", () -> list.getAdapter().getCount() == 0);
		assertFalse(ShadowDialog.getLatestDialog() instanceof ServerExceptionDialog);
		// One tap of delete empties the whole field, not just its last character.
		dialog.findViewById(R.id.input_dialog_del).performClick();
		assertEquals("", field.getText().toString());
		dialog.findViewById(R.id.input_dialog_call_or_cancel).performClick();
		assertFalse(dialog.isShowing());

		// Slot 0 is 中关村软件园 and slot 1 is 西单商场. The second tap, made right after the first, must
		// neither send a request nor start a second screen, so exactly one request and one started
		// activity are expected.
		int before = backend.requestCount("passengerdata/setmylocation");
		main.findViewById(R.id.tv_hot_01).performClick();
		main.findViewById(R.id.tv_hot_02).performClick();
		ActivityController<CarpoolInfoActivity> carpool = carpoolScreen(main, "中关村软件园");
		assertEquals(before + 1, backend.requestCount("passengerdata/setmylocation"));
		// carpoolScreen already took the one started intent, so any further start would show up
		// here.
		assertNull(shadowOf(main).getNextStartedActivity());
		close(carpool);
	}

	@Test
	public void refusedPickAfterAClosedCarpoolShowsAndCanBeRetried() {
		String user = backend.addUser("13800002004");
		backend.addPlace(user, "西单商场", 39.910, 116.374);
		MainActivity main = startMain(user);
		waitFor("the saved place", () -> "西".equals(slot(main, 0)));
		// Three requests follow this count: the first pick, the refused one and the retry, hence
		// before + 3 at the end.
		int before = backend.requestCount("passengerdata/setmylocation");
		main.findViewById(R.id.tv_hot_01).performClick();
		close(carpoolScreen(main, "西单商场"));
		mainScreen.pause().resume(); // back on the main screen

		// Only the next setmylocation call fails; the tap shows the server's message and starts no
		// screen.
		backend.failNext("passengerdata/setmylocation", "服务器忙");
		main.findViewById(R.id.tv_hot_01).performClick();
		waitFor("the refusal", () -> ShadowDialog.getLatestDialog() instanceof ServerExceptionDialog);
		assertEquals("服务器忙", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_exception_msg)).getText().toString());
		assertNull(shadowOf(main).getNextStartedActivity());

		main.findViewById(R.id.tv_hot_01).performClick();
		close(carpoolScreen(main, "西单商场"));
		assertEquals(before + 3, backend.requestCount("passengerdata/setmylocation"));
	}

	@Test
	public void atMostSixQuickLocationsNewestFirstAndAShorterListHidesTheRest() {
		String user = backend.addUser("13800002005");
		for (String name : new String[] {"一号楼", "二号楼", "三号楼", "四号楼", "五号楼", "六号楼", "七号楼"}) {
			backend.addPlace(user, name, 39.91, 116.40);
		}
		MainActivity main = startMain(user);
		// Slot 6 turning visible marks the list as loaded. With seven places saved, only the six
		// newest fit, so 一号楼 is left out.
		waitFor("the saved places", () -> main.findViewById(R.id.tv_hot_06).getVisibility() == View.VISIBLE);
		String shown = "";
		for (int i = 0; i < SLOTS.length; i++) {
			shown += slot(main, i);
		}
		assertEquals("七六五四三二", shown);

		backend.clearPlaces(user); // the server's list is then just the place picked next
		main.findViewById(R.id.tv_hot_01).performClick();
		ActivityController<CarpoolInfoActivity> carpool = carpoolScreen(main, "七号楼");
		// After the pick, the server list holds one place, so slots 2 to 6 are hidden while slot 1
		// stays visible.
		waitFor("the shorter list", () -> main.findViewById(R.id.tv_hot_02).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_hot_01).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.tv_hot_06).getVisibility());
		close(carpool);
	}

	private static String slot(MainActivity main, int i) {
		return ((TextView) main.findViewById(SLOTS[i])).getText().toString();
	}

	private static String rowText(ListView list, int i) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_text)).getText().toString();
	}

	/** Taps the main input field and types into the keyboard dialog; waits for the reply. */
	private static ListView search(MainActivity main, String keyword) {
		main.findViewById(R.id.input_dialog_edittext1).performClick();
		// The tap must open a KeyboardInputDialog as the latest dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof KeyboardInputDialog && dialog.isShowing());
		// Counting before typing makes the wait need a fresh getpoi request, so rows left from an
		// earlier search cannot satisfy it.
		int before = backend.requestCount("commoncity/getpoi");
		((EditText) dialog.findViewById(R.id.input_dialog_edittext2)).setText(keyword);
		ListView list = dialog.findViewById(R.id.lv_keyboard_input_result);
		waitFor("the POI reply", () -> backend.requestCount("commoncity/getpoi") > before && list.getAdapter().getCount() > 0);
		// The keyword is sent trimmed: " 天安门 " goes out as 天安门.
		assertEquals(keyword.trim(), backend.lastParams("commoncity/getpoi").get("keyword"));
		return list;
	}

	/** Builds the screen the app started and checks that its carpool dialog names the place. */
	private static ActivityController<CarpoolInfoActivity> carpoolScreen(MainActivity main, String place) {
		// Polling uses peek so the intent stays queued; getNextStartedActivity then removes it,
		// which the later assertNull checks rely on.
		waitFor("the carpool screen to start", () -> shadowOf(main).peekNextStartedActivity() != null);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(CarpoolInfoActivity.class.getName(), next.getComponent().getClassName());
		// setup drives the activity through create, start and resume before the shown dialogs are
		// searched.
		ActivityController<CarpoolInfoActivity> controller = Robolectric.buildActivity(CarpoolInfoActivity.class, next).setup();
		EnterCarpoolDialog shown = null;
		// If several carpool dialogs are showing, the last one in the shown list is the one
		// checked.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof EnterCarpoolDialog && d.isShowing()) {
				shown = (EnterCarpoolDialog) d;
			}
		}
		assertNotNull("the carpool dialog", shown);
		assertEquals(place, ((TextView) shown.findViewById(R.id.tv_title)).getText().toString());
		return controller;
	}

	/** Leaves the carpool screen through its dialog's cancel, as the user would. */
	private static void close(ActivityController<CarpoolInfoActivity> carpool) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof EnterCarpoolDialog && d.isShowing()) {
				// Cancel is the only exit used here, and it must leave the activity finishing.
				d.findViewById(R.id.iv_dialog_cancel).performClick();
			}
		}
		assertTrue(carpool.get().isFinishing());
		// Robolectric does not run the rest of the lifecycle after finish, so the test pauses,
		// stops and destroys the activity itself.
		carpool.pause().stop().destroy();
	}
}
