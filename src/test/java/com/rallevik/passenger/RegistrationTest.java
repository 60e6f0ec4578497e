/*
 * Walks a first launch through registration. MainActivity, started with no user id, opens
 * EnterProtocolActivity for a result, and agreeing there opens VerifyPhoneActivity. Robolectric
 * does not pass results between separately built activities, so each screen's result is handed
 * back up by hand. The stored IntentForResult records let handBack answer with the intents that
 * started each screen. The tests then check number and code validation, the resend countdown, and
 * what is stored for the user after success, failure or backing out.
 */
package com.rallevik.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.rallevik.passenger.util.Preferences;
import com.rallevik.passenger.widget.ServerExceptionDialog;
import com.rallevik.passenger.widget.WelcomeDialog;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends AppTestSupport {

	private MainActivity main;
	private EnterProtocolActivity protocol;
	private VerifyPhoneActivity verify;
	private IntentForResult protocolStart, verifyStart;

	/** Launches with no user id, lets the start-up open the protocol screen, agrees, and opens the phone screen. */
	private void toVerifyScreen() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The protocol screen is started from start-up work, so the test waits for it instead of
		// reading it at once.
		waitFor("the protocol screen", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
		protocolStart = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MainActivity.REGISTER_USER, protocolStart.requestCode);
		protocol = Robolectric.buildActivity(EnterProtocolActivity.class, protocolStart.intent).setup().get();
		protocol.findViewById(R.id.tv_protocol_agree).performClick();
		verifyStart = shadowOf(protocol).getNextStartedActivityForResult();
		verify = Robolectric.buildActivity(VerifyPhoneActivity.class, verifyStart.intent).setup().get();
	}

	private TextView view(int id) {
		return (TextView) verify.findViewById(id);
	}

	/** Hands the finished phone screen's result to the protocol screen, and that one's to MainActivity. */
	private void handBack() {
		// Order matters: the phone screen's result goes to the protocol screen first, which must
		// then finish, and only then does its own result reach MainActivity.
		shadowOf(protocol).receiveResult(verifyStart.intent, shadowOf(verify).getResultCode(), shadowOf(verify).getResultIntent());
		assertTrue(protocol.isFinishing());
		shadowOf(main).receiveResult(protocolStart.intent, shadowOf(protocol).getResultCode(), shadowOf(protocol).getResultIntent());
	}

	@Test
	public void newUserRegistersByPhoneAndMainScreenLoadsTheUser() {
		toVerifyScreen();
		String phone = "13912345678";
		view(R.id.et_verify_phone_num).setText(phone);
		TextView getCode = view(R.id.tv_verify_phone_get_verify_code);
		assertTrue(getCode.isEnabled());
		getCode.performClick();
		// Running the queued main-looper tasks applies the first countdown tick of 60 seconds and
		// disables both the button and the phone field.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("60秒后重新获取", getCode.getText().toString());
		assertFalse(getCode.isEnabled());
		assertFalse(view(R.id.et_verify_phone_num).isEnabled());
		waitFor("the code for " + phone, () -> backend.verifyCode(phone) != null);
		// One more simulated second moves the countdown from 60 to 59.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("59秒后重新获取", getCode.getText().toString());

		view(R.id.et_verify_code).setText(backend.verifyCode(phone));
		assertTrue(view(R.id.tv_verify_phone_verify_btn).isEnabled());
		view(R.id.tv_verify_phone_verify_btn).performClick();
		// Success needs both the screen finishing and a user id saved in Preferences.
		waitFor("the verification", () -> verify.isFinishing() && new Preferences(main).getUserId() != null);
		assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
		String userId = new Preferences(main).getUserId();
		assertEquals(phone, backend.lastParams("passengerperson/setusertelno").get("telno"));
		assertEquals(userId, ((PassengerApplication) main.getApplication()).getUserId_2());

		handBack();
		// The nickname is 乘客 plus the last four digits of 13912345678.
		waitFor("the user's data", () -> "乘客5678".equals(((TextView) main.findViewById(R.id.tv_setting_nickname)).getText().toString()));
		assertEquals("乘客5678", backend.userName(userId));
		assertEquals(userId, backend.lastParams("passengerperson/getuserinfo").get("userid"));
		assertFalse(main.isFinishing());
	}

	@Test
	public void invalidNumberKeepsGetCodeOffWrongCodeLeavesUserUnregistered() {
		toVerifyScreen();
		EditText phoneEt = (EditText) view(R.id.et_verify_phone_num);
		TextView getCode = view(R.id.tv_verify_phone_get_verify_code);
		// Ten digits, twelve digits, and eleven digits not starting with 1 all keep the get-code
		// button disabled.
		for (String bad : new String[] { "1391234567", "139123456789", "23912345678" }) {
			phoneEt.setText(bad);
			assertFalse(bad, getCode.isEnabled());
		}
		phoneEt.setText("13912345678");
		getCode.performClick();
		waitFor("the code", () -> backend.verifyCode("13912345678") != null);
		// the countdown shows 0 and then lets the user ask again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		// After 60 simulated seconds the label reads 0 and both views stay disabled; only the next
		// second resets them.
		assertEquals("0秒后重新获取", getCode.getText().toString());
		assertFalse(getCode.isEnabled() || phoneEt.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("获取验证码", getCode.getText().toString());
		assertTrue(getCode.isEnabled() && phoneEt.isEnabled());
		// Whichever of 0000 and 1111 differs from the issued code is typed, so the code is always
		// wrong.
		String wrong = backend.verifyCode("13912345678").equals("0000") ? "1111" : "0000";
		view(R.id.et_verify_code).setText(wrong);
		view(R.id.tv_verify_phone_verify_btn).performClick();
		waitFor("the failure", () -> verify.getString(R.string.verify_fail).equals(ShadowToast.getTextOfLatestToast()));
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown instanceof ServerExceptionDialog && shown.isShowing());
		assertEquals("验证码错误", ((TextView) shown.findViewById(R.id.tv_exception_msg)).getText().toString());
		assertFalse(verify.isFinishing());
		// A failed code leaves no user id in Preferences or in the application.
		assertNull(new Preferences(main).getUserId());
		assertNull(((PassengerApplication) main.getApplication()).getUserId_2());
	}

	@Test
	public void backingOutOfRegistrationEndsTheApp() {
		toVerifyScreen();
		// Backing out of the phone screen sends a result up the chain that makes MainActivity
		// finish.
		verify.onBackPressed();
		handBack();
		assertTrue(main.isFinishing());
		// Finishing is asserted rather than destruction, since the test does not drive
		// MainActivity's lifecycle any further.
		assertFalse(main.isDestroyed());
		assertFalse(ShadowDialog.getLatestDialog() instanceof WelcomeDialog && ShadowDialog.getLatestDialog().isShowing());
		assertNull(new Preferences(main).getUserId());
	}
}
