// Stand-in for Google Maps Android API v2 com.google.android.gms.maps.MapsInitializer: there is nothing to set up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** Returns 0 (ConnectionResult.SUCCESS), as the real one does when the maps service is there. */
    public static int initialize(Context context) {
        return 0;
    }
}
