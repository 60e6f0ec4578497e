/*
 * Gives each test a fresh backend in this JVM, a device location fix and cleared static state. It
 * also offers helpers to launch MainActivity and to wait on the main looper. A test starts the app
 * with startMain, which stores the user id, builds the activity and polls through waitFor until
 * start-up is done. Replies arrive from other threads, so each condition is checked only after the
 * looper has been idled.
 */
package com.rallevik.passenger;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import backend.Backend;

import com.rallevik.passenger.net.service.NetWorkRequestService;
import com.rallevik.passenger.util.Preferences;
import com.rallevik.passenger.widget.ServerExceptionDialog;
import com.rallevik.passenger.widget.WelcomeDialog;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Shared set-up for the app's tests: the stand-in backend in this JVM and a device location fix. */
public abstract class AppTestSupport {
	/** A point in the stand-in's 北京 area. */
	protected static final double LAT = 39.915, LNG = 116.404;
	/**
	 * Static so the helpers can reach it. A new instance replaces it before every test and is
	 * stopped after the test.
	 */
	protected static Backend backend;
	/** The main screen that startMain built last. */
	protected static ActivityController<MainActivity> mainScreen;

	@Before
	public void startBackend() throws Exception {
		backend = new Backend();
		backend.start();
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	@Before
	public void deviceFix() {
		// Every test starts with the device at LAT, LNG, and a test can move it by calling
		// deviceAt again.
		deviceAt(LAT, LNG);
	}

	/** Gives the device a GPS fix at this point. */
	protected static void deviceAt(double lat, double lng) {
		LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	@Before
	public void noDialogLeft() {
		// This flag is static and would outlive a test, so it is cleared before each one.
		ServerExceptionDialog.isCreated = false;
	}

	@After
	public void dropRequests() {
		NetWorkRequestService.removeAllRequest();
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Launches the app for a registered user and lets its start-up run until the welcome splash closes. */
	protected static MainActivity startMain(String userId) {
		// Stored before the activity is built, so that the activity's start-up finds the user.
		new Preferences(context()).setUserId(userId);
		mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mainScreen.get();
		waitFor("the start-up", () -> {
			PassengerApplication app = (PassengerApplication) main.getApplication();
			// Start-up counts as done once the app holds a user and no WelcomeDialog is showing;
			// only the most recent dialog is checked.
			return app.getUser_2() != null && !(ShadowDialog.getLatestDialog() instanceof WelcomeDialog
					&& ShadowDialog.getLatestDialog().isShowing());
		});
		return main;
	}

	/** Runs the main looper until the condition holds, as replies arrive from the engine's threads. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// Polls for at most 20 seconds; each pass idles the looper, checks the condition, then
		// sleeps 20 ms.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what + "; dialogs shown: " + ShadowDialog.getShownDialogs());
	}
}
