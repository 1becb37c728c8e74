/*
 * Message row for a shared location. parseExtra reads a title and coordinates from the message
 * data, and the row shows the title. A tap opens a map app at the point, and a long press offers
 * the base menu, including a copy of the coordinates and title.
 */
package com.misator.android.message;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import mobi.zeeya.android.R;

public class LocationMessage extends BaseMessage {
	/**
	 * Until parseExtra fills these fields, the row holds an empty title at 0,0.
	 */
	String address = "";
	double latitude = 0;
	double longitude = 0;

	public LocationMessage(FragmentActivity activity) {
		super(activity);
	}
	
	@Override
	protected String getContentText() {
		// Example: "37.500000,127.000000 (Park)", with a decimal point in any locale.
		return String.format(Locale.US, "%f,%f (%s)", latitude, longitude, address);
	}

	@Override
	protected View createLeftView() {
		View view = super.createLeftView();
		
		inflateLocation(R.layout.inc_message_location_left);
		
		return view;
	}

	@Override
	protected View createRightView() {
		View view = super.createRightView();
		
		inflateLocation(R.layout.inc_message_location_right);
		
		return view;
	}

	protected boolean isCopyable() {
		return true;
	}
	
	@Override
	protected void parseExtra() {
		super.parseExtra();
		
		JSONObject json;
		try {
			json = new JSONObject(messageData);
			// Coordinates are stored longitude first, then latitude. A missing title leaves the
			// address empty; another missing key stops parsing there and leaves the remaining
			// fields at their previous values.
			address = json.optString("title");
			JSONObject loc = json.getJSONObject("loc");
			JSONArray coords = loc.getJSONArray("coordinates");
			longitude = coords.getDouble(0);
			latitude = coords.getDouble(1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void inflateLocation(int layoutRes) {
		dataStub.setLayoutResource(layoutRes);
		// The location layout's root must be a TextView, since the inflated stub is cast to one.
		TextView content = (TextView)dataStub.inflate();
		content.setText(address);
		content.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String text;
				
				// Titles starting with lat/lng: are replaced by the coordinates to four places,
				// e.g. 37.5 and 127 give 37.5000,127.0000.
				if (address.startsWith("lat/lng:"))
					text = String.format(Locale.US, "%.4f,%.4f", latitude, longitude);
				else
					text = address;
				
				// The label is URI-encoded, and Locale.US keeps decimal points in all four
				// numbers. z=15 asks for a zoom level.
				Uri uri = Uri.parse(String.format(Locale.US, "geo:%f,%f?z=15&q=%f,%f (%s)", latitude, longitude, latitude, longitude, Uri.encode(text)));
				Log.i(TAG, uri.toString());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);

				try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// Shown when no installed app handles geo URIs.
					Toast.makeText(activity, R.string.please_install_gmaps, Toast.LENGTH_LONG).show();
				}
			}

		});

		// Long press offers read-by and copy, since location messages are copyable.
		setLongClickListener(content);
	}
}
