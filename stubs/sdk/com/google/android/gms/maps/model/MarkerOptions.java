/*
 * Stand-in: a plain replacement for the Google Maps SDK class of the same name, with only the
 * members this app calls (a builder taking a position and a title). Instead of describing a
 * marker to draw, it just keeps both values; the getters let tests read them back from the
 * markers a stand-in GoogleMap recorded.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng mPosition;
    private String mTitle;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }
}
