// Stand-in for Google Play services location (a device): hands on the platform LocationManager's GPS and network fixes.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LocationClient {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LocationManager locationManager;
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private final Map<LocationListener, android.location.LocationListener> registered =
            new HashMap<LocationListener, android.location.LocationListener>();
    private boolean connecting;
    private boolean connected;

    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
            GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        // failedListener is dropped, so a failure is never reported, unlike the real client.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.callbacks = callbacks;
    }

    public void connect() {
        connecting = true;
        handler.post(() -> {
            if (connecting && !connected) {
                connected = true;
                callbacks.onConnected(null);
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        for (LocationListener listener : new ArrayList<LocationListener>(registered.keySet())) {
            removeLocationUpdates(listener);
        }
        connecting = false;
        connected = false;
    }

    /** Passes on fixes of both providers, at most numUpdates of them, starting with the last known one. */
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        // There is no check that the client is connected, though the real client throws
        // IllegalStateException when it is not.
        removeLocationUpdates(listener);
        final int[] left = {request.numUpdates};
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (registered.get(listener) != this) {
                    return;
                }
                if (--left[0] <= 0) {
                    removeLocationUpdates(listener);
                }
                listener.onLocationChanged(location);
            }
        };
        registered.put(listener, platformListener);
        for (String provider : PROVIDERS) {
            // The request's priority and interval are ignored, and fastestInterval serves as the
            // platform's minimum time; a provider the device lacks makes LocationManager throw.
            locationManager.requestLocationUpdates(provider, request.fastestInterval, request.smallestDisplacement,
                    platformListener, Looper.getMainLooper());
        }
        Location last = null;
        for (String provider : PROVIDERS) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        if (last != null) {
            final Location lastKnown = last;
            handler.post(() -> platformListener.onLocationChanged(lastKnown));
        }
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener platformListener = registered.remove(listener);
        if (platformListener != null) {
            locationManager.removeUpdates(platformListener);
        }
    }
}
