/*
 * Copies the first last-known fix it finds into Conf as LocationItem text, trying the GPS, then
 * network, then passive providers.
 */
package com.misator.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.misator.android.item.LocationItem;

/**
 * Keeps the device's last known location in Conf ("last_location"), which new messages carry
 * when attach_location is on.
 */
public class GmsLocationClient {
    protected final Context context;

    public GmsLocationClient(Context context) {
        this.context = context;
    }

    public void update() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER}) {
            Location location = manager.getLastKnownLocation(provider);
            // The first provider with a fix wins even if its fix is older than another provider's;
            // when no provider has one, the stored value stays as it was.
            if (location != null) {
                Conf.putString("last_location",
                        LocationItem.newLocation(location.getLatitude(), location.getLongitude()).toString());
                return;
            }
        }
    }
}
