/*
 * Checks a cold launch: MainActivity, built the way the manifest starts it with no user prepared,
 * runs under PassengerApplication, keeps all six quick-location slots hidden and shows the welcome
 * dialog.
 */
package com.rallevik.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.rallevik.passenger.widget.WelcomeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestSupport {

	@Test
	public void launchesFromManifestWithSlotsHiddenAndWelcomeShowing() {
		// Built directly rather than through startMain, so no user id is set up beforehand.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(RuntimeEnvironment.getApplication() instanceof PassengerApplication);
		int[] slots = {R.id.tv_hot_01, R.id.tv_hot_02, R.id.tv_hot_03, R.id.tv_hot_04, R.id.tv_hot_05, R.id.tv_hot_06};
		for (int id : slots) {
			assertEquals(View.GONE, main.findViewById(id).getVisibility());
		}
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown instanceof WelcomeDialog);
		assertTrue(shown.isShowing());
	}
}
