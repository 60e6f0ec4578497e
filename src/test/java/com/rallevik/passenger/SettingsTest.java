/*
 * Exercises the main screen's settings menu with Robolectric and the in-process backend. tapItem
 * opens the menu, taps an item and returns the SettingsDetailActivity request, which open builds
 * and lets settle on the main looper. The page extra picks the profile, bills, protocol or help
 * page. Profile changes come back to the main screen as result code 1 and are posted to the
 * backend. Bill tests create receipts with the app's own start and confirm requests plus backend
 * driver events. installApp and checkActivities decide whether outside intents such as market and
 * crop find an app.
 */
package com.rallevik.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rallevik.passenger.net.SetConfirmBillRequest;
import com.rallevik.passenger.net.StartCarpoolRequest;
import com.rallevik.passenger.util.Preferences;
import com.rallevik.passenger.widget.ServerExceptionDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The sliding settings menu of the main screen and the pages its items open. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestSupport {

	/** Opens the menu by its icon, taps the item and builds the SettingsDetailActivity it started. */
	private static IntentForResult tapItem(MainActivity main, int item) {
		// The menu icon has to be tapped before the item is reachable.
		main.findViewById(R.id.iv_setting).performClick();
		main.findViewById(item).performClick();
		// Returns null if the item started nothing for a result.
		return shadowOf(main).getNextStartedActivityForResult();
	}

	private static SettingsDetailActivity open(IntentForResult started) {
		SettingsDetailActivity detail = Robolectric.buildActivity(SettingsDetailActivity.class, started.intent).setup().get();
		// Runs any queued main looper tasks so the page's adapters and views are filled before the
		// test reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return detail;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void profilePageSavesNameGenderAndPhoto() {
		String userId = backend.addUser("13800002222");
		MainActivity main = startMain(userId);
		IntentForResult started = tapItem(main, R.id.layout_setting_nickname);
		// Page 0 is the profile page; the bills item sends page 1.
		assertEquals(0, started.intent.getIntExtra("page", -1));
		SettingsDetailActivity detail = open(started);
		EditText name = detail.findViewById(R.id.et_set_photo_name);
		assertEquals("乘客2222", name.getText().toString());
		// The field keeps only five characters, so the ten typed come back as "王小明ab".
		name.setText("王小明abcdef");
		assertEquals("王小明ab", name.getText().toString());
		TextView gender = detail.findViewById(R.id.tv_set_photo_gender);
		// One tap on the gender label must show "女".
		gender.performClick();
		assertEquals("女", gender.getText().toString());

		detail.findViewById(R.id.iv_set_photo_gallery).performClick();
		IntentForResult pick = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Feeding the gallery result back makes the page start a crop request for the picked URI.
		shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		IntentForResult crop = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(picked, crop.intent.getData());
		Bitmap red = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		// The crop app returns the 150 by 150 red bitmap in the "data" extra.
		shadowOf(detail).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", red));

		detail.findViewById(R.id.iv_settings_menu).performClick();
		assertTrue(detail.isFinishing());
		// Result code 1 tells the main screen that the profile changed; an unchanged profile
		// returns RESULT_CANCELED.
		assertEquals(1, shadowOf(detail).getResultCode());
		// Hands that result to the main screen by hand, which makes it reload the profile and show
		// the new nickname and photo.
		shadowOf(main).receiveResult(started.intent, 1, null);
		TextView nick = main.findViewById(R.id.tv_setting_nickname);
		waitFor("the new nickname", () -> nick.getText().toString().equals("王小明ab"));
		assertEquals("王小明ab", backend.userName(userId));
		assertEquals("女", backend.userSex(userId));
		assertNotNull(backend.userPhoto(userId));
		Bitmap shown = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.iv_setting_nickname)).getDrawable()).getBitmap();
		int c = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
		// Checks the centre pixel of the shown photo is still mostly red after any scaling or
		// rounding; the colour's hex is the failure message.
		assertTrue(Integer.toHexString(c), Color.red(c) > 200 && Color.green(c) < 60);
	}

	/** A charged carpool ride to the place: the app's own start and confirm requests, the driver's side from the backend. */
	private static void chargedRide(String userId, String placeId) {
		// The arguments follow the constructor's order as the app defines it; the callback ignores
		// the reply because the wait below watches the backend state instead.
		new StartCarpoolRequest(ok -> { }, userId, placeId, "1", String.valueOf(LNG), String.valueOf(LAT), "1").start();
		waitFor("the order", () -> "matching".equals(backend.orderState(userId)));
		backend.driverAccepts(userId);
		backend.meterStarted(userId);
		// Confirming the bill is what moves the order to metering once the backend has started the
		// meter.
		new SetConfirmBillRequest(ok -> { }, userId, backend.orderOf(userId)).start();
		waitFor("the meter", () -> "metering".equals(backend.orderState(userId)));
		// Each charge leaves one receipt, 10.40 in these tests, so two rides make 20.80 for the
		// month.
		backend.charge(userId);
	}

	private static void tapRow(ListView list, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		// The row index passed to performItemClick is relative to the first visible row, while
		// position stays absolute. The idle lets a freshly changed list lay out its children
		// first.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
	}

	private static String rowText(ListView list, int position, int id) {
		// Builds a fresh row view from the adapter, so rows outside the screen can be read too.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void billsPageListsThisMonthsDaysReceiptsAndDetail() {
		String userId = backend.addUser("13800003333");
		String place = backend.addPlace(userId, "国贸大厦", 39.909, 116.461);
		MainActivity main = startMain(userId);
		chargedRide(userId, place);
		chargedRide(userId, place);
		IntentForResult started = tapItem(main, R.id.layout_setting_bill);
		assertEquals(1, started.intent.getIntExtra("page", -1));
		SettingsDetailActivity detail = open(started);
		ListView bills = detail.findViewById(R.id.lv_set_bill_list);
		// Two rows: this month's header and one day row for today.
		waitFor("this month's days", () -> bills.getAdapter().getCount() == 2);
		Calendar now = Calendar.getInstance();
		assertEquals(now.get(Calendar.YEAR) + "-" + String.format("%02d", now.get(Calendar.MONTH) + 1),
				rowText(bills, 0, R.id.tv_bill_month_date));
		assertEquals("20.80", rowText(bills, 0, R.id.tv_bill_month_count));
		assertEquals(String.format("%02d", now.get(Calendar.DAY_OF_MONTH)), rowText(bills, 1, R.id.tv_bill_day_date));

		tapRow(bills, 1);
		// Tapping the day row opens it: month, day and the two receipts at rows 2 and 3 make four.
		waitFor("the day's receipts", () -> bills.getAdapter().getCount() == 4);
		assertEquals("10.40", rowText(bills, 2, R.id.tv_bill_hour_count));
		tapRow(bills, 3);
		// Tapping a receipt row starts BillInfoActivity with the receipt's id, which the detail
		// request must send.
		Intent info = shadowOf(detail).getNextStartedActivity();
		assertEquals(BillInfoActivity.class.getName(), info.getComponent().getClassName());
		BillInfoActivity bill = Robolectric.buildActivity(BillInfoActivity.class, info).setup().get();
		TextView money = bill.findViewById(R.id.tv_bill_info_money);
		waitFor("the receipt detail", () -> money.getText().toString().equals("10.40"));
		assertEquals("下车地点：国贸大厦", ((TextView) bill.findViewById(R.id.tv_bill_info_getoff)).getText().toString());
		assertEquals("拼车1人", ((TextView) bill.findViewById(R.id.tv_bill_info_memo)).getText().toString());
		assertEquals(info.getStringExtra("receiptid"), backend.lastParams("passengerreceipt/getreceiptdetail").get("receiptid"));

		// Tapping the open day closes it back to two rows. The month row then closes to one, and a
		// second tap on it reloads the days, hence the wait.
		tapRow(bills, 1);
		assertEquals(2, bills.getAdapter().getCount());
		tapRow(bills, 0);
		assertEquals(1, bills.getAdapter().getCount());
		tapRow(bills, 0);
		waitFor("the days again", () -> bills.getAdapter().getCount() == 2);
	}

	private static int dotOf(SettingsDetailActivity detail, int page) {
		ImageView dot = (ImageView) ((ViewGroup) detail.findViewById(R.id.lay_bottom_viewpager_group)).getChildAt(page);
		// The drawable resource a dot was inflated from tells the current page (set_dot_80) apart
		// from the others (set_dot_30).
		return shadowOf(dot.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void protocolAndHelpPagesWithDotsFollowingTheSwipe() {
		MainActivity main = startMain(backend.addUser("13800004444"));
		IntentForResult started = tapItem(main, R.id.layout_setting_service_procol);
		SettingsDetailActivity protocol = open(started);
		ViewPager pager = protocol.findViewById(R.id.viewpager);
		// The protocol page opens on page 2, and only dot 2 is highlighted.
		assertEquals(2, pager.getCurrentItem());
		assertEquals(R.drawable.set_dot_80, dotOf(protocol, 2));
		assertEquals(R.drawable.set_dot_30, dotOf(protocol, 0));

		SettingsDetailActivity help = open(tapItem(main, R.id.layout_setting_usehelp));
		ExpandableListView questions = help.findViewById(R.id.exlist_set_help);
		// 27 question groups. After group 0 opens with its single child, rows are 0 group 0, 1 its
		// child, 2 group 1.
		assertEquals(27, questions.getExpandableListAdapter().getGroupCount());
		tapRow(questions, 0);
		assertTrue(questions.isGroupExpanded(0));
		assertEquals(1, questions.getExpandableListAdapter().getChildrenCount(0));
		// Opening group 1 closes group 0, so only one group is ever open; group 1 then sits at row
		// 1 and tapping it closes it.
		tapRow(questions, 2);
		assertTrue(questions.isGroupExpanded(1));
		assertFalse(questions.isGroupExpanded(0));
		tapRow(questions, 1);
		assertFalse(questions.isGroupExpanded(1));

		ViewPager helpPager = help.findViewById(R.id.viewpager);
		// The help pager starts on page 3, and a drag to the right lands on page 2 with its dot
		// highlighted.
		swipe(helpPager, +1);
		assertEquals(2, helpPager.getCurrentItem());
		assertEquals(R.drawable.set_dot_80, dotOf(help, 2));
		assertEquals(R.drawable.set_dot_30, dotOf(help, 3));
	}

	/** Drags the pager by touch; dir +1 drags to the right (to the previous page). */
	private static void swipe(ViewPager pager, int dir) {
		long t = SystemClock.uptimeMillis();
		// Dragging right starts 20 px from the left edge, dragging left starts 20 px from the
		// right edge, both at half height.
		float y = pager.getHeight() / 2f, x0 = dir > 0 ? 20 : pager.getWidth() - 20f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves of 25 px, 10 ms apart, make a 250 px drag over 110 ms, long and fast
			// enough for the pager to change page.
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + dir * i * 25, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x0 + dir * 250, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Another app on the device that answers the intent. */
	private static void installApp(Activity activity, Intent answered) {
		// Adding a ResolveInfo for exactly this intent lets it resolve once checkActivities is on;
		// other intents stay unresolved.
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.example.other";
		app.activityInfo.name = "com.example.other.Main";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(answered, app);
	}

	@Test
	public void evaluateAsksTheMarketOrToastsWithoutOne() {
		MainActivity main = startMain(backend.addUser("13800005555"));
		// With checkActivities on, an intent that nothing resolves is not started, which is how
		// the market-missing case is reached.
		shadowOf(main.getApplication()).checkActivities(true);
		main.findViewById(R.id.iv_setting).performClick();
		main.findViewById(R.id.layout_setting_evaluate).performClick();
		assertEquals("没有找到应用市场", ShadowToast.getTextOfLatestToast());
		// Without a market, only a toast shows and the menu stays open.
		assertTrue(main.findViewById(R.id.layout_setting_evaluate).isShown());

		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.rallevik.passenger"));
		installApp(main, market);
		main.findViewById(R.id.layout_setting_evaluate).performClick();
		Intent asked = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, asked.getAction());
		assertEquals("market://details?id=com.rallevik.passenger", asked.getDataString());
		// Once the market intent resolves, it is started and the menu closes.
		assertFalse(main.findViewById(R.id.layout_setting_evaluate).isShown());
	}

	@Test
	public void customerServiceDialsTheStoredPhone() {
		MainActivity main = startMain(backend.addUser("13800006666"));
		// The phone is stored by startup's service-phone request, so the menu is only tapped after
		// it arrives.
		waitFor("the service phone", () -> new Preferences(main).getServicePhone() != null);
		main.findViewById(R.id.iv_setting).performClick();
		main.findViewById(R.id.layout_setting_customer_service).performClick();
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4006001234", call.getDataString());
	}

	@Test
	public void customerServiceNotOpenWhenStartUpGotNoPhone() {
		// The service-phone request at startup fails, which shows a ServerExceptionDialog that
		// must be dismissed before the menu is reachable.
		backend.failNext("common/getservicephone", "暂无客服");
		MainActivity main = startMain(backend.addUser("13800007777"));
		waitFor("the failure", () -> ShadowDialog.getLatestDialog() instanceof ServerExceptionDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_exception_enter_btn).performClick();
		main.findViewById(R.id.iv_setting).performClick();
		main.findViewById(R.id.layout_setting_customer_service).performClick();
		// With no stored phone, the item only toasts and starts no call.
		assertEquals("客服暂未开通", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void profileIsPostedOnlyWhenChangedAndAlsoWhenSwipedAway() {
		String userId = backend.addUser("13800008888");
		MainActivity main = startMain(userId);
		SettingsDetailActivity unchanged = open(tapItem(main, R.id.layout_setting_nickname));
		unchanged.findViewById(R.id.iv_settings_menu).performClick();
		// Closing without changes returns RESULT_CANCELED and posts nothing.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).getResultCode());

		SettingsDetailActivity detail = open(tapItem(main, R.id.layout_setting_nickname));
		((EditText) detail.findViewById(R.id.et_set_photo_name)).setText("李四");
		// Swiping left to page 1 also posts the changed name, before the page is closed.
		swipe(detail.findViewById(R.id.viewpager), -1);
		assertEquals(R.drawable.set_dot_80, dotOf(detail, 1));
		// The upload happens on the swipe itself; closing afterwards still returns 1.
		waitFor("the upload", () -> "李四".equals(backend.userName(userId)));
		detail.findViewById(R.id.iv_settings_menu).performClick();
		assertEquals(1, shadowOf(detail).getResultCode());
	}

	@Test
	public void photoSourcesAndTheirFailures() throws Exception {
		String userId = backend.addUser("13800009999");
		SettingsDetailActivity detail = open(tapItem(startMain(userId), R.id.layout_setting_nickname));
		detail.findViewById(R.id.iv_set_photo_camara).performClick();
		// In this environment the camera button only shows the storage toast and starts nothing.
		assertEquals("内存卡不存在", ShadowToast.getTextOfLatestToast());
		detail.findViewById(R.id.iv_set_photo_gallery).performClick();
		// A gallery result with no data gives the error toast and starts no crop.
		shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals("选择图片文件出错", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(detail).getNextStartedActivityForResult());

		// a crop app that answers without the picture: the photo stays as it was
		Drawable before = ((ImageView) detail.findViewById(R.id.iv_set_photo_photo)).getDrawable();
		detail.findViewById(R.id.iv_set_photo_gallery).performClick();
		shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/9")));
		shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("output", "none"));
		// The same Drawable instance proves the photo view was not touched when the crop reply had
		// no "data" extra.
		assertSame(before, ((ImageView) detail.findViewById(R.id.iv_set_photo_photo)).getDrawable());

		// no crop app: the picked picture is taken as it is, scaled
		shadowOf(detail.getApplication()).checkActivities(true);
		// Only the gallery intent resolves now, so the crop request finds no app and the page
		// decodes the picked picture itself.
		installApp(detail, new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
		Uri picked = Uri.parse("content://media/external/images/media/8");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// The picked URI serves a 40 by 30 JPEG from memory.
		shadowOf(detail.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
		detail.findViewById(R.id.iv_set_photo_gallery).performClick();
		shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertNull(shadowOf(detail).getNextStartedActivityForResult());
		Bitmap shown = ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.iv_set_photo_photo)).getDrawable()).getBitmap();
		// The 40 px wide picture is shown scaled to 350 px wide.
		assertEquals(350, shown.getWidth());
		detail.findViewById(R.id.iv_settings_menu).performClick();
		// Closing the page uploads the new photo.
		waitFor("the upload", () -> backend.userPhoto(userId) != null);
	}
}
