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

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

/** Shared set-up for the app's tests: the stand-in backend in this JVM and a device location fix. */
public abstract class AppTestSupport {
	/** A point in the stand-in's 北京 area. */
	protected static final double LAT = 39.915, LNG = 116.404;
	protected static Backend backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = new Backend();
		backend.start();
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	@Before
	public void deviceFix() {
		LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LAT);
		fix.setLongitude(LNG);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	@After
	public void dropRequests() {
		NetWorkRequestService.removeAllRequest();
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Registers a user at the backend and stores its id as the app keeps it. */
	protected static String registeredUser(String telno) {
		String userId = backend.addUser(telno);
		new Preferences(context()).setUserId(userId);
		return userId;
	}

	/** Runs the main looper until the condition holds, as replies arrive from the engine's threads. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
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
		fail("timed out waiting for " + what);
	}
}
