/*
 * Stand-in for the device's GPS status reports, as Android gives them to an app that targets
 * SDK 22: Robolectric's LocationManager refuses the GpsStatus listener calls on SDK 35, which
 * a device allows such an app. Listeners are kept, and GPS_EVENT_STARTED reaches them on the
 * main looper when the GPS provider is switched on.
 */
package host;

import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class GpsStatusLocationManager extends ShadowLocationManager {
	private final List<GpsStatus.Listener> gpsListeners = new ArrayList<>();

	/**
	 * Always accepts the listener and returns true with no location-permission check, whereas
	 * Android throws SecurityException without ACCESS_FINE_LOCATION.
	 */
	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		gpsListeners.add(listener);
		return true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		gpsListeners.remove(listener);
	}

	@Override
	public void setProviderEnabled(String provider, boolean enabled) {
		super.setProviderEnabled(provider, enabled);
		if (enabled && LocationManager.GPS_PROVIDER.equals(provider)) {
			for (final GpsStatus.Listener l : new ArrayList<>(gpsListeners)) {
				new Handler(Looper.getMainLooper()).post(() -> l.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED));
			}
		}
	}
}
