/*
 * Stand-in: a plain replacement for the Google Maps SDK interface of the same name, with only the
 * member this app implements. The stand-in SupportMapFragment calls it with its recording
 * GoogleMap.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
