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

@RunWith(RobolectricTestRunner.class)
public class StartUpTest extends AppTestSupport {

	@Test
	public void registeredUserStartUpLoadsCityAndUserData() {
		String userId = backend.addUser("13800001111");
		backend.addPlace(userId, "国贸大厦", 39.909, 116.461);
		backend.addPlace(userId, "西单商场", 39.910, 116.374);
		backend.addBreach(userId);
		MainActivity main = startMain(userId);
		waitFor("the quick locations", () -> main.findViewById(R.id.tv_hot_02).getVisibility() == View.VISIBLE);

		assertEquals("西", ((TextView) main.findViewById(R.id.tv_hot_01)).getText().toString());
		assertEquals("国", ((TextView) main.findViewById(R.id.tv_hot_02)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.tv_hot_03).getVisibility());
		assertEquals("乘客1111", ((TextView) main.findViewById(R.id.tv_setting_nickname)).getText().toString());
		assertNotNull(((ImageView) main.findViewById(R.id.iv_setting_nickname)).getDrawable());
		PassengerApplication app = (PassengerApplication) main.getApplication();
		assertEquals("131", app.getCityModel().getCityCode());
		assertEquals(userId, app.getUserId_2());
		assertEquals("116.404", backend.lastParams("commoncity/getlocationcity").get("lng"));
		waitFor("the service phone", () -> new Preferences(main).getServicePhone() != null);
		waitFor("the breach count", () -> app.getBreachCount() == 1);
		assertTrue(app.isBreach());
	}
}
