/*
 * Lets the user pick a spot on a Google map and returns the map's centre to the calling activity.
 * onCreate tries once to get the map, then starts a one-second retry loop that runs until the map
 * fragment yields a map or the page finishes; onResume tries again too. Once a map exists, its
 * my-location layer is on and the first location fix moves the camera there at zoom 15. Accept
 * returns the camera target as "lat" and "lng" extras, plus "title", with RESULT_OK.
 */
package com.misator.android.page;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import mobi.zeeya.android.R;

public class ShareLocationPage extends BasePage {

    /**
     * Used as pageTag, as currentPage and as the log tag.
     */
    protected static String tag = "LocationPage";
    /**
     * Sent back unchanged as the "title" extra.
     */
    String title = "Location";
    /**
     * Stays null until setupMap obtains a map; Accept and the retry loop both check it.
     */
    GoogleMap map;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_location, menu);
        return true;
    }

    @Override
    protected void init() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Accept waits for the map, whose camera gives the result.
        if (item.getItemId() == R.id.menu_accept && map != null)
        {
            // The camera target is the centre of the visible map, so the result is wherever the
            // user panned to, not necessarily the device's own fix.
            LatLng mapCenter = map.getCameraPosition().target;
            Intent intent = new Intent();
            intent.putExtra("lat", mapCenter.latitude);
            intent.putExtra("lng", mapCenter.longitude);
            intent.putExtra("title", title);
            setResult(RESULT_OK, intent);
            finish();
        }
        // The base class still sees every item, including Accept after finish().
        return super.onOptionsItemSelected(item);
    }

    // Retries the map setup until the map becomes available
    private void scheduleMapSetup()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Created inside runOnUiThread, so the handler binds to the main looper and
                // setupMap always runs on the UI thread.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setupMap();
                        // The isFinishing check ends the loop once the page closes, even if no map
                        // was ever obtained.
                        if (map == null && !isFinishing())
                        {
                            // Re-posts itself every 1000 ms until a map is obtained or the page
                            // closes.
                            handler.postDelayed(this, 1000);
                        }
                    }
                }, 1000);
            }
        });
    }

    private void showLocation(final LatLng pos)
    {
        post(new Runnable() {
            @Override
            public void run() {
                // Zoom 15 gives a street-level view centred on the fix.
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(pos, 15f);
                map.animateCamera(update);
            }
        });
    }

    private void setupMap()
    {
        if (map == null)
        {
            // A null result leaves the field null, so the retry loop or the next onResume tries
            // again.
            map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

            if (map != null)
            {
                map.setMyLocationEnabled(true);
                // Wait till user location is available from the map data
                map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                    @Override
                    public void onMyLocationChange(Location location) {
                        LatLng pos = new LatLng(location.getLatitude(), location.getLongitude());
                        Log.v(tag, "onMyLocationChange" + pos.toString());
                        // Only the first fix moves the camera, so later fixes never pull the view
                        // away from where the user has panned.
                        map.setOnMyLocationChangeListener(null);
                        showLocation(pos);
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageTag = tag;

        setContentView(R.layout.page_location);
        // Tries at once, then schedules retries in case the map is not ready yet.
        setupMap();
        scheduleMapSetup();
    }

    @Override
    protected void onResume() {
        currentPage = tag;
        super.onResume();
        // Does nothing once the map is set.
        setupMap();
    }
}
