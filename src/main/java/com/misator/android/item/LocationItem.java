/*
 * Holds a titled coordinate and converts it to and from GeoJSON-style text. newLocation builds an
 * untitled point, fromString parses text, and toString writes the same shape back.
 */
package com.misator.android.item;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A titled point, as GeoJSON text: {"title":..,"loc":{"type":"Point","coordinates":[lng,lat]}}.
 */
public class LocationItem {
	protected String title;
	protected double latitude;
	protected double longitude;

	public static LocationItem newLocation(double latitude, double longitude) {
		LocationItem item = new LocationItem();
		item.latitude = latitude;
		item.longitude = longitude;
		return item;
	}

	/**
	 * Returns null when the text is not such a point.
	 */
	public static LocationItem fromString(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			JSONArray coords = obj.getJSONObject("loc").getJSONArray("coordinates");
			// GeoJSON puts longitude first, so index 1 is the latitude and index 0 the longitude;
			// newLocation takes latitude first.
			LocationItem item = newLocation(coords.getDouble(1), coords.getDouble(0));
			// A missing title leaves title null.
			item.title = obj.optString("title", null);
			return item;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	@Override
	public String toString() {
		try {
			JSONObject loc = new JSONObject().put("type", "Point")
					.put("coordinates", new JSONArray().put(longitude).put(latitude));
			// Putting a null title removes that key, so an untitled point is written without
			// "title".
			return new JSONObject().put("title", title).put("loc", loc).toString();
		} catch (JSONException e) {
			// JSONObject.put throws only for a NaN or infinite coordinate, and that is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}
}
